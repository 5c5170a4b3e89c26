package com.zalralix.node;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns DuckDuckGo and Bing result HTML into titles, URLs and snippets.
 *
 * <p>A layout change on the search side stops results parsing until this
 * file is updated; searches then return zero results.</p>
 */
public class SearchParser {

    public static class Result {
        public final String title;
        public final String url;
        public final String snippet;

        public Result(String title, String url, String snippet) {
            this.title = title;
            this.url = url;
            this.snippet = snippet;
        }
    }

    // A result anchor of either kind: the "html" endpoint marks them
    // result__a / result__snippet; the "lite" endpoint marks them
    // result-link and pairs snippets through separate result-snippet cells.
    private static final Pattern ANCHOR = Pattern.compile(
            "(?is)<a\\s[^>]*?class=\"[^\"]*\\b(result__a|result__snippet|result-link)\\b[^\"]*\""
                    + "[^>]*?href=\"([^\"]*)\"[^>]*>(.*?)</a>");
    private static final Pattern LITE_SNIPPET = Pattern.compile(
            "(?is)class=\"[^\"]*\\bresult-snippet\\b[^\"]*\"[^>]*>(.*?)</td>");

    private SearchParser() {}

    /** Parses the "html" endpoint and the "lite" endpoint alike. */
    public static List<Result> parseDdg(String doc) {
        List<Result> out = new ArrayList<>();
        if (doc == null) return out;
        Matcher m = ANCHOR.matcher(doc);
        Result pending = null;
        while (m.find()) {
            String cls = m.group(1);
            String url = HtmlText.decodeEntities(m.group(2));
            String text = HtmlText.fragment(m.group(3));
            // A title opens a new result. A snippet anchor only completes a pending title, so a
            // snippet with no title before it is dropped. A title with no snippet is kept with an
            // empty snippet.
            boolean isTitle = cls.equals("result__a") || cls.equals("result-link");
            if (isTitle) {
                if (pending != null) out.add(pending);
                pending = new Result(text, unwrap(url), "");
            } else if (pending != null) {                     // result__snippet (html)
                out.add(new Result(pending.title, pending.url, text));
                pending = null;
            }
            // A lite snippet arrives as a result-snippet CELL, not an anchor;
            // those are filled in afterwards from LITE_SNIPPET, paired by order.
        }
        if (pending != null) out.add(pending);

        // Lite endpoint: snippets are separate cells, paired with titles by position.
        if (!out.isEmpty() && out.get(0).snippet.isEmpty()) {
            Matcher sm = LITE_SNIPPET.matcher(doc);
            List<String> snippets = new ArrayList<>();
            while (sm.find()) snippets.add(HtmlText.fragment(sm.group(1)));
            for (int i = 0; i < out.size() && i < snippets.size(); i++) {
                Result r = out.get(i);
                if (r.snippet.isEmpty()) {
                    out.set(i, new Result(r.title, r.url, snippets.get(i)));
                }
            }
        }
        return out;
    }

    // --- Bing ---------------------------------------------------------------
    //
    // Each result sits in a block with class b_algo; the link wraps an <h2>
    // holding the title, and the snippet is the first <p> after it. Blocks are
    // capped at 20000 chars.

    private static final java.util.regex.Pattern BING_BLOCK =
            java.util.regex.Pattern.compile("(?is)class=\"[^\"]*\\bb_algo\\b");
    private static final java.util.regex.Pattern BING_H2 = java.util.regex.Pattern.compile(
            "(?is)<a[^>]*?href=\"([^\"]*)\"[^>]*>\\s*<h2[^>]*>(.*?)</h2>");
    private static final java.util.regex.Pattern BING_P =
            java.util.regex.Pattern.compile("(?is)<p[^>]*>(.*?)</p>");

    public static List<Result> parseBing(String doc) {
        List<Result> out = new ArrayList<>();
        if (doc == null) return out;
        java.util.regex.Matcher blocks = BING_BLOCK.matcher(doc);
        List<Integer> starts = new ArrayList<>();
        while (blocks.find()) starts.add(blocks.start());
        for (int i = 0; i < starts.size(); i++) {
            int from = starts.get(i);
            int to = Math.min(i + 1 < starts.size() ? starts.get(i + 1) : doc.length(),
                    from + 20000);
            String block = doc.substring(from, to);
            java.util.regex.Matcher h2 = BING_H2.matcher(block);
            if (!h2.find()) continue;
            String url = HtmlText.decodeEntities(h2.group(1));
            String title = HtmlText.fragment(h2.group(2));
            java.util.regex.Matcher p = BING_P.matcher(block);
            // find(from) resets the matcher and searches after the title link, so a <p> before the
            // link is never taken as the snippet.
            String snippet = p.find(h2.end()) ? HtmlText.fragment(p.group(1)) : "";
            if (!title.isEmpty() && !url.isEmpty()) {
                out.add(new Result(title, url, snippet));
            }
        }
        return out;
    }

    /** uddg holds the real destination, whichever protocol or host carried it. */
    static String unwrap(String url) {
        if (url == null) return "";
        // Protocol-relative links get https so that non-redirect results come back absolute.
        if (url.startsWith("//")) url = "https:" + url;
        int u = url.indexOf("uddg=");
        if (u >= 0) {
            // Takes the value up to the next '&' and URL-decodes it: "?uddg=A%2FB&rut=x" gives
            // "A/B". If decoding fails, the still-encoded text is returned.
            url = url.substring(u + 5);
            int amp = url.indexOf('&');
            if (amp >= 0) url = url.substring(0, amp);
            try {
                url = java.net.URLDecoder.decode(url, "UTF-8");
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException ignored) {}
        }
        return url;
    }
}
