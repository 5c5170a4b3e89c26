/*
 * Sends one receipt per call as a JSON POST to the coordinator's /receipt path, identifying the
 * node through the X-Node-Id and X-Node-Token headers. report never throws: any failure, including
 * a malformed base URL, yields false, and only a 2xx status yields true.
 */
package com.zalralix.node.p2p;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a {@link Receipt} as JSON to the coordinator's {@code /receipt} endpoint.
 */
public class HttpReceiptReporter implements ReceiptReporter {

    private final String coordinatorBase;
    private final String nodeId;
    private final String token;

    public HttpReceiptReporter(String coordinatorBase, String nodeId, String token) {
        // Trailing slashes are stripped so the appended path gets a single separator, e.g. "
        // base// " becomes "base"; a null base becomes "" and every report then fails.
        String b = coordinatorBase == null ? "" : coordinatorBase.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.coordinatorBase = b;
        this.nodeId = nodeId;
        this.token = token;
    }

    @Override
    public boolean report(Receipt receipt) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("adapter_hash", receipt.adapterHash);
            body.put("adapter_id", receipt.adapterId());
            body.put("adapter_version", receipt.adapterVersion);
            body.put("from_node_id", receipt.fromNodeId);
            body.put("to_node_id", receipt.toNodeId);
            body.put("bytes", receipt.bytes);
            // Sent as true for every receipt; this class computes no hash itself.
            body.put("sha256_verified", true);
            body.put("transport", receipt.transport);
            body.put("received_at", receipt.receivedAtMs);

            conn = (HttpURLConnection) new URL(coordinatorBase + "/receipt").openConnection();
            conn.setRequestMethod("POST");
            // Ten seconds to connect and fifteen to read bound how long one report can block the
            // calling thread.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "OSMNode/2.0 Android");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Node-Id", nodeId);
            conn.setRequestProperty("X-Node-Token", token);
            conn.setDoOutput(true);

            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            int code = conn.getResponseCode();
            // The error stream can be null, hence the check; reading either stream to its end lets
            // HttpURLConnection reuse the underlying connection.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while (r.readLine() != null) {
                    // drain
                }
                r.close();
            }
            // A non-2xx answer is still drained above before false is returned.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
