package com.zalralix.node;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalralix.node.p2p.AdapterMeta;
import com.zalralix.node.p2p.AdapterStore;
import com.zalralix.node.p2p.Hashes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns the on-device state: the base models, the per-base adapter stores, the
 * text shards and the chat models. Pure offline/online file management.
 *
 * Each base model is downloaded and hash-pinned independently.
 */
public class ModelStore {

    public static final String CONTENT_BASE_URL = "https://content.example";

    // ── Legacy 0.6B base file on the content host. ──
    public static final String BASE_MODEL_FILE = "qwen3-0.6b-q8_0.gguf";
    public static final String BASE_MODEL_URL =
        "https://content.example/models/qwen3-0.6b-q8_0.gguf";
    public static final String BASE_MODEL_SHA256 =
        "bd7f879f44fba5a8a78dd30b990a6e78ab6ad56494c0b6a570aa605a49032bef";

    // ── 0.6B Instruct base. ──
    public static final String BASE_06_ID = "qwen3-0.6b-instruct-q8_0";
    public static final String BASE_06_FILE = "qwen3-0.6b-instruct-q8_0.gguf";
    public static final String BASE_06_URL =
        "https://huggingface.co/ggml-org/Qwen3-0.6B-GGUF/resolve/main/Qwen3-0.6B-Q8_0.gguf";
    public static final String BASE_06_SHA256 =
        "361cc68159042c36ebff7715dc5a2e4612153e88f3e9c9c234820849d6dc9e1d";
    public static final long BASE_06_SIZE = 804753632L;

    // ── 1.7B Instruct base. ──
    public static final String BASE_17_ID = "qwen3-1.7b-instruct-q8_0";
    public static final String BASE_17_FILE = "qwen3-1.7b-instruct-q8_0.gguf";
    public static final String BASE_17_URL =
        "https://huggingface.co/ggml-org/Qwen3-1.7B-GGUF/resolve/main/Qwen3-1.7B-Q8_0.gguf";
    public static final String BASE_17_SHA256 =
        "9860780f3a1fab1f8f909a1b549ea3e62c22d19ab1a492b3a1026b38c5bd3ec3";
    /**
     * 2,165,039,200 is larger than Integer.MAX_VALUE (2,147,483,647), so sizes must stay long. The
     * catalog uses these sizes. chatModelPresent compares them byte-exact against the file
     * length, so they must stay in step with the pinned files.
     */
    public static final long BASE_17_SIZE = 2165039200L;

    /** The base whose adapter store {@link #adapters()} returns. */
    public static final String DEFAULT_BASE_ID = "qwen3-1.7b-instruct-q8_0"; // default: the stronger model
    public static final String KEY_CHAT_MODEL = "chat_model_id";        // -> a ChatModel id, else the base model

    /** Id of the model currently being downloaded, or null when idle. */
    public volatile static String activeDownloadId = null;
    /** % of the active download completed (0-100), or -1 when idle/unknown. */
    public volatile static int activeDownloadPct = -1;

    private final File modelDir;     // base and chat models
    private final File shardDir;
    private final File adaptersRoot; // parent; one AdapterStore per base architecture
    private final Context ctx;
    private final Map<String, AdapterStore> storesByBase = new HashMap<>(); // baseId -> store

    public ModelStore(Context ctx) {
        // Keeps the application context rather than the caller's, so a long-lived store does not
        // hold on to an Activity.
        this.ctx = ctx.getApplicationContext();
        File files = this.ctx.getFilesDir();
        this.modelDir = new File(files, "model");
        this.shardDir = new File(files, "shards");
        this.adaptersRoot = new File(files, "adapters");
    }

    /** Default adapter store — the one for {@link #DEFAULT_BASE_ID}. */
    public AdapterStore adapters() { return adaptersFor(DEFAULT_BASE_ID); }

    /** Per-architecture adapter store. Each base gets its own adapter directory,
     *  named after the base id with unsafe characters replaced by '_'. */
    public synchronized AdapterStore adaptersFor(String baseId) {
        // The method is synchronized, so concurrent callers get the same AdapterStore object for a
        // base id for the life of this ModelStore.
        AdapterStore s = storesByBase.get(baseId);
        if (s == null) {
            // Any character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_', so "a/b" gives
            // the directory "a_b". A null id gets the directory "unknown", but the map key stays
            // null, which HashMap accepts.
            String safe = baseId == null ? "unknown" : baseId.replaceAll("[^A-Za-z0-9._-]", "_");
            s = new AdapterStore(new File(adaptersRoot, safe));
            storesByBase.put(baseId, s);
        }
        return s;
    }

    private SharedPreferences nodePrefs() {
        return ctx.getSharedPreferences("osm_node", Context.MODE_PRIVATE);
    }
    /** The accepted adapter hash recorded for this base, or null if none. */
    public String acceptedAdapterHash(String baseId) {
        // The key is the prefix plus the base id. The setter ignores a null base id, so a null
        // lookup reads the key "accepted_adapter_hash.null", which the setter never writes.
        return nodePrefs().getString(KEY_ACCEPTED_PREFIX + baseId, null);
    }
    public void setAcceptedAdapterHash(String baseId, String hash) {
        if (baseId == null || hash == null) return;
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        nodePrefs().edit().putString(KEY_ACCEPTED_PREFIX + baseId, hash).apply();
    }
    public static final String KEY_ACCEPTED_PREFIX = "accepted_adapter_hash.";

    public File shardDir() { return shardDir; }

    /**
     * Ensure the given base model is downloaded (and hash-verified). Blocks.
     */
    public File ensureBase(String fileName, String pinnedSha256,
                           DownloadListener progress) throws IOException {
        modelDir.mkdirs();
        File f = new File(modelDir, fileName);
        // An existing file is re-hashed on every call, which means reading the whole model. Any
        // mismatch deletes the file and downloads it again.
        if (f.isFile()) {
            String h = sha256(f);
            if (h.equals(pinnedSha256)) return f;
            f.delete(); // stale — refetch
        }
        // Bytes land in a ".part" file and only take the final name after the hash matches. A
        // leftover .part from an interrupted run is truncated and rewritten here.
        File tmp = new File(modelDir, fileName + ".part");
        // Unknown file names fall back to the legacy URL, so the pinned hash must match whatever
        // that URL serves.
        download(urlForBaseFile(fileName), tmp, progress);
        String h = sha256(tmp);
        if (!h.equals(pinnedSha256)) {
            tmp.delete();
            throw new IOException("base model hash mismatch: expected "
                + pinnedSha256 + " got " + h);
        }
        // If the rename fails, the verified .part is left in place.
        if (!tmp.renameTo(f)) throw new IOException("could not move base model into place");
        return f;
    }

    /** Map a base filename to its download URL. The genesis assets live in the
     *  APK and are handled separately by {@link #ensureGenesis}. */
    public static String urlForBaseFile(String fileName) {
        if (BASE_06_FILE.equals(fileName)) return BASE_06_URL;
        if (BASE_17_FILE.equals(fileName)) return BASE_17_URL;
        return BASE_MODEL_URL; // default to the legacy 0.6B file
    }

    /**
     * Seed the genesis v0 adapter for this base from app assets into the store.
     * If an entry with the expected hash already exists for this base, it is
     * made current and returned. Returns the stored meta.
     */
    public AdapterMeta ensureGenesis(String baseId) throws IOException {
        String assetName = genesisAssetFor(baseId);
        String expectedHash = genesisHashFor(baseId);
        // Only the two training bases have a genesis asset. Any other id, including null, fails
        // here.
        if (assetName == null || expectedHash == null) {
            throw new IOException("no genesis adapter for base " + baseId);
        }
        AdapterStore store = adaptersFor(baseId);
        // If the store reports the hash but returns no meta, the adapter is seeded again from the
        // asset.
        if (store.has(expectedHash)) {
            AdapterMeta cur = store.meta(expectedHash);
            if (cur != null) { store.setCurrent(expectedHash); return cur; }
        }

        // Copy the asset to a temp file in the cache dir.
        File tmp = new File(ctx.getCacheDir(), assetName);
        try (InputStream in = ctx.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        // The copied bytes are checked against the pinned hash before the store ever sees them.
        String actual = sha256(tmp);
        if (!expectedHash.equals(actual)) {
            tmp.delete();
            throw new IOException("genesis adapter hash mismatch for " + baseId
                + ": expected " + expectedHash + " got " + actual);
        }

        // Seed genesis as a local generation and make it current.
        AdapterMeta m = new AdapterMeta();
        m.version = 0;
        m.state = "current";
        m.originNodeId = "local";
        m.fileName = assetName;
        m.receivedAtMs = System.currentTimeMillis();
        m = store.putLocal(tmp, m);
        // Uses the hash on the meta returned by putLocal, not expectedHash.
        store.setCurrent(m.hash);
        tmp.delete(); // the store keeps its own copy
        return m;
    }

    /** The genesis asset filename for a base architecture, or null if unknown. */
    public static String genesisAssetFor(String baseId) {
        if (BASE_06_ID.equals(baseId)) return GENESIS_06_ASSET;
        if (BASE_17_ID.equals(baseId)) return GENESIS_17_ASSET;
        return null;
    }
    /** The expected sha256 of the genesis LoRA for a base, or null. */
    public static String genesisHashFor(String baseId) {
        if (BASE_06_ID.equals(baseId)) return GENESIS_06_SHA256;
        if (BASE_17_ID.equals(baseId)) return GENESIS_17_SHA256;
        return null;
    }

    public static final String GENESIS_ASSET = "adapter_init.gguf";

    // Per-arch genesis LoRAs.
    public static final String GENESIS_06_ASSET = "adapter_init_06.gguf";
    public static final String GENESIS_06_SHA256 =
        "023bbff4f04ca6c7c02ef6473077a74a6a0697b6aa0d040d797d538d8c0f7f6c";
    public static final String GENESIS_17_ASSET = "adapter_init_17.gguf";
    public static final String GENESIS_17_SHA256 =
        "6d7104fadf8a5ee7b7fca71f3ea4e01b2701472da88c879f619ee47f6043e68d";

    /** Chat adapter for the default base. */
    public File chatAdapterFile() { return chatAdapterFile(DEFAULT_BASE_ID); }

    public File chatAdapterFile(String baseId) {
        return null;
    }

    // ---------------------------------------------------------------------
    // Chat models — separate GGUFs for the chat feature: the curated catalog
    // plus user-imported custom models.
    // ---------------------------------------------------------------------

    /** A chat-selectable model with its pinned download and sampling settings. */
    public static class ChatModel {
        public final String id, displayName, subline, note, fileName, url, sha256;
        public final long sizeBytes;
        // Sampling parameters, tuned per model.
        public final float temp, topP, minP, penaltyRepeat;
        public final int topK;
        public final boolean base;
        ChatModel(String id, String displayName, String subline, String note,
                  String fileName, String url, String sha256, long sizeBytes,
                  float temp, float topP, int topK, float minP, float penaltyRepeat,
                  boolean base) {
            this.id = id; this.displayName = displayName; this.subline = subline;
            this.note = note;
            this.fileName = fileName; this.url = url; this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.temp = temp; this.topP = topP; this.topK = topK; this.minP = minP;
            this.penaltyRepeat = penaltyRepeat;
            this.base = base;
        }
    }

    // SHA-256s are pinned so each model runs the exact bytes.
    private static final java.util.List<ChatModel> CATALOG = java.util.Collections.unmodifiableList(
        java.util.Arrays.asList(
            new ChatModel(DEFAULT_BASE_ID, "Qwen3-1.7B Instruct", null,
                "The larger of the two Qwen3 chat models \u2014 the sharpest local chat.",
                BASE_17_FILE, BASE_17_URL, BASE_17_SHA256, BASE_17_SIZE,
                0.7f, 0.8f, 20, 0.0f, 1.05f, false),
            new ChatModel(BASE_06_ID, "Qwen3-0.6B Instruct", null,
                "The smaller Qwen3 \u2014 lighter download, faster on small devices.",
                BASE_06_FILE, BASE_06_URL, BASE_06_SHA256, BASE_06_SIZE,
                0.7f, 0.8f, 20, 0.0f, 1.05f, false),
            new ChatModel("lfm2-350m-q4_k_m", "LFM2-350M", null,
                "Fastest talker \u2014 quick and chatty, sometimes wanders off the point.",
                "lfm2-350m-q4_k_m.gguf",
                "https://huggingface.co/LiquidAI/LFM2-350M-GGUF/resolve/main/LFM2-350M-Q4_K_M.gguf",
                "a4d000c7064bd3b2e42c6845836286a899a4e79cf1791da1a6797b58d575957d", 229309376L,
                0.3f, 1.0f, 0, 0.15f, 1.05f, false),
            new ChatModel("gemma-3-270m-it-q8_0", "Gemma 3 270M", null,
                "Smallest download \u2014 quick, simple answers; shaky on details.",
                "gemma-3-270m-it-q8_0.gguf",
                "https://huggingface.co/ggml-org/gemma-3-270m-it-GGUF/resolve/main/gemma-3-270m-it-Q8_0.gguf",
                "0ef57d2c838458a1952664260dcba38e5bdda37494f3af732f06e4add24068e3", 291545600L,
                0.7f, 0.8f, 20, 0.0f, 1.05f, false),
            new ChatModel("qwen3-0.6b-q4_0", "Qwen3-0.6B Lite", null,
                "Same brain as the default, half the size and quicker \u2014 slightly rougher edges.",
                "qwen3-0.6b-q4_0.gguf",
                "https://huggingface.co/ggml-org/Qwen3-0.6B-GGUF/resolve/main/Qwen3-0.6B-Q4_0.gguf",
                "da2572f16c06133561ce56accaa822216f2391ef4d37fba427801cd6736417d4", 428970080L,
                0.7f, 0.8f, 20, 0.0f, 1.05f, false),
            new ChatModel("qwen2.5-0.5b-instruct-q4_k_m", "Qwen2.5-0.5B", null,
                "Quick, tidy answers \u2014 but forgetful: may lose things you told it earlier in the chat.",
                "qwen2.5-0.5b-instruct-q4_k_m.gguf",
                "https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q4_k_m.gguf",
                "74a4da8c9fdbcd15bd1f6d01d621410d31c6fc00986f5eb687824e7b93d7a9db", 491400032L,
                0.7f, 0.8f, 20, 0.0f, 1.1f, false),
            new ChatModel("smollm2-360m-instruct-q8_0", "SmolLM2-360M", null,
                "Small and careful \u2014 remembers what you told it; a touch slower than the rest.",
                "smollm2-360m-instruct-q8_0.gguf",
                "https://huggingface.co/HuggingFaceTB/SmolLM2-360M-Instruct-GGUF/resolve/main/smollm2-360m-instruct-q8_0.gguf",
                "48ab3034d0dd401fbc721eb1df3217902fee7dab9078992d66431f09b7750201", 386404992L,
                0.2f, 0.9f, 20, 0.0f, 1.05f, false)));

    /** Training-capable bases: only these two train; every other model is chat-only. */
    public static boolean isTrainingBase(String baseId) {
        return BASE_06_ID.equals(baseId) || BASE_17_ID.equals(baseId);
    }
    public static final String CHAT_PREFS = "freedome_chat";

    /** The curated model catalog, in picker order. */
    public static java.util.List<ChatModel> catalog() { return CATALOG; }

    /**
     * Index 0 is the 1.7B default. resolveChatModel falls back to it, so it must stay first in
     * CATALOG.
     */
    public static ChatModel baseChatModel() { return CATALOG.get(0); }

    /** Look up a CATALOG (preloaded) model by id, or null if not in the catalog.
     *  Custom models are looked up separately — see {@link #chatModelById}. */
    public static ChatModel modelById(String id) {
        if (id == null) return null;
        for (ChatModel m : CATALOG) if (m.id.equals(id)) return m;
        return null;
    }

    // ---- Custom models (user-imported GGUFs) — see CustomModels. The file I/O
    // lives here; the metadata logic it drives is in CustomModels. ----

    private File customRegistryFile() { return new File(ctx.getFilesDir(), "custom_models.json"); }

    /** Saved custom-model registry entries, in import order. */
    public java.util.List<CustomModels.Entry> customEntries() {
        return CustomModels.load(customRegistryFile());
    }

    private static ChatModel toChatModel(CustomModels.Entry e) {
        // `note` states where the model came from and that it runs only locally.
        String fromWhere = "Imported from a file on this phone - a custom model: it runs only on this phone.";
        if (e.source != null && e.source.startsWith("huggingface:")) {
            // "huggingface:" is 12 characters long, so "huggingface:org/repo" gives the ref
            // "org/repo".
            String ref = e.source.substring(12);
            fromWhere = "Imported from Hugging Face (" + ref + ") - a custom model: it runs only on this phone.";
        }
        // Custom models carry their own pinned url + sha256 (verified before use).
        return new ChatModel(e.id, e.name, "Custom model", fromWhere,
            e.fileName, e.url, e.sha256, e.sizeBytes,
            0.7f, 0.8f, 20, 0.0f, 1.05f, false);
    }

    /** Custom models as ChatModels (for the picker), in import order. */
    public java.util.List<ChatModel> customChatModels() {
        java.util.List<ChatModel> out = new java.util.ArrayList<>();
        for (CustomModels.Entry e : customEntries()) out.add(toChatModel(e));
        return out;
    }

    /** Full model list: curated catalog (base first) + custom models. */
    public java.util.List<ChatModel> allChatModels() {
        java.util.List<ChatModel> all = new java.util.ArrayList<>(CATALOG);
        all.addAll(customChatModels());
        return all;
    }

    /** Curated or custom model by id, or null. */
    public ChatModel chatModelById(String id) {
        ChatModel curated = modelById(id);
        if (curated != null) return curated;
        CustomModels.Entry e = CustomModels.find(customEntries(), id);
        return e == null ? null : toChatModel(e);
    }

    private void saveCustomEntries(java.util.List<CustomModels.Entry> entries) throws IOException {
        CustomModels.save(customRegistryFile(), entries);
    }

    private java.util.Set<String> takenFileNames(java.util.List<CustomModels.Entry> customs) {
        java.util.Set<String> taken = new java.util.HashSet<>();
        // Catalog file names are counted as taken, so an import never reuses a catalog model's
        // file name in the shared model directory.
        for (ChatModel m : CATALOG) taken.add(m.fileName);
        for (CustomModels.Entry e : customs) taken.add(e.fileName);
        return taken;
    }

    /**
     * Download a custom model from a direct .gguf url, GGUF-verify it, hash-pin
     * it (sha256 computed once here; every later use verifies), and register it.
     * Cancellable through the DownloadListener. Returns the new ChatModel.
     */
    public ChatModel importCustomDownload(String url, String displayName, String name,
                                          String source, DownloadListener progress) throws IOException {
        modelDir.mkdirs();
        java.util.List<CustomModels.Entry> entries = customEntries();
        // The file name is chosen before downloading, so a duplicate is only detected after the
        // full download.
        String fileName = CustomModels.uniqueFileName(displayName, takenFileNames(entries));
        File tmp = new File(modelDir, fileName + ".part");
        try {
            download(url, tmp, progress);
        } catch (DownloadCancelled c) {
            tmp.delete();
            throw new IOException("Download cancelled - nothing was added.");
        }
        if (!CustomModels.isGgufFile(tmp)) {
            tmp.delete();
            throw new IOException("That download isn't a GGUF model - nothing was added.");
        }
        String sha = sha256(tmp);
        // Duplicates are matched by content hash. The existing entry is returned, and the new name
        // and url are not recorded.
        CustomModels.Entry dup = CustomModels.findBySha(entries, sha);
        if (dup != null) {
            tmp.delete();
            return toChatModel(dup); // already imported — return the existing entry
        }
        File dst = new File(modelDir, fileName);
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            throw new IOException("could not move the model into place");
        }
        // The size is taken from the stored file, so chatModelPresent later compares against the
        // real byte count.
        CustomModels.Entry e = new CustomModels.Entry(CustomModels.makeId(name, sha), name,
            fileName, sha, dst.length(), source, url);
        entries.add(e);
        saveCustomEntries(entries);
        return toChatModel(e);
    }

    /**
     * Import a local .gguf. Copies into modelDir, GGUF-verifies, hash-pins the
     * bytes, and registers. Returns the new ChatModel. The source is left untouched.
     */
    public ChatModel importCustomCopy(File src, String displayName, String name,
                                      String source) throws IOException {
        // The GGUF check runs before hashing or copying, so a non-GGUF file costs neither.
        if (!CustomModels.isGgufFile(src)) {
            throw new IOException("That file isn't a GGUF model - nothing was added.");
        }
        modelDir.mkdirs();
        java.util.List<CustomModels.Entry> entries = customEntries();
        // The pinned hash is taken from the source. The copy is checked only by length below, and
        // ensureChatModel re-hashes it before use.
        String sha = sha256(src);
        CustomModels.Entry dup = CustomModels.findBySha(entries, sha);
        if (dup != null) return toChatModel(dup);
        String fileNameHint = displayName != null ? displayName : src.getName();
        // Keep only the last path segment.
        int slash = Math.max(fileNameHint.lastIndexOf('/'), fileNameHint.lastIndexOf('\\'));
        if (slash >= 0) fileNameHint = fileNameHint.substring(slash + 1);
        String fileName = CustomModels.uniqueFileName(fileNameHint, takenFileNames(entries));
        File dst = new File(modelDir, fileName);
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (IOException e) {
            dst.delete();
            throw e;
        }
        // A short copy is treated as a failure and removed before anything is registered.
        if (dst.length() != src.length()) {
            dst.delete();
            throw new IOException("the copy didn't finish - nothing was added");
        }
        CustomModels.Entry e = new CustomModels.Entry(CustomModels.makeId(name, sha), name,
            fileName, sha, dst.length(), source, null); // no url — the copy IS the source
        entries.add(e);
        saveCustomEntries(entries);
        return toChatModel(e);
    }

    /** Forget a custom model's registry entry (the caller deletes the file). */
    private void unregisterCustom(String id) {
        // Failures are swallowed. The model file is still deleted by deleteChatModel, so a stale
        // registry entry can remain.
        try {
            java.util.List<CustomModels.Entry> entries = customEntries();
            CustomModels.Entry e = CustomModels.find(entries, id);
            if (e != null) { entries.remove(e); saveCustomEntries(entries); }
        } catch (IOException ignored) { /* best-effort */ }
    }

    public File chatModelFile(ChatModel m) { return new File(modelDir, m.fileName); }

    public boolean chatModelPresent(ChatModel m) {
        File f = chatModelFile(m);
        // Presence is judged by exact size only, which avoids hashing large files. The hash check
        // happens in ensureChatModel.
        return f.isFile() && f.length() == m.sizeBytes;
    }

    /** Download + hash-pin a chat model. Blocks — call off the main thread.
     *  Custom models download from their own pinned url. */
    public File ensureChatModel(ChatModel m, DownloadListener progress) throws IOException {
        modelDir.mkdirs();
        File f = chatModelFile(m);
        if (f.isFile()) {
            // A file whose hash differs from the pin is deleted, then refetched or reported as
            // missing.
            if (sha256(f).equals(m.sha256)) return f;
            f.delete();
        }
        if (m.url == null) {
            // A copied-in custom model whose file is gone — it can't be refetched.
            throw new IOException("This custom model's file is missing - import it again to use it.");
        }
        File tmp = new File(modelDir, m.fileName + ".part");
        download(m.url, tmp, progress);
        String h = sha256(tmp);
        if (!h.equals(m.sha256)) {
            tmp.delete();
            throw new IOException("model hash mismatch for " + m.displayName
                + ": expected " + m.sha256 + " got " + h);
        }
        if (!tmp.renameTo(f)) throw new IOException("could not move model into place");
        return f;
    }

    /** Delete a chat model's files, and its registry entry if it is a custom model. */
    public void deleteChatModel(ChatModel m) {
        chatModelFile(m).delete();
        // Also removes any partial download left behind.
        new File(modelDir, m.fileName + ".part").delete();
        if (CustomModels.isCustomId(m.id)) {
            unregisterCustom(m.id);
        }
    }

    /** Track what's being downloaded and how far along it is. */
    public static void noteDownloadStart(String modelId) { activeDownloadId = modelId; activeDownloadPct = -1; }
    public static void noteDownloadProgress(String modelId, int pct) {
        // Progress or end reports for an id that is not the active one are ignored. A stale
        // download therefore cannot clear or overwrite a newer one.
        if (modelId != null && modelId.equals(activeDownloadId)) activeDownloadPct = pct;
    }
    public static void noteDownloadEnd(String modelId) {
        if (modelId != null && modelId.equals(activeDownloadId)) { activeDownloadId = null; activeDownloadPct = -1; }
    }

    /** The persisted chat-model selection, or null = use the base model. */
    public String chatModelPref() {
        return ctx.getSharedPreferences(CHAT_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CHAT_MODEL, null);
    }
    public void setChatModelPref(String id) {
        SharedPreferences.Editor e = ctx.getSharedPreferences(CHAT_PREFS, Context.MODE_PRIVATE).edit();
        if (id == null) e.remove(KEY_CHAT_MODEL); else e.putString(KEY_CHAT_MODEL, id);
        e.apply();
    }

    /** The model the engine should load right now: the selected chat model if
     *  present on disk, else the base model if present, else any present model,
     *  else null (not ready). */
    public ChatModel resolveChatModel() {
        // Fallback order: the saved selection, then the catalog base, then any model found on
        // disk. Each candidate is checked by size, and the final loop re-reads the custom
        // registry.
        ChatModel sel = chatModelById(chatModelPref());
        if (sel != null && chatModelPresent(sel)) return sel;
        ChatModel base = baseChatModel();
        if (chatModelPresent(base)) return base;
        // Final fallback: neither the selection nor the base is on disk, but
        // another downloaded model is — use it so the chat keeps answering.
        for (ChatModel m : allChatModels())
            if (chatModelPresent(m)) return m;
        return null;
    }

    /** Download + hash-verify a text shard so the on-device trainer can read it. */
    public File ensureShardText(String shardId, String fileRelPath, String pinnedSha256)
            throws IOException {
        shardDir.mkdirs();
        // The shard is stored as "<shardId>.jsonl". The path is built by plain concatenation, so
        // the id becomes part of the file name as given.
        File f = new File(shardDir, shardId + ".jsonl");
        if (f.isFile()) {
            if (sha256(f).equals(pinnedSha256)) return f;
            f.delete();
        }
        File tmp = new File(shardDir, shardId + ".jsonl.part");
        // The URL is CONTENT_BASE_URL + "/" + fileRelPath, so a fileRelPath with a leading '/'
        // yields a double slash. No listener is passed, so shard downloads report no progress.
        download(CONTENT_BASE_URL + "/" + fileRelPath, tmp, null);
        String h = sha256(tmp);
        if (!h.equals(pinnedSha256)) {
            tmp.delete();
            throw new IOException("shard hash mismatch for " + shardId
                + ": expected " + pinnedSha256 + " got " + h);
        }
        if (!tmp.renameTo(f)) throw new IOException("could not move shard into place");
        return f;
    }

    public interface DownloadListener {
        void onProgress(long doneBytes, long totalBytes);
    }

    /**
     * Abort signal for an in-flight {@link #download}. The caller deletes the
     * .part on the throw.
     */
    public static class DownloadCancelled extends RuntimeException {
        public DownloadCancelled() { super("download cancelled"); }
    }

    private void download(String url, File dst, DownloadListener progress) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The connect timeout is 20 s. The read timeout of 60 s applies to each stalled read, not
        // to the whole download.
        c.setConnectTimeout(20_000);
        c.setReadTimeout(60_000);
        c.setRequestProperty("User-Agent", "OSMNode/2.0 Android");
        int code = c.getResponseCode();
        // Any status outside 2xx throws before dst is opened, so an error response never creates
        // or truncates the destination file.
        if (code < 200 || code >= 300) {
            c.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        // This is -1 when the server sends no length, and it is passed to the listener unchanged.
        long total = c.getContentLengthLong();
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            long done = 0, reportAt = 0;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                // Progress is reported every 8 MiB (8,388,608 bytes). For the 804,753,632-byte
                // 0.6B file that is 95 intermediate calls plus the final one. A DownloadCancelled
                // thrown by the listener leaves this loop, closing both streams and disconnecting.
                if (progress != null && done - reportAt >= 8 * 1024 * 1024) {
                    progress.onProgress(done, total);
                    reportAt = done;
                }
            }
            // The final report always fires, so the listener sees the full count even for
            // downloads under 8 MiB.
            if (progress != null) progress.onProgress(done, total);
        } finally {
            c.disconnect();
        }
    }

    /** sha256 over a file as lowercase hex. Delegates to {@link Hashes}. */
    public static String sha256(File f) throws IOException { return Hashes.sha256Hex(f); }
    /** A fresh SHA-256 digest. */
    static MessageDigest newSha256() { return Hashes.newDigest(); }
}
