/*
 * Sends JSON requests to the credit coordinator through one static, swappable Transport and turns
 * replies into plain values or a WalletError. Each POST method first checks its input locally and
 * throws a 400 WalletError without making any request, then sends the request with the session
 * token, and treats any non-2xx status as a WalletError that carries the status and the parsed
 * reply body. The balance and chain reads are GETs sent without a token. HttpTransport is used
 * unless tests install another transport, and that choice applies to every later call.
 */
package com.zalralix.node;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP client for the Dome wallet endpoints on the credit coordinator.
 * Requests that act on an account carry the session token in the
 * X-OSM-Session header.
 */
public class WalletClient {

    /** Fee-anchor state as read from the coordinator's public chain. */
    public static final int ANCHOR_SET = 1;
    public static final int ANCHOR_UNSET = 0;
    /**
     * Returned when the chain could not be read to its end, so callers can tell "could not tell"
     * apart from "no anchor".
     */
    public static final int ANCHOR_UNKNOWN = -1;

    // Test seam: lets tests replace the HTTP transport.
    public interface Transport {
        /**
         * A non-empty bearer is sent as the X-OSM-Session header; the read methods pass null for
         * both the body and the bearer.
         */
        Resp exchange(String method, String url, String bodyJson, String bearer) throws Exception;
    }

    private static Transport transport = new HttpTransport();

    public static void setTransportForTests(Transport t) {
        // Passing null puts the real HTTP transport back.
        transport = (t != null) ? t : new HttpTransport();
    }

    public static class Resp {
        public final int code;
        public final Map<String, Object> body;

        public Resp(int code, Map<String, Object> body) {
            this.code = code;
            // Replacing a null body with an empty map lets callers look up fields without a null
            // check.
            this.body = (body != null) ? body : new LinkedHashMap<>();
        }
    }

    public static class WalletError extends Exception {
        public final int code;
        public final Map<String, Object> body;

        public WalletError(int code, Map<String, Object> body, String message) {
            super(message);
            this.code = code;
            this.body = (body != null) ? body : new LinkedHashMap<>();
        }

        public String serverError() {
            // Gives the reply's "error" field, or an empty string when it is absent, so the result
            // is never null.
            String reason = MiniJson.str(body, "error");
            return reason != null ? reason : "";
        }

        public long availableUnits() {
            // -1 is the fallback passed in for a reply that carries no available_units.
            return MiniJson.lng(body, "available_units", -1);
        }
    }

    // ===== POST /account/wallet =====

    /**
     * Adds a Dome Address to the coordinator's allowed receive-list.
     * Returns the address the coordinator canonicalized, or the given one
     * if the reply carries none.
     */
    public static String linkWallet(String base, String token, String address) throws Exception {
        // Rejected before any network call; 400 is a local code mimicking a bad-request reply.
        if (!WalletKey.isValidAddress(address)) {
            throw new WalletError(400, null, "That Dome address is not valid.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("address", address);
        Resp r = transport.exchange("POST", base + "/account/wallet",
                MiniJson.write(body), token);
        // Integer division keeps only the status class: 201 / 100 = 2 passes, while 409 / 100 = 4
        // and 302 / 100 = 3 both throw.
        if (r.code / 100 != 2) {
            throw new WalletError(r.code, r.body,
                    "The coordinator returned HTTP " + r.code + ".");
        }
        String wallet = MiniJson.str(r.body, "wallet_address");
        // Falls back to the caller's own address when wallet_address is missing or empty.
        return (wallet != null && wallet.length() > 0) ? wallet : address;
    }

    // ===== POST /credits/move =====

    public static class MoveResult {
        /**
         * All five values come from the coordinator's reply, not from local fee math.
         */
        public final long grossUnits;
        public final long feeUnits;
        public final long netUnits;
        public final long remainingUnits;
        public final long seq;

        public MoveResult(long gross, long fee, long net, long remaining, long seq) {
            this.grossUnits = gross;
            this.feeUnits = fee;
            this.netUnits = net;
            this.remainingUnits = remaining;
            this.seq = seq;
        }
    }

    /**
     * Moves credits to a Dome through the coordinator's move endpoint and
     * returns the coordinator's accounting of the move.
     */
    public static MoveResult move(String base, String token, String toWallet,
                                  long amountUnits) throws Exception {
        if (!WalletKey.isValidAddress(toWallet)) {
            throw new WalletError(400, null, "That Dome address is not valid.");
        }
        // Zero and negative amounts are refused locally.
        if (amountUnits <= 0) {
            throw new WalletError(400, null, "Enter an amount above zero.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("to_wallet", toWallet);
        body.put("amount_units", amountUnits);
        Resp r = transport.exchange("POST", base + "/credits/move",
                MiniJson.write(body), token);
        if (r.code / 100 != 2) {
            throw new WalletError(r.code, r.body,
                    "The coordinator returned HTTP " + r.code + ".");
        }
        // Missing amount fields fall back to 0, and a missing seq falls back to -1.
        return new MoveResult(
                MiniJson.lng(r.body, "gross_units", 0),
                MiniJson.lng(r.body, "fee_units", 0),
                MiniJson.lng(r.body, "net_units", 0),
                MiniJson.lng(r.body, "remaining_units", 0),
                MiniJson.lng(r.body, "seq", -1));
    }

    // ===== POST /admin/fee-anchor =====

    /** Sets the Fee Dome through the admin endpoint. */
    public static void setFeeAnchor(String base, String token, String feeWallet) throws Exception {
        if (!WalletKey.isValidAddress(feeWallet)) {
            throw new WalletError(400, null, "That Dome address is not valid.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("fee_wallet", feeWallet);
        Resp r = transport.exchange("POST", base + "/admin/fee-anchor",
                MiniJson.write(body), token);
        if (r.code / 100 != 2) {
            throw new WalletError(r.code, r.body,
                    "The coordinator returned HTTP " + r.code + ".");
        }
    }

    // ===== GET /balance?address= =====

    /** A wallet's current spendable balance in units. */
    public static long walletBalanceUnits(String base, String address) throws Exception {
        // URLEncoder percent-encodes the address characters that matter in a query, such as '+' to
        // %2B, '/' to %2F and '=' to %3D.
        Resp r = transport.exchange("GET", base + "/balance?address="
                + URLEncoder.encode(address, "UTF-8"), null, null);
        if (r.code / 100 != 2) {
            throw new WalletError(r.code, r.body,
                    "The coordinator returned HTTP " + r.code + ".");
        }
        // A reply without credits_units reads as a balance of 0.
        return MiniJson.lng(r.body, "credits_units", 0);
    }

    // ===== GET /credits/chain paging reader =====

    /**
     * Reads the coordinator's public credit chain in pages and reports whether
     * it carries a fee_anchor entry. Bounded pages; any transport error,
     * unexpected shape or running out of pages yields ANCHOR_UNKNOWN.
     */
    public static int feeAnchorState(String base) {
        final int pageLimit = 500;
        // The scan stops after at most 500 × 100 = 50,000 entries.
        final int maxPages = 100;
        // Cursor for the "after" parameter; -1 asks for the chain from its start.
        long after = -1;
        try {
            for (int page = 0; page < maxPages; page++) {
                Resp r = transport.exchange("GET", base + "/credits/chain?after=" + after
                        + "&limit=" + pageLimit, null, null);
                if (r.code / 100 != 2) return ANCHOR_UNKNOWN;
                long head = MiniJson.lng(r.body, "head_seq", -1);
                Object entriesObj = r.body.get("entries");
                if (!(entriesObj instanceof List)) return ANCHOR_UNKNOWN;
                @SuppressWarnings("unchecked")
                List<Object> entries = (List<Object>) entriesObj;
                // The scan returns as soon as any fee_anchor entry is found, so later entries are
                // never read.
                for (Object o : entries) {
                    // Entries that are not JSON objects are skipped and do not move the cursor.
                    if (!(o instanceof Map)) continue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> entry = (Map<String, Object>) o;
                    if ("fee_anchor".equals(MiniJson.str(entry, "type"))) {
                        return ANCHOR_SET;
                    }
                    // The cursor becomes the highest seq seen; if entries carry no seq, it stays
                    // put, the same page is fetched again, and the loop ends at maxPages with
                    // ANCHOR_UNKNOWN.
                    after = Math.max(after, MiniJson.lng(entry, "seq", -1));
                }
                // Example with seq counting from 0 and head_seq 1200: pages end at seq 499, then
                // 999, then 1200, and 1200 >= 1200 gives ANCHOR_UNSET.
                if (entries.isEmpty() || after >= head) return ANCHOR_UNSET;
            }
        } catch (Exception e) {
            // Any failure, including a reply that cannot be parsed, maps to ANCHOR_UNKNOWN, so
            // this method never throws.
            return ANCHOR_UNKNOWN;
        }
        // Reached only when maxPages ran out before the cursor caught up with head_seq.
        return ANCHOR_UNKNOWN;
    }

    // ===== real transport =====

    private static class HttpTransport implements Transport {
        @Override
        public Resp exchange(String method, String url, String bodyJson, String bearer)
                throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                // The connect timeout is 15 seconds and the read timeout is 20 seconds.
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                c.setRequestMethod(method);
                if (bearer != null && bearer.length() > 0) {
                    c.setRequestProperty("X-OSM-Session", bearer);
                }
                if (bodyJson != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    byte[] b = bodyJson.getBytes(StandardCharsets.UTF_8);
                    // The length is the UTF-8 byte count, not the character count; for example,
                    // "é" is one character but two bytes.
                    c.setRequestProperty("Content-Length", String.valueOf(b.length));
                    OutputStream os = c.getOutputStream();
                    os.write(b);
                    // The body must be fully written and closed before getResponseCode sends the
                    // request and reads the status.
                    os.close();
                }
                int code = c.getResponseCode();
                // For statuses of 400 and above, HttpURLConnection throws from getInputStream, so
                // the error stream is read instead; that stream may be null, which the next check
                // handles.
                InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(is, StandardCharsets.UTF_8));
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                }
                // An empty reply body becomes an empty map instead of being parsed.
                Map<String, Object> parsed = (sb.length() > 0)
                        ? MiniJson.parseObject(sb.toString())
                        : new LinkedHashMap<String, Object>();
                return new Resp(code, parsed);
            } finally {
                // Runs on success and on exception alike, releasing the connection.
                c.disconnect();
            }
        }
    }
}
