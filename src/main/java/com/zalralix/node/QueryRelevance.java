package com.zalralix.node;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks that the model's search query is about the question it was asked.
 *
 * <p>The check is deliberately simple: take the content words of the user's
 * question and the model's query, stem them loosely, and require an overlap.
 * When either side has no content words, it fails open.</p>
 */
public class QueryRelevance {

    /**
     * Words are compared after lower-casing, so entries must be lower case. One-letter entries
     * such as "a" and "i" are already dropped by the length check.
     */
    private static final Set<String> STOP = new LinkedHashSet<>(Arrays.asList(
            "a", "an", "the", "and", "or", "but", "if", "then", "so",
            "when", "whenever", "did", "do", "does", "done", "what",
            "who", "whom", "whose", "where", "why", "how", "which",
            "is", "are", "was", "were", "be", "been", "being", "am",
            "to", "of", "in", "on", "at", "for", "from", "by", "with",
            "about", "into", "over", "under", "after", "before", "it",
            "its", "this", "that", "these", "those", "there", "here",
            "i", "you", "he", "she", "we", "they", "me", "him", "her",
            "us", "them", "my", "your", "his", "their", "our", "can",
            "could", "should", "would", "will", "shall", "may", "might",
            "must", "just", "please", "tell"));

    private QueryRelevance() {}

    /** Lower-cased content words: alphanumerics only, one-letter words and stop-words out. */
    public static Set<String> contentWords(String text) {
        Set<String> out = new LinkedHashSet<>();
        if (text == null) return out;
        // Every character except a-z, 0-9 and space becomes a separator, including apostrophes,
        // tabs, newlines and accented letters, so "café" yields "caf".
        String cleaned = text.toLowerCase(Locale.US).replaceAll("[^a-z0-9 ]", " ");
        for (String word : cleaned.split("\\s+")) {
            // Also drops the empty first token that split leaves after leading whitespace.
            if (word.length() < 2) continue;
            if (STOP.contains(word)) continue;
            out.add(word);
        }
        return out;
    }

    // Exact match, equal loose stems, or one stem of at least 4 chars prefixing the other.
    private static boolean matches(String a, String b) {
        if (a.equals(b)) return true;
        if (stem(a).equals(stem(b))) return true;
        String s = stem(a);
        String t = stem(b);
        // Prefixing needs a stem of at least 4 characters: "engine" matches "engineering", but
        // "car" does not match "cartoon".
        if (s.length() >= 4 && t.startsWith(s)) return true;
        return t.length() >= 4 && s.startsWith(t);
    }

    private static String stem(String word) {
        String w = word;
        if (w.endsWith("'s")) w = w.substring(0, w.length() - 2);
        // Drops one trailing "s" only from words longer than 3 characters that do not end in "ss":
        // "cars" becomes "car", while "bus" and "glass" stay as they are.
        if (w.length() > 3 && w.endsWith("s") && !w.endsWith("ss")) {
            w = w.substring(0, w.length() - 1);
        }
        return w;
    }

    /** True when the query shares at least one content word with the question. */
    public static boolean sharesContentWord(String query, String question) {
        Set<String> q = contentWords(query);
        Set<String> ask = contentWords(question);
        for (String a : q) {
            for (String b : ask) {
                if (matches(a, b)) return true;
            }
        }
        return false;
    }

    /**
     * Fail open: when either side has no content words there is nothing to
     * compare, so we cannot say the query is about the wrong subject.
     */
    public static boolean relevant(String query, String question) {
        // A question made only of stop-words, such as "what is it", has no content words, so any
        // query passes.
        if (contentWords(query).isEmpty() || contentWords(question).isEmpty()) return true;
        return sharesContentWord(query, question);
    }

    /** The correction sent back to the model, with a suggested search line. */
    public static String correctionText(String query, String question) {
        StringBuilder sb = new StringBuilder();
        sb.append("Tool error: that search (\"").append(query).append("\") does not ")
          .append("match the user's question. The user asked: \"").append(question)
          .append("\". Search for the user's actual question instead.");
        // Hand the model a ready-made line to copy.
        Set<String> key = contentWords(question);
        if (!key.isEmpty()) {
            StringBuilder k = new StringBuilder();
            int n = 0;
            // The set keeps first-seen order with no repeats, so the suggestion is at most the
            // question's first six distinct content words.
            for (String w : key) {
                if (n++ > 0) k.append(' ');
                k.append(w);
                if (n >= 6) break;   // six words is plenty for a search query
            }
            sb.append(" Reply with exactly one line like TOOL: search(\"")
              .append(k).append("\") and nothing else.");
        }
        return sb.toString();
    }
}
