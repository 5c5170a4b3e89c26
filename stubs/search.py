"""Stand-in for the web search engines and the pages they find: html.duckduckgo.com (/html/),
lite.duckduckgo.com (/lite/) and www.bing.com (/search) search the pages in stubs/pages/*.html by
their words (stop words ignored; a title word counts three times) and answer in each engine's
result layout as SearchParser reads it; docs.example.org serves those pages for browsing."""
import html
import os
import re
import zlib
from urllib.parse import quote

import common

HOSTS = ["html.duckduckgo.com", "lite.duckduckgo.com", "www.bing.com", "docs.example.org"]
PAGES = os.path.join(common.HERE, "pages")
SITE = "https://docs.example.org/"
STOP = set("a an and are as at be by can do does for from how i in is it of on or the to what "
           "when where which who why with you your".split())


def words(text):
    return [w for w in re.findall(r"[a-z0-9]+", text.lower()) if w not in STOP]


def load():
    pages = []
    for name in sorted(os.listdir(PAGES)):
        if not name.endswith(".html") or name == "index.html":
            continue
        with open(os.path.join(PAGES, name), encoding="utf-8") as f:
            doc = f.read()
        title = re.search(r"(?is)<title>(.*?)</title>", doc)
        title = html.unescape(title.group(1).strip()) if title else name
        paras = [html.unescape(re.sub(r"\s+", " ", re.sub(r"<[^>]+>", " ", p))).strip()
                 for p in re.findall(r"(?is)<p[^>]*>(.*?)</p>", doc)]
        pages.append({"url": SITE + name, "title": title, "paras": paras})
    return pages


def search(query):
    q = set(words(query))
    hits = []
    for p in load():
        score = 3 * sum(w in q for w in words(p["title"])) + sum(
            w in q for para in p["paras"] for w in words(para))
        if score:
            best = max(p["paras"] or [""], key=lambda para: sum(w in q for w in words(para)))
            hits.append((score, p["title"], p["url"], snippet(best, q)))
    hits.sort(key=lambda t: -t[0])
    return hits


def snippet(text, q):
    text = text if len(text) <= 220 else text[:217].rsplit(" ", 1)[0] + "..."
    return re.sub(r"[A-Za-z0-9]+", lambda m: "<b>%s</b>" % m.group(0) if m.group(0).lower() in q
                  else m.group(0), html.escape(text, quote=False))


def ddg_html(query, hits):
    rows = []
    for _, title, url, snip in hits:
        link = "//duckduckgo.com/l/?uddg=%s&amp;rut=%08x" % (quote(url, safe=""), zlib.crc32(url.encode()))
        rows.append(
            '<div class="result results_links results_links_deep web-result">\n'
            ' <div class="links_main links_deep result__body">\n'
            '  <h2 class="result__title"><a rel="nofollow" class="result__a" href="%s">%s</a></h2>\n'
            '  <div class="result__extras"><a class="result__url" href="%s">%s</a></div>\n'
            '  <a class="result__snippet" href="%s">%s</a>\n </div>\n</div>'
            % (link, html.escape(title), link, url.split("//", 1)[1], link, snip))
    body = "\n".join(rows) or '<div class="no-results">No results.</div>'
    return ('<!DOCTYPE html><html><head><title>%s at DuckDuckGo</title></head><body>\n'
            '<div id="links" class="results">\n%s\n</div></body></html>' % (html.escape(query), body))


def ddg_lite(query, hits):
    rows = []
    for i, (_, title, url, snip) in enumerate(hits, 1):
        rows.append(
            '<tr><td valign="top">%d.&nbsp;</td><td><a rel="nofollow" class="result-link" href="%s">%s</a></td></tr>\n'
            '<tr><td>&nbsp;</td><td class="result-snippet">%s</td></tr>\n'
            '<tr><td>&nbsp;</td><td><span class="link-text">%s</span></td></tr>'
            % (i, url, html.escape(title), snip, url.split("//", 1)[1]))
    body = "\n".join(rows) or "<tr><td>No results.</td></tr>"
    return ('<html><head><title>%s at DuckDuckGo</title></head><body>\n<table border="0">\n%s\n'
            '</table></body></html>' % (html.escape(query), body))


def bing(query, hits):
    rows = []
    for _, title, url, snip in hits:
        rows.append(
            '<li class="b_algo"><a href="%s" h="ID=SERP"><h2>%s</h2></a>\n'
            '<div class="b_caption"><div class="b_attribution"><cite>%s</cite></div>'
            '<p class="b_lineclamp2">%s</p></div></li>' % (url, html.escape(title), url, snip))
    body = "\n".join(rows) or '<li class="b_no"><h1>There are no results for %s</h1></li>' % html.escape(query)
    return ('<!DOCTYPE html><html><head><title>%s - Search</title></head><body>\n'
            '<ol id="b_results">\n%s\n</ol></body></html>' % (html.escape(query), body))


ENGINES = {("html.duckduckgo.com", "/html/"): ddg_html, ("lite.duckduckgo.com", "/lite/"): ddg_lite,
           ("www.bing.com", "/search"): bing}


def route(h, path, q):
    host = (h.headers.get("Host") or "").split(":")[0].lower()
    ctype = "text/html; charset=utf-8"
    if host == "docs.example.org":
        p = common.safe_join(PAGES, "index.html" if path == "/" else path)
        if p and h.command in ("GET", "HEAD"):
            return common.send_file(h, p)
        return common.send(h, 404, "<html><body><h1>Not found</h1></body></html>", ctype)
    engine = ENGINES.get((host, path)) or ENGINES.get((host, path + "/"))
    if not engine or h.command not in ("GET", "HEAD"):
        return common.send(h, 404, "<html><body>Not found</body></html>", ctype)
    query = q.get("q", "").strip()
    common.send(h, 200, engine(query, search(query) if query else []), ctype)
