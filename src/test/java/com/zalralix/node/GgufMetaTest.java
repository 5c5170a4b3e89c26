/*
 * Builds a minimal GGUF v3 file by hand and checks GgufMeta against it. The checks cover reading
 * the block count, writing and replacing a stamp (after which the header, the KV count and the
 * aligned tensor data must still be right), and leaving a non-GGUF file unchanged with a typed
 * error. gguf is also used by ChatBridgeTest to make a loadable model.
 */
package com.zalralix.node;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GGUF metadata: the block count, a stamp written and read back, and a file that is not GGUF. */
public class GgufMetaTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A GGUF string is a little-endian uint64 byte length followed by the UTF-8 bytes.
     */
    private static void str(ByteBuffer b, String s) {
        byte[] v = s.getBytes(StandardCharsets.UTF_8);
        b.putLong(v.length).put(v);
    }

    /** A tiny GGUF v3: five KV pairs (string, uint32 alignment, string array, float32, uint32 block
     *  count), one tensor info, padding to 32 and 16 bytes of tensor data 1..16. */
    static File gguf(File f, int blocks) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // Header: magic, version 3, one tensor, five key-value pairs.
        b.put("GGUF".getBytes(StandardCharsets.US_ASCII)).putInt(3).putLong(1).putLong(5);
        // The value type codes are those of the GGUF format: 8 string, 4 uint32, 9 array (here of
        // 2 strings), 6 float32.
        str(b, "general.architecture"); b.putInt(8); str(b, "llama");
        str(b, "general.alignment"); b.putInt(4).putInt(32);
        str(b, "tokenizer.ggml.tokens"); b.putInt(9).putInt(8).putLong(2); str(b, "<s>"); str(b, "hi");
        str(b, "llama.rope.freq_base"); b.putInt(6).putFloat(10000f);
        str(b, "llama.block_count"); b.putInt(4).putInt(blocks);
        // Tensor info for "w": one dimension of 16, type 0, data offset 0.
        str(b, "w"); b.putInt(1).putLong(16).putInt(0).putLong(0);
        while (b.position() % 32 != 0) b.put((byte) 0);
        for (int i = 1; i <= 16; i++) b.put((byte) i);
        Files.write(f.toPath(), Arrays.copyOf(b.array(), b.position()));
        return f;
    }

    @Test public void blockCountAndStampSurviveARewrite() throws Exception {
        File f = gguf(tmp.newFile("m.gguf"), 22);
        assertEquals(22, GgufMeta.readBlockCount(f));
        assertNull(GgufMeta.readStamp(f));

        // stamp reports true when it changes the file and false when the same stamp is already
        // there.
        assertTrue(GgufMeta.stamp(f, "base-a"));
        assertTrue(GgufMeta.stamp(f, "base-bb"));
        assertFalse(GgufMeta.stamp(f, "base-bb"));
        assertEquals("base-bb", GgufMeta.readStamp(f));
        assertEquals(22, GgufMeta.readBlockCount(f));

        byte[] data = Files.readAllBytes(f.toPath());
        // One stamp replaced the other: 5 original pairs + 1.
        assertEquals(6, ByteBuffer.wrap(data, 16, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
        // Tensor data kept verbatim at an aligned offset.
        assertEquals(0, (data.length - 16) % 32);
        for (int i = 0; i < 16; i++) assertEquals(i + 1, data[data.length - 16 + i]);
    }

    @Test public void aFileThatIsNotGgufHasNoBlockCountNoStampAndCannotBeStamped() throws Exception {
        File f = tmp.newFile("notes.txt");
        // The text is long enough that it is judged by its bad magic, not rejected for being too
        // short.
        byte[] text = "Plain notes, long enough to pass the header length check.".getBytes(StandardCharsets.UTF_8);
        Files.write(f.toPath(), text);
        assertEquals(-1, GgufMeta.readBlockCount(f));
        assertNull(GgufMeta.readStamp(f));
        try {
            GgufMeta.stamp(f, "base-a");
            fail("stamped a non-GGUF file");
        } catch (GgufMeta.GgufException e) {
            assertEquals("not a GGUF file", e.getMessage());
        }
        // A refused stamp must leave the file byte for byte as it was.
        assertArrayEquals(text, Files.readAllBytes(f.toPath()));
    }
}
