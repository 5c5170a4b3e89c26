/*
 * Checks the pure helpers of UpdateCheck: the version-code test that decides whether a release is
 * newer, and the user-facing lines and size labels built from a release.
 */
package com.zalralix.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateCheckTest {

    /**
     * Only the version code, size and notes vary; the name "2.21" is fixed, which is why the
     * available line below reads 2.21 whatever code is passed.
     */
    private static UpdateCheck.Release rel(long code, long size, String notes) {
        return new UpdateCheck.Release("2.21", code, "https://content.example/app/a.apk",
                "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef", size, notes);
    }

    @Test
    public void newerOnlyByVersionCode() {
        // Newer means a strictly higher version code, so equal or lower is not newer, and a null
        // release is not either. Null notes read back as the empty string.
        assertTrue(UpdateCheck.isNewer(rel(221, 1, null), 220));
        assertFalse(UpdateCheck.isNewer(rel(221, 1, null), 221));
        assertFalse(UpdateCheck.isNewer(rel(219, 1, null), 221));
        assertFalse(UpdateCheck.isNewer(null, 0));
        assertEquals("", rel(1, 1, null).notes);
    }

    @Test
    public void linesAndSizes() {
        assertEquals("FreeDome 2.21 is available (12.0 MB).", UpdateCheck.availableLine(rel(2, 12L << 20, "")));
        assertEquals("You're up to date \u2014 FreeDome 2.20 is the newest version.",
                UpdateCheck.upToDateLine("2.20"));
        assertEquals("Couldn't check for updates: network error", UpdateCheck.failedLine("network error"));
        // Sizes step by 1024 and show one decimal above bytes: 1536 is 1.5 KB, 5 shifted left 29
        // is 2.5 times 2^30 and shows as 2.5 GB, and 12 shifted left 20 above shows as 12.0 MB.
        assertEquals("512 B", UpdateCheck.sizeLabel(512));
        assertEquals("1.5 KB", UpdateCheck.sizeLabel(1536));
        assertEquals("2.5 GB", UpdateCheck.sizeLabel(5L << 29));
    }
}
