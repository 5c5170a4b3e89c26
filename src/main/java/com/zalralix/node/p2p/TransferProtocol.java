package com.zalralix.node.p2p;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The wire contract between two peer phones moving an adapter between them.
 * This is the transfer wire only: it moves bytes and never pretends to prove
 * anything on its own.
 *
 * <h3>Session</h3>
 * <pre>
 *   sender  → receiver : OFFER &lt;ver&gt; &lt;hash&gt; &lt;bytes&gt; &lt;adapterVersion&gt; &lt;ext&gt; &lt;fromNodeId&gt;\n
 *   receiver→ sender   : HAVE &lt;hash&gt;\n                (already present — receiver does nothing)
 *                      |  ACCEPT\n                        (receiver accepts: raw &lt;bytes&gt; then follow)
 *                      |  REJECT &lt;reason&gt;\n               (bad metadata)
 *   sender  → receiver : &lt;bytes&gt; raw octets        (skipped on HAVE/REJECT)
 *   receiver→ sender   : OK &lt;hash&gt;\n  |  FAIL &lt;reason&gt;\n
 * </pre>
 *
 * <p>The receive side treats the bytes as untrusted and re-computes the
 * SHA-256 before it will store anything — see {@code P2pServer}. A peer that
 * lies about the hash simply gets its bytes discarded.
 */
public final class TransferProtocol {

    private TransferProtocol() { }

    /** Protocol version carried in every OFFER. */
    public static final int VERSION = 1;

    /** Discovery service type (DNS-SD / NSD) advertised on the LAN / hotspot. */
    public static final String NSD_SERVICE_TYPE = "_osmnode._tcp";
    public static final String NSD_NAME_PREFIX = "osm-node-";

    /** Transport labels. */
    public static final String TRANSPORT_WIFI_DIRECT = "wifidirect";
    public static final String TRANSPORT_LAN = "lan";

    /** Default listen port. */
    public static final int DEFAULT_PORT = 42710;

    /**
     * Caps how long the socket connect may wait.
     */
    public static final int CONNECT_TIMEOUT_MS = 10000;
    public static final int CONTROL_TIMEOUT_MS = 30000;
    /**
     * A socket read timeout: it limits each blocking read, not the whole transfer, so a slow but
     * steady stream is not cut off.
     */
    public static final int STREAM_TIMEOUT_MS = 120000;

    /** A single control line (the OFFER) is always tiny. */
    public static final int MAX_LINE_BYTES = 1024;

    /**
     * Hard ceiling on an advertised adapter size, checked BEFORE any bytes are
     * read — a malformed or hostile OFFER must not be able to make a phone
     * allocate or stream an absurd amount.
     */
    public static final long MAX_ADAPTER_BYTES = 512L * 1024 * 1024;

    // ===== line-oriented control codec (stream-agnostic) =====

    public static void writeLine(OutputStream out, String line) throws IOException {
        // Flushed at once, so the peer blocked in readLine sees each line without waiting for
        // further output.
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads one line (without the trailing newline). Bounded by
     * {@link #MAX_LINE_BYTES} so a peer that never sends a newline can't grow
     * the buffer without limit. Reads byte-wise on purpose: a buffered reader
     * could swallow bytes that belong to the raw payload that follows.
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        boolean sawAny = false;
        while ((c = in.read()) != -1) {
            // A newline ends the line even when it is the only byte, so "\n" returns "" rather
            // than null.
            if (c == '\n') { sawAny = true; break; }
            // Carriage returns are dropped and don't count toward the limit, so CRLF lines read
            // the same as LF lines.
            if (c != '\r') {
                // Each byte becomes one char, so control lines are expected to be ASCII.
                sb.append((char) c);
                // Allows up to 1,024 characters; the 1,025th throws.
                if (sb.length() > MAX_LINE_BYTES) {
                    throw new IOException("control line too long");
                }
            }
            sawAny = true;
        }
        if (c == -1 && !sawAny) {
            return null;   // clean EOF before any data
        }
        // EOF after some bytes but before the newline is a truncated line, not a clean close.
        if (c == -1) {
            throw new EOFException("connection closed mid-line");
        }
        return sb.toString();
    }
}
