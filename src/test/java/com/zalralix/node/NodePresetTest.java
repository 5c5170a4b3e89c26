/*
 * Checks the power preset per node type, with null falling back to the daily 20, and the disk
 * share derived from free space: 100 GiB at 95 gives 95.0, 10 GiB at 20 gives 2.0.
 */
package com.zalralix.node;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NodePresetTest {

    @Test
    public void presetsMatchTheScreenCopy() {
        assertEquals(95, NodePreset.pctForType("spare"));
        assertEquals(20, NodePreset.pctForType("daily"));
        assertEquals(20, NodePreset.pctForType(null));
        assertEquals(95.0, NodePreset.diskGbForFreeSpace(100L << 30, 95), 1e-9);
        assertEquals(2.0, NodePreset.diskGbForFreeSpace(10L << 30, 20), 1e-9);
        assertEquals(0.0, NodePreset.diskGbForFreeSpace(0, 95), 0);
    }
}
