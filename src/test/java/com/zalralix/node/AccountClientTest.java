package com.zalralix.node;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** AccountClient's failures over its real HTTP transport against a local server, and AccountForm's rules. */
public class AccountClientTest {

    private HttpServer server;
    private String base;
    private volatile int status;
    private volatile String reply;

    @Before public void setUp() throws Exception {
        AccountClient.setTransportForTests(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After public void tearDown() { server.stop(0); }

    private AccountClient.AccountError fail(int code, String body, Call call) {
        status = code;
        reply = body;
        try {
            call.run();
        } catch (AccountClient.AccountError e) {
            return e;
        }
        throw new AssertionError("no AccountError for HTTP " + code + " " + body);
    }

    interface Call { void run() throws AccountClient.AccountError; }

    @Test public void errorRepliesCarryTheCoordinatorsMessageOrAPlainLine() {
        AccountClient.AccountError e = fail(409, "{\"error\":\"That username is taken.\"}",
                () -> AccountClient.create(base, "ana", "longpass1", null, null, ""));
        assertEquals("That username is taken.", e.getMessage());
        assertEquals(409, e.status);

        e = fail(502, "<html>Bad gateway</html>", () -> AccountClient.login(base, "ana", "longpass1"));
        assertEquals("The coordinator returned HTTP 502.", e.getMessage());
        assertEquals(502, e.status);

        e = fail(200, "{\"session_token\": ", () -> AccountClient.login2fa(base, "ch", "123456"));
        assertEquals("The coordinator sent an unreadable reply.", e.getMessage());
        assertEquals(-1, e.status);

        e = fail(200, "{\"account_id\":\"a1\",\"username\":\"ana\"}",
                () -> AccountClient.create(base, "ana", "longpass1", null, null, null));
        assertEquals("The coordinator's reply was missing its session token.", e.getMessage());

        e = fail(200, "{\"credits\":3}", () -> AccountClient.accountBalanceUnits(base, "s1"));
        assertEquals("The coordinator's reply was missing its balance.", e.getMessage());
    }

    @Test public void transportFailureIsStatusMinusOneAndLogoutNeverThrows() {
        server.stop(0);
        AccountClient.AccountError e = fail(0, "", () -> AccountClient.login(base, "ana", "longpass1"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Could not reach the coordinator: "));
        assertEquals(-1, e.status);
        e = fail(0, "", () -> AccountClient.create(base, "ana", "longpass1", "n", "t", null));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Could not reach the coordinator: "));
        AccountClient.logout(base, "s1");
    }

    @Test public void formRules() {
        assertEquals("Enter a username first.", AccountForm.createError("   ", "longpass1", "longpass1"));
        assertEquals("Password must be at least 8 characters.", AccountForm.createError("ana", "1234567", "1234567"));
        assertNull(AccountForm.createError("ana", "    pw  ", "    pw  "));
        assertEquals("The two passwords don't match.", AccountForm.createError("ana", "longpass1", null));
        assertEquals("Enter your username and password.", AccountForm.loginError("ana", ""));
        assertNull(AccountForm.loginError("ana", "x"));
        assertEquals("Could not reach the coordinator.", AccountForm.createFailureLine(-1, null));
        assertEquals("The coordinator returned HTTP 503.", AccountForm.createFailureLine(503, ""));
    }
}
