/*
 * Checks a model's final reply against the session's tool record and lists claims of creating or
 * editing files that no successful action supports. The reply is split into sentences, and
 * sentences with negation or offer markers are skipped. Each create or edit verb is paired with
 * the nearest file mention in its sentence. A create claim needs any successful write or edit to
 * the same path or base name; an edit claim also checks for a read first. The resulting "verb
 * path" strings feed three message builders.
 */
package com.zalralix.node;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ClaimCheck {

    private ClaimCheck() {
    }

    /**
     * One tool call from the session; ok tells whether it succeeded.
     */
    public static final class Action {

        public final String tool;

        public final String path;

        public final boolean ok;

        public Action(String tool, String path, boolean ok) {
            this.tool = tool;
            this.path = path;
            this.ok = ok;
        }
    }

    private static final String[] CREATE_VERBS = {"created", "wrote", "written", "saved", "generated"};
    /**
     * Verbs in this list make a claim count as an edit, which uses the stricter read-then-write
     * check.
     */
    private static final String[] EDIT_VERBS = {"edited", "fixed", "corrected", "updated", "changed",
        "modified", "patched", "revised", "added"};

    /**
     * Matches names with optional slash-separated segments and a 1–10 letter extension, such as
     * "src/app/Main.java" or "notes.txt".
     */
    private static final Pattern FILE_REF = Pattern
            .compile("[A-Za-z0-9_\\-]+(?:/[A-Za-z0-9_\\.\\-]+)*\\.[A-Za-z]{1,10}");

    /**
     * Tested against the lowercased sentence padded with spaces, so " not " also matches at either
     * end.
     */
    private static final String[] SKIP_MARKERS = {"n't", " not ", "unable", "failed to", "could not",
        "if you", "would you", "let me know", "can create", "could create", "will create",
        "want me to"};

    /**
     * Null input gives an empty list; the LinkedHashSet drops repeated claims but keeps first-seen
     * order.
     */
    public static List<String> unsupportedClaims(String reply, List<Action> actions) {
        List<String> out = new ArrayList<>();
        if (reply == null || actions == null) {
            return out;
        }
        Set<String> claims = new LinkedHashSet<>();
        for (String sentence : sentences(reply)) {
            String padded = " " + sentence.toLowerCase(Locale.US) + " ";
            boolean negated = false;
            for (String m : SKIP_MARKERS) {
                if (padded.contains(m)) { negated = true; break; }
            }
            if (negated) {
                continue;
            }
            List<Ref> refs = fileRefs(sentence);
            if (refs.isEmpty()) {
                continue;
            }
            for (VerbHit v : verbHits(sentence)) {
                // pair each claimed verb with the file mention closest to it
                Ref nearest = null;
                int nearestDist = Integer.MAX_VALUE;
                for (Ref r : refs) {
                    int d = Math.abs(r.at - v.at);
                    // The strict comparison means a tie goes to the earlier file mention.
                    if (d < nearestDist) {
                        nearest = r;
                        nearestDist = d;
                    }
                }
                if (nearest == null) {
                    continue;
                }
                boolean supported = v.edit
                    ? editSupported(actions, nearest.text)
                    : createSupported(actions, nearest.text);
                if (!supported) {
                    claims.add(v.verb + " " + nearest.text);
                }
            }
        }
        out.addAll(claims);
        return out;
    }

    public static String correctionText(List<String> unsupported) {
        return "[Completion check] Your answer claims work this session's tools did not do: you said you "
                + joinClaims(unsupported)
                + ". The tool record shows those actions were not performed. Do them now with the proper tool calls - one TOOL: line each - or reply again without claiming work you did not do.";
    }

    public static String gateNote(List<String> unsupported) {
        return "Completion check: the model's answer claimed it " + joinClaims(unsupported)
                + " - not in this session's tool record. Sent back to do it for real.";
    }

    public static String incompleteLabel(List<String> unsupported) {
        return "Incomplete: the model said it " + joinClaims(unsupported)
                + ", but no tool in this session did that.";
    }

    /**
     * Example: ["created a.txt", "edited b.py"] gives "created a.txt; it also said it edited
     * b.py"; an empty list gives "".
     */
    private static String joinClaims(List<String> unsupported) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < unsupported.size(); i++) {
            if (i > 0) {
                sb.append("; it also said it ");
            }
            sb.append(unsupported.get(i));
        }
        return sb.toString();
    }

    private static final class Ref {

        final String text;

        final int at;

        Ref(String t, int a) {
            text = t;
            at = a;
        }
    }

    private static final class VerbHit {

        final String verb;

        final boolean edit;

        final int at;

        VerbHit(String v, boolean e, int a) {
            verb = v;
            edit = e;
            at = a;
        }
    }

    /**
     * Newlines become spaces, then text splits after ., ! or ? followed by whitespace, so the dot
     * inside "main.py" does not split a sentence.
     */
    private static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.replace('\n', ' ').split("(?<=[.!?])\\s+")) {
            String t = s.trim();
            if (t.length() > 0) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * The name before the last dot must be non-empty and contain a letter; repeated mentions keep
     * only the first position.
     */
    private static List<Ref> fileRefs(String text) {
        List<Ref> out = new ArrayList<>();
        Matcher m = FILE_REF.matcher(text);
        while (m.find()) {
            String tok = m.group();
            String base = tok.substring(tok.lastIndexOf('/') + 1);
            String stem = base.substring(0, base.lastIndexOf('.'));
            if (stem.length() == 0) {
                continue;
            }

            // skip things like version numbers whose name part has no letters
            // Example: "1.x" has stem "1" with no letters, so it is not a file.
            boolean looksLikeName = false;
            for (int i = 0; i < stem.length(); i++) {
                if (Character.isLetter(stem.charAt(i))) {
                    looksLikeName = true;
                    break;
                }
            }
            if (!looksLikeName) {
                continue;
            }
            boolean dup = false;
            for (Ref r : out) {
                if (r.text.equals(tok)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                out.add(new Ref(tok, m.start()));
            }
        }
        return out;
    }

    private static List<VerbHit> verbHits(String text) {
        String lower = text.toLowerCase(Locale.US);
        List<VerbHit> out = new ArrayList<>();
        collectHits(lower, CREATE_VERBS, false, out);
        collectHits(lower, EDIT_VERBS, true, out);
        return out;
    }

    /**
     * Each verb is searched for separately at every whole-word position, and a hit followed by
     * "by" is dropped.
     */
    private static void collectHits(String lower, String[] verbs, boolean edit, List<VerbHit> out) {
        for (String v : verbs) {
            int at = 0;
            while ((at = wordIndex(lower, v, at)) >= 0) {
                // passive forms ("written by ...") are not claims of own work
                String tail = lower.substring(at + v.length()).trim();
                if (!tail.startsWith("by ") && !tail.startsWith("by:")) {
                    out.add(new VerbHit(v, edit, at));
                }
                at += v.length();
            }
        }
    }

    /**
     * Only letters count as word characters here. Example: "edited" inside "reedited" is rejected,
     * but a digit or underscore beside it is accepted.
     */
    private static int wordIndex(String text, String word, int from) {
        int at = from;
        while ((at = text.indexOf(word, at)) >= 0) {
            boolean leftOk = at == 0 || !Character.isLetter(text.charAt(at - 1));
            int end = at + word.length();
            boolean rightOk = end >= text.length() || !Character.isLetter(text.charAt(end));
            if (leftOk && rightOk) {
                return at;
            }
            at++;
        }
        return -1;
    }

    /**
     * Example: ".\\src\\a.py/" becomes "src/a.py"; a lone "/" is kept.
     */
    private static String norm(String p) {
        if (p == null) {
            return "";
        }
        String s = p.trim().replace('\\', '/');
        while (s.startsWith("./")) {
            s = s.substring(2);
        }
        while (s.length() > 1 && s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static String base(String p) {
        String n = norm(p);
        int cut = n.lastIndexOf('/');
        return cut >= 0 ? n.substring(cut + 1) : n;
    }

    /**
     * Also matches on base name alone, so "src/a.py" and "lib/a.py" count as the same file.
     */
    private static boolean matches(Action a, String claimed) {
        if (a.path == null) {
            return false;
        }
        return norm(a.path).equals(norm(claimed)) || base(a.path).equals(base(claimed));
    }

    private static boolean isWrite(Action a) {
        return "write_file".equals(a.tool) || "edit_file".equals(a.tool);
    }

    private static boolean createSupported(List<Action> actions, String ref) {
        for (Action a : actions) {
            if (a.ok && isWrite(a) && matches(a, ref)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When no successful read matches, read stays -1, and any matching successful write anywhere
     * in the list counts.
     */
    private static boolean editSupported(List<Action> actions, String ref) {
        // an edit only counts if a write follows the first successful read of the file
        int read = -1;
        for (int i = 0; i < actions.size(); i++) {
            Action a = actions.get(i);
            if (a.ok && "read_file".equals(a.tool) && matches(a, ref)) {
                read = i;
                break;
            }
        }
        for (int i = read + 1; i < actions.size(); i++) {
            Action a = actions.get(i);
            if (a.ok && isWrite(a) && matches(a, ref)) {
                return true;
            }
        }
        return false;
    }
}
