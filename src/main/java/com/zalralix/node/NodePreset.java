package com.zalralix.node;

/** The two presets PhoneTypeActivity offers: a spare phone and a phone used every day. */
public final class NodePreset {

    public static final int SPARE_PCT = 95;
    public static final int DAILY_PCT = 20;

    private NodePreset() {}

    /** 95 for "spare"; anything else gets the gentler everyday 20. */
    public static int pctForType(String type) {
        return "spare".equals(type) ? SPARE_PCT : DAILY_PCT;
    }

    /** {@code pct} percent of the free space, in GB of 2^30 bytes. */
    public static double diskGbForFreeSpace(long freeBytes, int pct) {
        if (freeBytes <= 0 || pct <= 0) return 0;
        return freeBytes * (pct / 100.0) / Contribution.BYTES_PER_GB;
    }
}
