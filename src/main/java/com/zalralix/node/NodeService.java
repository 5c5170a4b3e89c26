/*
 * Runs the node as a foreground service. `onStartCommand` starts a two-thread scheduler that calls
 * `tick` every `TICK_MS`. Each tick registers first if the node id or token is missing, starts the
 * shard agent, adapter listener and discovery once, and sends a heartbeat. It then writes the node
 * state that the widget reads. `onDestroy` sets `stopped` and stops the parts under the instance
 * lock, which `startParts` and `mark` also take, so a tick that finishes late cannot restart the
 * parts or mark the node active again. Every coordinator request goes through `call`, which adds
 * the node headers only after registration.
 */
package com.zalralix.node;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zalralix.node.p2p.AdapterMeta;
import com.zalralix.node.p2p.AdapterStore;
import com.zalralix.node.p2p.HttpReceiptReporter;
import com.zalralix.node.p2p.NsdDiscovery;
import com.zalralix.node.p2p.P2pClient;
import com.zalralix.node.p2p.P2pServer;
import com.zalralix.node.p2p.Peer;
import com.zalralix.node.p2p.PeerDiscovery;
import com.zalralix.node.p2p.TransferProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The node: registers with the coordinator, heartbeats, holds shards and shares adapters. */
public class NodeService extends Service {

    /** How often the node writes its state and sends a heartbeat. */
    static final long TICK_MS = 15000L;
    private static final String TAG = "NodeService";

    /**
     * Null until the first start; its being non-null marks the service as already running.
     */
    private ScheduledExecutorService exec;
    /**
     * Written in `onDestroy` and read from the scheduler threads, so it is volatile.
     */
    private volatile boolean stopped;
    /**
     * Non-null once `startParts` has got past its stop check; `tick` uses this to start the parts
     * only once.
     */
    private ShardAgent shards;
    private P2pServer p2p;
    private NsdDiscovery nsd;

    /** The coordinator address, for every screen and part of the node. */
    static String coordinatorBase(SharedPreferences prefs) {
        // Stored value is used when non-blank, otherwise a built-in default; then whitespace and
        // every trailing slash are removed, so " host/api// " becomes "host/api" and callers can
        // append paths.
        String coord = prefs.getString("coordinator", "");
        // A stored value that is null or only whitespace counts as unset.
        if (coord == null || coord.trim().length() == 0) coord = "https://coordinator.example";
        coord = coord.trim();
        while (coord.endsWith("/")) coord = coord.substring(0, coord.length() - 1);
        return coord;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while running changes nothing.
        if (exec == null) {
            goForeground();
            mark(true, "starting");
            // Two threads let `sendCurrent` and the final heartbeat run while a tick is still
            // busy.
            exec = Executors.newScheduledThreadPool(2);
            // With a fixed delay, the next tick starts 15 s after the previous one ends, so a slow
            // network call never makes ticks overlap.
            exec.scheduleWithFixedDelay(new Runnable() {
                public void run() { tick(); }
            }, 0, TICK_MS, TimeUnit.MILLISECONDS);
        }
        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Holding the same lock as `startParts` means the parts are either stopped here or never
        // created afterwards.
        synchronized (this) {
            stopped = true;
            if (shards != null) shards.stop();
            if (nsd != null) nsd.stop();
            if (p2p != null) p2p.stop();
        }
        if (exec != null) {
            // The last heartbeat takes the node out of the pool at once.
            exec.execute(new Runnable() {
                public void run() {
                    try {
                        // Sent only when the node has registered, because an unregistered node has
                        // no token to send.
                        if (prefs().getString("token", null) != null) heartbeat(prefs(), "stopped");
                    } catch (Exception e) {
                        Log.w(TAG, "last heartbeat failed: " + e.getMessage());
                    }
                }
            });
            // By default `shutdown` still runs the last heartbeat queued above but stops any
            // further periodic ticks.
            exec.shutdown();
        }
        mark(false, "stopped");
        FreeDomeWidget.requestUpdate(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private SharedPreferences prefs() {
        // The private preference file that holds the node id, token, settings and widget state.
        return getSharedPreferences("osm_node", Context.MODE_PRIVATE);
    }

    /** Writes the state the Overview and the widget read; a stopped node stays marked off. */
    private synchronized void mark(boolean active, String state) {
        // A tick that is still running on the scheduler after `onDestroy` would otherwise
        // overwrite "stopped" with an active state.
        if (active && stopped) return;
        prefs().edit()
                .putBoolean(WidgetState.KEY_NODE_ACTIVE, active)
                .putString(WidgetState.KEY_NODE_STATE, state)
                .putLong(WidgetState.KEY_NODE_TICK_AT, System.currentTimeMillis())
                .apply();
    }

    private void tick() {
        String state = "active";
        try {
            SharedPreferences prefs = prefs();
            // Registration happens when either value is missing, so a stored id without a token
            // registers again and replaces both.
            if (prefs.getString("node_id", null) == null || prefs.getString("token", null) == null) {
                register(prefs);
            }
            if (shards == null) startParts(prefs);
            // Checked again because `onDestroy` may have run while registering.
            if (!stopped) heartbeat(prefs, "active");
        } catch (Exception e) {
            Log.w(TAG, "tick failed: " + e);
            // The error text is shown as the state, for example "offline: The coordinator returned
            // HTTP 500.", and the node stays marked active so later ticks retry.
            state = "offline: " + (e.getMessage() != null ? e.getMessage() : e);
        }
        mark(true, state);
        FreeDomeWidget.requestUpdate(this);
    }

    /** Registers this node and attaches it to the signed-in account. */
    private void register(SharedPreferences prefs) throws IOException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        String name = prefs.getString("node_name", null);
        // A null or empty stored name falls back to the device model.
        body.put("name", name != null && name.length() > 0 ? name : Build.MODEL);
        // No node headers are passed, because the node has no id or token yet.
        Map<String, Object> resp = call(prefs, "POST", "/node/register", body, null, null);
        String nodeId = MiniJson.str(resp, "node_id");
        String token = MiniJson.str(resp, "token");
        if (nodeId == null || token == null) {
            throw new IOException("The coordinator's reply was missing the node's id or token.");
        }
        SharedPreferences.Editor ed = prefs.edit().putString("node_id", nodeId).putString("token", token);
        if (MiniJson.str(resp, "name") != null) ed.putString("node_name", MiniJson.str(resp, "name"));
        // `commit` writes synchronously, so the id and token are saved before the heartbeat that
        // follows in the same tick.
        ed.commit();
        String session = prefs.getString("session_token", null);
        if (session != null) {
            try {
                AccountClient.attach(coordinatorBase(prefs), session, nodeId, token);
            } catch (AccountClient.AccountError e) {
                prefs.edit().putString(LoginActivity.PREF_NOTE,
                        "The node started, but binding it to your account failed: " + e.getMessage()).apply();
            }
        }
    }

    /** Shards, the adapter listener and discovery; run once the node has its id and token. */
    private void startParts(SharedPreferences prefs) {
        final String nodeId = prefs.getString("node_id", null);
        String token = prefs.getString("token", null);
        ModelStore models = new ModelStore(this);
        try {
            // A failure here is only logged, and the node runs without the genesis adapter.
            models.ensureGenesis(ModelStore.DEFAULT_BASE_ID);
        } catch (IOException e) {
            Log.w(TAG, "genesis adapter not seeded: " + e.getMessage());
        }
        final AdapterStore store = models.adapters();
        synchronized (this) {
            // Returns without creating anything if `onDestroy` already ran, so no part is left
            // running after the service stops.
            if (stopped) return;
            shards = new ShardAgent(this, null);
            shards.start();
            p2p = new P2pServer(store, nodeId,
                    new HttpReceiptReporter(coordinatorBase(prefs), nodeId, token),
                    TransferProtocol.TRANSPORT_LAN);
            p2p.setListener(new P2pServer.Listener() {
                public void onAdapterReceived(AdapterMeta meta, String fromNodeId) {
                    Log.i(TAG, "adapter " + meta.hash + " received from " + fromNodeId);
                }

                public void onError(String stage, Exception e) {
                    Log.w(TAG, "adapter listener " + stage + ": " + e);
                }
            });
            try {
                p2p.start(TransferProtocol.DEFAULT_PORT);
            } catch (IOException e) {
                Log.w(TAG, "adapter listener not started: " + e);
                // Discovery is not started without a running listener, because peers found through
                // it could not send adapters back to this node.
                return;
            }
            nsd = new NsdDiscovery(this);
            nsd.start(nodeId, TransferProtocol.DEFAULT_PORT, new PeerDiscovery.Listener() {
                // Each newly found peer is offered this node's current adapter.
                public void onPeerFound(Peer peer) { sendCurrent(store, peer, nodeId); }

                public void onPeerLost(String peerId) { }
            });
        }
    }

    /** Offers the current adapter to a peer, off the discovery thread. */
    private void sendCurrent(final AdapterStore store, final Peer peer, final String nodeId) {
        try {
            // If the scheduler has already shut down, `execute` throws and the catch below logs
            // it.
            exec.execute(new Runnable() {
                public void run() {
                    String hash = store.currentHash();
                    // No adapter to offer yet, so nothing is sent.
                    if (hash == null) return;
                    Log.i(TAG, "adapter to " + peer + ": "
                            + new P2pClient().send(store, hash, peer.host, peer.port, nodeId));
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "adapter not sent to " + peer + ": " + e);
        }
    }

    private void heartbeat(SharedPreferences prefs, String state) throws IOException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("state", state);
        body.put("training_power_pct", prefs.getInt("training_power_pct", 0));
        body.put("contribution_ram_pct", prefs.getInt("contribution_ram_pct", 0));
        body.put("contribution_gpu_pct", prefs.getInt("contribution_gpu_pct", 0));
        // A node that never saved a disk contribution reports 10 GB.
        body.put("contribution_disk_gb", prefs.getFloat("contribution_disk_gb", 10.0F));
        body.put("cpu_cores", Runtime.getRuntime().availableProcessors());
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mem);
        // Total device memory, divided to give a fractional value, so it is not rounded down to
        // whole units.
        body.put("ram_gb", mem.totalMem / (double) Contribution.BYTES_PER_GB);
        Map<String, Object> resp = call(prefs, "POST", "/node/heartbeat", body,
                prefs.getString("node_id", null), prefs.getString("token", null));
        // Stored only when the reply has the key, so a reply without it keeps the last known
        // count.
        if (resp.containsKey("jobs_done")) {
            prefs.edit().putLong("srv_jobs", MiniJson.lng(resp, "jobs_done", 0L)).apply();
        }
    }

    /** One JSON call to the coordinator, with the node's headers when given. */
    private static Map<String, Object> call(SharedPreferences prefs, String method, String path,
                                            Map<String, Object> body, String nodeId, String token)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(coordinatorBase(prefs) + path).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "FreeDomeAI-Android");
            // Registration passes nulls and so sends no node headers; both values must be present
            // for either to be sent.
            if (nodeId != null && token != null) {
                conn.setRequestProperty("X-Node-Id", nodeId);
                conn.setRequestProperty("X-Node-Token", token);
            }
            byte[] bytes = MiniJson.write(body).getBytes("UTF-8");
            conn.setDoOutput(true);
            // The body length is known, so it is streamed with a fixed Content-Length.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            // Replies with status 400 or above come through the error stream, which may be null
            // when there is no body.
            InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            Map<String, Object> parsed = null;
            try {
                // An empty or non-object body makes `parseObject` throw, which leaves `parsed`
                // null.
                parsed = MiniJson.parseObject(stream != null ? AccountClient.readAll(stream) : "");
            } catch (RuntimeException ignored) {
                // Not a JSON object; handled below.
            }
            if (code < 200 || code >= 300) {
                // For example, a 401 reply of {"error":"bad token"} throws "bad token", while a
                // 401 with an empty body throws "The coordinator returned HTTP 401.".
                String detail = parsed != null ? MiniJson.str(parsed, "error") : null;
                throw new IOException(detail != null && detail.length() > 0
                        ? detail : "The coordinator returned HTTP " + code + ".");
            }
            if (parsed == null) throw new IOException("The coordinator sent an unreadable reply.");
            return parsed;
        } finally {
            // Runs on every path, including the thrown errors above.
            conn.disconnect();
        }
    }

    private void goForeground() {
        // Any failure while building the notification is only logged, and the service keeps
        // running without it.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("node", "Node",
                    NotificationManager.IMPORTANCE_LOW));
            // Uses the "node" channel created just above, with notification id 1.
            startForeground(1, new Notification.Builder(this, "node")
                    .setSmallIcon(R.drawable.ic_node)
                    .setContentTitle("FreeDome node")
                    .setContentText("Sharing this phone with the pool")
                    .setOngoing(true)
                    .build());
        } catch (Exception e) {
            Log.w(TAG, "no foreground notification: " + e);
        }
    }
}
