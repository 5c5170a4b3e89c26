/*
 * Drives P2pServer.serveStream with in-memory streams: serve feeds an offer line followed by
 * payload bytes and returns every reply line the server wrote. The first test checks that each
 * refused transfer leaves the store, the incoming folder and the receipt list empty; the second
 * checks that a stored copy with the right name but wrong bytes does not block a verified
 * transfer.
 */
package com.zalralix.node;

import com.zalralix.node.p2p.AdapterStore;
import com.zalralix.node.p2p.P2pServer;
import com.zalralix.node.p2p.Receipt;
import com.zalralix.node.p2p.ReceiptReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** P2pServer refuses a bad offer, a short stream and bytes that do not hash to the offer, storing
 *  nothing and reporting no receipt; a verified transfer replaces a broken stored copy. */
public class P2pServerErrorsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private String serve(P2pServer server, String offer, byte[] payload) throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write((offer + "\n").getBytes("UTF-8"));
        in.write(payload);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.serveStream(new ByteArrayInputStream(in.toByteArray()), out);
        return out.toString("UTF-8");
    }

    @Test
    public void badOfferShortStreamAndHashMismatchAreRefused() throws Exception {
        File root = tmp.newFolder("adapters");
        AdapterStore store = new AdapterStore(root);
        final List<Receipt> receipts = new ArrayList<Receipt>();
        P2pServer server = new P2pServer(store, "me", new ReceiptReporter() {
            public boolean report(Receipt r) { receipts.add(r); return true; }
        }, "lan");
        store.ensureDirs();
        byte[] bytes = "adapter bytes".getBytes("UTF-8");
        String hash = NodeServiceTest.sha(bytes);
        String other = NodeServiceTest.sha("other".getBytes("UTF-8"));

        // These three are refused before ACCEPT: an offer with no peer field, one with the format
        // exe and one whose hash is upper case.
        assertEquals("REJECT bad-offer\n", serve(server, "OFFER 1 " + hash + " 13 0 gguf", bytes));
        assertEquals("REJECT bad-offer\n", serve(server, "OFFER 1 " + hash + " 13 0 exe peer", bytes));
        assertEquals("REJECT bad-offer\n", serve(server, "OFFER 1 " + hash.toUpperCase() + " 13 0 gguf peer", bytes));
        // The offer claims 20 bytes but only 13 follow, so the stream ends early after ACCEPT.
        assertEquals("ACCEPT\nFAIL io-error\n", serve(server, "OFFER 1 " + hash + " 20 0 gguf peer", bytes));
        // The bytes are sound but the offer names the hash of other, so the check after download
        // fails.
        assertEquals("ACCEPT\nFAIL hash-mismatch\n", serve(server, "OFFER 1 " + other + " 13 0 gguf peer", bytes));

        // After all five refusals nothing is listed, no receipt was sent, and the root holds a
        // single entry, the emptied incoming folder.
        assertTrue(store.list().isEmpty() && receipts.isEmpty());
        assertEquals(0, new File(root, "incoming").list().length);
        assertEquals(1, root.list().length);
    }

    @Test
    public void verifiedTransferReplacesATruncatedStoredCopy() throws Exception {
        File root = tmp.newFolder("adapters");
        AdapterStore store = new AdapterStore(root);
        P2pServer server = new P2pServer(store, "me", null, "lan");
        store.ensureDirs();
        byte[] bytes = "adapter bytes".getBytes("UTF-8");
        String hash = NodeServiceTest.sha(bytes);
        // A 7-byte file under the adapter's own name stands in for a truncated copy of the 13-byte
        // adapter.
        java.nio.file.Files.write(new File(root, hash + ".gguf").toPath(), "adapter".getBytes("UTF-8"));

        assertEquals("ACCEPT\nOK " + hash + "\n", serve(server, "OFFER 1 " + hash + " 13 0 gguf peer", bytes));
        assertTrue(store.has(hash));
    }
}
