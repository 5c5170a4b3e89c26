/*
 * Runs LoginActivity against Coord, a fake AccountClient.Transport installed in setUp, with the
 * preferences holding a coordinator URL and this phone's node id and token. Each test queues
 * coordinator replies by path, drives the form through Screens, then checks the recorded calls,
 * what was saved to preferences, and that a successful sign-in opens WelcomeActivity and finishes.
 * The balance reply queued for every test is requested after each success, and assertWelcome
 * checks the credit count stored from it.
 */
package com.zalralix.node;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Create an account, sign in (adopt or attach the node), sign in with a code. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** The coordinator's account routes, answered from queued replies (the last one repeats). */
    static class Coord implements AccountClient.Transport {
        /**
         * Replies per path; while a queue holds more than one reply each call removes the head,
         * and the last one is kept and repeated.
         */
        final Map<String, Deque<AccountClient.Resp>> replies = new HashMap<>();
        /**
         * Each exchange as "METHOD path body token", with a null body or token written as "null".
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Appends a reply to the path's queue and returns this for chaining; queuing two for one
         * path makes the first answer once and the second answer from then on.
         */
        Coord on(String path, int code, String json) {
            replies.computeIfAbsent(path, k -> new ArrayDeque<>())
                    .add(new AccountClient.Resp(code, MiniJson.parseObject(json)));
            return this;
        }

        /**
         * Strips the fixed host to get the path, logs the call, and answers 404 with no body for
         * any path nothing was queued for.
         */
        public synchronized AccountClient.Resp exchange(String method, String url, String body, String token) {
            String path = url.substring("http://coord.test".length());
            calls.add(method + " " + path + " " + body + " " + token);
            Deque<AccountClient.Resp> q = replies.get(path);
            if (q == null) return new AccountClient.Resp(404, null);
            return q.size() > 1 ? q.poll() : q.peek();
        }

        /**
         * Returns the first logged call whose second space-separated word is the path, or null if
         * that route was never called; the JSON bodies here contain no spaces, so the path stays
         * the second word.
         */
        String call(String path) {
            for (String c : calls) if (c.split(" ")[1].equals(path)) return c;
            return null;
        }
    }

    /**
     * Every test gets this balance reply; assertWelcome expects its 250000000 units to be stored
     * as 2 credits.
     */
    private final Coord coord = new Coord().on("/balance/account", 200, "{\"credits_units\":250000000}");
    private SharedPreferences prefs;

    @Before public void setUp() {
        AccountClient.setTransportForTests(coord);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("osm_node", 0);
        // The local node's id and token, which account creation and attach send to the
        // coordinator.
        prefs.edit().putString("coordinator", "http://coord.test/").putString("node_id", "n-local")
                .putString("token", "t-local").apply();
    }

    @After public void tearDown() { AccountClient.setTransportForTests(null); }

    private LoginActivity open() { return Robolectric.buildActivity(LoginActivity.class).setup().get(); }

    private void assertWelcome(LoginActivity a, boolean created) {
        Intent next = Screens.started(a);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(created, next.getBooleanExtra(WelcomeActivity.EXTRA_CREATED, !created));
        assertTrue(a.isFinishing());
        assertEquals(2, prefs.getLong(AccountBalance.KEY_CREDITS, 0));
    }

    @Test public void createAccountStoresSessionRefreshesBalanceAndWelcomes() throws Exception {
        coord.on("/account/create", 200, "{\"account_id\":\"a1\",\"username\":\"ana\",\"session_token\":\"s1\","
                + "\"node_bound\":false,\"email\":\"ana@mail.test\",\"token_allowance\":5000}");
        LoginActivity a = open();
        // The spaces around the username and email must be trimmed, as the request checked below
        // shows.
        Screens.type(a, " ana ", "longpass1", "longpass1", " ana@mail.test ");
        Screens.click(a, "Create account");
        Screens.settle(a);

        // No session exists yet, so the token is null, and the local node is offered along with
        // the new account.
        assertEquals("POST /account/create {\"username\":\"ana\",\"password\":\"longpass1\",\"email\":\"ana@mail.test\","
                + "\"node_id\":\"n-local\",\"node_token\":\"t-local\"} null", coord.call("/account/create"));
        assertEquals("s1", prefs.getString("session_token", null));
        assertEquals("ana@mail.test", prefs.getString("account_email", null));
        assertTrue(coord.call("/balance/account").endsWith(" s1"));
        // The node was offered but not bound: the account still counts, with a note left for Home.
        assertTrue(prefs.getString(LoginActivity.PREF_NOTE, "").contains("wasn't claimed"));
        assertWelcome(a, true);
    }

    /**
     * Validation messages appear without any call to the coordinator and without leaving the
     * screen.
     */
    @Test public void createFormRejectsShortAndMismatchedPasswordsWithoutARequest() {
        LoginActivity a = open();
        Screens.type(a, "ana", "short", "short");
        Screens.click(a, "Create account");
        assertNotNull(Screens.find(Screens.root(a), "Password must be at least 8 characters."));
        Screens.type(a, null, "longpass1", "longpass2");
        Screens.click(a, "Create account");
        assertNotNull(Screens.find(Screens.root(a), "The two passwords don't match."));
        assertTrue(coord.calls.isEmpty());
        assertNull(Screens.started(a));
    }

    /**
     * Switches to the sign-in form, submits username and password, and waits for the login reply.
     */
    private LoginActivity signIn() throws Exception {
        LoginActivity a = open();
        Screens.click(a, "I already have an account \u2014 sign in");
        Screens.type(a, "ana", "longpass1");
        Screens.click(a, "Log in");
        Screens.settle(a);
        return a;
    }

    /**
     * The login reply carries a node, which replaces the local id, token, name and job count in
     * preferences, and no attach is made.
     */
    @Test public void signInAdoptsTheAccountsNode() throws Exception {
        coord.on("/account/login", 200, "{\"account_id\":\"a1\",\"username\":\"ana\",\"session_token\":\"s2\","
                + "\"node\":{\"node_id\":\"n-acct\",\"token\":\"t-acct\",\"name\":\"Attic\",\"jobs_done\":7}}");
        LoginActivity a = signIn();
        assertEquals("n-acct/t-acct/Attic/7", prefs.getString("node_id", null) + "/" + prefs.getString("token", null)
                + "/" + prefs.getString("node_name", null) + "/" + prefs.getLong("srv_jobs", 0));
        assertNull(coord.call("/account/attach"));
        assertWelcome(a, false);
    }

    /**
     * With no node on the account, the local node is attached, the new session going both in the
     * body and as the token.
     */
    @Test public void signInAttachesThisNodeWhenTheAccountHasNone() throws Exception {
        coord.on("/account/login", 200, "{\"account_id\":\"a1\",\"username\":\"ana\",\"session_token\":\"s3\"}")
                .on("/account/attach", 200, "{\"ok\":true}");
        LoginActivity a = signIn();
        assertEquals("POST /account/attach {\"session_token\":\"s3\",\"node_id\":\"n-local\",\"node_token\":\"t-local\"} s3",
                coord.call("/account/attach"));
        assertNull(prefs.getString(LoginActivity.PREF_NOTE, null));
        assertWelcome(a, false);
    }

    /**
     * Login asks for a code, so no session is stored yet; the first 2fa reply is a 401 whose error
     * text is shown, and the second is a success.
     */
    @Test public void signInWithCodeShowsTheCoordinatorsMessageForAWrongCode() throws Exception {
        coord.on("/account/login", 200, "{\"two_factor_required\":true,\"challenge\":\"ch-9\",\"email_hint\":\"a***@mail.test\"}")
                .on("/account/login/2fa", 401, "{\"error\":\"That code is wrong or has expired.\"}")
                .on("/account/login/2fa", 200, "{\"account_id\":\"a1\",\"username\":\"ana\",\"session_token\":\"s4\","
                        + "\"two_factor_enabled\":true}")
                .on("/account/attach", 200, "{}");
        LoginActivity a = signIn();
        assertTrue(Screens.texts(a).contains("code to a***@mail.test"));
        assertNull(prefs.getString("session_token", null));

        Screens.type(a, "000000");
        Screens.click(a, "Verify and sign in");
        Screens.settle(a);
        assertNotNull(Screens.find(Screens.root(a), "That code is wrong or has expired."));
        assertNull(Screens.started(a));

        Screens.type(a, "123456");
        Screens.click(a, "Verify and sign in");
        Screens.settle(a);
        // Calls so far are login, the wrong code, then this one, so index 2 is the accepted code.
        assertTrue(coord.calls.get(2).contains("{\"challenge\":\"ch-9\",\"code\":\"123456\"}"));
        assertEquals("s4", prefs.getString("session_token", null));
        assertTrue(prefs.getBoolean("account_two_factor_enabled", false));
        assertWelcome(a, false);
    }
}
