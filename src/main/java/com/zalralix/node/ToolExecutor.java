package com.zalralix.node;

import java.util.HashSet;
import java.util.Set;

/**
 * Turns a {@link ToolCall} into text fed back to the model.
 *
 * <p>Every call is checked by {@link #validate(ToolCall)} before anything runs: right arity, the
 * tool switched on, and for GitHub write tools the write switch on. A bad call costs one
 * {@code Tool error:} line instead of a request.</p>
 */
public class ToolExecutor {

    /** Cap on what a tool result may add to the context. */
    public static final int RESULT_CAP = 4000;

    /** The fixed instruction appended to a successful read-tool result in the model-facing text. */
    public static final String POST_TOOL_INSTRUCTION =
            "Answer the user's question using these results, and name the source you used.";

    /**
     * Read tools are every known tool except the two write tools in ToolCall.isWrite.
     */
    private static boolean isReadTool(final String name) {
        return ToolCall.SEARCH.equals(name) || ToolCall.BROWSE.equals(name)
                || ToolCall.GH_REPO.equals(name) || ToolCall.GH_LIST.equals(name)
                || ToolCall.GH_READ.equals(name);
    }

    /** Text fed back to the model — a short human label, the result, and a "use this" nudge for read tools. */
    public static String modelResult(final ToolCall call, final String result) {
        String label;
        if (call == null) {
            label = "malformed tool call";
        } else {
            label = call.name;
            if (!call.args.isEmpty()) {
                final String first = call.args.get(0);
                // Long first arguments are cut to 40 characters plus "…" in the label. A
                // 50-character query shows its first 40 characters.
                label = label + " \"" + (first.length() > 40 ? first.substring(0, 40) + "…" : first) + "\"";
            }
        }
        String m = "[Tool result — " + label + "]\n" + result;
        // The answer nudge is added only to read-tool results that are not a "Tool error:" line.
        // An error then reads as an error, and write results get no nudge.
        if (call != null && isReadTool(call.name) && result != null && !result.startsWith("Tool error:")) {
            m += "\n" + POST_TOOL_INSTRUCTION;
        }
        return m;
    }

    /** Receives short live status lines while a tool runs multiple sub-steps. */
    public interface StatusListener { void onStatus(String line); }

    private StatusListener statusListener;

    public void setStatusListener(final StatusListener l) { this.statusListener = l; }

    private void reportStatus(final String line) {
        // The field is read once, so a listener swapped between the check and the call is never
        // used half-way. Listener exceptions are swallowed, so status reporting cannot fail a
        // tool.
        final StatusListener l = statusListener;
        if (l != null) { try { l.onStatus(line); } catch (Exception ignored) {} }
    }

    /** The sources line of the last search or browse, set by {@link #execute(ToolCall)}. */
    private String lastSources;

    /**
     * The value is null after a refused call or any GitHub tool, because execute clears it before
     * validating.
     */
    public String lastSources() { return lastSources; }

    /** Which tools a model may use. */
    public static class Settings {
        public boolean search;      // web search
        public boolean browse;      // web browse
        public boolean github;      // GitHub tools
        public boolean githubWrite; // GitHub write tools (github_push / github_pr)
        public String token = "";   // GitHub token passed to GitHubClient

        /**
         * githubWrite alone does not count, because write tools also require github.
         */
        public boolean anyOn() { return search || browse || github; }

        /** The enabled tool group names: "search", "browse", "github" and "github_write". */
        public Set<String> enabledSet() {
            final Set<String> s = new HashSet<>();
            if (search) s.add("search");
            if (browse) s.add("browse");
            if (github) s.add("github");
            // github_write is reported only when both switches are on, matching validate.
            if (github && githubWrite) s.add("github_write");
            return s;
        }
    }

    private final Settings st;

    private final WebTools web;
    private final GitHubClient gh;

    public ToolExecutor(final Settings st) {
        // The token is read once here. The on/off switches in st, by contrast, are read on every
        // validate, so toggling them takes effect on the next call.
        this(st, new WebTools(), new GitHubClient(st.token));
    }

    /**
     * This constructor takes web and gh from the caller instead of building them.
     */
    ToolExecutor(final Settings st, final WebTools web, final GitHubClient gh) {
        this.st = st;
        this.web = web;
        this.gh = gh;
    }

    /** Whether a call is a write to GitHub; write tool names live on {@link ToolCall#isWrite}. */
    public boolean isWrite(final ToolCall call) {
        return ToolCall.isWrite(call.name);
    }

    /** Required argument count per tool. Anything else is a call the model must fix. */
    static int arity(final String name) { return ToolCall.arityOf(name); }

    /**
     * Validate a call before touching anything: known tool, arity, on/off switches.
     *
     * @return {@code null} if the call may run, otherwise a one-line correction in the tool-result
     *     voice for the model to self-heal from.
     */
    public String validate(final ToolCall call) {
        // The order is unknown name, then arity, then switches, so the model fixes the shape of a
        // call before being told a tool is off. Arity is checked here because parse does not
        // normalise it.
        final int want = arity(call.name);
        if (want < 0) {
            return "Tool error: unknown tool \"" + call.name + "\".";
        }
        if (call.args.size() != want) {
            // Pluralised by count: "takes 1 argument" but "takes 2 arguments".
            return "Tool error: " + call.name + " takes " + want + " argument"
                    + (want == 1 ? "" : "s") + ", but got " + call.args.size()
                    + ". Check the tool list in your instructions.";
        }
        if (ToolCall.SEARCH.equals(call.name) && !st.search) {
            return off("web search");
        }
        if (ToolCall.BROWSE.equals(call.name) && !st.browse) {
            return off("web browsing");
        }
        // All five GitHub tools share this prefix and the one github switch.
        if (call.name.startsWith("github_")) {
            if (!st.github) {
                return off("GitHub");
            }
            // Write tools additionally need the write switch on.
            if (isWrite(call) && !st.githubWrite) {
                return "Tool error: GitHub write access is turned off for this model. The user can enable it in the model library.";
            }
        }
        return null;
    }

    private static String off(final String what) {
        return "Tool error: the " + what + " tool is turned off for this model. The user can enable it in the model library.";
    }

    /** The spinner line to show while a tool runs; browse shows only the host. */
    public String liveLine(final ToolCall call) {
        // The argument list may be empty, which happens for a refused zero-argument call.
        final String a = call.args.size() > 0 ? call.args.get(0) : "";
        if (ToolCall.SEARCH.equals(call.name)) return "Searching the web…";
        if (ToolCall.BROWSE.equals(call.name)) return "Opening " + hostOf(a) + "…";
        if (ToolCall.GH_REPO.equals(call.name)) return "Reading GitHub repo…";
        if (ToolCall.GH_LIST.equals(call.name)) return "Reading GitHub folder…";
        if (ToolCall.GH_READ.equals(call.name)) return "Reading GitHub file…";
        if (ToolCall.GH_PUSH.equals(call.name)) return "Pushing to GitHub…";
        if (ToolCall.GH_PR.equals(call.name)) return "Opening pull request…";
        return "Working…";
    }

    /**
     * A short one-liner for a step that failed. The {@code Tool error: } prefix and anything after
     * the first newline are stripped, then the message is capped at 90 characters.
     *
     * @param t       the call that was attempted
     * @param message the failure text (a {@code Tool error:…} result, or an exception message)
     */
    public String failureLine(final ToolCall t, final String message) {
        String m = message == null ? "" : message;
        // 12 is the length of "Tool error: ". "Tool error: 404 Not Found\n..." becomes "404 Not
        // Found".
        if (m.startsWith("Tool error: ")) m = m.substring(12);
        final int nl = m.indexOf('\n');
        if (nl >= 0) m = m.substring(0, nl);
        if (m.length() > 90) m = m.substring(0, 90) + "…";
        final String a = t.args.size() > 0 ? t.args.get(0) : "";
        if (ToolCall.SEARCH.equals(t.name)) return "Web search failed — " + m;
        if (ToolCall.BROWSE.equals(t.name)) return "Couldn't open " + hostOf(a) + " — " + m;
        if (t.name.startsWith("github_")) return "GitHub failed — " + m;
        return "Tool failed — " + m;
    }

    /** A plain label for a step, naming the action and its main arguments. */
    public String describe(final ToolCall t) {
        final String a = t.args.size() > 0 ? t.args.get(0) : "";
        final String b = t.args.size() > 1 ? t.args.get(1) : "";
        if (ToolCall.SEARCH.equals(t.name)) return "Searched the web: " + a;
        if (ToolCall.BROWSE.equals(t.name)) return "Opened: " + a;
        if (ToolCall.GH_REPO.equals(t.name)) return "GitHub read: " + a;
        // An empty path, which means the repo root, shows only the repo.
        if (ToolCall.GH_LIST.equals(t.name)) return "GitHub read: " + a + (b.isEmpty() ? "" : "/" + b);
        if (ToolCall.GH_READ.equals(t.name)) return "GitHub read: " + a + "/" + b;
        if (ToolCall.GH_PUSH.equals(t.name)) {
            return "GitHub push: " + a + "/" +b
                    + " → " + (t.args.size() > 2 ? t.args.get(2) : "");
        }
        if (ToolCall.GH_PR.equals(t.name)) {
            return "GitHub pull request: " + a
                    + " (" + (t.args.size() > 2 ? t.args.get(2) : "")
                    + " → " + (t.args.size() > 3 ? t.args.get(3) : "") + ")";
        }
        return "Tool: " + t.name;
    }

    /**
     * The plain-English proposal for a GitHub write: repo, file or title, branches, commit message,
     * and the full content or body verbatim.
     */
    public String proposal(final ToolCall call) {
        // The full wording is used only for exactly five arguments. Anything else falls back to
        // describe.
        if (ToolCall.GH_PUSH.equals(call.name) && call.args.size() == 5) {
            // Args: ["repo","path","branch","message","content"].
            final StringBuilder p = new StringBuilder();
            p.append("Push a file to GitHub repo \"").append(call.args.get(0)).append("\", path \"")
                    .append(call.args.get(1)).append("\", branch \"").append(call.args.get(2))
                    .append("\", with commit message \"").append(call.args.get(3)).append("\" and this content:\n")
                    .append(call.args.get(4));
            return p.toString();
        }
        if (ToolCall.GH_PR.equals(call.name) && call.args.size() == 5) {
            // Args: ["repo","title","head","base","body"].
            final StringBuilder p = new StringBuilder();
            p.append("Open a pull request in GitHub repo \"").append(call.args.get(0))
                    .append("\" titled \"").append(call.args.get(1))
                    .append("\", from branch \"").append(call.args.get(2))
                    .append("\" into \"").append(call.args.get(3))
                    .append("\", with this body:\n").append(call.args.get(4));
            return p.toString();
        }
        return describe(call);
    }

    /** Hostname used in the browse spinner (no path, no port) — e.g. "developer.android.com". */
    static String hostOf(String url) {
        if (url == null) return "the page";
        String s = url.trim();
        final int a = s.indexOf("://");
        if (a >= 0) s = s.substring(a + 3);
        final int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(0, slash);
        final int colon = s.indexOf(':');
        if (colon >= 0) s = s.substring(0, colon);
        return s.length() > 0 ? s : "the page";
    }

    /**
     * Validate and run a call and return the result text, capped at {@link #RESULT_CAP}. A failure
     * is returned as a {@code Tool error:} line. On search, the top result is opened automatically
     * and its content appended.
     */
    public String execute(final ToolCall call) {
        // Cleared first, so a refused or GitHub call never reports the sources of an earlier
        // search.
        lastSources = null;
        final String refused = validate(call);
        if (refused != null) {
            return refused;
        }
        String r;
        try {
            if (ToolCall.SEARCH.equals(call.name)) {
                final WebTools.SearchOutcome so = web.searchOutcome(call.args.get(0));
                final String s = so.text;
                // Sources are set before the top result is opened, so they reflect the search even
                // if that open fails.
                lastSources = WebTools.sourcesText(so.results);
                r = appendTopResult(so, s);
            } else if (ToolCall.BROWSE.equals(call.name)) {
                final WebTools.BrowseOutcome bo = web.browseOutcome(call.args.get(0));
                r = bo.text;
                lastSources = WebTools.browseSourceText(bo.finalUrl);
            } else if (ToolCall.GH_REPO.equals(call.name)) {
                r = gh.repoSummary(call.args.get(0));
            } else if (ToolCall.GH_LIST.equals(call.name)) {
                r = gh.listDir(call.args.get(0), call.args.get(1));
            } else if (ToolCall.GH_READ.equals(call.name)) {
                r = gh.readFile(call.args.get(0), call.args.get(1));
            } else if (ToolCall.GH_PUSH.equals(call.name)) {
                r = gh.pushFile(call.args.get(0), call.args.get(1), call.args.get(2),
                        call.args.get(3), call.args.get(4));
            } else if (ToolCall.GH_PR.equals(call.name)) {
                r = gh.openPr(call.args.get(0), call.args.get(1), call.args.get(2),
                        call.args.get(3), call.args.get(4));
            } else {
                r = "Tool error: unknown tool \"" + call.name + "\".";
            }
        } catch (Exception e) {
            // A failed search still names its (missing) sources.
            if (ToolCall.SEARCH.equals(call.name) && lastSources == null) {
                lastSources = "Sources: the search returned no usable results.";
            }
            final String msg = e.getMessage();
            // Exceptions without a message are named by their class, so the line is never just
            // "Tool error: ".
            r = "Tool error: " + (msg != null ? msg : e.getClass().getSimpleName());
        }
        // The cap applies to errors too, and to the search text plus the opened top page together.
        return HtmlText.cap(r, RESULT_CAP);
    }

    /**
     * Open the top search result and append its page content, labelled. A failed open appends a
     * note instead, so the answer can still come from the search results.
     */
    private String appendTopResult(final WebTools.SearchOutcome outcome, final String text) {
        // With no results there is no URL to open, and the search text is returned unchanged.
        if (outcome.results == null || outcome.results.isEmpty()) {
            return text;
        }
        final String topUrl = outcome.results.get(0).url;
        reportStatus("Opening top result…");
        try {
            final WebTools.BrowseOutcome bo = web.browseOutcome(topUrl);
            return text + "\n\n[Top result opened automatically — " + bo.finalUrl + "]\n" + bo.text;
        } catch (Exception e) {
            final String msg = e.getMessage();
            return text + "\n\n[The top result could not be opened automatically ("
                    + (msg != null ? msg : e.getClass().getSimpleName()) + ") — answer from the search results above.]";
        }
    }

}
