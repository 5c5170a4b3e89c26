/*
 * Runs the agent's tool calls and returns every outcome as text for the model, including failures,
 * which start with "Tool error". The tools list, read, write and edit files in a workspace, run
 * shell commands, and search or browse the web. execute stores the call's LoopGuard signature
 * while executeInner dispatches by tool name. Each file tool resolves its path through Workspace
 * and then passes gate, which consults Permissions and, when neither allow nor deny is final, asks
 * the approval handler and remembers the answer per signature. Output is trimmed by cap, and
 * successful writes and edits are recorded in LastAgentAction.
 */
package com.zalralix.node;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AgentTools {

    /**
     * Longest text cap returns unchanged; longer text is cut to this many chars and gets a
     * "[truncated]" line.
     */
    public static final int OUTPUT_CAP = 4000;
    /**
     * runCommand kills the process if it has not exited within this many seconds.
     */
    public static final int COMMAND_TIMEOUT_SECONDS = 60;

    private final Workspace ws;
    private final Permissions perms;
    private final ToolExecutor.Settings webSettings;
    private final WebTools web;

    private ApprovalHandler approvalHandler;
    private ApprovalListener approvalListener;

    /**
     * User answers keyed by call signature, so an identical call in the same run is not asked
     * twice; nothing in this class removes entries, so answers last as long as this object.
     */
    private final Map<String, Boolean> approvalMemory = new HashMap<>();
    /**
     * Non-null only while execute is running; gate reads it as the memory key, so calls made
     * directly to the public tool methods are never remembered.
     */
    private String currentSignature;
    /**
     * Observer for approval prompts; fromMemory is true when the answer came from approvalMemory
     * and the handler was not asked, in which case onRequested is not called.
     */
    public interface ApprovalListener {
        void onRequested(Permissions.Action action);

        void onDecided(Permissions.Action action, boolean allowed, boolean fromMemory);
    }

    /**
     * Asks the user; if no handler is set, gate treats every question as denied.
     */
    public interface ApprovalHandler {
        boolean approve(Permissions.Action action);
    }

    public AgentTools(Workspace ws, Permissions perms, ToolExecutor.Settings settings) {
        this(ws, perms, settings, new WebTools());
    }

    AgentTools(Workspace ws, Permissions perms, ToolExecutor.Settings settings, WebTools web) {
        this.ws = ws;
        this.perms = perms;
        this.webSettings = settings;
        this.web = web;
    }

    public void setApprovalHandler(ApprovalHandler handler) { this.approvalHandler = handler; }

    public void setApprovalListener(ApprovalListener listener) { this.approvalListener = listener; }

    public Workspace workspace() { return ws; }

    public Permissions permissions() { return perms; }

    static String shell() {
        // Uses /system/bin/sh when that file exists, otherwise /bin/sh.
        return new File("/system/bin/sh").isFile() ? "/system/bin/sh" : "/bin/sh";
    }

    /**
     * Returns null to let the tool proceed, otherwise the error text to hand back. Order: a final
     * ALLOW or DENY from Permissions wins; else a remembered answer for the current signature;
     * else the handler is asked.
     */
    private String gate(Permissions.Action action) {
        Permissions.Decision d = perms.decideFinal(action, ws);
        if (d == Permissions.Decision.ALLOW) return null;
        if (d == Permissions.Decision.DENY) {
            return "Tool error: permission denied for " + action.describe()
                    + " (a rule or the permission mode forbids it). Do not retry it.";
        }
        String signature = currentSignature;
        if (signature != null) {
            Boolean remembered = approvalMemory.get(signature);
            if (remembered != null) {
                if (approvalListener != null) {
                    approvalListener.onDecided(action, remembered, true);
                }
                if (remembered) return null;
                return "Tool error: the user already declined this exact step in this run ("
                        + action.describe() + "). Do not try it again; work around it or finish with what you have.";
            }
        }
        if (approvalListener != null) {
            approvalListener.onRequested(action);
        }
        // A missing handler counts as a denial, and that denial is stored in memory like a real
        // answer.
        boolean ok = approvalHandler != null && approvalHandler.approve(action);
        if (signature != null) {
            approvalMemory.put(signature, ok);
        }
        if (approvalListener != null) {
            approvalListener.onDecided(action, ok, false);
        }
        if (ok) return null;
        return "Tool error: the user denied " + action.describe()
                + ". Do not try it again; work around it or finish with what you have.";
    }

    public String execute(AgentCall call) {
        // The finally block clears the signature even when executeInner throws, so a later direct
        // call cannot reuse a stale key.
        currentSignature = LoopGuard.signature(call);
        String result;
        try {
            result = executeInner(call);
        } finally {
            currentSignature = null;
        }
        // Only successful write_file and edit_file calls are recorded, judged by the result not
        // starting with "Tool error"; args[0] is the path.
        if (("write_file".equals(call.name) || "edit_file".equals(call.name))
                && result != null && !result.startsWith("Tool error") && !call.args.isEmpty()) {
            LastAgentAction.record(call.name, call.args.get(0));
        }
        return result;
    }

    private String executeInner(AgentCall call) {
        // search and browse are the only tools that work without a workspace.
        boolean filesystem =
                !"search".equals(call.name) && !"browse".equals(call.name);
        if (filesystem && ws == null) {
            return "Tool error: no workspace folder is connected. The user can connect one from the folder bar above the chat's typing box.";
        }
        // Too few args make get throw, and that exception, like any other thrown by a tool, is
        // returned as "Tool error: " plus its message or class name.
        try {
            if ("list_dir".equals(call.name)) return listDir(call.args.get(0));
            if ("read_file".equals(call.name)) return readFile(call.args.get(0));
            if ("write_file".equals(call.name)) return writeFile(call.args.get(0), call.args.get(1));
            if ("edit_file".equals(call.name)) {
                return editFile(call.args.get(0), call.args.get(1), call.args.get(2));
            }
            if ("run_command".equals(call.name)) return runCommand(call.args.get(0));
            if ("search".equals(call.name)) return search(call.args.get(0));
            if ("browse".equals(call.name)) return browse(call.args.get(0));
            return "Tool error: unknown agent tool \"" + call.name + "\".";
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return "Tool error: " + msg;
        }
    }

    /**
     * Resolve refusals become error text; permission is checked on the workspace-relative path
     * before the folder's existence is tested. Entries are sorted by name, folders get a trailing
     * "/", and a null listing is treated as empty.
     */
    public String listDir(String path) throws Exception {
        File dir;
        try {
            dir = ws.resolve(path);
        } catch (Workspace.Refused r) {
            return "Tool error: " + r.getMessage();
        }
        String denied = gate(Permissions.Action.read(ws.relativize(dir)));
        if (denied != null) return denied;
        if (!dir.isDirectory()) return "Tool error: not a folder: " + path;

        File[] children = dir.listFiles();
        List<String> names = new ArrayList<>();
        if (children != null) {
            for (File c : children) {
                names.add(c.getName() + (c.isDirectory() ? "/" : ""));
            }
        }
        Collections.sort(names);

        if (names.isEmpty()) return "(this folder is empty — there are no files here)";

        StringBuilder sb = new StringBuilder();
        for (String n : names) sb.append(n).append('\n');
        return cap(sb.toString().trim());
    }

    /**
     * Decodes the whole file as UTF-8; a zero-byte file gets an explicit note instead of an empty
     * string.
     */
    public String readFile(String path) throws Exception {
        File file;
        try {
            file = ws.resolve(path);
        } catch (Workspace.Refused r) {
            return "Tool error: " + r.getMessage();
        }
        String denied = gate(Permissions.Action.read(ws.relativize(file)));
        if (denied != null) return denied;
        if (!file.isFile()) return "Tool error: no such file: " + path;

        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length == 0) return "(empty file — this file has no contents)";
        return cap(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * After missing parent folders are created, the parent is resolved through the workspace
     * again, and a refusal there stops the write. The reported count is content.length(), in
     * UTF-16 chars, not bytes.
     */
    public String writeFile(String path, String content) throws Exception {
        File file;
        try {
            file = ws.resolve(path);
        } catch (Workspace.Refused r) {
            return "Tool error: " + r.getMessage();
        }
        String denied = gate(Permissions.Action.write(ws.relativize(file), true));
        if (denied != null) return denied;

        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();

            try {
                ws.resolve(ws.relativize(parent));
            } catch (Workspace.Refused r) {
                return "Tool error: " + r.getMessage();
            }
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return "Wrote " + path + " (" + content.length() + " chars).";
    }

    /**
     * Replaces only the first occurrence. Example: "a b a" with old "a" and new "c" becomes "c b
     * a"; an empty oldText matches at 0, so newText is prepended.
     */
    public String editFile(String path, String oldText, String newText) throws Exception {
        File file;
        try {
            file = ws.resolve(path);
        } catch (Workspace.Refused r) {
            return "Tool error: " + r.getMessage();
        }
        String denied = gate(Permissions.Action.write(ws.relativize(file), true));
        if (denied != null) return denied;
        if (!file.isFile()) return "Tool error: no such file: " + path;

        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        int pos = text.indexOf(oldText);
        if (pos < 0) return "Tool error: the exact text to replace was not found in " + path + ".";
        String next = text.substring(0, pos) + newText + text.substring(pos + oldText.length());
        Files.write(file.toPath(), next.getBytes(StandardCharsets.UTF_8));
        return "Edited " + path + ".";
    }

    /**
     * Runs the command through the shell's -c in the workspace root, with stderr merged into
     * stdout.
     */
    public String runCommand(String command) {
        String denied = gate(Permissions.Action.exec(command));
        if (denied != null) return denied;

        ProcessBuilder pb = new ProcessBuilder(shell(), "-c", command);
        pb.directory(ws.root());
        pb.redirectErrorStream(true);
        Process process = null;
        try {
            process = pb.start();
            final Process fp = process;

            // A StringBuffer, so the reads below share the lock the reader thread appends under.
            final StringBuffer out = new StringBuffer();
            // Drains the pipe on its own thread so the process cannot stall on a full pipe while
            // waitFor blocks; each chunk is up to 2048 chars, so the buffer can pass 8000 by one
            // chunk before collection stops.
            Thread pump = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader r = new BufferedReader(
                                new InputStreamReader(fp.getInputStream(), StandardCharsets.UTF_8));
                        char[] buf = new char[2048];
                        int n;
                        while ((n = r.read(buf)) != -1) {
                            synchronized (out) {
                                // keep reading to drain the pipe, but stop collecting past the limit
                                if (out.length() < 8000) out.append(buf, 0, n);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            // Daemon, so a reader still blocked on a killed process does not keep the JVM alive.
            pump.setDaemon(true);
            pump.start();

            boolean finished = process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // On timeout the process is killed and whatever output was collected so far is
            // returned, without waiting for the reader.
            if (!finished) {
                process.destroyForcibly();
                return cap("Tool error: command timed out after " + COMMAND_TIMEOUT_SECONDS
                        + "s.\n" + out.toString());
            }
            // Waits up to 2 s for the reader to take the last output after the process exits.
            pump.join(2000);
            int code = process.exitValue();
            String output = out.toString();
            // Example: exit 0 with empty output gives "(exit 0)\n(no output — the command produced
            // nothing)\n".
            return cap("(exit " + code + ")\n" + output + emptyOutputNote(output));
        } catch (Exception e) {
            if (process != null) process.destroyForcibly();
            return "Tool error: could not run the command: " + e.getMessage();
        }
    }

    public String search(String query) {
        // Disabled when there are no settings or their search flag is off.
        if (webSettings == null || !webSettings.search) {
            return "Tool error: web search is turned off for this model. "
                    + "The user can enable it in the model library.";
        }
        try {
            return cap(web.search(query));
        } catch (Exception e) {
            return "Tool error: web search failed: " + e.getMessage();
        }
    }

    public String browse(String url) {
        // Disabled when there are no settings or their browse flag is off.
        if (webSettings == null || !webSettings.browse) {
            return "Tool error: web browsing is turned off for this model. "
                    + "The user can enable it in the model library.";
        }
        try {
            return cap(web.browse(url));
        } catch (Exception e) {
            return "Tool error: could not open the page: " + e.getMessage();
        }
    }

    /**
     * Adds a note for blank output, and for output that is only a "total N" line, such as "total
     * 0", reported as an empty folder; otherwise adds nothing.
     */
    static String emptyOutputNote(String text) {
        if (text == null) return "";
        String t = text.trim();
        if (t.length() == 0) return "(no output — the command produced nothing)\n";
        if (t.matches("total\\s+\\d+")) {
            return "(this folder is empty — there are no files here)\n";
        }
        return "";
    }

    /**
     * Null becomes "". Example: a 5000-char string returns its first 4000 chars plus
     * "\n[truncated]".
     */
    static String cap(String text) {
        if (text == null) return "";
        if (text.length() <= OUTPUT_CAP) return text;
        return text.substring(0, OUTPUT_CAP) + "\n[truncated]";
    }
}
