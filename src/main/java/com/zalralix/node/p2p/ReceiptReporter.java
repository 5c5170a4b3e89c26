package com.zalralix.node.p2p;

/** Reports a transfer receipt. */
public interface ReceiptReporter {
    /** @return whether the receipt was reported successfully. */
    boolean report(Receipt receipt);
}
