package com.zalralix.node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * Web access tools: DuckDuckGo HTML search (with DuckDuckGo Lite and Bing
 * fallbacks), a plain-text page fetcher, and helpers that format the search
 * text and the "Sources:" block.
 */
public class WebTools {
    /** Max characters kept from a fetched page. */
    public static final int BROWSE_CAP = 4000;
    /** Max number of search results formatted / shown as sources. */
    private static final int SEARCH_RESULTS = 5;
    /**
     * A sixth response that is still a redirect is an error, so one browse makes at most six
     * requests.
     */
    private static final int MAX_REDIRECTS = 5;

    /** Fixed "Sources:" body when search returned nothing usable. */
    public static final String NO_SOURCES_TEXT = "Sources: the search returned no usable results.";

    /**
     * Numbered source list (<=SEARCH_RESULTS), or NO_SOURCES_TEXT for null or empty results.
     */
    public static String sourcesText(List<SearchParser.Result> results) {
        if (results == null || results.isEmpty()) {
            return NO_SOURCES_TEXT;
        }
        StringBuilder sb = new StringBuilder("Sources:");
        // Only the first SEARCH_RESULTS entries are listed, numbered from 1. With 8 results the
        // block ends at "5.".
        int n = Math.min(SEARCH_RESULTS, results.size());
        for (int i = 0; i < n; i++) {
            SearchParser.Result r = results.get(i);
            sb.append('\n').append(i + 1).append(". ").append(r.title).append(" — ").append(r.url);
        }
        return sb.toString();
    }

    /** Browsed page: single-source Source: line. */
    public static String browseSourceText(String pageUrl) {
        return "Source: " + pageUrl;
    }

    /** HTTP timeouts. */
    private static final int CONNECT_MS = 10000;
    private static final int READ_MS = 15000;
    /** Response body cap in bytes. */
    private static final int MAX_FETCH_BYTES = 512 * 1024;

    static final String UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0 Mobile Safari/537.36";

    /** What a search produced: formatted text plus the parsed results. */
    public static class SearchOutcome {
        public final String text;
        /**
         * This is the full parsed list, not trimmed to SEARCH_RESULTS like the text.
         */
        public final List<SearchParser.Result> results;
        public SearchOutcome(String text, List<SearchParser.Result> results) {
            this.text = text;
            this.results = results;
        }
    }

    /** Search the web; returns a compact, model-friendly results text. */
    public String search(String query) throws IOException {
        return searchOutcome(query).text;
    }

    public SearchOutcome searchOutcome(String query) throws IOException {
        // Encoded once and reused for all three services. URLEncoder form-encodes, so a space
        // becomes '+'.
        String q = urlEncode(query);
        IOException lastErr = null;
        // 1) Primary: DuckDuckGo's full HTML page.
        try {
            String html = httpGet("https://html.duckduckgo.com/html/?q=" + q + "&kl=us-en").body;
            List<SearchParser.Result> results = SearchParser.parseDdg(html);
            if (!results.isEmpty()) return new SearchOutcome(format(query, results), results);
            // An empty parse is recorded as the error so the final message has a cause even when
            // no request throws. This also keeps lastErr non-null at the end.
            lastErr = new IOException("DuckDuckGo returned no results (challenge page?)");
        } catch (IOException e) {
            lastErr = e;
        }
        // 2) DuckDuckGo Lite.
        try {
            String html = httpGet("https://lite.duckduckgo.com/lite/?q=" + q).body;
            List<SearchParser.Result> results = SearchParser.parseDdg(html);
            // An empty Lite result keeps the previous error instead of replacing it.
            if (!results.isEmpty()) return new SearchOutcome(format(query, results), results);
        } catch (IOException e) {
            lastErr = e;
        }
        // 3) Final fallback: Bing.
        try {
            String html = httpGet("https://www.bing.com/search?q=" + q + "&count=10").body;
            List<SearchParser.Result> results = SearchParser.parseBing(html);
            if (!results.isEmpty()) return new SearchOutcome(format(query, results), results);
        } catch (IOException e) {
            lastErr = e;
        }
        // Carries the last exception thrown, or the empty-DuckDuckGo note if nothing later threw.
        String cause = " (" + lastErr.getMessage() + ")";
        throw new IOException("web search failed - the search services did not return results this time" + cause);
    }

    private String format(String query, List<SearchParser.Result> results) {
        StringBuilder sb = new StringBuilder();
        // Each entry begins with '\n', so a blank line separates the header and each entry. The
        // trailing newline is trimmed at the end.
        sb.append("Web search results for \"").append(query).append("\":\n");
        int n = Math.min(SEARCH_RESULTS, results.size());
        for (int i = 0; i < n; i++) {
            SearchParser.Result r = results.get(i);
            sb.append('\n').append(i + 1).append(". ").append(r.title).append('\n');
            sb.append(r.url).append('\n');
            // An empty snippet omits its line rather than leaving a blank one.
            if (!r.snippet.isEmpty()) sb.append(r.snippet).append('\n');
        }
        return sb.toString().trim();
    }

    /** Fetch a page and return readable plain text (capped). */
    public String browse(String url) throws IOException {
        return browseOutcome(url).text;
    }

    /** What a successful page fetch produced: text plus the final
     *  (post-redirect) URL. */
    public static class BrowseOutcome {
        public final String text;
        public final String finalUrl;
        public BrowseOutcome(String text, String finalUrl) {
            this.text = text;
            this.finalUrl = finalUrl;
        }
    }

    /** Fetch a page, following redirects manually so every hop is
     *  re-checked by UrlGuard, and return plain text + URL. */
    public BrowseOutcome browseOutcome(String url) throws IOException {
        // Each pass of the loop is one request; hop 0 is the URL as given.
        String current = url.trim();
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // Runs before every request, including each redirect target, so no hop reaches a URL
            // that checkPublic rejects.
            String ssrfError = UrlGuard.checkPublic(current);
            if (ssrfError != null) throw new IOException(ssrfError);
            Resp r = httpGetRaw(current);
            // A 3xx without Location is not followed; it falls through to the non-2xx error below.
            if (r.code >= 300 && r.code < 400 && r.location != null) {
                if (hop == MAX_REDIRECTS) throw new IOException("too many redirects");
                // Location may be relative. Resolving it against the current URL turns "/next"
                // into an absolute URL on the same host.
                current = new URL(new URL(current), r.location).toString();
                continue;
            }
            if (r.code < 200 || r.code >= 300) {
                throw new IOException("the page returned HTTP " + r.code);
            }
            String text = HtmlText.extract(r.body);
            if (text.isEmpty()) throw new IOException("the page had no readable text");
            // finalUrl is the last URL fetched, which differs from the argument after any
            // redirect.
            return new BrowseOutcome(HtmlText.cap(text, BROWSE_CAP), current);
        }
        // Every iteration returns, throws or continues before hop passes MAX_REDIRECTS. Java still
        // needs a terminal statement after the loop.
        throw new IOException("too many redirects");
    }

    // ----- HTTP (HttpURLConnection) -----

    static class Resp {
        int code;
        String body;
        String location; // redirect target (3xx, httpGetRaw only)
    }

    /** GET, following redirects. */
    Resp httpGet(String url) throws IOException {
        // open() leaves HttpURLConnection's redirect handling on, so search requests follow
        // redirects inside the library.
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            Resp resp = new Resp();
            resp.code = code;
            // The body is read before the status check; for 4xx/5xx readBody falls back to the
            // error stream.
            resp.body = readBody(conn);
            // Only codes of 400 and above throw. 1xx and any unfollowed 3xx are returned to the
            // parser as they are.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from search service");
            }
            return resp;
        } finally {
            conn.disconnect();
        }
    }

    /** Single-hop GET that does NOT follow redirects — browseOutcome() walks them
     *  one by one so each hop can be re-validated against UrlGuard. */
    Resp httpGetRaw(String url) throws IOException {
        HttpURLConnection conn = open(url);
        // Must be set before getResponseCode() connects.
        conn.setInstanceFollowRedirects(false);
        try {
            Resp resp = new Resp();
            resp.code = conn.getResponseCode();
            resp.location = conn.getHeaderField("Location");
            // Non-2xx responses leave body null; browseOutcome never reads it in that case.
            if (resp.code >= 200 && resp.code < 300) resp.body = readBody(conn);
            return resp;
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_MS);
        conn.setReadTimeout(READ_MS);
        conn.setRequestProperty("User-Agent", UA);
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*");
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        return conn;
    }

    private String readBody(HttpURLConnection conn) throws IOException {
        InputStream in;
        // getInputStream throws for error statuses. The error stream then holds the server's error
        // page; if it is null, the original exception propagates.
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            in = conn.getErrorStream();
            if (in == null) throw e;
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[32 * 1024];
            int n;
            int total = 0;
            while ((n = in.read(tmp)) != -1) {
                total += n;
                if (total > MAX_FETCH_BYTES) {
                    // Writes only the bytes up to the cap. Example: 520,000 bytes read, then
                    // 32,768 more makes 552,768, which is 28,480 over, so 4,288 are written and
                    // the total ends at exactly 524,288.
                    buf.write(tmp, 0, n - (total - MAX_FETCH_BYTES));
                    break;
                }
                buf.write(tmp, 0, n);
            }
            // UTF-8 unless Content-Type names a charset. If several charset= parameters appear,
            // the last wins, and quotes are removed.
            String charset = "UTF-8";
            String ct = conn.getContentType();
            if (ct != null) {
                for (String part : ct.split(";")) {
                    part = part.trim();
                    if (part.toLowerCase(java.util.Locale.US).startsWith("charset=")) {
                        charset = part.substring("charset=".length()).replace("\"", "");
                    }
                }
            }
            try {
                return buf.toString(charset);
            } catch (java.io.UnsupportedEncodingException e) {
                // Unknown charset name in the header — fall back to UTF-8.
                return buf.toString("UTF-8");
            }
        } finally {
            in.close();
        }
    }

    static String urlEncode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s; // UTF-8 is always supported
        }
    }
}
