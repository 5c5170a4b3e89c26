/*
 * Parses JSON text with a recursive-descent reader and writes maps back to JSON text. `parse`
 * creates one reader per call, and `value` looks at the next character to pick `object`, `array`,
 * `string`, a literal or `number`. Each of these moves the shared cursor `pos` past what it
 * consumed, and `parse` then requires that only whitespace remains. Writing is static recursion
 * over maps, lists, strings, numbers and booleans, and any other object is written as its quoted
 * `toString`. The `str`, `lng` and `obj` helpers read a typed value from a parsed map and fall
 * back to null or a default on a type mismatch.
 */
package com.zalralix.node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer for the coordinator's, GitHub's and the wallet's replies. Objects
 * read as LinkedHashMap, arrays as ArrayList, whole numbers as Long and others as Double.
 * Malformed input throws IllegalArgumentException.
 */
public final class MiniJson {

    /**
     * The whole input text; `pos` is the index of the next unread character, and each parse gets
     * its own instance.
     */
    private final String s;
    private int pos;

    private MiniJson(String s) {
        this.s = s;
    }

    /** Parses one JSON value; malformed input or trailing text throws IllegalArgumentException. */
    public static Object parse(String json) {
        if (json == null) throw new IllegalArgumentException("no JSON");
        MiniJson p = new MiniJson(json);
        Object v = p.value();
        p.skipSpace();
        // Only whitespace may follow the value, so "{} " parses but "{} x" fails here.
        if (p.pos != json.length()) throw p.error("trailing text");
        return v;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String json) {
        // Valid JSON that is not an object, such as "[1]" or "5", is rejected below.
        Object v = parse(json);
        if (!(v instanceof Map)) throw new IllegalArgumentException("JSON is not an object");
        return (Map<String, Object>) v;
    }

    /** The string under key, or null for a null map, a missing key or a value of another type. */
    public static String str(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v instanceof String ? (String) v : null;
    }

    /**
     * Any Number is accepted and truncated by `longValue`, so 2.9 gives 2; a missing key or a
     * string value gives `def`.
     */
    public static long lng(Map<String, Object> map, String key, long def) {
        Object v = map == null ? null : map.get(key);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Map<String, Object> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    /**
     * Keys are written in the map's iteration order, so a LinkedHashMap keeps its insertion order.
     */
    public static String write(Map<String, ?> map) {
        StringBuilder sb = new StringBuilder();
        writeValue(sb, map);
        return sb.toString();
    }

    private static void writeValue(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            writeString(sb, (String) v);
        } else if (v instanceof Number || v instanceof Boolean) {
            // Numbers and booleans are written through `toString`, so Long 5 becomes 5 and Float
            // 10.0 becomes 10.0.
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys that are not strings are turned into text with `String.valueOf`.
                writeString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeValue(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                writeValue(sb, o);
            }
            sb.append(']');
        } else {
            // Any other type, such as an enum, is written as its quoted `toString`.
            writeString(sb, v.toString());
        }
    }

    private static void writeString(StringBuilder sb, String str) {
        sb.append('"');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    private IllegalArgumentException error(String what) {
        // The reported position is the cursor at the moment of failure.
        return new IllegalArgumentException("bad JSON at " + pos + ": " + what);
    }

    private void skipSpace() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private Object value() {
        skipSpace();
        if (pos >= s.length()) throw error("unexpected end");
        char c = s.charAt(pos);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        // `startsWith` matches only the literal's prefix, so input such as "trueX" reads `true`
        // here and then fails on the trailing X.
        if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (s.startsWith("null", pos)) { pos += 4; return null; }
        // Anything not recognised above falls through to `number`, which rejects letters with
        // "unexpected character".
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Steps past the '{' that `value` already saw.
        pos++;
        skipSpace();
        if (pos < s.length() && s.charAt(pos) == '}') { pos++; return m; }
        while (true) {
            skipSpace();
            if (pos >= s.length() || s.charAt(pos) != '"') throw error("expected a key");
            String key = string();
            skipSpace();
            if (pos >= s.length() || s.charAt(pos) != ':') throw error("expected ':'");
            pos++;
            // A repeated key replaces the earlier entry, so the last value wins.
            m.put(key, value());
            skipSpace();
            if (pos >= s.length()) throw error("unclosed object");
            // The separator is consumed, so the next loop starts just after ',' or returns just
            // after '}'.
            char c = s.charAt(pos++);
            if (c == '}') return m;
            if (c != ',') throw error("expected ',' or '}'");
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<Object>();
        pos++;
        skipSpace();
        if (pos < s.length() && s.charAt(pos) == ']') { pos++; return list; }
        while (true) {
            list.add(value());
            skipSpace();
            if (pos >= s.length()) throw error("unclosed array");
            char c = s.charAt(pos++);
            if (c == ']') return list;
            if (c != ',') throw error("expected ',' or ']'");
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote.
        pos++;
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            // A backslash at the very end of the input leaves the loop and is reported as an
            // unclosed string.
            if (pos >= s.length()) break;
            char e = s.charAt(pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos + 4 > s.length()) throw error("short \\u escape");
                    try {
                        // Four hex digits become one UTF-16 char, so a surrogate pair arrives as
                        // two escapes and is appended one half at a time.
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad \\u escape");
                    }
                    pos += 4;
                    break;
                // Escapes not listed above, such as \" or \\, append the character after the
                // backslash.
                default: sb.append(e);
            }
        }
        throw error("unclosed string");
    }

    private Object number() {
        int start = pos;
        if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
        boolean whole = true;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c >= '0' && c <= '9') { pos++; continue; }
            // Any of these characters marks the number as not whole; `parseDouble` below decides
            // whether the combination is valid.
            if (c == '.' || c == 'e' || c == 'E' || c == '-' || c == '+') { whole = false; pos++; continue; }
            break;
        }
        String num = s.substring(start, pos);
        // Reached when no number characters were found, for example when a value starts with a
        // letter.
        if (num.isEmpty() || num.equals("-")) throw error("unexpected character");
        try {
            // Fewer than 19 characters always fits a long, so "42" gives Long 42, "1e3" gives
            // Double 1000.0, and a 19-digit integer is read as a Double.
            if (whole && num.length() < 19) return Long.parseLong(num);
            return Double.parseDouble(num);
        } catch (NumberFormatException ex) {
            throw error("bad number " + num);
        }
    }
}
