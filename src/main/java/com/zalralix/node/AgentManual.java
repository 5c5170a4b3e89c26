package com.zalralix.node;

/**
 * Build the agent system prompt: the tool manual, with the workspace named in the rules and
 * the optional AGENTS.md text appended after the manual.
 */
public class AgentManual {

    private AgentManual() {}

    /**
     * @param workspace  the workspace path to name in the rules, or null for none
     * @param agentsMd   workspace instructions text, or null/blank for none
     * @param showSearch include the TOOL: search(...) example
     * @param showBrowse include the TOOL: browse(...) example
     */
    public static String build(String workspace, String agentsMd,
                               boolean showSearch, boolean showBrowse) {
        StringBuilder m = new StringBuilder();
        // Only a whole reply can be parsed as one call, so this rule keeps a call from sharing a
        // reply with prose.
        m.append("You are an agent working in a folder on this device. To use a tool, reply with "
                + "ONLY one of these lines and nothing else in that reply - a call is the whole "
                + "line, with nothing after the closing bracket:\n");
        // Each example's argument count matches AgentCall.arityOf; if one changes, the other must
        // change with it.
        m.append("TOOL: list_dir(\".\")\n");
        m.append("TOOL: read_file(\"notes.txt\")\n");
        m.append("TOOL: write_file(\"hello.txt\", \"Hello world\")\n");
        m.append("TOOL: edit_file(\"hello.txt\", \"world\", \"there\")\n");
        m.append("TOOL: run_command(\"ls -la\")\n");
        // Search and browse examples appear only when the caller enables those tools.
        if (showSearch) m.append("TOOL: search(\"weather in Edmonton\")\n");
        if (showBrowse) m.append("TOOL: browse(\"https://example.com/news\")\n");
        m.append("What they do: list_dir lists a folder in the workspace (one argument: the folder "
                + "path, \".\" is the workspace root); read_file reads a text file (one argument: the "
                + "file path); write_file creates or replaces a text file (two arguments: the file "
                + "path, then the full new content); edit_file replaces one exact piece of text in "
                + "a file (three arguments: the file path, the exact old text, the new text); run_command runs a shell command in the workspace (one argument: the "
                + "command); search searches the web (one argument: your search words); browse "
                + "reads the text of a web page (one argument: the page address).\n");
        m.append("Working order: to create a new file use write_file - edit_file only changes a "
                + "file that already exists. If a tool result is an error, read it and make a "
                + "DIFFERENT call that fixes the problem; never repeat a failed call, and do not "
                + "stop after one error. ");
        m.append("Rules: every path is relative to the workspace"
                + (workspace != null ? " (" + workspace + ")" : "")
                + " and must stay inside it - no absolute paths, no \"..\". Some actions need the "
                + "user's approval; if a tool result says the user denied an action, do not try it "
                + "again. When the task is done, reply with your final answer as plain text and no "
                + "tool call.\n");
        // Blank AGENTS.md text adds nothing, so no empty instructions header is written; otherwise
        // the text is trimmed and placed after the manual and rules.
        if (agentsMd != null && agentsMd.trim().length() > 0) {
            m.append("\nWorkspace instructions (from AGENTS.md):\n");
            m.append(agentsMd.trim());
            m.append('\n');
        }
        return m.toString();
    }
}
