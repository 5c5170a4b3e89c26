package com.zalralix.node.p2p;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;

/**
 * The INBOUND side of the peer-to-peer transfer: a listener that a received
 * adapter lands in.
 *
 * <p>TRUST BOUNDARY. Any peer that can reach the listening port can connect,
 * so a received adapter is held to a strict receive-side path:
 * <ol>
 *   <li>the OFFER metadata is validated before a single byte is read;</li>
 *   <li>the incoming bytes are sized, then SHA-256 hashed as they stream to a
 *       temp file (never fully buffered — peak memory stays ~64 KB);</li>
 *   <li>the computed hash must equal the claimed hash, or the temp file is
 *       destroyed and nothing is stored;</li>
 *   <li>only a verified adapter is committed to the store, and only then is a
 *       receipt reported.</li>
 * </ol>
 * No fabricated receipt is possible: receipts are reported solely from bytes
 * that hashed correctly.
 */
public class P2pServer {

    /**
     * Callbacks run on the accept thread.
     */
    public interface Listener {
        /** A new, hash-verified adapter was committed to the store. */
        void onAdapterReceived(AdapterMeta meta, String fromNodeId);
        /**
         * stage is "accept" or "handle".
         */
        void onError(String stage, Exception e);
    }

    private final AdapterStore store;
    private final String myNodeId;
    private final ReceiptReporter reporter;   // may be null → no receipt
    private final String transport;

    private volatile Listener listener;
    private volatile boolean running;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    public P2pServer(AdapterStore store, String myNodeId,
                     ReceiptReporter reporter, String transport) {
        this.store = store;
        this.myNodeId = myNodeId;
        this.reporter = reporter;
        this.transport = transport;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts listening on {@code port} (use 0 for an ephemeral port). */
    public synchronized void start(int port) throws IOException {
        // Calling start while already running does nothing, and the first port stays bound.
        if (running) return;
        store.ensureDirs();
        serverSocket = new ServerSocket();
        // Must be set before bind to take effect. It lets a restart rebind a port still in
        // TIME_WAIT.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        running = true;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() { acceptLoop(); }
        }, "osm-p2p-server");
        acceptThread.start();
    }

    public int getPort() {
        ServerSocket ss = serverSocket;
        // Returns -1 before start and after stop. After start(0) it reports the ephemeral port
        // that was chosen.
        return ss == null ? -1 : ss.getLocalPort();
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void stop() {
        // Cleared before the close, so the accept failure that the close causes is not reported as
        // an error.
        running = false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignored) { }
            serverSocket = null;
        }
    }

    private void acceptLoop() {
        // Connections are served one at a time on this thread, and the next accept waits until
        // handle returns.
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (running) fireError("accept", e);
                return;
            }
            try {
                handle(socket);
            } catch (Exception e) {
                // A throwing listener or store call lands here, and the socket is still closed
                // below.
                fireError("handle", e);
            } finally {
                try { socket.close(); } catch (IOException ignored) { }
            }
        }
    }

    /** Reads one OFFER and acts on it. */
    private void handle(Socket socket) throws IOException {
        socket.setSoTimeout(TransferProtocol.STREAM_TIMEOUT_MS);
        serveStream(socket.getInputStream(), socket.getOutputStream());
    }

    /** The receive conversation over abstract streams. */
    public void serveStream(InputStream in, OutputStream out) throws IOException {
        String offer = TransferProtocol.readLine(in);
        // A peer that connects and closes without sending anything is dropped silently.
        if (offer == null) return;

        // OFFER <ver> <hash> <bytes> <adapterVersion> <ext> <nodeId>
        String[] t = offer.split(" ");
        int version;
        String hash;
        long bytes;
        int adapterVersion;
        String ext;
        String fromNodeId;
        // Checked before t is indexed. A doubled space yields an empty token and a wrong count, so
        // only single-space-separated OFFERs parse.
        if (t.length != 7 || !"OFFER".equals(t[0])) {
            TransferProtocol.writeLine(out, "REJECT bad-offer");
            return;
        }
        try {
            version = Integer.parseInt(t[1]);
            hash = t[2];
            bytes = Long.parseLong(t[3]);
            adapterVersion = Integer.parseInt(t[4]);
            ext = t[5];
            fromNodeId = t[6];
        } catch (NumberFormatException e) {
            TransferProtocol.writeLine(out, "REJECT bad-offer");
            return;
        }
        // All metadata is checked before ACCEPT, so a bad offer never reaches the disk. The size
        // must lie in 1..536,870,912 bytes (512 MiB).
        if (version != TransferProtocol.VERSION
                || !Hashes.isHash(hash)
                || bytes <= 0 || bytes > TransferProtocol.MAX_ADAPTER_BYTES
                || !isExt(ext) || fromNodeId.length() == 0) {
            TransferProtocol.writeLine(out, "REJECT bad-offer");
            return;
        }

        // Already have it? Don't pull the bytes.
        if (store.has(hash)) {
            // Sent instead of ACCEPT, so the sender skips the payload.
            TransferProtocol.writeLine(out, "HAVE " + hash);
            return;
        }

        TransferProtocol.writeLine(out, "ACCEPT");

        // Stream to a temp file, hashing as we go. Never hold the adapter in RAM.
        File tmp = store.newIncomingFile(hash);
        MessageDigest digest = Hashes.newDigest();
        FileOutputStream fos = new FileOutputStream(tmp);
        long received = 0;
        boolean ioFailed = false;
        try {
            byte[] buf = new byte[64 * 1024];
            long remaining = bytes;
            while (remaining > 0) {
                // Never asks for more than the advertised length. The int cast holds because the
                // value is at most 65,536; for example, 100,000 bytes arrive as reads of up to
                // 65,536, then 34,464.
                int want = (int) Math.min(buf.length, remaining);
                int n = in.read(buf, 0, want);
                // The peer closed before sending the advertised length.
                if (n == -1) { ioFailed = true; break; }
                fos.write(buf, 0, n);
                digest.update(buf, 0, n);
                received += n;
                remaining -= n;
            }
        } catch (IOException e) {
            ioFailed = true;
        } finally {
            fos.close();
        }

        // Any short or failed stream discards the temp file before the hash is compared.
        if (ioFailed || received != bytes) {
            store.discardIncoming(tmp);
            TransferProtocol.writeLine(out, "FAIL io-error");
            return;
        }

        // === the receive-side boundary: the bytes must BE the adapter ===
        String actual = Hashes.hex(digest.digest());
        if (!actual.equals(hash)) {
            store.discardIncoming(tmp);
            TransferProtocol.writeLine(out, "FAIL hash-mismatch");
            return;
        }

        // Committed only now — after the bytes hashed correctly.
        AdapterMeta meta = new AdapterMeta();
        // ext has already passed isExt, so the stored name can only be adapter.safetensors,
        // adapter.gguf or adapter.bin.
        meta.fileName = "adapter." + ext;
        meta.version = adapterVersion;
        meta.state = AdapterMeta.STATE_RECEIVED;
        meta.originNodeId = fromNodeId;
        meta.receivedAtMs = System.currentTimeMillis();

        AdapterMeta committed;
        try {
            committed = store.commitIncoming(tmp, hash, meta);
        } catch (IOException e) {
            // The store can still refuse on its own hash check, and its "hash mismatch" message
            // maps to the same verdict as the check above.
            TransferProtocol.writeLine(out,
                    e.getMessage() != null && e.getMessage().startsWith("hash mismatch")
                            ? "FAIL hash-mismatch" : "FAIL io-error");
            return;
        }

        // Sent before the listener and reporter run, so neither can delay or change the sender's
        // verdict.
        TransferProtocol.writeLine(out, "OK " + hash);

        Listener l = listener;
        // An exception here propagates to acceptLoop as a "handle" error, after the adapter is
        // already committed and confirmed.
        if (l != null) l.onAdapterReceived(committed, fromNodeId);

        // The receipt is reported ONLY now — after the receive path verified.
        ReceiptReporter r = reporter;
        if (r != null) {
            try {
                // The boolean result is not checked. bytes is the advertised size, which by this
                // point equals what was received.
                r.report(new Receipt(hash, adapterVersion, fromNodeId,
                        myNodeId, bytes, transport, committed.receivedAtMs));
            } catch (Exception ignored) {
                // A reporting failure must not undo a finished transfer.
            }
        }
    }

    private static boolean isExt(String ext) {
        return "safetensors".equals(ext) || "gguf".equals(ext) || "bin".equals(ext);
    }

    private void fireError(String stage, Exception e) {
        Listener l = listener;
        if (l != null) l.onError(stage, e);
    }
}
