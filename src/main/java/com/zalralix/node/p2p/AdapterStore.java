package com.zalralix.node.p2p;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The verifying adapter store. It holds weight files (.safetensors, .gguf, otherwise .bin).
 *
 * <p>Layout per artifact: {@code <sha256>.<ext>} data file + {@code <sha256>.meta} key=value
 * sidecar. Artifacts enter the store only through the commit methods below, which recompute
 * the SHA-256 before accepting the bytes.
 */
public class AdapterStore {

    private final File root;
    private final File incomingDir;

    public AdapterStore(File root) {
        this.root = root;
        this.incomingDir = new File(root, "incoming");
    }

    public File root() {
        return root;
    }

    public synchronized void ensureDirs() {
        root.mkdirs();
        incomingDir.mkdirs();
    }

    // ---- layout ----

    static String extensionFor(String fileName) {
        // Null or unknown names map to ".bin". Matching ignores case, so "A.GGUF" gives ".gguf".
        String n = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (n.endsWith(".safetensors")) return ".safetensors";
        if (n.endsWith(".gguf")) return ".gguf";
        return ".bin";
    }

    private File dataFile(String hash, AdapterMeta meta) {
        // If the extension derived from fileName finds nothing, the scan below picks up a data
        // file stored under another extension.
        String ext = meta == null ? ".bin" : extensionFor(meta.fileName);
        File expect = new File(root, hash + ext);
        if (expect.isFile()) return expect;
        File[] all = root.listFiles();
        if (all != null) {
            for (File f : all) {
                String n = f.getName();
                // The '.' after the hash keeps a longer name that merely starts with the hash from
                // matching, and the ".meta" check skips the sidecar.
                if (n.startsWith(hash + '.') && !n.endsWith(".meta")) {
                    return f;
                }
            }
        }
        // When nothing is found, the returned path does not exist; callers check isFile before
        // using it.
        return expect;
    }

    private File metaFile(String hash) {
        return new File(root, hash + ".meta");
    }

    // ---- queries ----

    public synchronized boolean has(String hash) {
        // The string must pass isHash before it is used to build file names.
        if (!Hashes.isHash(hash)) return false;
        AdapterMeta meta = meta(hash);
        if (meta == null) return false;
        File data = dataFile(hash, meta);
        // a stored file must also still match its declared size: truncation counts as absence
        return data.isFile() && data.length() == meta.size;
    }

    public synchronized AdapterMeta meta(String hash) {
        if (!Hashes.isHash(hash)) return null;
        File mf = metaFile(hash);
        if (!mf.isFile()) return null;
        try {
            AdapterMeta m = AdapterMeta.readFrom(mf);
            // A sidecar whose recorded hash differs from its own file name is treated as absent.
            return hash.equals(m.hash) ? m : null;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized File fileFor(String hash) {
        AdapterMeta meta = meta(hash);
        if (meta == null) return null;
        File f = dataFile(hash, meta);
        return f.isFile() ? f : null;
    }

    public synchronized List<AdapterMeta> list() {
        List<AdapterMeta> out = new ArrayList<AdapterMeta>();
        File[] all = root.listFiles();
        if (all == null) return out;
        for (File f : all) {
            String n = f.getName();
            if (!n.endsWith(".meta")) continue;
            // The hash is taken from the file name. Names that are not hashes are dropped by the
            // isHash check in meta().
            String hash = n.substring(0, n.length() - ".meta".length());
            AdapterMeta m = meta(hash);
            if (m != null) out.add(m);
        }
        return out;
    }

    // ---- the serving pointer ----

    public synchronized void setCurrent(String hash) throws IOException {
        ensureDirs();
        // The pointer is written to a temp file and then moved over current.txt. With ATOMIC_MOVE,
        // readers see either the old or the new pointer, never a partly written one.
        File tmp = new File(root, "current.txt.tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write((hash + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        move(tmp, new File(root, "current.txt"));
    }

    public synchronized String currentHash() {
        File cf = new File(root, "current.txt");
        if (!cf.isFile()) return null;
        try {
            String h = new String(Files.readAllBytes(cf.toPath()), StandardCharsets.UTF_8).trim();
            // An unreadable or malformed pointer reads as null, the same as having no pointer.
            return Hashes.isHash(h) ? h : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- commit paths ----

    /**
     * A fresh, private landing file for a transfer in progress (receiver side). Outside the
     * store proper until {@link #commitIncoming} verifies and moves it.
     */
    public File newIncomingFile(String hash) throws IOException {
        ensureDirs();
        // createTempFile gives each call a unique name, so concurrent transfers of the same hash
        // never share a landing file. The hash must be at least 12 characters long for the prefix.
        return File.createTempFile(hash.substring(0, 12) + "-", ".part", incomingDir);
    }

    /**
     * SHA-gated commit: recompute SHA-256 over {@code incoming}; move it into the store only if
     * it equals {@code expectedHash}.
     */
    public synchronized AdapterMeta commitIncoming(File incoming, String expectedHash, AdapterMeta meta)
            throws IOException {
        // The hash is recomputed from the bytes on disk, so the sender's claim alone never admits
        // a file. On a mismatch the landing file is deleted and the store is unchanged.
        String actual = Hashes.sha256Hex(incoming);
        if (!actual.equals(expectedHash)) {
            incoming.delete();
            throw new IOException("hash mismatch: expected " + expectedHash + " got " + actual);
        }
        meta.hash = expectedHash;
        // The size comes from the verified file and overrides any value the caller set.
        meta.size = incoming.length();
        File dest = new File(root, expectedHash + extensionFor(meta.fileName));
        // A stored copy that still hashes to the same value has equal content, so it is kept. The
        // sidecar is still rewritten with the caller's fields.
        if (dest.isFile() && Hashes.sha256Hex(dest).equals(expectedHash)) {
            // identical bytes already stored: keep one copy
            incoming.delete();
        } else {
            move(incoming, dest);
        }
        // The sidecar is written only after the data file is in place, so meta() finds nothing for
        // a commit that failed before this point.
        meta.writeTo(metaFile(expectedHash));
        return meta;
    }

    /**
     * Store a locally-produced artifact: hash it and copy it in, verified by recomputation.
     * The caller's original file is never touched.
     */
    public synchronized AdapterMeta putLocal(File source, AdapterMeta meta) throws IOException {
        ensureDirs();
        // The source is hashed before the copy, and the copy is hashed again afterwards, so a
        // source that changes mid-copy is refused.
        String hash = Hashes.sha256Hex(source);
        meta.hash = hash;
        meta.size = source.length();
        // When no fileName is given, the source's name is used, which also picks the stored
        // extension.
        if (meta.fileName == null) meta.fileName = source.getName();

        File dest = new File(root, hash + extensionFor(meta.fileName));
        if (!dest.isFile()) {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A copy that fails partway leaves no partial data file under this hash.
                dest.delete();
                throw e;
            } finally {
                in.close();
            }
            // a copy that does not recompute to the same hash is refused
            if (!Hashes.sha256Hex(dest).equals(hash)) {
                // The failed copy is removed, so no data file under this hash remains from this
                // call.
                dest.delete();
                throw new IOException("copy verification failed for " + hash);
            }
        }
        meta.writeTo(metaFile(hash));
        return meta;
    }

    /** Remove a rejected/aborted landing file. */
    public void discardIncoming(File f) {
        if (f != null && f.isFile()) {
            f.delete();
        }
    }

    private static void move(File from, File to) throws IOException {
        try {
            Files.move(from.toPath(), to.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // This fallback is used where the file system cannot rename atomically. The move is
            // then not atomic, but it still replaces the target.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
