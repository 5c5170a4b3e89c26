package com.zalralix.node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The metadata side of user-imported chat models: registry entries, their ids and file names, and
 * the GGUF check. ModelStore does the downloads and copies.
 *
 * The registry is one JSON object, {"models": [ {id, name, file_name, sha256, size_bytes, source,
 * url}, ... ]}, in import order.
 */
public final class CustomModels {

    /** Every custom id starts with this; no catalog id has a ':' in it. */
    static final String ID_PREFIX = "custom:";

    private CustomModels() {}

    /** One imported model. {@code url} is null for a model copied from a file on the phone. */
    public static class Entry {
        public final String id, name, fileName, sha256;
        public final long sizeBytes;
        public final String source, url;

        public Entry(String id, String name, String fileName, String sha256, long sizeBytes,
                     String source, String url) {
            this.id = id; this.name = name; this.fileName = fileName; this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.source = source; this.url = url;
        }
    }

    /**
     * The saved entries, in import order. A missing or unreadable registry reads as empty, and an
     * entry without an id or file name is skipped. The list is a fresh one the caller may change.
     */
    public static List<Entry> load(File registry) {
        List<Entry> out = new ArrayList<>();
        if (registry == null || !registry.isFile()) return out;
        Object models;
        try {
            String json = new String(Files.readAllBytes(registry.toPath()), StandardCharsets.UTF_8);
            models = MiniJson.parseObject(json).get("models");
        } catch (IOException | RuntimeException e) {
            return out;
        }
        if (!(models instanceof List)) return out;
        for (Object o : (List<?>) models) {
            if (!(o instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) o;
            String id = MiniJson.str(m, "id");
            String fileName = MiniJson.str(m, "file_name");
            if (id == null || fileName == null) continue;
            out.add(new Entry(id, MiniJson.str(m, "name"), fileName, MiniJson.str(m, "sha256"),
                MiniJson.lng(m, "size_bytes", 0), MiniJson.str(m, "source"), MiniJson.str(m, "url")));
        }
        return out;
    }

    /** Writes the whole registry, replacing what was there. */
    public static void save(File registry, List<Entry> entries) throws IOException {
        List<Object> models = new ArrayList<>();
        for (Entry e : entries) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", e.id);
            m.put("name", e.name);
            m.put("file_name", e.fileName);
            m.put("sha256", e.sha256);
            m.put("size_bytes", e.sizeBytes);
            m.put("source", e.source);
            m.put("url", e.url);
            models.add(m);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("models", models);
        File parent = registry.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(registry)) {
            out.write(MiniJson.write(root).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static Entry find(List<Entry> entries, String id) {
        if (entries == null || id == null) return null;
        for (Entry e : entries) if (id.equals(e.id)) return e;
        return null;
    }

    public static Entry findBySha(List<Entry> entries, String sha256) {
        if (entries == null || sha256 == null) return null;
        for (Entry e : entries) if (sha256.equalsIgnoreCase(e.sha256)) return e;
        return null;
    }

    /**
     * A safe file name for the model directory, made from the name the user sees: the last path
     * segment, characters outside A-Z a-z 0-9 . _ - replaced by '_', no leading dots, ending in
     * ".gguf". When the name is taken, "-2", "-3", ... goes before the extension.
     * Example: "My Model.gguf" gives "My_Model.gguf", then "My_Model-2.gguf".
     */
    public static String uniqueFileName(String displayName, Set<String> taken) {
        String n = displayName == null ? "" : displayName.trim().replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        while (n.startsWith(".")) n = n.substring(1);
        if (n.toLowerCase(Locale.US).endsWith(".gguf")) n = n.substring(0, n.length() - 5);
        if (n.length() > 80) n = n.substring(0, 80);
        if (n.isEmpty()) n = "model";
        String name = n + ".gguf";
        for (int i = 2; taken != null && taken.contains(name); i++) name = n + "-" + i + ".gguf";
        return name;
    }

    /** True when the file starts with the GGUF magic bytes "GGUF". */
    public static boolean isGgufFile(File f) {
        if (f == null || !f.isFile()) return false;
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(f)) {
            int got = 0;
            while (got < 4) {
                int n = in.read(magic, got, 4 - got);
                if (n < 0) return false;
                got += n;
            }
        } catch (IOException e) {
            return false;
        }
        return magic[0] == 'G' && magic[1] == 'G' && magic[2] == 'U' && magic[3] == 'F';
    }

    /**
     * "custom:" + the name as a lower-case slug + ":" + the first 12 hex digits of the hash, e.g.
     * "custom:my-model:0123456789ab".
     */
    public static String makeId(String name, String sha256) {
        String slug = name == null ? "" : name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
        slug = slug.replaceAll("^-+|-+$", "");
        if (slug.length() > 40) slug = slug.substring(0, 40).replaceAll("-+$", "");
        if (slug.isEmpty()) slug = "model";
        String h = sha256 == null ? "" : sha256.toLowerCase(Locale.US);
        return ID_PREFIX + slug + ":" + h.substring(0, Math.min(12, h.length()));
    }

    /** True only for ids of the shape makeId makes. */
    public static boolean isCustomId(String id) {
        return id != null && id.matches("custom:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?:[0-9a-f]{12}");
    }
}
