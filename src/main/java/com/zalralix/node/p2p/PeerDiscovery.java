package com.zalralix.node.p2p;

/**
 * Peer discovery, abstracted away from the transfer wire. Implementations
 * find {@link Peer}s and report them through a {@link Listener}.
 */
public interface PeerDiscovery {

    interface Listener {
        void onPeerFound(Peer peer);
        /**
         * Only the node id is passed, so a lost peer is matched by Peer.nodeId.
         */
        void onPeerLost(String nodeId);
    }

    /** Begins discovery; peers are reported asynchronously via {@code listener}. */
    void start(String myNodeId, int port, Listener listener);

    void stop();
}
