/*
 * Holds one read-only snapshot of pool-wide totals taken from a console JSON reply and turns each
 * total into display text. parse returns null unless the reply parses and contains a "pool"
 * object. It takes the node count from the first usable of three fields and reads every other
 * figure from "pool", except free pledged disk, which comes from the root. The value and label
 * methods format these fields with Locale.US, so separators do not follow the device language.
 */
package com.zalralix.node;

import java.util.Locale;
import java.util.Map;

/** Aggregate pool totals parsed from the console's JSON response. */
public class PoolTotals {
    public final long nodesOnline;
    public final double cpuCoreEquivalents;
    public final double cpuPctPoints;
    public final double ramPctPoints;
    public final double ramGb;
    public final double gpuVramGb;
    public final long gpuVramNodes;
    public final long gpuVramSharedNodes;
    public final double diskGb;
    /** Free pledged disk bytes; -1 = unknown. */
    public final long freePledgedDiskBytes;

    private PoolTotals(long nodesOnline, double cpuCoreEquivalents, double cpuPctPoints,
                       double ramPctPoints, double ramGb, double gpuVramGb, long gpuVramNodes,
                       long gpuVramSharedNodes, double diskGb, long freePledgedDiskBytes) {
        this.nodesOnline = nodesOnline;
        this.cpuCoreEquivalents = cpuCoreEquivalents;
        this.cpuPctPoints = cpuPctPoints;
        this.ramPctPoints = ramPctPoints;
        this.ramGb = ramGb;
        this.gpuVramGb = gpuVramGb;
        this.gpuVramNodes = gpuVramNodes;
        this.gpuVramSharedNodes = gpuVramSharedNodes;
        this.diskGb = diskGb;
        this.freePledgedDiskBytes = freePledgedDiskBytes;
    }

    /** Null when the response is null, malformed, or lacks the pool object. */
    public static PoolTotals parse(String json) {
        if (json == null) return null;
        Map<String, Object> root;
        try {
            // Any RuntimeException from MiniJson parsing becomes a null result rather than
            // reaching the caller.
            root = MiniJson.parseObject(json);
        } catch (RuntimeException bad) {
            return null;
        }
        Map<String, Object> pool = MiniJson.obj(root, "pool");
        if (pool == null) return null;
        // Each lookup except the last uses -1 as its fallback, and a negative result moves on to
        // the next source. With only nodes_connected 5 and pool nodes 9, the count is 5.
        long nodes = MiniJson.lng(root, "nodes_online", -1);
        if (nodes < 0) nodes = MiniJson.lng(root, "nodes_connected", -1);
        if (nodes < 0) nodes = MiniJson.lng(pool, "nodes", 0);
        return new PoolTotals(
                nodes,
                dbl(pool, "cpu_core_equivalents"),
                dbl(pool, "cpu_pct_points"),
                dbl(pool, "ram_pct_points"),
                dbl(pool, "ram_gb"),
                dbl(pool, "gpu_vram_gb"),
                MiniJson.lng(pool, "gpu_vram_nodes", 0),
                MiniJson.lng(pool, "gpu_vram_shared_nodes", 0),
                dbl(pool, "disk_gb"),
                // No fabricated zero: absent means unknown, shown as an em dash.
                MiniJson.lng(root, "free_pledged_disk_bytes", -1));
    }

    /**
     * Anything that is not a JSON number reads as 0, including a missing key or a number sent as a
     * string such as "3.5".
     */
    private static double dbl(Map<String, Object> object, String key) {
        if (object == null) return 0;
        Object value = object.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static String pointsText(double points) {
        // Whole values print without a decimal, so 12.0 shows as "12" and 12.5 as "12.5". Infinity
        // is excluded because floor leaves it unchanged and the long cast would clamp it. NaN
        // fails the equality and prints as "NaN".
        if (points == Math.floor(points) && !Double.isInfinite(points)) {
            return Long.toString((long) points);
        }
        return Double.toString(points);
    }

    public String nodesValue() {
        // The grouping flag gives 12345 as "12,345".
        return String.format(Locale.US, "%,d", nodesOnline);
    }

    public String cpuLabel() {
        return "CPU core-equivalents (" + pointsText(cpuPctPoints) + " CPU points)";
    }

    public String cpuValue() {
        return String.format(Locale.US, "%.1f", cpuCoreEquivalents);
    }

    public String ramLabel() {
        return "RAM (" + pointsText(ramPctPoints) + " RAM points)";
    }

    public String ramValue() {
        return String.format(Locale.US, "%.1f GB", ramGb);
    }

    public String gpuLabel() {
        return "GPU VRAM (sum; " + gpuVramNodes + " with VRAM \u00b7 "
                + gpuVramSharedNodes + " shared)";
    }

    public String gpuValue() {
        // Rounds to whole GB before formatting, so 7.5 becomes 8.
        return GpuRating.poolVramText(Math.round(gpuVramGb));
    }

    public String diskValue() {
        return String.format(Locale.US, "%,.1f GB", diskGb);
    }

    /** Em dash when the free pledged disk space is unknown. */
    public String freeDiskValue() {
        if (freePledgedDiskBytes < 0) return "\u2014";
        // The division is done in double so a partial gigabyte keeps its fraction to one decimal.
        return String.format(Locale.US, "%,.1f GB",
                freePledgedDiskBytes / (double) Contribution.BYTES_PER_GB);
    }

    /**
     * Static so a caller can show it when parse returned null and there is no instance.
     */
    public static String unavailableLine() {
        return "Total compute unavailable right now.";
    }
}
