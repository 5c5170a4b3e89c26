package com.zalralix.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The agent-mode tool vocabulary: a pure parser, so that a malformed call-looking reply can be
 * caught and corrected instead of being taken as the agent's final answer. The model writes
 * {@code TOOL: name("arg", ...)} (see {@link AgentManual}) and the host parses it; a reply that
 * reads like a tool-call attempt but does not parse is a broken call, while anything else is an
 * ordinary final answer. The grammar: an optional leading TOOL:, a known tool name, quoted string
 * arguments, and a closing paren.
 */
public class AgentCall {

    public static final String LIST_DIR = "list_dir";
    public static final String READ_FILE = "read_file";
    public static final String WRITE_FILE = "write_file";
    public static final String EDIT_FILE = "edit_file";
    public static final String RUN_COMMAND = "run_command";
    public static final String SEARCH = "search";
    public static final String BROWSE = "browse";

    /**
     * Adding a tool means adding it here and in arityOf, or parse rejects it as unknown or by
     * argument count.
     */
    private static final String[] NAMES = {
            LIST_DIR, READ_FILE, WRITE_FILE, EDIT_FILE, RUN_COMMAND, SEARCH, BROWSE };

    /** The tool name in lowercase, e.g. "write_file". */
    public final String name;
    /** The decoded string arguments, in order. */
    public final List<String> args;

    public AgentCall(String name, List<String> args) {
        this.name = name;
        this.args = args;
    }

    /** Whether {@code name} is one of the agent tools this host implements. */
    public static boolean isKnown(String name) {
        for (String n : NAMES) if (n.equals(name)) return true;
        return false;
    }

    /** The expected argument count for a tool name, or -1 if it isn't a known tool. */
    public static int arityOf(String name) {
        // For example, write_file takes a path and content, and edit_file takes a path, old text
        // and new text.
        if (LIST_DIR.equals(name) || READ_FILE.equals(name) || RUN_COMMAND.equals(name)
                || SEARCH.equals(name) || BROWSE.equals(name)) return 1;
        if (WRITE_FILE.equals(name)) return 2;
        if (EDIT_FILE.equals(name)) return 3;
        return -1;
    }

    /**
     * Whether a reply reads like an attempt at the {@code TOOL: name(...)} grammar - either what
     * {@link ToolCall#looksLikeAttempt(String)} accepts, or a known tool name followed by "(" -
     * so a broken call is caught instead of being treated as a final answer.
     */
    public static boolean looksLikeAttempt(String reply) {
        if (reply == null) return false;
        String r = reply.trim();
        if (ToolCall.looksLikeAttempt(r)) return true;
        String lower = r.toLowerCase(java.util.Locale.US);
        for (String name : NAMES) {
            // Matched on the lowercased reply, so "Read_File (" counts; only spaces and tabs may
            // come between the name and the paren.
            if (lower.startsWith(name)) {
                int i = name.length();
                while (i < lower.length() && (lower.charAt(i) == ' ' || lower.charAt(i) == '\t')) i++;
                if (i < lower.length() && lower.charAt(i) == '(') return true;
            }
        }
        return false;
    }

    /**
     * Parse one reply into a call per the grammar. Throws {@link ParseException} on any
     * deviation, so the host can reprompt instead of treating a broken call-looking reply as the
     * model's final answer.
     */
    public static AgentCall parse(String reply) throws ParseException {
        if (reply == null) throw new ParseException("empty reply");
        String s = reply.trim();
        int pos = 0;
        if (ToolCall.looksLikeAttempt(s)) {
            // Skip the "TOOL:" prefix and any blanks after it.
            pos = 5;
            while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t')) pos++;
        }
        int nameStart = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_';
            if (!ok) break;
            pos++;
        }
        if (pos == nameStart) throw new ParseException("missing tool name");
        // Names match case-insensitively; "WRITE_FILE" is stored as "write_file".
        String name = s.substring(nameStart, pos).toLowerCase(java.util.Locale.US);
        if (!isKnown(name)) throw new ParseException("unknown agent tool \"" + name + "\"");

        while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t')) pos++;
        if (pos >= s.length() || s.charAt(pos) != '(') throw new ParseException("expected ( after the tool name");
        pos++;
        List<String> args = new ArrayList<>();
        // Scanning stops at the first ) outside a string. Other characters between arguments, such
        // as commas and blanks, are skipped.
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == ')') break;
            if (c == '"') {
                pos++;
                StringBuilder sb = new StringBuilder();
                boolean closed = false;
                while (pos < s.length()) {
                    char ch = s.charAt(pos);
                    if (ch == '"') { closed = true; pos++; break; }
                    // Supports \", \\, \n and \t; any other escaped character stands for itself,
                    // so \x gives x.
                    if (ch == '\\' && pos + 1 < s.length()) {
                        char e = s.charAt(pos + 1);
                        if (e == '"') sb.append('"');
                        else if (e == '\\') sb.append('\\');
                        else if (e == 'n') sb.append('\n');
                        else if (e == 't') sb.append('\t');
                        else sb.append(e);
                        pos += 2;
                        continue;
                    }
                    sb.append(ch);
                    pos++;
                }
                // A missing closing quote fails even if the reply ends with ")".
                if (!closed) throw new ParseException("unterminated string argument");
                args.add(sb.toString());
            } else {
                pos++;
            }
        }
        if (pos >= s.length()) throw new ParseException("expected ) after the arguments");
        int expected = arityOf(name);
        // The count is checked only after every argument is read; for example, write_file("a")
        // reports that it takes 2 but got 1.
        if (args.size() != expected)
            throw new ParseException(name + " takes " + expected + " argument"
                    + (expected == 1 ? "" : "s") + ", but got " + args.size());
        return new AgentCall(name, args);
    }

    /** Canonical form (names and arguments as parsed). */
    @Override
    public String toString() {
        // Always written with the "TOOL: " prefix and every argument quoted, whatever form the
        // reply used.
        StringBuilder sb = new StringBuilder("TOOL: ").append(name).append('(');
        for (int i = 0; i < args.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append('"').append(ToolCall.escape(args.get(i))).append('"');
        }
        return sb.append(')').toString();
    }

    /** A reply that did not match the TOOL: grammar. */
    public static class ParseException extends Exception {
        public ParseException(String message) { super(message); }
    }
}
