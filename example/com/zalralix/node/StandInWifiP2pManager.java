package com.zalralix.node;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the phone's Wi-Fi Direct radio, used by the start example only (a Robolectric shadow
 * of WifiP2pManager). A scan finds one nearby phone; connecting to it forms a group whose owner is
 * that phone at this machine's loopback address, so the app sends to whatever listens there.
 * The rest (channels, group info, removeGroup) is Robolectric's own shadow.
 */
@Implements(WifiP2pManager.class)
public class StandInWifiP2pManager extends ShadowWifiP2pManager {

    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener listener) {
        main.post(() -> listener.onSuccess());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, final WifiP2pManager.PeerListListener listener) {
        WifiP2pDevice phone = new WifiP2pDevice();
        phone.deviceName = "Nearby phone";
        phone.deviceAddress = "02:00:00:00:00:02";
        phone.status = WifiP2pDevice.AVAILABLE;
        final WifiP2pDeviceList list = new WifiP2pDeviceList();
        list.update(phone);
        main.post(() -> listener.onPeersAvailable(list));
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        setConnectionInfo(c, info);
        super.connect(c, config, listener);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
    }
}
