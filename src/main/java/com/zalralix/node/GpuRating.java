package com.zalralix.node;

import java.util.Locale;

/** Text for the GPU memory the pool shares. */
public final class GpuRating {

    private GpuRating() {}

    /** Whole gigabytes with US grouping: 1536 gives "1,536 GB". */
    public static String poolVramText(long gb) {
        return String.format(Locale.US, "%,d GB", gb);
    }
}
