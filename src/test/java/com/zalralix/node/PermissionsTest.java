/*
 * Checks Permissions.decideFinal for reads, writes and commands in each mode, and that
 * secret-looking names, absolute paths, escapes with .. and a missing workspace are sent to ASK
 * even where the mode would allow. The mode is static, so each test sets it and tearDown resets
 * it.
 */
package com.zalralix.node;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalralix.node.Permissions.Action;
import com.zalralix.node.Permissions.Decision;
import com.zalralix.node.Permissions.Mode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PermissionsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Workspace ws;
    private final Permissions perms = new Permissions();

    @Before
    public void setUp() throws Exception {
        ws = new Workspace(tmp.newFolder("ws"));
    }

    @After
    public void tearDown() {
        // Resets the static mode so one test's choice does not leak into the next; after null,
        // mode() reads ASK again.
        Permissions.setMode(null);
    }

    /**
     * Decides one read, one write and one command under the given mode, in that order, for the
     * table checks below.
     */
    private Decision[] decide(Mode mode) {
        Permissions.setMode(mode);
        return new Decision[] {
            perms.decideFinal(Action.read("src/a.txt"), ws),
            perms.decideFinal(Action.write("src/a.txt", true), ws),
            perms.decideFinal(Action.exec("ls"), ws),
        };
    }

    @Test
    public void eachModeDecidesReadsWritesAndCommands() {
        assertEquals(Mode.ASK, Permissions.mode());
        assertArrayEquals(new Decision[] {Decision.ALLOW, Decision.DENY, Decision.DENY}, decide(Mode.READ_ONLY));
        assertArrayEquals(new Decision[] {Decision.ALLOW, Decision.ASK, Decision.ASK}, decide(Mode.ASK));
        assertArrayEquals(new Decision[] {Decision.ALLOW, Decision.ALLOW, Decision.ASK}, decide(Mode.AUTO_EDIT));
    }

    @Test
    public void secretsAndPathsOutsideTheWorkspaceAsk() {
        Permissions.setMode(Mode.AUTO_EDIT);
        assertEquals(Decision.ASK, perms.decideFinal(Action.read(".env"), ws));
        assertEquals(Decision.ASK, perms.decideFinal(Action.read("conf/API_KEY.txt"), ws));
        assertEquals(Decision.ASK, perms.decideFinal(Action.write("certs/server.pem", true), ws));
        assertEquals(Decision.ASK, perms.decideFinal(Action.read("/etc/passwd"), ws));
        assertEquals(Decision.ASK, perms.decideFinal(Action.write("../x.txt", true), ws));
        // The same write with its flag false asks in AUTO_EDIT, where the flag set to true was
        // allowed.
        assertEquals(Decision.ASK, perms.decideFinal(Action.write("x.txt", false), ws));
        assertEquals(Decision.ASK, perms.decideFinal(Action.read("a.txt"), null));
        Permissions.setMode(Mode.READ_ONLY);
        // In READ_ONLY a secret read is sent to ASK, while a secret write is still denied
        // outright.
        assertEquals(Decision.ASK, perms.decideFinal(Action.read(".env"), ws));
        assertEquals(Decision.DENY, perms.decideFinal(Action.write(".env", true), ws));
    }

    @Test
    public void describeNamesTheStep() {
        assertEquals("reading a.txt", Action.read("a.txt").describe());
        assertEquals("writing b/c.txt", Action.write("b/c.txt", true).describe());
        assertEquals("running the command: ls -la", Action.exec("ls -la").describe());
    }
}
