package com.zalralix.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses and carries the node's one tool-call convention.
 *
 * <p>The model never gets a native tool API. It talks in plain text; when it wants a tool it writes
 * a single line in a fixed form that the node recognises:</p>
 *
 * <pre>TOOL: name("arg one", "optional second arg")</pre>
 *
 * <p>{@link #parse} is strict: one line, a known tool name, double-quoted arguments, supported
 * escapes only, and nothing after the closing parenthesis. {@link #parseSalvage} is a looser pass
 * that also accepts a bare call without the {@code TOOL:} prefix.</p>
 *
 * <p>This class is pure (no Android dependencies).</p>
 */
public class ToolCall {

    /** All fixed tool names the node knows. Unknown names fail the parse rather than execute. */
    public static final String SEARCH = "search";
    public static final String BROWSE = "browse";
    public static final String GH_REPO = "github_repo";
    public static final String GH_LIST = "github_list";
    public static final String GH_READ = "github_read";
    public static final String GH_PUSH = "github_push";
    public static final String GH_PR = "github_pr";

    public final String name;
    public final List<String> args;

    public ToolCall(String name, List<String> args) {
        this.name = name;
        this.args = args;
    }

    // --- Predicate / route vocabulary ----------------------------------------------------
    // These statics are the single list of the tool set; the executor delegates here.

    /** The set of tool names the node knows. */
    private static final String[] ALL_NAMES = {
            SEARCH, BROWSE, GH_REPO, GH_LIST, GH_READ, GH_PUSH, GH_PR };

    /** Placeholder words a model leaves where an argument should be, e.g. {@code "your query"}. */
    private static final String[] PLACEHOLDERS = { "query", "your query", "search query", "search",
            "url", "link", "page", "path", "file", "repo", "owner/repo", "branch", "title",
            "body", "message", "content", "text", "input", "value", "name", "arg", "args",
            "argument", "arguments" };

    /**
     * Verdicts returned by streamVerdict. V_UNDECIDED means the caller keeps buffering; the other
     * two are final for that reply.
     */
    public static final int V_UNDECIDED = 0, V_TEXT = 1, V_TOOL = 2;

    /**
     * Incremental first-token verdict for a streamed reply. A tool call may begin with the
     * {@code TOOL:} prefix or as a bare call such as {@code github_list("a", "b")}. Returns:
     *  <ul>
     *    <li>{@link #V_TOOL} — the reply begins like a tool call;
     *    <li>{@link #V_TEXT} — it cannot be a tool call; stream a plain reply;
     *    <li>{@link #V_UNDECIDED} — too little text to tell; keep buffering.
     *  </ul>
     */
    public static int streamVerdict(final CharSequence acc) {
        // Leading blank lines and indentation are ignored, so "\n  TOOL:" gives the same verdict
        // as "TOOL:".
        int i = 0;
        while (i < acc.length()) {
            final char c = acc.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                break;
            }
            i++;
        }
        // Lowercased, so "Tool:" and "GITHUB_LIST(" are recognised while the reply is still
        // streaming.
        final String t = acc.subSequence(i, acc.length()).toString().toLowerCase(Locale.US);
        final int n = t.length();
        // TOOL: prefix, unambiguous.
        if (n <= 5) {
            if ("tool:".startsWith(t)) {
                return V_UNDECIDED;
            }
        } else if (t.startsWith("tool:")) {
            return V_TOOL;
        }
        // Bare call: a known tool name followed (after optional spaces) by an open parenthesis.
        for (final String name : ALL_NAMES) {
            // If the text is no longer than a name and is a prefix of it, the reply could still
            // become that call. "git" or "github_" stays undecided because it could be any of the
            // five GitHub names.
            if (t.length() <= name.length()) {
                if (name.startsWith(t)) {
                    return V_UNDECIDED; // partial keyword so far
                }
                continue;
            }
            // Once a whole name has been seen, only spaces or tabs may come before "(". "search ("
            // gives V_TOOL, while "search the web" and "searching" give V_TEXT.
            if (t.startsWith(name)) {
                int j = name.length();
                while (j < t.length() && (t.charAt(j) == ' ' || t.charAt(j) == '\t')) {
                    j++;
                }
                if (j >= t.length()) {
                    return V_UNDECIDED; // keyword plus spaces so far
                }
                return t.charAt(j) == '(' ? V_TOOL : V_TEXT;
            }
        }
        return V_TEXT;
    }

    /**
     * Whether {@code text} (a finished reply) begins like a bare tool call: a known tool name,
     * optional spaces or tabs, then {@code (}.
     */
    public static boolean looksLikeBareCall(final String text) {
        // Leading whitespace is not skipped here, so callers pass trimmed text, as parseSalvage
        // does.
        if (text == null) {
            return false;
        }
        final String t = text.toLowerCase(Locale.US);
        for (final String name : ALL_NAMES) {
            if (!t.startsWith(name)) {
                continue;
            }
            int i = name.length();
            while (i < t.length() && (t.charAt(i) == ' ' || t.charAt(i) == '\t')) {
                i++;
            }
            if (i < t.length() && t.charAt(i) == '(') {
                return true;
            }
        }
        return false;
    }

    /**
     * A looser parse that also accepts a bare call (no {@code TOOL:} prefix). The tool name is
     * matched case-insensitively, quoted arguments are collected up to the first {@code )} with
     * anything between them skipped, unknown escapes pass through, and the argument list is
     * normalised to the tool's arity. An unterminated string is rejected.
     */
    public static ToolCall parseSalvage(final String raw) throws ParseException {
        if (raw == null) {
            throw new ParseException("empty reply");
        }
        // Trimming lets a reply with surrounding blank lines still salvage. After this, both
        // looksLikeAttempt and looksLikeBareCall see the first real character.
        final String s = raw.trim();
        int i;
        // The TOOL: prefix is checked first, so "TOOL: search(...)" never goes through the
        // bare-call branch.
        if (looksLikeAttempt(s)) {
            i = skipSpaces(s, 5); // TOOL: prefix
        } else if (looksLikeBareCall(s)) {
            i = 0; // a bare call, no prefix
        } else {
            throw new ParseException("the reply must start with TOOL:");
        }
        final int nameStart = i;
        while (i < s.length()) {
            final char c = s.charAt(i);
            // Unlike parse, uppercase letters are accepted here and lowercased below, so "TOOL:
            // Search(" resolves to "search".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
                i++;
            } else {
                break;
            }
        }
        if (i == nameStart) {
            throw new ParseException("missing tool name");
        }
        final String name = s.substring(nameStart, i).toLowerCase(Locale.US);
        if (!isKnown(name)) {
            throw new ParseException("unknown tool \"" + name + "\"");
        }
        i = skipSpaces(s, i);
        if (i >= s.length() || s.charAt(i) != '(') {
            throw new ParseException("expected ( after the tool name");
        }
        i += 1;
        final List<String> args = new ArrayList<>();
        // Gather quoted strings up to the first ')'. No nesting / no requirement of well-formed shape.
        while (i < s.length()) {
            final char c = s.charAt(i);
            if (c == ')') {
                break;
            }
            if (c != '"') {
                i++; // skip separators: spaces, commas, anything
                continue;
            }
            i++;
            final StringBuilder sb = new StringBuilder();
            boolean closed = false;
            while (i < s.length()) {
                final char ch = s.charAt(i);
                if (ch == '"') {
                    i++;
                    closed = true;
                    break;
                }
                // A backslash as the very last character is appended as-is. The loop then ends
                // unclosed and is rejected below.
                if (ch == '\\' && i + 1 < s.length()) {
                    final char esc = s.charAt(i + 1);
                    if (esc == '"') {
                        sb.append('"');
                    } else if (esc == '\\') {
                        sb.append('\\');
                    } else if (esc == 'n') {
                        sb.append('\n');
                    } else if (esc == 't') {
                        sb.append('\t');
                    } else {
                        // Unknown escapes keep the character and drop the backslash, so "\d"
                        // becomes "d". parse rejects the same input.
                        sb.append(esc);
                    }
                    i += 2;
                    continue;
                }
                sb.append(ch);
                i++;
            }
            if (!closed) {
                throw new ParseException("unterminated string argument");
            }
            args.add(sb.toString());
        }
        // Normalise to the tool's arity.
        final int a = arityOf(name);
        // Leading placeholder words are dropped only while the arguments exceed the arity.
        // search("query", "cats") becomes ["cats"], but search("query") is kept.
        while (args.size() > a && !args.isEmpty() && isPlaceholder(args.get(0))) {
            args.remove(0); // drop a leading placeholder word
        }
        if (args.size() > a) {
            // For one-argument tools the last value wins: search("a", "b") becomes ["b"].
            // Multi-argument tools with extras are rejected, because there is no way to tell which
            // value belongs where.
            if (a == 1) {
                final String last = args.get(args.size() - 1); // keep the model's final real value
                args.clear();
                args.add(last);
            } else {
                throw new ParseException(name + " takes " + a + " arguments, but got " + args.size());
            }
        }
        // Fewer than arity: valid only for github_list with one argument (path "" = repo root).
        if (args.size() < a) {
            // github_list("owner/repo") becomes ["owner/repo", ""]. Any other shortfall, including
            // zero arguments, fails here.
            if (GH_LIST.equals(name) && args.size() == 1) {
                args.add("");
            } else {
                throw new ParseException(name + " takes " + a + " arguments, but got " + args.size());
            }
        }
        return new ToolCall(name, args);
    }

    /**
     * Parse {@code raw}, which must be a single line beginning with {@code TOOL:}.
     *
     * @throws ParseException if the line is not exactly one well-formed call.
     */
    public static ToolCall parse(final String raw) throws ParseException {
        // Strictness #1: no newlines — a call is one line, and nothing may surround it.
        if (raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0) {
            throw new ParseException("the call must be a single line");
        }
        if (!looksLikeAttempt(raw)) {
            throw new ParseException("the reply must start with TOOL:");
        }
        // The prefix is matched case-insensitively, so "tool:" is accepted. The tool name,
        // however, must be lowercase.
        int i = 5; // past "TOOL:"
        i = skipSpaces(raw, i);
        final int nameStart = i;
        while (i < raw.length()) {
            final char c = raw.charAt(i);
            // Only lowercase is accepted. "TOOL: Search(" stops at 'S' and is reported as a
            // missing tool name, not an unknown one.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                i++;
            } else {
                break;
            }
        }
        if (i == nameStart) {
            throw new ParseException("missing tool name");
        }
        final String name = raw.substring(nameStart, i);
        if (!isKnown(name)) {
            throw new ParseException("unknown tool \"" + name + "\"");
        }
        i = skipSpaces(raw, i);
        if (i >= raw.length() || raw.charAt(i) != '(') {
            throw new ParseException("expected ( after the tool name");
        }
        i += 1; // past '('
        final List<String> args = new ArrayList<>();
        // Arity is not checked in parse. A zero-argument call parses to an empty list, and
        // ToolExecutor.validate rejects it, since every known tool needs at least one argument.
        i = skipSpaces(raw, i);
        if (i < raw.length() && raw.charAt(i) == ')') {
            // A zero-arg call.
            i += 1;
        } else {
            // After a comma another quoted string is required, so a trailing comma such as ("a", )
            // fails.
            for (;;) {
                i = skipSpaces(raw, i);
                if (i >= raw.length() || raw.charAt(i) != '"') {
                    throw new ParseException("arguments must be double-quoted strings");
                }
                i += 1; // past opening quote
                final StringBuilder sb = new StringBuilder();
                boolean closed = false;
                while (i < raw.length()) {
                    final char c = raw.charAt(i);
                    if (c == '"') {
                        closed = true;
                        i += 1;
                        break;
                    }
                    if (c == '\\') {
                        if (i + 1 >= raw.length()) {
                            throw new ParseException("dangling backslash in argument");
                        }
                        final char esc = raw.charAt(i + 1);
                        if (esc == '"') {
                            sb.append('"');
                        } else if (esc == '\\') {
                            sb.append('\\');
                        } else if (esc == 'n') {
                            sb.append('\n');
                        } else if (esc == 't') {
                            sb.append('\t');
                        } else {
                            // Strictness #2: unknown escapes are errors, not silently passed through.
                            throw new ParseException("unsupported escape \\" + esc);
                        }
                        i += 2;
                    } else {
                        sb.append(c);
                        i += 1;
                    }
                }
                if (!closed) {
                    throw new ParseException("unterminated string argument");
                }
                args.add(sb.toString());
                i = skipSpaces(raw, i);
                if (i < raw.length() && raw.charAt(i) == ',') {
                    i += 1;
                    continue;
                }
                if (i < raw.length() && raw.charAt(i) == ')') {
                    i += 1;
                    break;
                }
                throw new ParseException("expected , or ) after an argument");
            }
        }
        // Strictness #3: nothing trailing after the closing paren.
        if (skipSpaces(raw, i) != raw.length()) {
            throw new ParseException("extra text after the call");
        }
        return new ToolCall(name, args);
    }

    /**
     * Whether the text begins with the {@code TOOL:} marker (case-insensitive), i.e. the model has
     * plainly tried to call a tool.
     */
    public static boolean looksLikeAttempt(final String raw) {
        if (raw == null) {
            return false;
        }
        // Only the first five characters are compared, ignoring case. Nothing needs to follow the
        // colon for this to return true.
        return raw.length() >= 5 && raw.regionMatches(true, 0, "TOOL:", 0, 5);
    }

    public static boolean isKnown(final String name) {
        // This list must agree with ALL_NAMES and arityOf. A name missing from any of them is
        // streamed as text, rejected, or given arity -1.
        return SEARCH.equals(name) || BROWSE.equals(name) || GH_REPO.equals(name)
                || GH_LIST.equals(name) || GH_READ.equals(name)
                || GH_PUSH.equals(name) || GH_PR.equals(name);
    }

    /** Write tools — push a commit, open a pull request. */
    public static boolean isWrite(final String name) {
        return GH_PUSH.equals(name) || GH_PR.equals(name);
    }

    /** Required argument count per tool, or -1 for an unknown name. */
    public static int arityOf(final String name) {
        // Arity counts are enforced by parseSalvage's normalisation and by ToolExecutor.validate.
        // github_list's second argument may be "" for the repo root.
        if (SEARCH.equals(name)) {
            return 1;
        }
        if (BROWSE.equals(name)) {
            return 1;
        }
        if (GH_REPO.equals(name)) {
            return 1;
        }
        if (GH_LIST.equals(name)) {
            return 2;
        }
        if (GH_READ.equals(name)) {
            return 2;
        }
        if (GH_PUSH.equals(name)) {
            return 5;
        }
        if (GH_PR.equals(name)) {
            return 5;
        }
        return -1;
    }

    private static boolean isPlaceholder(final String arg) {
        // The whole argument must match a placeholder after trimming and lowercasing. "cats query"
        // is a real value.
        final String t = arg.trim().toLowerCase(Locale.US);
        for (final String p : PLACEHOLDERS) {
            if (p.equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only spaces and tabs are skipped. parse has already rejected newlines, and parseSalvage
     * trimmed its ends.
     */
    private static int skipSpaces(final String s, int i) {
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) {
            i += 1;
        }
        return i;
    }

    /** Canonical rendering, useful for logs and for round-trip tests. */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TOOL: ").append(name).append('(');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Each argument is written with escape, whose four escapes are the ones parse accepts.
            sb.append('"').append(escape(args.get(i))).append('"');
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * The string is handled one character at a time, so an escaped quote's backslash is never
     * escaped a second time.
     */
    static String escape(final String s) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\t') {
                sb.append("\\t");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Raised when text is not exactly one well-formed tool call. */
    public static class ParseException extends Exception {
        public ParseException(final String message) {
            super(message);
        }
    }
}
