/*
 * Turns GitHub REST calls into plain text replies: each public tool method first checks the
 * "owner/repo" name with splitRepo, builds an escaped path, sends it through req, then either
 * formats the JSON parsed by MiniJson or hands the status to apiError. Exceptions from the network
 * or parsing become one-line messages in transportError. The only shared state is the token, fixed
 * at construction, which req attaches to every call. pushFile needs its calls in order: confirm or
 * create the branch, look up the file's current blob sha, then PUT the new content.
 */
package com.zalralix.node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All the {@code api.github.com} calls in one place. Every public method
 * returns a plain string for the model to read, including on errors.
 *
 * <p>Reads work with or without a token (public repos). Writing needs a token.
 */
public class GitHubClient {

    /**
     * Base URL that req prefixes onto every path, so callers pass only the part starting with
     * "/repos/...".
     */
    static final String API = "https://api.github.com";

    /** Read files are clipped to this many chars. */
    private static final int FILE_READ_CAP = 3000;

    /**
     * Never null once built, so hasToken and req can test it with isEmpty alone.
     */
    private final String token;

    public GitHubClient(String token) {
        // A null or whitespace-only token becomes "", which leaves the client in read-only mode.
        this.token = token == null ? "" : token.trim();
    }

    /** True when a token is set - it gates writing, never reading. */
    public boolean hasToken() {
        return !token.isEmpty();
    }

    /** The repo's overview: description, default branch, stats, license and last push. */
    public String repoSummary(String repo) {
        String[] rn = splitRepo(repo);
        if (rn == null) return badRepo(repo);
        try {
            // The owner and name are sent unescaped; this is possible because splitRepo lets only
            // letters, digits and ".", "_", "-" through.
            Resp r = req("GET", "/repos/" + rn[0] + "/" + rn[1], null);
            if (r.code != 200) return apiError(r);
            Map<String, Object> j = MiniJson.parseObject(r.body);
            StringBuilder sb = new StringBuilder();
            sb.append("GitHub repo ").append(MiniJson.str(j, "full_name"));
            String desc = MiniJson.str(j, "description");
            if (desc != null && !desc.isEmpty()) sb.append('\n').append(desc);
            sb.append('\n').append("Default branch: ").append(MiniJson.str(j, "default_branch"));
            String lang = MiniJson.str(j, "language");
            if (lang != null) sb.append('\n').append("Main language: ").append(lang);
            // Missing counts print as 0 instead of failing, since lng falls back to the given
            // default.
            sb.append('\n').append("Stars: ").append(MiniJson.lng(j, "stargazers_count", 0))
                    .append(" \u00b7 Forks: ").append(MiniJson.lng(j, "forks_count", 0))
                    .append(" \u00b7 Open issues: ").append(MiniJson.lng(j, "open_issues_count", 0));
            Map<String, Object> lic = MiniJson.obj(j, "license");
            if (lic != null && MiniJson.str(lic, "spdx_id") != null)
                sb.append('\n').append("License: ").append(MiniJson.str(lic, "spdx_id"));
            String pushed = MiniJson.str(j, "pushed_at");
            if (pushed != null) sb.append('\n').append("Last push: ").append(pushed);
            sb.append('\n').append(MiniJson.str(j, "html_url"));
            return sb.toString();
        } catch (Exception e) {
            return transportError(e);
        }
    }

    /** A folder's entries, one call, no recursion. Pass "" or null for
     *  the top of the repo. */
    public String listDir(String repo, String path) {
        String[] rn = splitRepo(repo);
        if (rn == null) return badRepo(repo);
        String p = path == null ? "" : path.trim();
        try {
            // An empty p gives a path ending in "/contents/", which the contents endpoint answers
            // with the top-level listing.
            Resp r = req("GET", "/repos/" + rn[0] + "/" + rn[1] + "/contents/" + encodePath(p), null);
            if (r.code != 200) return apiError(r);
            Object parsed = MiniJson.parse(r.body);
            // The contents endpoint sends a JSON object for a single file and an array for a
            // folder, so an object here means the path was a file.
            if (parsed instanceof Map) {
                return "\"" + p + "\" is a file (" + MiniJson.lng(castMap(parsed), "size", 0)
                        + " bytes), not a folder. Use github_read to read it.";
            }
            List<Object> entries = (List<Object>) parsed;
            StringBuilder sb = new StringBuilder();
            sb.append("Contents of ").append(repo).append(p.isEmpty() ? " (top folder)" : "/" + p).append(":\n");
            for (Object e : entries) {
                // Non-object elements are skipped rather than failing the whole listing.
                if (!(e instanceof Map)) continue;
                Map<String, Object> ent = castMap(e);
                String type = MiniJson.str(ent, "type");
                String name = MiniJson.str(ent, "name");
                // Any type other than "dir" (files, and anything else GitHub reports) is printed
                // as a "file" line with its size.
                if ("dir".equals(type)) sb.append("dir  ").append(name).append("/\n");
                else sb.append("file ").append(name).append(" (")
                        .append(MiniJson.lng(ent, "size", 0)).append(" bytes)\n");
            }
            if (entries.isEmpty()) sb.append("(empty)\n");
            // trim drops the last newline, and the header's one as well when there are no entries.
            return sb.toString().trim();
        } catch (Exception e) {
            return transportError(e);
        }
    }

    /** A file's text, clipped to {@link #FILE_READ_CAP} chars. Binary files
     *  are refused. */
    public String readFile(String repo, String path) {
        String[] rn = splitRepo(repo);
        if (rn == null) return badRepo(repo);
        String p = path == null ? "" : path.trim();
        if (p.isEmpty()) return "Tool error: github_read needs a file path.";
        try {
            Resp r = req("GET", "/repos/" + rn[0] + "/" + rn[1] + "/contents/" + encodePath(p), null);
            if (r.code != 200) return apiError(r);
            Map<String, Object> j = MiniJson.parseObject(r.body);
            // The same endpoint returns a folder as a JSON value, so this check catches a
            // directory path before any decoding.
            if ("dir".equals(MiniJson.str(j, "type"))) {
                return "\"" + p + "\" is a folder, not a file. Use github_list to list it.";
            }
            String b64 = MiniJson.str(j, "content");
            if (b64 == null) {
                return "GitHub did not return the file's contents (it may be too large, over 1 MB).";
            }
            byte[] raw;
            try {
                raw = Base64.getMimeDecoder().decode(b64);   // the API wraps its base64 in newlines
            } catch (IllegalArgumentException e) {
                return "GitHub error: the file's contents could not be decoded.";
            }
            // A single zero byte is taken as the sign of binary content; text files in UTF-8 never
            // contain one.
            for (byte one : raw) {
                if (one == 0) return "That file is binary (" + raw.length + " bytes) - it can't be shown as text.";
            }
            String text = new String(raw, StandardCharsets.UTF_8);
            // The header names repo and path; only the decoded text is passed through the cap, not
            // the header.
            return "File " + repo + "/" + p + ":\n" + HtmlText.cap(text, FILE_READ_CAP);
        } catch (Exception e) {
            return transportError(e);
        }
    }

    /**
     * Write (or rewrite) one file on a branch, creating the branch off the
     * default branch's tip when it doesn't exist yet.
     */
    public String pushFile(String repo, String path, String branch, String message, String content) {
        String[] rn = splitRepo(repo);
        if (rn == null) return badRepo(repo);
        // The repo name is checked before the token, so a malformed name is reported even when no
        // token is set.
        if (!hasToken()) return noToken();
        String p = path == null ? "" : path.trim();
        String br = branch == null ? "" : branch.trim();
        if (p.isEmpty() || br.isEmpty()) {
            return "Tool error: github_push needs a file path and a branch.";
        }
        try {
            // The branch. A 404 means create it off the default branch's tip.
            Resp refGet = req("GET", "/repos/" + rn[0] + "/" + rn[1] + "/git/ref/heads/" + encodePath(br), null);
            // 200 means the branch already exists and nothing is created; any status other than
            // 200 or 404 stops here.
            if (refGet.code == 404) {
                Resp repoInfo = req("GET", "/repos/" + rn[0] + "/" + rn[1], null);
                if (repoInfo.code != 200) return apiError(repoInfo);
                String def = MiniJson.str(MiniJson.parseObject(repoInfo.body), "default_branch");
                if (def == null) return "GitHub error: could not read the default branch.";
                Resp defRef = req("GET", "/repos/" + rn[0] + "/" + rn[1] + "/git/ref/heads/" + encodePath(def), null);
                if (defRef.code != 200) return apiError(defRef);
                Map<String, Object> defObj = MiniJson.parseObject(defRef.body);
                // The ref reply nests the commit id as object.sha; obj returns null when "object"
                // is absent, and str is then asked for a field of null.
                String tip = MiniJson.str(MiniJson.obj(defObj, "object"), "sha");
                if (tip == null) return "GitHub error: could not read the default branch tip.";
                Map<String, Object> mk = new LinkedHashMap<String, Object>();
                mk.put("ref", "refs/heads/" + br);
                mk.put("sha", tip);
                Resp made = req("POST", "/repos/" + rn[0] + "/" + rn[1] + "/git/refs", mk);
                // Both 201 and 200 are accepted as success for the ref creation.
                if (made.code != 201 && made.code != 200) return apiError(made);
            } else if (refGet.code != 200) {
                return apiError(refGet);
            }

            // The file, on that branch. PUT carries the old blob's sha to
            // UPDATE it; a brand-new path is just the PUT with no sha.
            String sha = null;
            // ref= makes the lookup read the file on the target branch, which is where its sha
            // must come from for the update to match.
            Resp existing = req("GET", "/repos/" + rn[0] + "/" + rn[1] + "/contents/" + encodePath(p)
                    + "?ref=" + encodeQuery(br), null);
            if (existing.code == 200) {
                sha = MiniJson.str(MiniJson.parseObject(existing.body), "sha");
            } else if (existing.code != 404) {
                return apiError(existing);
            }
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            // An empty or null message falls back to a generated one naming the path.
            body.put("message", message != null && !message.isEmpty() ? message : "Update " + p + " via FreeDome AI");
            // The standard encoder emits base64 with no line breaks; null content writes an empty
            // file.
            body.put("content", Base64.getEncoder().encodeToString(
                    (content == null ? "" : content).getBytes(StandardCharsets.UTF_8)));
            body.put("branch", br);
            // Leaving out sha makes GitHub create the file; including it replaces the blob with
            // that id.
            if (sha != null) body.put("sha", sha);
            Resp put = req("PUT", "/repos/" + rn[0] + "/" + rn[1] + "/contents/" + encodePath(p), body);
            if (put.code != 200 && put.code != 201) return apiError(put);
            Map<String, Object> pj = MiniJson.parseObject(put.body);
            Map<String, Object> commit = MiniJson.obj(pj, "commit");
            String commitSha = commit != null ? MiniJson.str(commit, "sha") : null;
            String url = commit != null ? MiniJson.str(commit, "html_url") : null;
            // The commit id is shortened to at most seven characters, e.g. "3f9a2c1d0e..." becomes
            // "3f9a2c1"; a shorter id is kept whole.
            return (sha != null ? "Updated " : "Created ") + p + " in " + repo + " on branch " + br
                    + (commitSha != null ? " (commit " + commitSha.substring(0, Math.min(7, commitSha.length())) + ")" : "")
                    + (url != null ? "\n" + url : "");
        } catch (Exception e) {
            return transportError(e);
        }
    }

    /**
     * Open a pull request. Any refusal from GitHub comes back as the error text.
     */
    public String openPr(String repo, String title, String head, String base, String prBody) {
        String[] rn = splitRepo(repo);
        if (rn == null) return badRepo(repo);
        if (!hasToken()) return noToken();
        try {
            // title, head and base go into the body unchanged, so empty or unknown branches are
            // left for GitHub to refuse through apiError.
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("title", title);
            body.put("head", head);
            body.put("base", base);
            body.put("body", prBody == null ? "" : prBody);
            Resp r = req("POST", "/repos/" + rn[0] + "/" + rn[1] + "/pulls", body);
            // Anything but 201 Created is treated as a refusal.
            if (r.code != 201) return apiError(r);
            Map<String, Object> j = MiniJson.parseObject(r.body);
            return "Opened pull request #" + MiniJson.lng(j, "number", 0) + " in " + repo
                    + ": " + MiniJson.str(j, "title") + "\n" + MiniJson.str(j, "html_url");
        } catch (Exception e) {
            return transportError(e);
        }
    }

    // ---- plumbing -------------------------------------------------------

    static class Resp { int code; String body; }

    /**
     * The caller's map is serialized with MiniJson only when body is non-null, so GETs send no
     * body and no Content-Type.
     */
    Resp req(String method, String url, Map<String, Object> body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(API + url).openConnection();
        // Timeouts so nothing here hangs against a dead network.
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/vnd.github+json");
        c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
        c.setRequestProperty("User-Agent", "FreeDomeAI-Android");
        // The Authorization header is added only when a token is set, so reads of public repos go
        // unauthenticated.
        if (hasToken()) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            byte[] data = MiniJson.write(body).getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // The byte count is known up front, so the body streams with a Content-Length instead
            // of being chunked.
            c.setFixedLengthStreamingMode(data.length);
            OutputStream os = c.getOutputStream();
            try { os.write(data); } finally { os.close(); }
        }
        Resp resp = new Resp();
        // getResponseCode does not throw on 4xx/5xx, which lets callers inspect the code
        // themselves.
        resp.code = c.getResponseCode();
        // For status 400 and above the body is only available from the error stream, and that
        // stream can be null, in which case the body becomes "".
        InputStream in = resp.code >= 400 ? c.getErrorStream() : c.getInputStream();
        resp.body = in != null ? readAll(in) : "";
        // Called after the body has been read in full.
        c.disconnect();
        return resp;
    }

    /**
     * Collects every byte before decoding as UTF-8, so a multi-byte character split across two 16
     * KB reads still decodes correctly; the stream is closed even if a read throws.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        } finally { in.close(); }
    }

    /** GitHub puts its reason in the body's "message" field; surface it
     *  beside the code, plus a hint for the common codes. */
    static String apiError(Resp r) {
        String msg = null;
        // A body that is not JSON, or has no message, is ignored, and the text then carries only
        // the status code.
        try { msg = MiniJson.str(MiniJson.parseObject(r.body), "message"); } catch (Exception ignored) {}
        // Example: a 404 with message "Not Found" gives "GitHub error (HTTP 404): Not Found - not
        // found (or private and the token can't see it)".
        StringBuilder sb = new StringBuilder("GitHub error (HTTP ").append(r.code).append(")");
        if (msg != null && !msg.isEmpty()) sb.append(": ").append(msg);
        if (r.code == 401) sb.append(" - the token may be missing or invalid");
        if (r.code == 403) sb.append(" - the token may lack permission for this, or the rate limit is hit");
        if (r.code == 404) sb.append(" - not found (or private and the token can't see it)");
        return sb.toString();
    }

    private static String transportError(Exception e) {
        // Only the exception message is shown; its type and stack are dropped.
        return "GitHub could not be reached: " + e.getMessage();
    }

    private static String badRepo(String repo) {
        // The raw input is quoted back as typed, before trimming.
        return "Tool error: \"" + repo + "\" is not a repo name - use the form owner/repo, like \"ggml-org/llama.cpp\".";
    }

    /** "owner/repo" to [owner, repo], or null for anything else - nested
     *  slashes, spaces, a URL pasted by accident. */
    static String[] splitRepo(String repo) {
        // Walkthrough: " a/b " trims to "a/b" with its only slash at 1 and passes; "a/b/c" fails
        // because the first and last slash differ; "/b" and "a/" fail on the slash position.
        if (repo == null) return null;
        String r = repo.trim();
        int slash = r.indexOf('/');
        if (slash <= 0 || slash != r.lastIndexOf('/') || slash == r.length() - 1) return null;
        String owner = r.substring(0, slash), name = r.substring(slash + 1);
        // The owner may not start with a hyphen and allows no dots; the repo name allows dots,
        // underscores and hyphens anywhere.
        if (!owner.matches("[A-Za-z0-9][A-Za-z0-9-]*") || !name.matches("[A-Za-z0-9._-]+")) return null;
        return new String[] {owner, name};
    }

    /** Path segments keep their slashes, every other byte is percent-encoded. */
    static String encodePath(String p) {
        // Walkthrough: "src/My File.txt" becomes "src/My%20File.txt"; the -1 limit keeps empty
        // segments, so "dir/" stays "dir/" and "" stays "".
        StringBuilder sb = new StringBuilder();
        for (String seg : p.split("/", -1)) {
            if (sb.length() > 0) sb.append('/');
            sb.append(encodeQuery(seg));
        }
        return sb.toString();
    }

    /**
     * Keeps only the RFC 3986 unreserved set and percent-encodes every other UTF-8 byte, e.g. "é"
     * becomes "%C3%A9" and "/" becomes "%2F".
     */
    static String encodeQuery(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // Java bytes are signed, so the mask maps e.g. -61 back to 0xC3 before the range tests
            // and hex formatting.
            int c = b & 0xFF;
            boolean keep = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~';
            if (keep) sb.append((char) c);
            else sb.append('%'). append(String.format("%02X", c));
        }
        return sb.toString();
    }

    /**
     * Unchecked cast shared by listDir for values MiniJson produced as maps.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) { return (Map<String, Object>) o; }

    /**
     * Returned only by the write methods, pushFile and openPr.
     */
    private static String noToken() {
        return "Tool error: no GitHub token is set. Writing needs one - the user can add it in the model library, in this model's GitHub tools settings.";
    }
}
