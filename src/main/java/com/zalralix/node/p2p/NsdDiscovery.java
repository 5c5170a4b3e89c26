/*
 * Advertises this node over DNS-SD and watches the local network for other nodes of the same
 * service type, turning each resolved service into a Peer for the listener. Found services wait in
 * a queue that is resolved one at a time, each resolve callback starting the next. Lost services
 * are reported by the node id taken from the service name. stop does nothing unless start
 * succeeded, and a second start while running is ignored.
 */
package com.zalralix.node.p2p;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * mDNS discovery via Android NsdManager: advertises this node on
 * {@code _osmnode._tcp} and discovers the same type on the local network.
 */
public class NsdDiscovery implements PeerDiscovery {

    private final Context ctx;
    private final Object resolveLock = new Object();
    private final Queue<NsdServiceInfo> resolveQueue = new ArrayDeque<NsdServiceInfo>();

    private NsdManager nsd;
    /**
     * Read from the NsdManager callbacks, hence volatile.
     */
    private volatile Listener listener;
    private volatile String myNodeId;
    private volatile boolean started;
    /**
     * Guarded by resolveLock; true while a resolveService call is outstanding.
     */
    private boolean resolving;

    private NsdManager.RegistrationListener regListener;
    private NsdManager.DiscoveryListener discListener;

    public NsdDiscovery(Context ctx) {
        // Keeping the application context means this object does not hold on to a shorter-lived
        // caller context.
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    public void start(String nodeId, int port, Listener l) {
        if (started) return;
        this.myNodeId = nodeId;
        this.listener = l;
        this.nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        // started stays false here, so a later start can try again; node id and listener have
        // already been replaced.
        if (nsd == null) return; // no NSD service available
        started = true;
        advertise(nodeId, port);
        discover();
    }

    @Override
    public void stop() {
        if (!started) return;
        started = false;
        // Errors from either NsdManager call are swallowed so a failure in the first still lets
        // the second run.
        try {
            if (regListener != null) nsd.unregisterService(regListener);
        } catch (Exception ignored) {
        }
        try {
            if (discListener != null) nsd.stopServiceDiscovery(discListener);
        } catch (Exception ignored) {
        }
        // Queued resolves are not cleared; they keep draining through the callback chain.
        regListener = null;
        discListener = null;
    }

    private void advertise(String nodeId, int port) {
        NsdServiceInfo info = new NsdServiceInfo();
        // The name is the protocol prefix plus the node id, and the same id goes into the "node"
        // TXT attribute, so a peer can recover it either way.
        info.setServiceName(TransferProtocol.NSD_NAME_PREFIX + nodeId);
        info.setServiceType(TransferProtocol.NSD_SERVICE_TYPE);
        info.setPort(port);
        info.setAttribute("node", nodeId);
        info.setAttribute("proto", Integer.toString(TransferProtocol.VERSION));
        regListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo i) {
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo i, int e) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo i) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo i, int e) {
            }
        };
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, regListener);
    }

    private void discover() {
        discListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                String name = serviceInfo.getServiceName();
                // Services of the right type but without the name prefix are dropped before any
                // resolve.
                if (name == null || !name.startsWith(TransferProtocol.NSD_NAME_PREFIX)) return;
                enqueueResolve(serviceInfo);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                String name = serviceInfo.getServiceName();
                Listener l = listener;
                if (l != null && name != null
                        && name.startsWith(TransferProtocol.NSD_NAME_PREFIX)) {
                    // Strips the prefix, so a name made of the prefix followed by n1 reports n1 as
                    // lost.
                    l.onPeerLost(name.substring(TransferProtocol.NSD_NAME_PREFIX.length()));
                }
            }
        };
        nsd.discoverServices(TransferProtocol.NSD_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD,
                discListener);
    }

    // Resolves are serialized: one outstanding resolveService call at a time.
    private void enqueueResolve(NsdServiceInfo info) {
        synchronized (resolveLock) {
            resolveQueue.add(info);
            // Only the call that finds no resolve outstanding starts the chain; otherwise the info
            // just waits in the queue.
            if (!resolving) {
                resolving = true;
                resolveNextLocked();
            }
        }
    }

    /**
     * Caller must hold resolveLock; an empty queue clears resolving so the next enqueue restarts
     * the chain.
     */
    private void resolveNextLocked() {
        NsdServiceInfo next = resolveQueue.poll();
        if (next == null) {
            resolving = false;
            return;
        }
        nsd.resolveService(next, new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                synchronized (resolveLock) {
                    // A failed resolve still advances the queue, otherwise one failure would stall
                    // every later resolve.
                    resolveNextLocked();
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo resolved) {
                try {
                    InetAddress addr = resolved.getHost();
                    String nodeId = null;
                    if (resolved.getAttributes() != null) {
                        nodeId = attr(resolved, "node");
                    }
                    // The TXT node attribute wins; the name suffix is the fallback when it is
                    // absent.
                    if (nodeId == null) {
                        String name = resolved.getServiceName();
                        if (name != null && name.startsWith(TransferProtocol.NSD_NAME_PREFIX)) {
                            nodeId = name.substring(TransferProtocol.NSD_NAME_PREFIX.length());
                        }
                    }
                    Listener l = listener;
                    // A peer is reported only with a host and an id that differs from this node's,
                    // so the node's own advertisement is ignored.
                    if (l != null && addr != null && nodeId != null && !nodeId.equals(myNodeId)) {
                        l.onPeerFound(new Peer(nodeId, addr.getHostAddress(), resolved.getPort(),
                                TransferProtocol.TRANSPORT_LAN));
                    }
                } finally {
                    // Starting the next resolve in finally keeps the queue moving even if the
                    // listener throws.
                    synchronized (resolveLock) {
                        resolveNextLocked();
                    }
                }
            }
        });
    }

    private static String attr(NsdServiceInfo info, String key) {
        try {
            // Values are decoded as UTF-8; a missing key or any failure reading it gives null.
            byte[] v = info.getAttributes().get(key);
            return v == null ? null : new String(v, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
