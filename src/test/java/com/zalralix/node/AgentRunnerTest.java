package com.zalralix.node;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent job through AgentRunner with a scripted model and real tools, then its branches. */
public class AgentRunnerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private AgentTools tools;
    private final List<String> sent = new ArrayList<>();      // messages the model received
    private final List<String> notes = new ArrayList<>();     // notes the user saw
    private final List<String> asked = new ArrayList<>();     // approvals asked
    private boolean approve = true;

    private final AgentRunner.Listener listener = new AgentRunner.Listener() {
        @Override public void onNote(String note) { notes.add(note); }
    };

    @Before public void setUp() throws Exception {
        root = tmp.newFolder("ws");
        write("notes.txt", "hello world");
        tools = new AgentTools(new Workspace(root), new Permissions(), null);
        tools.setApprovalHandler(new AgentTools.ApprovalHandler() {
            @Override public boolean approve(Permissions.Action action) {
                asked.add(action.describe());
                return approve;
            }
        });
        Permissions.setMode(Permissions.Mode.ASK);
        LastAgentAction.clearForTest();
    }

    @After public void tearDown() { Permissions.setMode(null); }

    private void write(String name, String text) throws Exception {
        Files.write(new File(root, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
    }

    private AgentRunner.Model script(final String... replies) {
        return new AgentRunner.Model() {
            @Override public String reply(String message) {
                sent.add(message);
                return replies[sent.size() - 1];
            }
        };
    }

    @Test public void agentListsReadsWritesEditsAndRunsACommandWithApprovals() throws Exception {
        String answer = "I wrote out/hello.txt and edited notes.txt.";
        AgentRunner runner = new AgentRunner(script(
                "TOOL: list_dir(\".\")",
                "read_file(\"notes.txt\")",
                "TOOL: write_file(\"out/hello.txt\", \"Hello\\nworld\")",
                "TOOL: edit_file(\"notes.txt\", \"world\", \"there\")",
                "TOOL: run_command(\"cat notes.txt\")",
                answer), tools);

        assertEquals(answer, runner.run("tidy the folder", listener));
        assertEquals("tidy the folder", sent.get(0));
        assertEquals("notes.txt", sent.get(1));
        assertEquals("hello world", sent.get(2));
        assertEquals("Wrote out/hello.txt (11 chars).", sent.get(3));
        assertEquals("Edited notes.txt.", sent.get(4));
        assertEquals("(exit 0)\nhello there", sent.get(5));
        assertEquals("Hello\nworld", read("out/hello.txt"));
        assertEquals(Arrays.asList("writing out/hello.txt", "writing notes.txt",
                "running the command: cat notes.txt"), asked);
        assertEquals(Arrays.asList("Step 1: list_dir .", "Step 2: read_file notes.txt",
                "Step 3: write_file out/hello.txt", "Step 4: edit_file notes.txt",
                "Step 5: run_command cat notes.txt"), notes);
        assertEquals("edit_file \u00b7 notes.txt", LastAgentAction.note(LastAgentAction.last()));
    }

    @Test public void brokenCallGetsItsParseErrorAndIsMended() throws Exception {
        Permissions.setMode(Permissions.Mode.AUTO_EDIT);
        AgentRunner runner = new AgentRunner(script(
                "TOOL: write_file(\"a.txt\")", "TOOL: write_file(\"a.txt\", \"x\")", "Done."), tools);
        assertEquals("Done.", runner.run("make a.txt", listener));
        assertTrue(sent.get(1), sent.get(1).startsWith("Tool error: your tool call could not be read: "
                + "write_file takes 2 arguments, but got 1."));
        assertEquals("x", read("a.txt"));
        assertTrue(asked.isEmpty());
        assertEquals(Arrays.asList("Broken tool call sent back to mend: write_file takes 2 arguments,"
                + " but got 1", "Step 1: write_file a.txt"), notes);
    }

    @Test public void repeatedStepIsNudgedThenStopped() throws Exception {
        AgentCall call = AgentCall.parse("read_file(\"notes.txt\")");
        String r = "TOOL: read_file(\"notes.txt\")";
        AgentRunner runner = new AgentRunner(script(r, r, r), tools);
        assertEquals(LoopGuard.stoppedText(call), runner.run("read it", listener));
        assertEquals("hello world\n\n" + LoopGuard.correctionText(call), sent.get(2));
        assertEquals(Arrays.asList("Step 1: read_file notes.txt", "Step 2: read_file notes.txt",
                LoopGuard.noteText(call)), notes);
    }

    @Test public void unsupportedClaimIsSentBackOnceThenLabelled() throws Exception {
        approve = false;    // a denied write does not back the claim
        AgentRunner runner = new AgentRunner(script("TOOL: write_file(\"notes.txt\", \"x\")",
                "I edited notes.txt.", "Sure - I updated notes.txt as asked."), tools);
        String out = runner.run("fix notes", listener);
        assertEquals(ClaimCheck.incompleteLabel(Arrays.asList("updated notes.txt"))
                + "\n\nSure - I updated notes.txt as asked.", out);
        assertEquals(ClaimCheck.correctionText(Arrays.asList("edited notes.txt")), sent.get(2));
        assertEquals(Arrays.asList("Step 1: write_file notes.txt",
                ClaimCheck.gateNote(Arrays.asList("edited notes.txt"))), notes);
        assertEquals("hello world", read("notes.txt"));

        // Sent back, the model does the edit for real: the same claim now passes.
        sent.clear();
        Permissions.setMode(Permissions.Mode.AUTO_EDIT);
        runner = new AgentRunner(script("I edited notes.txt.",
                "TOOL: edit_file(\"notes.txt\", \"hello\", \"bye\")", "I edited notes.txt."), tools);
        assertEquals("I edited notes.txt.", runner.run("fix notes", listener));
        assertEquals("bye world", read("notes.txt"));
    }

    @Test public void runEndsAtTheStepBoundOrWhenStopped() throws Exception {
        AgentRunner.Model endless = new AgentRunner.Model() {
            @Override public String reply(String message) {
                sent.add(message);
                return "TOOL: read_file(\"f" + sent.size() + ".txt\")";
            }
        };
        assertEquals(AgentRunner.limitText(), new AgentRunner(endless, tools).run("go", listener));
        assertEquals(AgentRunner.MAX_STEPS, sent.size());
        assertEquals("Tool error: no such file: f1.txt", sent.get(1));

        sent.clear();
        final AgentRunner runner = new AgentRunner(endless, tools);
        String out = runner.run("go", new AgentRunner.Listener() {
            @Override public void onNote(String note) { runner.stop(); }
        });
        assertEquals("Stopped: you ended the run after 1 step.", out);
        assertEquals(1, sent.size());
    }

    // Permissions as AgentTools applies them: refused, asked and denied, remembered.

    @Test public void deniedWritesAndCommandsTellTheModelAndChangeNothing() throws Exception {
        final List<String> decided = new ArrayList<>();
        tools.setApprovalListener(new AgentTools.ApprovalListener() {
            @Override public void onRequested(Permissions.Action a) { decided.add("ask " + a.target); }
            @Override public void onDecided(Permissions.Action a, boolean ok, boolean memory) {
                decided.add(a.target + " " + ok + " " + memory);
            }
        });
        AgentCall w = AgentCall.parse("write_file(\"notes.txt\", \"gone\")");
        approve = false;
        assertEquals("Tool error: the user denied writing notes.txt. Do not try it again; work around"
                + " it or finish with what you have.", tools.execute(w));
        assertTrue(tools.execute(w).startsWith("Tool error: the user already declined this exact step"));
        assertEquals(Arrays.asList("writing notes.txt"), asked);
        assertEquals(Arrays.asList("ask notes.txt", "notes.txt false false", "notes.txt false true"),
                decided);

        Permissions.setMode(Permissions.Mode.READ_ONLY);
        assertEquals("Tool error: permission denied for writing b.txt (a rule or the permission mode"
                + " forbids it). Do not retry it.",
                tools.execute(AgentCall.parse("write_file(\"b.txt\", \"x\")")));
        assertTrue(tools.execute(AgentCall.parse("run_command(\"touch c\")"))
                .startsWith("Tool error: permission denied for running the command: touch c"));
        assertEquals(1, asked.size());
        assertEquals("hello world", read("notes.txt"));
        assertFalse(new File(root, "b.txt").exists() || new File(root, "c").exists());
        assertNull(LastAgentAction.last());

        // With no handler set, an asked step counts as declined.
        Permissions.setMode(Permissions.Mode.ASK);
        tools.setApprovalHandler(null);
        assertTrue(tools.execute(AgentCall.parse("edit_file(\"notes.txt\", \"a\", \"b\")"))
                .startsWith("Tool error: the user denied writing notes.txt"));
    }

    @Test public void secretReadIsAskedAndEscapesAreRefusedBeforeAsking() throws Exception {
        write(".env", "TOKEN=1");
        Permissions.setMode(Permissions.Mode.AUTO_EDIT);
        assertEquals("TOKEN=1", tools.execute(AgentCall.parse("read_file(\".env\")")));
        assertEquals(Arrays.asList("reading .env"), asked);

        assertEquals("Tool error: path escapes the workspace: ../x",
                tools.execute(AgentCall.parse("write_file(\"../x\", \"y\")")));
        assertEquals("Tool error: absolute paths are not allowed: /etc/hosts",
                tools.execute(AgentCall.parse("read_file(\"/etc/hosts\")")));
        assertEquals(1, asked.size());
        assertFalse(new File(root.getParentFile(), "x").exists());
    }
}
