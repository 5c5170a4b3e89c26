/*
 * Runs NodeService under Robolectric against a FakeCoordinator that answers from canned replies
 * keyed by method and path and records the requests it gets. The first test turns on
 * start-on-startup, lets HomeActivity start the service, then follows register, account attach,
 * heartbeat and shard placement through to the stored shard file, the widget text and the final
 * stopped heartbeat. The second test pushes an adapter in over the TCP transfer protocol, checks
 * its receipt, then fakes an NSD discovery so the service sends its current adapter on to a second
 * P2pServer.
 */
package com.zalralix.node;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.TextView;

import com.zalralix.node.p2p.AdapterStore;
import com.zalralix.node.p2p.Hashes;
import com.zalralix.node.p2p.P2pServer;
import com.zalralix.node.p2p.TransferProtocol;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNsdManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Start on startup, shards and adapter sharing: NodeService against a fake coordinator on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NodeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("osm_node", 0);
    private FakeCoordinator coord;
    private ServiceController<NodeService> node;

    @Before
    public void setUp() throws Exception {
        coord = new FakeCoordinator();
        coord.replies.put("POST /node/register", "{\"node_id\":\"n1\",\"token\":\"t1\",\"name\":\"Pixel\"}");
        coord.replies.put("POST /account/attach", "{\"ok\":true}");
        coord.replies.put("POST /node/heartbeat", "{\"ok\":true,\"jobs_done\":3}");
        coord.replies.put("GET /node/shards", "{\"assignments\":[]}");
        coord.replies.put("POST /node/shards/held", "{\"ok\":true}");
        coord.replies.put("POST /node/shards/unfulfillable", "{\"ok\":true}");
        coord.replies.put("POST /receipt", "{\"ok\":true}");
        // Points the service at the fake coordinator and gives it a session token; every reply the
        // service asks for must already be in coord.replies.
        prefs.edit().putString("coordinator", coord.url()).putString("session_token", "s1").commit();
    }

    @After
    public void tearDown() {
        if (node != null) node.destroy();
        coord.stop();
    }

    /**
     * Hex digest from Hashes, the form the coordinator JSON and the transfer offers carry in their
     * sha256 and hash fields.
     */
    static String sha(byte[] b) { return Hashes.hex(Hashes.newDigest().digest(b)); }

    /**
     * One shard assignment of deployment d1, file 0, naming the byte range offset..offset+size of
     * url and its expected hash.
     */
    static String shard(int idx, String url, long offset, long size, String sha) {
        return "{\"deployment_id\":\"d1\",\"file_idx\":0,\"shard_idx\":" + idx + ",\"url\":\"" + url
                + "\",\"offset\":" + offset + ",\"size\":" + size + ",\"sha256\":\"" + sha + "\"}";
    }

    /**
     * Polls every 20 ms for up to 500 tries, about ten seconds, and fails naming the condition if
     * it never holds.
     */
    static void until(String what, Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (c.call()) return;
            Thread.sleep(20);
        }
        fail("never: " + what);
    }

    private String widgetStatus(int id) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
                .findViewById(R.id.widget_status)).getText().toString();
    }

    @Test
    public void startedOnStartupRegistersHeartbeatsHoldsShardsAndStops() throws Exception {
        final byte[] data = "0123456789abcdefghij".getBytes("UTF-8");
        coord.files.put("/f/model.bin", data);
        // The 20 data bytes cut at offsets 5 to 14 give the 10-byte piece that shard 0 asks for.
        byte[] piece = Arrays.copyOfRange(data, 5, 15);
        // Shard 1 asks for 2L << 30 bytes, 2 GiB, beyond the 1 GB disk pledge set below, so it is
        // later reported unfulfillable with reason pledge.
        coord.replies.put("GET /node/shards", "{\"assignments\":[" + shard(0, coord.url() + "/f/model.bin", 5, 10, sha(piece))
                + "," + shard(1, coord.url() + "/f/model.bin", 0, 2L << 30, "") + "]}");
        prefs.edit().putBoolean(WidgetState.KEY_START_ON_STARTUP, true).putInt("training_power_pct", 95)
                .putFloat("contribution_disk_gb", 1f).commit();
        // The widget exists before the service starts, so it must first show the off text.
        final int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FreeDomeWidget.class, R.layout.widget_freedome);
        assertEquals("FreeDome \u00b7 Node off", widgetStatus(widget));

        // Creating HomeActivity is what starts NodeService here; the service is then built from
        // the intent that activity sent.
        Robolectric.buildActivity(HomeActivity.class).create();
        node = Robolectric.buildService(NodeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // Register is awaited with null where later calls carry n1, the node id handed out in the
        // register reply.
        assertTrue(coord.await("POST /node/register null").contains("\"name\":"));
        assertTrue(coord.await("POST /account/attach").contains("\"node_id\":\"n1\",\"node_token\":\"t1\""));
        assertTrue(coord.await("POST /node/heartbeat n1").contains("\"training_power_pct\":95"));
        // The jobs_done of 3 in the heartbeat reply must end up in srv_jobs.
        until("jobs stored", () -> prefs.getLong("srv_jobs", 0) == 3);
        until("widget active", () -> widgetStatus(widget).equals("FreeDome \u00b7 Node active"));
        String held = coord.await("POST /node/shards/held n1");
        assertTrue(held, held.contains("\"shard_idx\":0,\"sha256\":\"" + sha(piece) + "\",\"size\":10"));
        assertTrue(coord.await("POST /node/shards/unfulfillable n1").contains("\"shard_idx\":1,\"reason\":\"pledge\""));
        // The stored file must equal the piece, so the shard was fetched from offset 5 and not
        // from the start of the file.
        assertArrayEquals(piece, Files.readAllBytes(new File(app.getFilesDir(), "shardstore/d1/0_0.bin").toPath()));
        assertTrue(prefs.getBoolean("node_active", false));

        // Destroying the service must clear node_active, set the widget back to off and send a
        // heartbeat with the stopped state.
        node.destroy();
        node = null;
        assertFalse(prefs.getBoolean("node_active", true));
        assertEquals("FreeDome \u00b7 Node off", widgetStatus(widget));
        coord.await("POST /node/heartbeat n1 {\"state\":\"stopped\"");
    }

    @Test
    public void offeredAdapterStoredWithReceiptAndSentToFoundPeer() throws Exception {
        node = Robolectric.buildService(NodeService.class).create().startCommand(0, 1);
        // Waits until the node has registered and sent a heartbeat before offering the adapter.
        coord.await("POST /node/heartbeat n1");
        byte[] adapter = "lora weights".getBytes("UTF-8");
        final String hash = sha(adapter);
        // An OFFER line naming the hash, the byte length and the sender peerA, an ACCEPT reply,
        // then the raw bytes and an OK that echoes the hash.
        Socket s = new Socket("127.0.0.1", TransferProtocol.DEFAULT_PORT);
        TransferProtocol.writeLine(s.getOutputStream(), "OFFER 1 " + hash + " " + adapter.length + " 4 gguf peerA");
        assertEquals("ACCEPT", TransferProtocol.readLine(s.getInputStream()));
        s.getOutputStream().write(adapter);
        assertEquals("OK " + hash, TransferProtocol.readLine(s.getInputStream()));
        s.close();
        AdapterStore store = new ModelStore(app).adapters();
        assertTrue(store.has(hash));
        String receipt = coord.await("POST /receipt n1");
        assertTrue(receipt, receipt.contains("\"adapter_hash\":\"" + hash)
                && receipt.contains("\"from_node_id\":\"peerA\"") && receipt.contains("\"to_node_id\":\"n1\""));

        // Only after the adapter is marked current is there something to push to a peer that turns
        // up.
        store.setCurrent(hash);
        final AdapterStore peerStore = new AdapterStore(new File(app.getCacheDir(), "peer"));
        // The peer listens on a free port from start(0) and has no receipt reporter.
        P2pServer peer = new P2pServer(peerStore, "peerB", null, TransferProtocol.TRANSPORT_LAN);
        peer.start(0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("osm-node-peerB");
        found.setServiceType(TransferProtocol.NSD_SERVICE_TYPE);
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        // A resolve listener exists only once the service reacts to onServiceFound by asking for a
        // resolve, so host and port are filled in between the two callbacks.
        nsd.getDiscoveryListeners(TransferProtocol.NSD_SERVICE_TYPE).get(0).onServiceFound(found);
        found.setHost(InetAddress.getByName("127.0.0.1"));
        found.setPort(peer.getPort());
        nsd.getResolveListeners(found).get(0).onServiceResolved(found);
        until("peer holds the adapter", () -> peerStore.has(hash));
        peer.stop();
    }
}
