package com.zalralix.node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes GGUF key-value metadata directly in the container header,
 * with no inference library linked in.
 *
 * {@link #readBlockCount} reads the per-architecture {@code "{arch}.block_count"}
 * key; {@link #readStamp} reads the {@code osm.base_model_id} key.
 *
 * {@link #stamp} writes an {@code osm.base_model_id} metadata key into a GGUF
 * file in place, by reading the file in full, patching the KV-count + metadata
 * block in memory, and atomically swapping the result back into place.
 */
public class GgufMeta {

    /**
     * Written by stamp and read by readStamp; renaming it makes files stamped under the old key
     * read as unstamped.
     */
    public static final String STAMP_KEY = "osm.base_model_id";

    public static class GgufException extends IOException {
        public GgufException(String message) {
            super(message);
        }
    }

    // gguf_type values.
    private static final int T_UINT8 = 0, T_INT8 = 1, T_UINT16 = 2, T_INT16 = 3,
            T_UINT32 = 4, T_INT32 = 5, T_FLOAT32 = 6, T_BOOL = 7, T_STRING = 8,
            T_ARRAY = 9, T_UINT64 = 10, T_INT64 = 11, T_FLOAT64 = 12;

    /**
     * Strings and arrays are variable-length and have no entry here; callers handle them before
     * asking for a size.
     */
    private static int fixedSize(int type) {
        switch (type) {
            case T_UINT8:
            case T_INT8:
            case T_BOOL: return 1;
            case T_UINT16:
            case T_INT16: return 2;
            case T_UINT32:
            case T_INT32:
            case T_FLOAT32: return 4;
            case T_UINT64:
            case T_INT64:
            case T_FLOAT64: return 8;
            default: throw new IllegalArgumentException("no fixed size for type " + type);
        }
    }

    // --- in-memory reader --------------------------------------------------

    private static class Reader {
        final byte[] data;
        int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        byte[] take(int n) throws GgufException {
            // A negative length or a read past the buffer end means the file, or the capped head,
            // ends too early.
            if (n < 0 || pos + n > data.length) throw new GgufException("truncated GGUF");
            byte[] out = new byte[n];
            System.arraycopy(data, pos, out, 0, n);
            pos += n;
            return out;
        }

        int u32() throws GgufException {
            byte[] b = take(4);
            // Little-endian; the int is signed, so values of 2^31 and up come back negative unless
            // the caller zero-extends.
            return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
        }

        long u64() throws GgufException {
            byte[] b = take(8);
            long v = 0;
            for (int i = 7; i >= 0; i--) v = (v << 8) | (b[i] & 0xFFL);
            return v;
        }

        String string() throws GgufException {
            long n = u64();
            // Java strings and arrays are int-indexed, so longer lengths are rejected before the
            // cast could wrap them.
            if (n > Integer.MAX_VALUE) throw new GgufException("string too long");
            return new String(take((int) n), StandardCharsets.UTF_8);
        }
    }

    private static void skipValue(Reader r, int type) throws GgufException {
        if (type == T_STRING) {
            long n = r.u64();
            if (n > Integer.MAX_VALUE) throw new GgufException("string too long");
            r.take((int) n);
        } else if (type == T_ARRAY) {
            int et = r.u32();
            long n = r.u64();
            if (n > Integer.MAX_VALUE) throw new GgufException("array too long");
            if (et == T_STRING) {
                // Each string element carries its own u64 length, so string arrays are walked one
                // element at a time.
                for (long i = 0; i < n; i++) {
                    long sn = r.u64();
                    if (sn > Integer.MAX_VALUE) throw new GgufException("string too long");
                    r.take((int) sn);
                }
            } else {
                // Fixed-width arrays are skipped in one take: 1000 float32 elements are 4000
                // bytes.
                long need = fixedSize(et) * n;
                if (need > Integer.MAX_VALUE) throw new GgufException("array too long");
                r.take((int) need);
            }
        } else {
            r.take(fixedSize(type));
        }
    }

    /**
     * Returns a GGUF file's string-typed key-value metadata pairs. Non-string
     * values are skipped, not returned.
     */
    public static Map<String, String> readStringKvs(File file) throws IOException {
        // Only the first 64 MiB is read; metadata running past that fails as truncated.
        byte[] head = readHead(file, 64 * 1024 * 1024);
        checkHeader(head);
        Reader r = new Reader(head);
        r.pos = 4; // magic already validated by checkHeader
        r.u32(); // version
        r.u64(); // tensor count
        long kvCount = r.u64();

        Map<String, String> out = new LinkedHashMap<>();
        for (long i = 0; i < kvCount; i++) {
            String key = r.string();
            int type = r.u32();
            String s = readValue(r, type);
            // A repeated key overwrites the earlier value but keeps the first insertion position.
            if (s != null) out.put(key, s);
        }
        return out;
    }

    /** Returns the stamped base-model id, or null if this file was never stamped or is unreadable. */
    public static String readStamp(File file) {
        try {
            // Any failure, including not-GGUF or truncated input, maps to null, the same as
            // unstamped.
            return readStringKvs(file).get(STAMP_KEY);
        } catch (Exception e) {
            return null;
        }
    }

    // --- numeric reader -----------------------------------------------------

    /**
     * Reads an integer-typed scalar value widened into a {@code long}, or
     * consumes the value and returns null if it is not an integer type.
     */
    private static Long readLongValue(Reader r, int type) throws GgufException {
        switch (type) {
            case T_UINT8:
                return (long) (r.take(1)[0] & 0xFF);
            case T_INT8:
                return (long) r.take(1)[0];
            case T_UINT16: {
                byte[] b = r.take(2);
                return (long) ((b[0] & 0xFF) | ((b[1] & 0xFF) << 8));
            }
            case T_INT16: {
                byte[] b = r.take(2);
                // The short cast sign-extends 16 bits: 0xFFFF reads as -1, while UINT16 reads it
                // as 65535.
                return (long) (short) ((b[0] & 0xFF) | ((b[1] & 0xFF) << 8));
            }
            case T_UINT32:
                return ((long) r.u32()) & 0xFFFFFFFFL; // zero-extend
            case T_INT32:
                return (long) r.u32(); // u32() already returns a signed int, widens to long correctly
            case T_UINT64:
            case T_INT64:
                // UINT64 values of 2^63 and up come back negative; readBlockCount's v <= 0 check
                // rejects them.
                return r.u64();
            default:
                // Non-integer values must still be consumed so the reader lands on the next key.
                skipValue(r, type); // consume, return null
                return null;
        }
    }

    /** Returns a GGUF file's integer-typed scalar value for {@code key}, or null. */
    public static Long readIntKv(File file, String key) throws IOException {
        byte[] head = readHead(file, 64 * 1024 * 1024);
        checkHeader(head);
        Reader r = new Reader(head);
        r.pos = 4;
        r.u32();
        r.u64();
        long kvCount = r.u64();
        for (long i = 0; i < kvCount; i++) {
            String k = r.string();
            int type = r.u32();
            Long v = readLongValue(r, type);
            // The first integer-typed entry with a matching key wins; a same-named non-integer
            // entry is skipped and scanning goes on.
            if (v != null && key.equals(k)) return v;
        }
        return null;
    }

    private static String readValue(Reader r, int type) throws GgufException {
        if (type == T_STRING) return r.string();
        skipValue(r, type);
        return null;
    }

    private static byte[] readHead(File file, int max) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            long len = raf.length();
            int n = (int) Math.min(len, max);
            byte[] buf = new byte[n];
            raf.readFully(buf);
            return buf;
        } finally {
            raf.close();
        }
    }

    private static void checkHeader(byte[] head) throws GgufException {
        // 24 bytes covers magic, version and the two u64 counts that every caller reads next.
        if (head.length < 24 || head[0] != 'G' || head[1] != 'G' || head[2] != 'U' || head[3] != 'F') {
            throw new GgufException("not a GGUF file");
        }
        Reader r = new Reader(head);
        r.pos = 4;
        int version = r.u32();
        if (version < 2) throw new GgufException("unsupported GGUF version " + version);
    }

    /**
     * Returns a GGUF file's block (transformer layer) count,
     * {@code "{general.architecture}.block_count"}'s payload -- -1 if absent
     * or unreadable.
     */
    public static int readBlockCount(File file) {
        try {
            String arch = readStringKvs(file).get("general.architecture");
            // The key is architecture-prefixed: arch "llama" looks up "llama.block_count".
            if (arch == null || arch.length() == 0) return -1;
            Long v = readIntKv(file, arch + ".block_count");
            // Zero, negative and values beyond int range all map to -1.
            if (v == null || v <= 0 || v > Integer.MAX_VALUE) return -1;
            return v.intValue();
        } catch (Exception e) {
            return -1; // missing value is not fatal
        }
    }

    // --- reader/writer --------------------------------------------------------

    private static class Layout {
        int version;
        long tensorCount;

        long kvCount;
        /**
         * Default used when general.alignment is absent.
         */
        int alignment = 32;
        // Raw bytes of each existing {key, value} KV entry, exactly as found
        // on disk, preserved verbatim by stamp().
        List<byte[]> kvRaw = new ArrayList<>();
        List<String> kvKeys = new ArrayList<>(); // parallel to kvRaw, for stamp()'s dedup pass
        byte[] infosRaw;
        int origMetaLen; // [0, origMetaLen) = header + KVs + tensor infos, before padding
    }

    private static int alignUp(int offset, int align) {
        int rem = offset % align;
        // alignUp(1000, 32) is 1024; 1024 stays 1024.
        return rem == 0 ? offset : offset + (align - rem);
    }

    /** Parses header + KV table + tensor-info table out of a full in-memory copy of the file. */
    private static Layout parseLayout(byte[] data) throws GgufException {
        checkHeader(data);
        Reader r = new Reader(data);
        r.pos = 4;
        Layout l = new Layout();
        l.version = r.u32();
        l.tensorCount = r.u64();
        l.kvCount = r.u64();
        for (long i = 0; i < l.kvCount; i++) {
            int start = r.pos;
            String key = r.string();
            int type = r.u32();
            readValue(r, type);
            // The raw copy spans key length, key, type and value, so the entry can be re-emitted
            // byte for byte.
            byte[] raw = new byte[r.pos - start];
            System.arraycopy(data, start, raw, 0, raw.length);
            l.kvRaw.add(raw);
            l.kvKeys.add(key);
            // Only a UINT32 alignment is honored; any other type leaves the default 32. Its value
            // is the last 4 bytes of the raw entry.
            if ("general.alignment".equals(key) && type == T_UINT32) {
                byte[] vbytes = new byte[4];
                System.arraycopy(raw, raw.length - 4, vbytes, 0, 4);
                // used for where the metadata->data section boundary sits
                l.alignment = new Reader(vbytes).u32();
            }
        }
        int infosStart = r.pos;
        for (long i = 0; i < l.tensorCount; i++) {
            r.string(); // name
            int nDims = r.u32();
            // Each dimension is a u64, 8 bytes.
            r.take(nDims * 8); // dims[]
            r.u32(); // type
            r.u64(); // offset
        }
        l.infosRaw = new byte[r.pos - infosStart];
        System.arraycopy(data, infosStart, l.infosRaw, 0, l.infosRaw.length);

        // Header + KV bytes + tensor-info bytes, without padding -- this is
        // where the original header block ends and the original padding begins.
        int kvBytes = 24; // magic(4) + version(4) + tensor count(8) + kv count(8)
        // Two entries of 40 and 60 bytes plus 300 bytes of tensor infos give origMetaLen 24 + 100
        // + 300 = 424.
        for (byte[] raw : l.kvRaw) kvBytes += raw.length;
        l.origMetaLen = kvBytes + l.infosRaw.length;
        return l;
    }

    private static byte[] u64Bytes(long v) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (v & 0xFF);
            v >>= 8;
        }
        return b;
    }

    private static byte[] u32Bytes(int v) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (v & 0xFF);
            v >>= 8;
        }
        return b;
    }

    /**
     * Stamps {@code file} with {@code osm.base_model_id = baseId} in place.
     *
     * @return true if the file was (re)written, false if it already carried exactly this stamp
     *         (skipping the rewrite entirely).
     */
    public static boolean stamp(File file, String baseId) throws IOException {
        if (baseId == null) throw new IllegalArgumentException("baseId is null");
        // An identical stamp skips the rewrite; an unreadable file yields null here and then fails
        // in parseLayout.
        if (baseId.equals(readStamp(file))) return false;

        long length = file.length();
        // The whole file is buffered in memory along with a rebuilt metadata copy, hence the 512
        // MiB cap.
        if (length > (long) 512 * 1024 * 1024) {
            throw new GgufException("file too large to stamp in memory: " + length);
        }
        byte[] data = Files.readAllBytes(file.toPath());
        Layout l = parseLayout(data);

        // Tensor data begins at the old padded boundary; everything before it is rebuilt,
        // everything from it on is copied unchanged.
        int paddedOldLen = alignUp(l.origMetaLen, l.alignment);

        byte[] keyBytes = STAMP_KEY.getBytes(StandardCharsets.UTF_8);
        byte[] valBytes = baseId.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream kv = new ByteArrayOutputStream();
        kv.write(u64Bytes(keyBytes.length));
        kv.write(keyBytes);
        kv.write(u32Bytes(T_STRING));
        kv.write(u64Bytes(valBytes.length));
        kv.write(valBytes);

        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        meta.write(new byte[]{'G', 'G', 'U', 'F'});
        meta.write(u32Bytes(l.version));
        meta.write(u64Bytes(l.tensorCount));
        int kept = 0;
        ByteArrayOutputStream keptKvs = new ByteArrayOutputStream();
        for (int i = 0; i < l.kvRaw.size(); i++) {
            // Dropping any existing stamp leaves exactly one STAMP_KEY entry after the rewrite.
            if (STAMP_KEY.equals(l.kvKeys.get(i))) continue; // drop an existing stamp for a different id
            keptKvs.write(l.kvRaw.get(i));
            kept++;
        }
        // Count is kept entries plus the new stamp: 10 entries including an old stamp write 10, 10
        // without one write 11.
        meta.write(u64Bytes(kept + 1));
        meta.write(keptKvs.toByteArray());
        meta.write(kv.toByteArray());
        // Tensor-info bytes are copied verbatim: their offsets are relative to the data section
        // start, so they stay valid when the metadata block changes size.
        meta.write(l.infosRaw);

        byte[] metaBuf = meta.toByteArray();
        int newPaddedLen = alignUp(metaBuf.length, l.alignment);
        // Zero padding up to the next alignment boundary keeps tensor data aligned; a 1000-byte
        // metaBuf with alignment 32 gets 24 pad bytes.
        byte[] pad = new byte[newPaddedLen - metaBuf.length];

        // The temp file sits in the same directory so the move stays on one filesystem and can be
        // atomic.
        File tmp = new File(file.getParentFile(), file.getName() + ".stamp.tmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        try {
            fos.write(metaBuf);
            fos.write(pad);
            fos.write(data, paddedOldLen, data.length - paddedOldLen); // tensor data, verbatim
        } finally {
            fos.close();
        }

        try {
            // Atomic replace lets readers see either the old or the new file; where unsupported, a
            // plain replace is used.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // Re-reading checks that the written file parses and carries this exact stamp.
        if (!baseId.equals(readStamp(file))) {
            throw new GgufException("stamp did not survive the rewrite of " + file);
        }
        return true;
    }
}
