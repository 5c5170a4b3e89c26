/*
 * Immutable record of one transfer that P2pServer builds only after the received bytes hashed to
 * adapterHash and were committed; toString shows the derived adapter id, the sender->receiver ids,
 * the size and the transport.
 */
package com.zalralix.node.p2p;

/**
 * A transfer receipt: which node received which adapter from whom.
 */
public class Receipt {
    public final String adapterHash;
    public final int adapterVersion;
    public final String fromNodeId;
    public final String toNodeId;
    /**
     * The size the OFFER advertised; P2pServer reports it only after exactly that many bytes
     * arrived.
     */
    public final long bytes;
    public final String transport;   // TransferProtocol.TRANSPORT_*
    /**
     * P2pServer takes this from the AdapterMeta that commitIncoming returns.
     */
    public final long receivedAtMs;

    public Receipt(String adapterHash, int adapterVersion,
                   String fromNodeId, String toNodeId, long bytes,
                   String transport, long receivedAtMs) {
        this.adapterHash = adapterHash;
        this.adapterVersion = adapterVersion;
        this.fromNodeId = fromNodeId;
        this.toNodeId = toNodeId;
        this.bytes = bytes;
        this.transport = transport;
        this.receivedAtMs = receivedAtMs;
    }

    /** The adapter id derived from {@link #adapterHash}. */
    public String adapterId() {
        return Hashes.adapterId(adapterHash);
    }

    @Override
    public String toString() {
        return "receipt{" + adapterId() + " " + fromNodeId + "->" + toNodeId
                + " " + bytes + "B " + transport + "}";
    }
}
