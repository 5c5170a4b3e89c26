package com.zalralix.node.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi Direct (P2P) discovery + group creation/join — the from-zero field
 * path where no shared access point exists.
 *
 * <p>It does DISCOVERY, not the transfer: once {@link Callback#onGroupReady}
 * fires, the transfer runs as a plain TCP stream between the two devices at
 * the group-owner address, on the same wire protocol as the LAN path — that's
 * why the OFFER/HAVE/ACCEPT handshake lives in {@link TransferProtocol} and
 * not here.
 *
 * <p>A {@link SecurityException} from the Wi-Fi P2P manager is reported as
 * {@link Callback#onError(String, int)} with reason -2.
 */
public class WifiP2pConnector {

    public interface Callback {
        void onPeersAvailable(List<WifiP2pDevice> peers);
        void onGroupReady(boolean isGroupOwner, InetAddress groupOwnerAddress);
        void onError(String action, int reason);   // reason -2 = permission denied
    }

    private final Context ctx;
    private final Callback callback;

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private BroadcastReceiver receiver;
    private boolean started;

    private final WifiP2pManager.PeerListListener peerListListener =
            new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peerList) {
                    // Copied into a plain list that the callback can keep.
                    callback.onPeersAvailable(new ArrayList<>(peerList.getDeviceList()));
                }
            };

    private final WifiP2pManager.ConnectionInfoListener connectionInfoListener =
            new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    // Connection info can arrive before a group exists, so only a formed group is
                    // reported.
                    if (info != null && info.groupFormed) {
                        callback.onGroupReady(info.isGroupOwner, info.groupOwnerAddress);
                    }
                }
            };

    public WifiP2pConnector(Context context, Callback callback) {
        // The application context outlives any Activity, so the registered receiver and channel
        // don't pin one.
        this.ctx = context.getApplicationContext();
        this.callback = callback;
    }

    /** Registers the broadcast receiver and initializes the Wi-Fi P2P manager. */
    public synchronized void start() {
        if (started) return;
        manager = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
        // -1 marks a missing Wi-Fi P2P service. started stays false, so start can be retried.
        if (manager == null) { callback.onError("init", -1); return; }
        // With the main looper, the manager's listener callbacks run on the main thread. A restart
        // keeps the channel it opened before.
        if (channel == null) channel = manager.initialize(ctx, ctx.getMainLooper(), null);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (manager == null || channel == null) return;
                String action = intent.getAction();
                try {
                    if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                        manager.requestPeers(channel, peerListListener);
                    } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                        NetworkInfo ni = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                        // The connection broadcast also fires on disconnect, so info is requested
                        // only while connected.
                        if (ni != null && ni.isConnected()) {
                            manager.requestConnectionInfo(channel, connectionInfoListener);
                        }
                    }
                } catch (SecurityException e) {
                    callback.onError("broadcast", -2);
                }
            }
        };
        ctx.registerReceiver(receiver, filter);
        // Set last, so an early return above leaves start retryable.
        started = true;
    }

    /** Unregisters the receiver, best-effort removes any active group. */
    public synchronized void stop() {
        if (!started) return;
        // Cleared first, so a second stop returns at once even if the cleanup below throws.
        started = false;
        try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) { }
        if (manager != null && channel != null) {
            // With a null listener, the outcome of the group removal is not observed.
            try { manager.removeGroup(channel, null); } catch (Exception ignored) { }
        }
        receiver = null;
    }

    /**
     * Starts a Wi-Fi Direct peer scan; results come back via
     * {@link Callback#onPeersAvailable}.
     */
    public void discoverPeers() {
        // Does nothing until start has obtained a manager and channel.
        if (manager == null || channel == null) return;
        try {
            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                // Success only means the scan started. The peer list arrives later through
                // WIFI_P2P_PEERS_CHANGED_ACTION.
                @Override public void onSuccess() { /* results arrive via receiver */ }
                @Override public void onFailure(int reason) { callback.onError("discoverPeers", reason); }
            });
        } catch (SecurityException e) {
            callback.onError("discoverPeers", -2);
        }
    }

    /** Connects to a scanned peer by device address. */
    public void connect(String deviceAddress) {
        if (manager == null || channel == null) return;
        WifiP2pConfig cfg = new WifiP2pConfig();
        cfg.deviceAddress = deviceAddress;
        // Push-button setup, so no PIN is exchanged.
        cfg.wps.setup = WpsInfo.PBC;
        // 0 is the lowest owner intent on Android's 0–15 scale, so the other device usually
        // becomes group owner.
        cfg.groupOwnerIntent = 0;   // prefer to be a client
        try {
            manager.connect(channel, cfg, new WifiP2pManager.ActionListener() {
                // Success only means the request was accepted. onGroupReady follows later through
                // the connection broadcast.
                @Override public void onSuccess() { }
                // reason is a WifiP2pManager failure code, distinct from the local -1 and -2.
                @Override public void onFailure(int reason) { callback.onError("connect", reason); }
            });
        } catch (SecurityException e) {
            callback.onError("connect", -2);
        }
    }

    /** Forms a group with this device as owner; {@link Callback#onGroupReady} fires once formed. */
    public void createGroup() {
        if (manager == null || channel == null) return;
        try {
            manager.createGroup(channel, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() { }
                @Override public void onFailure(int reason) { callback.onError("createGroup", reason); }
            });
        } catch (SecurityException e) {
            callback.onError("createGroup", -2);
        }
    }
}
