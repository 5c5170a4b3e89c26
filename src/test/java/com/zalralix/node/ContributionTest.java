/*
 * Pins the clamping and unit rules of the contribution maths: disk pledges in gibibytes within 0
 * to 1024, and GPU layers as a rounded share of the block count.
 */
package com.zalralix.node;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContributionTest {

    @Test
    public void diskPledgeIsClampedAndInGibibytes() {
        assertEquals(10L << 30, Contribution.diskTargetBytes(10));
        // 1.5 GiB is 1536 MiB, so fractional pledges are kept rather than truncated.
        assertEquals(1536L << 20, Contribution.diskTargetBytes(1.5));
        assertEquals(0.0, Contribution.clampDiskGb(-3), 0);
        // NaN clamps to 0, and infinity clamps to the 1024 GB ceiling.
        assertEquals(0.0, Contribution.clampDiskGb(Double.NaN), 0);
        assertEquals(1024.0, Contribution.clampDiskGb(5000), 0);
        assertEquals(1024L << 30, Contribution.diskTargetBytes(Double.POSITIVE_INFINITY));
        assertEquals(0L, Contribution.diskTargetBytes(-1));
    }

    @Test
    public void gpuLayersFollowTheShare() {
        // A missing (-1) or zero block count always gives 0 layers.
        assertEquals(0, Contribution.gpuLayers(95, -1));
        assertEquals(0, Contribution.gpuLayers(95, 0));
        assertEquals(0, Contribution.gpuLayers(0, 28));
        // The share is rounded to the nearest layer: 95% of 28 is 26.6, giving 27, and 20% of 28
        // is 5.6, giving 6.
        assertEquals(27, Contribution.gpuLayers(95, 28));
        assertEquals(6, Contribution.gpuLayers(20, 28));
        assertEquals(28, Contribution.gpuLayers(100, 28));
        // Shares above 100% are capped at the full block count.
        assertEquals(28, Contribution.gpuLayers(150, 28));
    }
}
