package com.zalralix.node;

/**
 * The arithmetic behind the contribution limits the user sets: the pledged disk space and the
 * share of a model's layers put on the GPU.
 */
public final class Contribution {

    /** Disk sizes are in GB of 2^30 bytes, as the pool totals show them. */
    public static final long BYTES_PER_GB = 1L << 30;
    public static final double MIN_DISK_GB = 0;
    public static final double MAX_DISK_GB = 1024;

    private Contribution() {}

    /** The pledged disk space in bytes for a pledge of {@code gb} GB. */
    public static long diskTargetBytes(double gb) {
        return (long) (clampDiskGb(gb) * BYTES_PER_GB);
    }

    /** Keeps a pledge between 0 and 1024 GB; a pledge that is not a number counts as 0. */
    public static double clampDiskGb(double gb) {
        if (Double.isNaN(gb) || gb < MIN_DISK_GB) return MIN_DISK_GB;
        return Math.min(gb, MAX_DISK_GB);
    }

    /**
     * The number of a model's blocks to offload to the GPU for a GPU share of {@code pct} percent,
     * rounded to the nearest block. An unknown block count (zero or less) gives 0 layers.
     */
    public static int gpuLayers(int pct, int totalBlocks) {
        if (totalBlocks <= 0 || pct <= 0) return 0;
        if (pct >= 100) return totalBlocks;
        return (int) Math.round(totalBlocks * pct / 100.0);
    }
}
