package com.zalralix.node;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of AgentCall, LoopGuard, ClaimCheck and Workspace. */
public class AgentRulesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String parseError(String reply) {
        try {
            AgentCall.parse(reply);
            return null;
        } catch (AgentCall.ParseException e) {
            return e.getMessage();
        }
    }

    @Test public void agentCallGrammar() throws Exception {
        assertTrue(AgentCall.looksLikeAttempt(" tool: anything"));
        assertTrue(AgentCall.looksLikeAttempt("Read_File\t(\"a\""));
        assertFalse(AgentCall.looksLikeAttempt("read the file notes.txt"));
        assertFalse(AgentCall.looksLikeAttempt("Next: TOOL: list_dir(\".\")"));
        assertFalse(AgentCall.looksLikeAttempt(null));

        AgentCall c = AgentCall.parse("READ_FILE ( \"a\\\"b\\\\c\\nd\\x\" )");
        assertEquals("read_file", c.name);
        assertEquals(Arrays.asList("a\"b\\c\ndx"), c.args);
        assertEquals("TOOL: read_file(\"a\\\"b\\\\c\\ndx\")", c.toString());
        assertEquals(c.toString(), AgentCall.parse(c.toString()).toString());

        assertEquals("missing tool name", parseError("TOOL:  "));
        assertEquals("unknown agent tool \"rm\"", parseError("TOOL: rm(\"x\")"));
        assertEquals("expected ( after the tool name", parseError("TOOL: read_file \"a\""));
        assertEquals("unterminated string argument", parseError("read_file(\"a)"));
        assertEquals("edit_file takes 3 arguments, but got 2", parseError("edit_file(\"a\", \"b\")"));
        assertEquals("list_dir takes 1 argument, but got 0", parseError("TOOL: list_dir()"));
    }

    @Test public void loopGuardNudgesOnceForSameStepAndResultThenStops() throws Exception {
        LoopGuard g = new LoopGuard();
        AgentCall a = AgentCall.parse("TOOL: read_file( \"a\" )");
        AgentCall sameA = AgentCall.parse("Read_File(\"a\")");
        AgentCall b = AgentCall.parse("read_file(\"b\")");
        assertEquals(LoopGuard.signature(a), LoopGuard.signature(sameA));

        assertEquals(LoopGuard.PROCEED, g.observe(a, "x"));
        assertEquals(LoopGuard.PROCEED, g.observe(a, "y"));     // a new result is progress
        assertEquals(LoopGuard.PROCEED, g.before(sameA));
        assertEquals(LoopGuard.CORRECT, g.observe(sameA, "x"));
        assertEquals(LoopGuard.STOP, g.before(a));
        assertEquals(LoopGuard.PROCEED, g.before(b));
        assertEquals(LoopGuard.PROCEED, g.observe(b, null));
        assertEquals(LoopGuard.CORRECT, g.observe(b, ""));      // null counts as empty
        assertEquals(5, g.executions());
        assertEquals("Stopped: the model repeated the same step (read_file a) with the same result"
                + " and made no progress.", LoopGuard.stoppedText(a));
    }

    @Test public void claimCheckFindsClaimsWithNoSuccessfulToolBehindThem() {
        List<ClaimCheck.Action> none = Collections.emptyList();
        assertEquals(Arrays.asList("created a.txt", "updated b.md"), ClaimCheck.unsupportedClaims(
                "I created a.txt and updated b.md. Also created a.txt!", none));
        assertTrue(ClaimCheck.unsupportedClaims(null, none).isEmpty());
        for (String skipped : new String[] {"I haven't written a.txt yet.",
                "If you want, I can create and save notes.txt.", "The README.md was written by Ann.",
                "I updated to version 1.2 today.", "I wrote the answer below."}) {
            assertEquals(skipped, 0, ClaimCheck.unsupportedClaims(skipped, none).size());
        }

        ClaimCheck.Action write = new ClaimCheck.Action("write_file", "src/Main.java", true);
        ClaimCheck.Action read = new ClaimCheck.Action("read_file", "./src/Main.java", true);
        assertTrue(ClaimCheck.unsupportedClaims("I created Main.java.", Arrays.asList(write)).isEmpty());
        assertEquals(1, ClaimCheck.unsupportedClaims("I created Main.java.", Arrays.asList(
                new ClaimCheck.Action("write_file", "Main.java", false))).size());
        // An edit needs a write after the first read of the file; a create needs any write.
        assertTrue(ClaimCheck.unsupportedClaims("I fixed src/Main.java.", Arrays.asList(read, write))
                .isEmpty());
        assertTrue(ClaimCheck.unsupportedClaims("I fixed src/Main.java.", Arrays.asList(read, write, read))
                .isEmpty());
        assertEquals(Arrays.asList("fixed src/Main.java"), ClaimCheck.unsupportedClaims(
                "I fixed src/Main.java.", Arrays.asList(write, read)));
        assertTrue(ClaimCheck.unsupportedClaims("I saved src/Main.java.", Arrays.asList(write, read))
                .isEmpty());

        assertEquals("Incomplete: the model said it created a.txt; it also said it updated b.md, but"
                + " no tool in this session did that.",
                ClaimCheck.incompleteLabel(Arrays.asList("created a.txt", "updated b.md")));
    }

    @Test public void workspaceKeepsPathsInsideAndSpotsSecrets() throws Exception {
        File root = tmp.newFolder("ws");
        tmp.newFolder("ws-old");
        Workspace ws = new Workspace(root);
        assertEquals(root, ws.resolve(" . "));
        assertEquals(root, ws.resolve(""));
        assertEquals(new File(root, "a/b.txt"), ws.resolve("a\\b.txt"));
        assertEquals("b.txt", ws.relativize(ws.resolve("a/../b.txt")));
        assertEquals(".", ws.relativize(root));

        Files.createSymbolicLink(new File(root, "out").toPath(), tmp.getRoot().toPath());
        String[][] refused = {
                {null, "no path given"},
                {"../x", "path escapes the workspace: ../x"},
                {"a/../../x", "path escapes the workspace: a/../../x"},
                {"../ws-old/x", "path escapes the workspace: ../ws-old/x"},
                {"out/ws-old", "path escapes the workspace: out/ws-old"},
                {"/etc/hosts", "absolute paths are not allowed: /etc/hosts"},
                {"~/x", "absolute paths are not allowed: ~/x"},
                {"C:\\x", "absolute paths are not allowed: C:\\x"}};
        for (String[] r : refused) {
            try {
                ws.resolve(r[0]);
                fail(r[0]);
            } catch (Workspace.Refused e) {
                assertEquals(r[1], e.getMessage());
            }
        }

        for (String s : new String[] {".env", "cfg/.env.local", "server.pem", "API_KEY.txt",
                "my_secret.md", "credentials.json", "a\\b\\keys"}) {
            assertTrue(s, Workspace.isSecretShaped(s));
        }
        for (String s : new String[] {"secrets/readme.md", "environment.txt", "notes.txt", null}) {
            assertFalse(s, Workspace.isSecretShaped(s));
        }
    }
}
