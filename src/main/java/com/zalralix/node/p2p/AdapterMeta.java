/*
 * Carries the metadata for one stored adapter as plain public fields and round-trips it through a
 * UTF-8 file of key=value lines. writeTo emits every field in a fixed order, turning nulls into
 * empty values, and readFrom parses the lines back, falling back to defaults for missing or
 * unparsable numbers. After a round trip, a null hash, state, origin or file name comes back as an
 * empty string; only the parent hash maps back to null.
 */
package com.zalralix.node.p2p;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Everything known about one stored adapter: content hash, version, lineage, display
 * name. Persisted as a small key=value text file next to the artifact
 * ({@code <sha256>.meta}).
 *
 * <p>States: {@link #STATE_CURRENT}, {@link #STATE_SUPERSEDED}, {@link #STATE_REJECTED},
 * {@link #STATE_CANDIDATE}, {@link #STATE_RECEIVED} (the default).
 */
public class AdapterMeta {

    public static final String STATE_CURRENT = "current";
    public static final String STATE_SUPERSEDED = "superseded";
    public static final String STATE_CANDIDATE = "candidate";
    public static final String STATE_REJECTED = "rejected";
    public static final String STATE_RECEIVED = "received";

    public String hash;

    /** Version number; -1 = not yet assigned. */
    public int version = -1;

    /** Hash of the adapter this one superseded; null = root of its lineage. */
    public String parentHash;

    public long size;
    /**
     * New records start as received; readFrom replaces this with whatever the state key holds, or
     * null when that key is absent.
     */
    public String state = STATE_RECEIVED;

    /** Node that authored the artifact. */
    public String originNodeId;

    /** Original display name (e.g. the .safetensors file name). */
    public String fileName;

    /**
     * Written and read as a plain long; 0 when the sidecar lacks the key.
     */
    public long receivedAtMs;

    public AdapterMeta() {}

    public AdapterMeta(String hash, long size) {
        this.hash = hash;
        this.size = size;
    }

    public String adapterId() {
        return Hashes.adapterId(hash);
    }

    /**
     * Only prefixes the raw hash, so a hash h gives the reference "p2p:h"; the hash format is not
     * checked here.
     */
    public static String refFor(String hash) {
        return "p2p:" + hash;
    }

    public void writeTo(File file) throws IOException {
        // A LinkedHashMap keeps insertion order, so the file always lists hash, version,
        // parent_hash, size, state, origin_node, file_name, received_at.
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("hash", hash);
        m.put("version", Integer.toString(version));
        m.put("parent_hash", parentHash == null ? "" : parentHash);
        m.put("size", Long.toString(size));
        m.put("state", state == null ? "" : state);
        m.put("origin_node", originNodeId == null ? "" : originNodeId);
        // The file name is the only free-text value, so it alone is cleaned to keep one field per
        // line.
        m.put("file_name", fileName == null ? "" : clean(fileName));
        m.put("received_at", Long.toString(receivedAtMs));

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        // FileOutputStream truncates an existing sidecar, so each write replaces the previous
        // record whole.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public static AdapterMeta readFrom(File file) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                // Splitting at the first '=' lets a value contain '='; lines with no '=' or an
                // empty key are skipped, and a repeated key keeps its last value.
                int eq = line.indexOf('=');
                if (eq > 0) {
                    m.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        } finally {
            r.close();
        }

        AdapterMeta meta = new AdapterMeta();
        meta.hash = m.get("hash");
        meta.version = parseInt(m.get("version"), -1);
        String parent = m.get("parent_hash");
        // An empty parent_hash, which writeTo stores for a null parent, maps back to null so a
        // lineage root stays a root.
        meta.parentHash = (parent == null || parent.length() == 0) ? null : parent;
        // A missing or unparsable size becomes -1, distinct from a real zero-byte size.
        meta.size = parseLong(m.get("size"), -1);
        meta.state = m.get("state");
        meta.originNodeId = m.get("origin_node");
        meta.fileName = m.get("file_name");
        meta.receivedAtMs = parseLong(m.get("received_at"), 0);
        return meta;
    }

    /**
     * Example: "a=b\nc.gguf" becomes "a:b c.gguf", so the name cannot start a new line of the
     * file.
     */
    private static String clean(String s) {
        return s.replace('\n', ' ').replace('\r', ' ').replace('=', ':');
    }

    /**
     * Trims before parsing, so " 3 " yields 3; null or non-numeric input yields the default d.
     */
    private static int parseInt(String s, int d) {
        if (s == null) return d;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return d;
        }
    }

    /**
     * Same rule as parseInt for long values, e.g. "12x" gives d.
     */
    private static long parseLong(String s, long d) {
        if (s == null) return d;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return d;
        }
    }
}
