package com.zalralix.node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Account client: the small JSON calls that create an account, sign in,
 * sign in with a two-factor code, manage the account e-mail, attach a
 * node's identity, read the balance, and sign out, against the coordinator's
 * {@code /account/...} and {@code /balance/account} routes. Uses
 * {@link java.net.HttpURLConnection} + the minimal {@link MiniJson} codec.
 * All methods are synchronous and throw {@link AccountError} on failure
 * (except {@link #logout}); callers run them off the UI thread.
 */
public class AccountClient {

    /** A session returned from /account/login or /account/create. */
    public static class Session {
        /**
         * Set by create and full logins; left null on the first stage of a two-factor login.
         */
        public String accountId;
        public String username;
        public String sessionToken;
        public boolean nodeBound;
        public NodeInfo node;
        public boolean twoFactorRequired;
        /**
         * Only set when twoFactorRequired is true; it is the value login2fa must send back.
         */
        public String challenge;
        public String emailHint;
        /** The reply's token allowance for the signed-in account. */
        public long tokenAllowance;
        public String walletAddress;
        public String email;
        public boolean emailVerified;
        public boolean twoFactorEnabled;
    }

    /** Result of an account-email / two-factor action (POST /account/email etc.). */
    public static class EmailState {
        public String email;
        public boolean emailVerified;
        public boolean twoFactorEnabled;
        public boolean codeSent;
        public boolean verified;
    }

    /** Identity of the node bound to a session. */
    public static class NodeInfo {
        public String nodeId;
        public String token;
        public String name;
        public long credits;
        /** The node's exact credits (1 credit = 100,000,000 units). */
        public long creditsUnits;
        public long jobsDone;
    }

    /** Raised when an account call fails. {@code status} is the HTTP code,
     *  or -1 for network/transport failures. */
    public static class AccountError extends Exception {
        /**
         * The HTTP status of a rejected call, or -1 when no usable reply arrived.
         */
        public final int status;

        public AccountError(String message) {
            this(message, -1);
        }

        public AccountError(String message, int status) {
            super(message);
            this.status = status;
        }
    }

    /** Raw response from {@link Transport#exchange}: HTTP status code plus the
     *  decoded body, or {@code null} when the body wasn't a parseable JSON
     *  object. */
    public static class Resp {
        public final int code;
        /**
         * Null whenever the body is empty or not a JSON object, including error pages.
         */
        public final Map<String, Object> body;

        public Resp(int code, Map<String, Object> body) {
            this.code = code;
            this.body = body;
        }
    }

    /** The HTTP seam: send one request, report the raw outcome. Non-2xx
     *  responses are not thrown here — they become a {@link Resp} with their
     *  status code, so {@code get}/{@code post} can decode the coordinator's
     *  "error" field into an {@link AccountError} message. Only transport
     *  failures (connection refused, timeout, ...) throw. Production uses
     *  {@link HttpTransport}; a test swaps in its own via
     *  {@link #setTransportForTests}. */
    public interface Transport {
        Resp exchange(String method, String url, String jsonBody, String sessionToken) throws Exception;
    }

    /** Production transport over {@link HttpURLConnection}. */
    static class HttpTransport implements Transport {
        @Override
        public Resp exchange(String method, String url, String jsonBody, String sessionToken) throws Exception {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // Times are in milliseconds: 15 s to connect, 20 s between reads.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "FreeDomeAI-Android");
                if (sessionToken != null) {
                    // Sent only when a token is given; sign-in and create calls pass null.
                    conn.setRequestProperty("X-OSM-Session", sessionToken);
                }
                if (jsonBody != null) {
                    byte[] bytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    // The body length is fixed up front, so the request is sent with a
                    // Content-Length header.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                }
                int code = conn.getResponseCode();
                // Error replies must be read from the error stream, which may be null; that
                // becomes an empty body and then a null parsed map.
                InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                String body = stream != null ? readAll(stream) : "";
                Map<String, Object> parsed = null;
                try {
                    parsed = MiniJson.parseObject(body);
                } catch (Exception ignored) {
                    // Leave parsed null — the caller falls back to its own
                    // message for a non-JSON body.
                }
                return new Resp(code, parsed);
            } finally {
                // Runs even when a transport error is thrown, so the connection is always
                // released.
                if (conn != null) conn.disconnect();
            }
        }
    }

    /** Swap the HTTP seam used by all {@link AccountClient} calls. Pass null
     *  to restore the real {@link HttpTransport}. Meant for test injection. */
    public static void setTransportForTests(Transport t) {
        // Null restores the production transport, so the field is never null.
        transport = (t != null) ? t : new HttpTransport();
    }

    private static Transport transport = new HttpTransport();

    private AccountClient() {}

    // --- Public API ---

    /** Create an account on the coordinator.
     * If nodeId/nodeToken are supplied the node is also bound to the account. */
    public static Session create(String coord, String username, String password,
                                 String nodeId, String nodeToken, String email)
            throws AccountError {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("username", username);
        body.put("password", password);
        // The e-mail is trimmed, and a blank one is left out of the request entirely.
        if (email != null && email.trim().length() > 0) body.put("email", email.trim());
        // The node is bound only when both id and token are given; either one alone is ignored.
        if (nodeId != null && nodeToken != null) {
            body.put("node_id", nodeId);
            body.put("node_token", nodeToken);
        }
        Map<String, Object> resp;
        try {
            resp = post(coord, "/account/create", body, null);
        } catch (AccountError e) {
            // Keeps the status code while passing the message through the create-form wording.
            throw new AccountError(
                    AccountForm.createFailureLine(e.status, e.getMessage()), e.status);
        }
        Session s = new Session();
        s.accountId = MiniJson.str(resp, "account_id");
        s.username = MiniJson.str(resp, "username");
        s.sessionToken = MiniJson.str(resp, "session_token");
        Object bound = resp.get("node_bound");
        // Only a JSON boolean true counts; a missing field or a string "true" leaves it false.
        s.nodeBound = bound instanceof Boolean && (Boolean) bound;
        fillSummary(s, resp);
        // The summary is copied before this check, but a reply without a token still fails the
        // whole call.
        if (s.sessionToken == null) {
            throw new AccountError("The coordinator's reply was missing its session token.");
        }
        return s;
    }

    /** Sign in. If the account has two-factor on, the returned Session has
     * twoFactorRequired == true and a challenge that must be passed to
     * {@link #login2fa}. */
    public static Session login(String coord, String username, String password)
            throws AccountError {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("username", username);
        body.put("password", password);
        Map<String, Object> resp = post(coord, "/account/login", body, null);
        Session s = new Session();
        // The first stage returns before parseLogin, so there is no session token yet; the
        // username is the one typed in.
        if (Boolean.TRUE.equals(resp.get("two_factor_required"))) {
            s.twoFactorRequired = true;
            s.challenge = MiniJson.str(resp, "challenge");
            s.emailHint = MiniJson.str(resp, "email_hint");
            s.username = username;
            return s;
        }
        return parseLogin(s, resp);
    }

    /** Finish a two-factor login with the code. */
    public static Session login2fa(String coord, String challenge, String code)
            throws AccountError {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("challenge", challenge);
        body.put("code", code);
        Map<String, Object> resp = post(coord, "/account/login/2fa", body, null);
        // A fresh Session is used because the challenge reply carries the account fields.
        return parseLogin(new Session(), resp);
    }

    private static Session parseLogin(Session s, Map<String, Object> resp)
            throws AccountError {
        s.accountId = MiniJson.str(resp, "account_id");
        s.username = MiniJson.str(resp, "username");
        s.sessionToken = MiniJson.str(resp, "session_token");
        // Checked before the node is read, so a tokenless reply never yields a partial session.
        if (s.sessionToken == null) {
            throw new AccountError("The coordinator's reply was missing its session token.");
        }
        fillSummary(s, resp);
        Map<String, Object> node = MiniJson.obj(resp, "node");
        if (node != null) {
            NodeInfo n = new NodeInfo();
            n.nodeId = MiniJson.str(node, "node_id");
            n.token = MiniJson.str(node, "token");
            n.name = MiniJson.str(node, "name");
            // Missing numeric fields read as 0 instead of failing the login.
            n.credits = MiniJson.lng(node, "credits", 0L);
            n.creditsUnits = MiniJson.lng(node, "credits_units", 0L);
            n.jobsDone = MiniJson.lng(node, "jobs_done", 0L);
            s.node = n;
        }
        return s;
    }

    /** Copy the slim account summary (token allowance, wallet, email, 2FA flag) off a
     * parsed login/create reply. */
    private static void fillSummary(Session s, Map<String, Object> resp) {
        s.tokenAllowance = MiniJson.lng(resp, "token_allowance", 0L);
        s.walletAddress = MiniJson.str(resp, "wallet_address");
        s.email = MiniJson.str(resp, "email");
        s.emailVerified = Boolean.TRUE.equals(resp.get("email_verified"));
        s.twoFactorEnabled = Boolean.TRUE.equals(resp.get("two_factor_enabled"));
    }

    private static EmailState parseEmailState(Map<String, Object> resp) {
        EmailState st = new EmailState();
        st.email = MiniJson.str(resp, "email");
        st.emailVerified = Boolean.TRUE.equals(resp.get("email_verified"));
        st.twoFactorEnabled = Boolean.TRUE.equals(resp.get("two_factor_enabled"));
        st.codeSent = Boolean.TRUE.equals(resp.get("code_sent"));
        st.verified = Boolean.TRUE.equals(resp.get("verified"));
        return st;
    }

    /** Add or change (or, with an empty {@code email}, clear) the session account's
     * e-mail; {@link #verifyEmail} confirms it. */
    public static EmailState setEmail(String coord, String sessionToken, String email)
            throws AccountError {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // The token goes both in the body and in the session header.
        body.put("session_token", sessionToken);
        // Null is sent as an empty string, which asks the coordinator to clear the address.
        body.put("email", email == null ? "" : email);
        return parseEmailState(post(coord, "/account/email", body, sessionToken));
    }

    /** Confirm the e-mailed code; returns the updated state. */
    public static EmailState verifyEmail(String coord, String sessionToken, String code)
            throws AccountError {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("session_token", sessionToken);
        body.put("code", code);
        return parseEmailState(post(coord, "/account/email/verify", body, sessionToken));
    }

    /** Ask the coordinator to send a fresh code to the pending address. */
    public static EmailState resendCode(String coord, String sessionToken) throws AccountError {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("session_token", sessionToken);
        return parseEmailState(post(coord, "/account/email/resend", body, sessionToken));
    }

    /** Turn the two-factor e-mail challenge on or off. */
    public static EmailState setTwoFactor(String coord, String sessionToken, boolean enabled)
            throws AccountError {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("session_token", sessionToken);
        body.put("enabled", enabled);
        return parseEmailState(post(coord, "/account/2fa", body, sessionToken));
    }

    /** The signed-in account's credits in exact units (1 credit = 100,000,000
     *  units) from the coordinator's ledger. */
    public static long accountBalanceUnits(String coord, String sessionToken) throws AccountError {
        Map<String, Object> resp = get(coord, "/balance/account", sessionToken);
        // A reply without the field is an error rather than a zero balance, so the cached balance
        // is not overwritten with 0.
        if (!resp.containsKey("credits_units")) {
            throw new AccountError("The coordinator's reply was missing its balance.");
        }
        return MiniJson.lng(resp, "credits_units", 0L);
    }

    /** Bind a node (by id+token) to an existing account session. */
    public static void attach(String coord, String sessionToken, String nodeId, String nodeToken)
            throws AccountError {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("session_token", sessionToken);
        body.put("node_id", nodeId);
        body.put("node_token", nodeToken);
        post(coord, "/account/attach", body, sessionToken);
    }

    /** Sign out. Never throws, even if the network call fails. */
    public static void logout(String coord, String sessionToken) {
        // Every failure, including an error reply, is swallowed so that sign-out can proceed
        // locally.
        try {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("session_token", sessionToken);
            post(coord, "/account/logout", body, sessionToken);
        } catch (Exception ignored) { /* best effort */ }
    }

    // --- HTTP helpers ---

    private static Map<String, Object> get(String coord, String path, String sessionToken)
            throws AccountError {
        while (coord.endsWith("/")) coord = coord.substring(0, coord.length() - 1);
        Resp resp;
        try {
            resp = transport.exchange("GET", coord + path, null, sessionToken);
        } catch (AccountError e) {
            // An AccountError passes through unchanged; any other exception becomes status -1.
            throw e;
        } catch (Exception e) {
            throw new AccountError("Could not reach the coordinator: " + e.getMessage());
        }
        // Any non-2xx status fails, with the coordinator's "error" text preferred over a generic
        // HTTP line.
        if (resp.code < 200 || resp.code >= 300) {
            String detail = resp.body != null ? MiniJson.str(resp.body, "error") : null;
            if (detail == null || detail.isEmpty()) {
                detail = "The coordinator returned HTTP " + resp.code + ".";
            }
            throw new AccountError(detail, resp.code);
        }
        // A 2xx reply that is not a JSON object is still a failure, with status -1.
        if (resp.body == null) {
            throw new AccountError("The coordinator sent an unreadable reply.");
        }
        return resp.body;
    }

    private static Map<String, Object> post(String coord, String path,
                                            Map<String, Object> body, String sessionToken)
            throws AccountError {
        while (coord.endsWith("/")) coord = coord.substring(0, coord.length() - 1);
        Resp resp;
        try {
            // The path starts with "/", so the slash-stripping loop above keeps the join to a
            // single slash.
            resp = transport.exchange("POST", coord + path, MiniJson.write(body), sessionToken);
        } catch (AccountError e) {
            throw e;
        } catch (Exception e) {
            throw new AccountError("Could not reach the coordinator: " + e.getMessage());
        }
        if (resp.code < 200 || resp.code >= 300) {
            // Surface the coordinator's own one-line message if it has one.
            String detail = resp.body != null ? MiniJson.str(resp.body, "error") : null;
            if (detail == null || detail.isEmpty()) {
                detail = "The coordinator returned HTTP " + resp.code + ".";
            }
            throw new AccountError(detail, resp.code);
        }
        if (resp.body == null) {
            throw new AccountError("The coordinator sent an unreadable reply.");
        }
        return resp.body;
    }

    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            // The whole body is buffered and decoded as UTF-8; the stream is closed even if a read
            // fails.
            return new String(buf.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
