package com.zalralix.node.p2p;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The OUTBOUND side: connect to a peer's {@link P2pServer}, OFFER an
 * adapter, and — if the peer lacks it — stream the bytes across.
 */
public class P2pClient {

    /**
     * Mirrors the receiver's replies. HAVE, REJECT, "OK <hash>" and "FAIL hash-mismatch" each map
     * to one value, and anything unrecognised becomes FAILED.
     */
    public enum Status {
        /** Peer reported OK — the adapter landed and was hash-verified. */
        SENT_OK,
        /** Peer already has it; nothing was sent. */
        ALREADY_HAVE,
        /** We don't hold this adapter locally; nothing to send. */
        NOT_HELD,
        /** Peer rejected the offer (metadata failed its checks). */
        REJECTED,
        /** Bytes were received but the hash didn't match — discarded there. */
        HASH_MISMATCH,
        /** Network / IO failure. */
        FAILED
    }

    public static class Result {
        public final Status status;
        public final String detail;

        Result(Status status, String detail) {
            this.status = status;
            this.detail = detail;
        }

        @Override
        public String toString() {
            // Prints, for example, "FAILED (no reply)", or just "SENT_OK" when detail is null.
            return status + (detail == null ? "" : " (" + detail + ")");
        }
    }

    /**
     * Pushes {@code hash} from the local store to {@code host}:{@code port}.
     * Holds for the whole transfer, so run it off the main thread.
     */
    public Result send(AdapterStore store, String hash,
                       String host, int port, String myNodeId) {
        // Checked before connecting, so an adapter we don't hold never opens a socket.
        if (store.meta(hash) == null || store.fileFor(hash) == null) {
            return new Result(Status.NOT_HELD, hash);
        }

        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port),
                    TransferProtocol.CONNECT_TIMEOUT_MS);
            // This limits each blocking read rather than the whole call, so the peer gets two
            // minutes per reply or verdict.
            socket.setSoTimeout(TransferProtocol.STREAM_TIMEOUT_MS);
            return exchange(store, hash,
                    socket.getInputStream(), socket.getOutputStream(),
                    myNodeId);
        } catch (IOException e) {
            // getMessage can be null, and String.valueOf turns that into the text "null".
            return new Result(Status.FAILED, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every exit path, including the early returns inside exchange.
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * The wire conversation, over abstract streams.
     */
    public Result exchange(AdapterStore store, String hash,
                           InputStream in, OutputStream out,
                           String myNodeId) {
        AdapterMeta meta = store.meta(hash);
        File file = store.fileFor(hash);
        // Repeated here because exchange is public and can be driven over any pair of streams.
        if (meta == null || file == null) {
            return new Result(Status.NOT_HELD, hash);
        }
        try {
            String ext = AdapterStore.extensionFor(meta.fileName);
            // The receiver accepts only a bare "safetensors", "gguf" or "bin", so any leading dot
            // is stripped. Every OFFER field must be non-empty and free of spaces, or the
            // receiver's seven-token split rejects it.
            if (ext.startsWith(".")) ext = ext.substring(1);

            // OFFER <ver> <hash> <bytes> <adapterVersion> <ext> <nodeId>
            TransferProtocol.writeLine(out,
                    "OFFER " + TransferProtocol.VERSION + " " + hash
                            + " " + file.length() + " " + meta.version
                            + " " + ext + " " + myNodeId);

            String reply = TransferProtocol.readLine(in);
            if (reply == null) return new Result(Status.FAILED, "no reply");
            // HAVE counts only when it echoes our exact hash; any other HAVE falls through to
            // "unexpected reply".
            if (reply.equals("HAVE " + hash)) return new Result(Status.ALREADY_HAVE, hash);
            if (reply.startsWith("REJECT")) return new Result(Status.REJECTED, reply);
            if (!"ACCEPT".equals(reply)) {
                return new Result(Status.FAILED, "unexpected reply: " + reply);
            }

            // Stream the bytes.
            InputStream fileIn = new FileInputStream(file);
            // The receiver reads exactly the length given in the OFFER, so the file must not
            // change size between the OFFER and this loop.
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = fileIn.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                // Pushes the last chunk out before we block on the verdict, so the peer can see
                // the full length.
                out.flush();
            } finally {
                fileIn.close();
            }

            String verdict = TransferProtocol.readLine(in);
            if (verdict == null) return new Result(Status.FAILED, "no verdict");
            if (verdict.equals("OK " + hash)) return new Result(Status.SENT_OK, hash);
            // Only this FAIL reason gets its own status. "FAIL io-error" and any other verdict
            // become FAILED with the verdict as detail.
            if ("FAIL hash-mismatch".equals(verdict)) {
                return new Result(Status.HASH_MISMATCH, verdict);
            }
            return new Result(Status.FAILED, verdict);
        } catch (IOException e) {
            return new Result(Status.FAILED, String.valueOf(e.getMessage()));
        }
    }
}
