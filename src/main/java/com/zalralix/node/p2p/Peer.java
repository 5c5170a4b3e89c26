/*
 * Immutable record of a discovered node: its id, the host and port to reach it on, and a transport
 * label; toString prints nodeId@host:port (transport).
 */
package com.zalralix.node.p2p;

/** A discovered peer node. */
public class Peer {
    public final String nodeId;
    public final String host;
    public final int port;
    public final String transport;   // TransferProtocol.TRANSPORT_*

    public Peer(String nodeId, String host, int port, String transport) {
        this.nodeId = nodeId;
        this.host = host;
        this.port = port;
        this.transport = transport;
    }

    @Override
    public String toString() {
        return nodeId + "@" + host + ":" + port + " (" + transport + ")";
    }
}
