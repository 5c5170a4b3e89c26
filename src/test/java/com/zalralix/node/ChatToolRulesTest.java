/*
 * Pins down the chat tool rules through their outputs and error texts. These cover the strict and
 * salvaging ToolCall parsers and the streaming verdict, UrlGuard's refusal of non-public URLs, the
 * DuckDuckGo and Bing result parsers, HTML-to-text extraction, and QueryRelevance's word
 * comparison and correction prompt. Two helpers turn each parse into a single comparable string,
 * so every case reads as one assertion.
 */
package com.zalralix.node;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules of the chat tools: ToolCall's two parsers, UrlGuard, SearchParser, HtmlText, QueryRelevance. */
public class ChatToolRulesTest {

    /**
     * Returns "parsed …" when the strict parser accepts the input, so a wrongly accepted input
     * fails its assertion visibly instead of throwing.
     */
    private static String strictError(String raw) {
        try {
            return "parsed " + ToolCall.parse(raw);
        } catch (ToolCall.ParseException e) {
            return e.getMessage();
        }
    }

    /**
     * Joins the tool name and its argument list, as in "search[cats]", or returns the parse error
     * message.
     */
    private static String salvaged(String raw) {
        try {
            ToolCall c = ToolCall.parseSalvage(raw);
            return c.name + c.args;
        } catch (ToolCall.ParseException e) {
            return e.getMessage();
        }
    }

    @Test public void strictParseTakesOneWellFormedLineOnly() throws Exception {
        ToolCall c = ToolCall.parse("tool: github_read(\"o/r\", \"a \\\"b\\\"\\n\")");
        assertEquals(Arrays.asList("o/r", "a \"b\"\n"), c.args);
        // toString must render a call that parses back to the same arguments, escaped quotes and
        // newline included.
        assertEquals(c.args, ToolCall.parse(c.toString()).args);
        assertEquals("the call must be a single line", strictError("TOOL: search(\"a\")\nmore"));
        assertEquals("the reply must start with TOOL:", strictError("search(\"a\")"));
        // The strict parser does not accept a capitalised name, so "Search" counts as no tool name
        // at all.
        assertEquals("missing tool name", strictError("TOOL: Search(\"a\")"));
        assertEquals("unknown tool \"fetch\"", strictError("TOOL: fetch(\"a\")"));
        assertEquals("unsupported escape \\d", strictError("TOOL: search(\"\\d\")"));
        assertEquals("arguments must be double-quoted strings", strictError("TOOL: search(\"a\", )"));
        assertEquals("extra text after the call", strictError("TOOL: search(\"a\") please"));
        assertEquals("unterminated string argument", strictError("TOOL: search(\"a)"));
    }

    @Test public void salvageAcceptsBareCallsAndNormalisesArity() {
        // Salvage trims whitespace, lower-cases the name, allows a space before the parenthesis
        // and keeps only the last argument for search, here "cats".
        assertEquals("search[cats]", salvaged("  Search (\"query\", \"cats\")  "));
        // Without a comma both strings are read, and search again keeps the last one, "b".
        assertEquals("search[b]", salvaged("TOOL: search(\"a\" \"b\")"));
        // An escape the strict parser refuses is salvaged as the bare character, so \d becomes d.
        assertEquals("search[d]", salvaged("search(\"\\d\")"));
        // A missing second argument to github_list is filled with an empty string, giving two
        // arguments.
        assertEquals("github_list[o/r, ]", salvaged("github_list(\"o/r\")"));
        // github_read is not padded or trimmed; both too many and too few arguments are reported
        // with the expected count.
        assertEquals("github_read takes 2 arguments, but got 3", salvaged("github_read(\"o/r\", \"a\", \"b\")"));
        assertEquals("github_read takes 2 arguments, but got 1", salvaged("github_read(\"o/r\")"));
        assertEquals("unterminated string argument", salvaged("browse(\"http://x"));
        // "searching" is not a tool name, so salvage falls back to the strict message.
        assertEquals("the reply must start with TOOL:", salvaged("searching (\"x\")"));
        // A streamed prefix stays undecided while it could still become "TOOL:" after leading
        // whitespace, or a tool name.
        assertEquals(ToolCall.V_UNDECIDED, ToolCall.streamVerdict("\n  TOO"));
        assertEquals(ToolCall.V_UNDECIDED, ToolCall.streamVerdict("github_"));
        // A known name followed by an opening parenthesis, even after a space, is enough to call
        // the stream a tool call.
        assertEquals(ToolCall.V_TOOL, ToolCall.streamVerdict("search ("));
        assertEquals(ToolCall.V_TEXT, ToolCall.streamVerdict("search the web"));
    }

    /**
     * checkPublic returns a reason string when it refuses and null when it allows the URL.
     */
    @Test public void urlGuardRefusesWhatIsNotAPublicWebPage() {
        assertEquals("only http:// and https:// pages can be opened", UrlGuard.checkPublic("file:///etc/passwd"));
        assertEquals("that is not a valid URL", UrlGuard.checkPublic("http://a b/"));
        assertEquals("the URL has no host", UrlGuard.checkPublic("http:///x"));
        // Host names are matched case-insensitively, and .local and .lan suffixes count as local.
        for (String local : new String[] {"http://LOCALHOST:8080/", "https://printer.local/", "http://nas.lan/"}) {
            assertEquals("local network addresses can't be opened", UrlGuard.checkPublic(local));
        }
        // User info and ports are ignored when judging the host; loopback, 10/8, 192.168/16,
        // 100.64/10, 169.254/16, 0/8, IPv6 loopback and fd00::/8 are all refused.
        for (String priv : new String[] {"http://10.0.0.1/", "http://user@192.168.1.1:80/", "http://127.0.0.1/",
                "http://100.64.0.9/", "http://169.254.1.1/", "http://0.1.2.3/", "http://[::1]/", "http://[fd12:3456::1]/"}) {
            assertEquals(priv, "that address is on a private/local network and can't be opened", UrlGuard.checkPublic(priv));
        }
        assertNull(UrlGuard.checkPublic("https://203.0.113.7/page"));
        assertNull(UrlGuard.checkPublic("http://100.128.0.1/"));
    }

    @Test public void searchParserReadsEachLayout() {
        // The orphan snippet appears before any title and is dropped; the first link goes through
        // a redirect whose uddg parameter is decoded to the target.
        List<SearchParser.Result> html = SearchParser.parseDdg(
                "<a class=\"result__snippet\" href=\"#\">orphan</a>"
                + "<a rel=\"x\" class=\"result__a\" href=\"//duckduckgo.com/l/?uddg=https%3A%2F%2Fex.org%2Fa&amp;rut=1\">A &amp; <b>B</b></a>"
                + "<a class=\"result__snippet\" href=\"#\">first  <b>snip</b></a>"
                + "<a class=\"result__a\" href=\"https://two.org/\">Two</a>");
        assertEquals(2, html.size());
        // Tags are stripped and entities decoded in the title, and the double space in the snippet
        // collapses to one.
        assertEquals("A & B|https://ex.org/a|first snip", html.get(0).title + "|" + html.get(0).url + "|" + html.get(0).snippet);
        // A result with no following snippet gets an empty snippet, not null.
        assertEquals("Two|", html.get(1).title + "|" + html.get(1).snippet);

        // The lite layout uses result-link anchors and result-snippet table cells instead of
        // result__a and result__snippet.
        List<SearchParser.Result> lite = SearchParser.parseDdg(
                "<a class=\"result-link\" href=\"https://l.org/\">L</a><td class=\"result-snippet\">lite snip</td>");
        assertEquals("lite snip", lite.get(0).snippet);

        // In a b_algo item the paragraph before the link is not the snippet, and an item without a
        // link yields no result.
        List<SearchParser.Result> bing = SearchParser.parseBing("<li class=\"b_algo\"><p>not this</p>"
                + "<a href=\"https://b.org/?a=1&amp;b=2\"><h2>B title</h2></a><p>B snip</p></li><li class=\"b_algo\">no link</li>");
        assertEquals(1, bing.size());
        // The &amp; inside the href is decoded, giving a real query string.
        assertEquals("B title|https://b.org/?a=1&b=2|B snip", bing.get(0).title + "|" + bing.get(0).url + "|" + bing.get(0).snippet);
        // A page with no known result markup, such as a challenge page, gives an empty list rather
        // than an error.
        assertTrue(SearchParser.parseDdg("<p>a challenge page</p>").isEmpty());
    }

    @Test public void htmlTextKeepsReadableTextOnly() {
        // Script, style and comments vanish, block elements end lines, runs of spaces collapse,
        // and entities are decoded only once, so &amp;lt; becomes the literal text &lt;.
        assertEquals("Title\nOne two\n&lt;b&gt; is <b>", HtmlText.extract("<script>var x=1;</script><style>p{}</style>"
                + "<h1>Title</h1><!-- hidden --><p>One   two</p><div>&amp;lt;b&amp;gt; is &lt;b&gt;</div>"));
        // Source newlines and the br leave a single blank line between the paragraphs, and breaks
        // at the edges are trimmed.
        assertEquals("one\n\ntwo", HtmlText.extract("\n<p>one</p>\n\n<br><p>two</p>\n"));
        // Decimal and hex character references decode; unknown names, over-long names and a bare &
        // are kept as written.
        assertEquals("AB&bogus;& &toolongentityname;", HtmlText.decodeEntities("&#65;&#x42;&bogus;& &toolongentityname;"));
        // cap keeps the first 3 characters and appends the truncation note on a new line.
        assertEquals("abc\n[truncated - the page/result was longer]", HtmlText.cap("abcdef", 3));
        assertEquals("", HtmlText.cap(null, 3));
    }

    @Test public void queryRelevanceComparesContentWords() {
        // The plural "cars" matches "car", so the query shares a content word with the question.
        assertTrue(QueryRelevance.relevant("cars for sale", "which car is best"));
        assertTrue(QueryRelevance.relevant("engineering jobs", "engine repair"));
        // A word that only starts with another word, as cartoon does with car, is not a match, and
        // neither is glass against glas.
        assertFalse(QueryRelevance.relevant("cartoon", "car"));
        assertFalse(QueryRelevance.relevant("glass", "glas"));
        // A question made only of stop words, or a query made only of stop words, is treated as
        // relevant.
        assertTrue(QueryRelevance.relevant("anything at all", "what is it"));
        assertTrue(QueryRelevance.relevant("the", "capital of France"));
        // The suggested query keeps the first six content words of the question, so "turtle" is
        // left out.
        assertTrue(QueryRelevance.correctionText("bananas", "Tell me about the red fox, blue whale, green sea turtle")
                .endsWith("Reply with exactly one line like TOOL: search(\"red fox blue whale green sea\") and nothing else."));
        // When the question has no content words there is nothing to suggest, so no "Reply with"
        // line is added.
        assertFalse(QueryRelevance.correctionText("x", "what is it").contains("Reply with"));
    }
}
