/*
 * Covers the custom model registry and its helpers: saving and loading entries as JSON, lookup by
 * id and by hash, making safe and unique file names, checking the GGUF magic, and making and
 * recognising custom ids. Loading is lenient and returns an empty list or skips entries rather
 * than failing.
 */
package com.zalralix.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomModelsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two distinct 64-character hex digests, so lookups by hash and id prefixes can tell the
     * entries apart.
     */
    private static final String SHA_A =
            "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String SHA_B =
            "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210";

    @Test
    public void registryRoundTripsAndSkipsBrokenEntries() throws Exception {
        File reg = new File(tmp.getRoot(), "custom_models.json");
        // A registry file that does not exist yet loads as an empty list.
        assertTrue(CustomModels.load(reg).isEmpty());
        List<CustomModels.Entry> entries = new ArrayList<>();
        // The quoted name tests JSON escaping, and 5,000,000,000 bytes is above the int range, so
        // the size must survive as a long.
        entries.add(new CustomModels.Entry("custom:a:0123456789ab", "A \"quoted\"", "A.gguf", SHA_A,
                5_000_000_000L, "huggingface:org/repo", "https://huggingface.co/org/repo/a.gguf"));
        entries.add(new CustomModels.Entry("custom:b:fedcba987654", "B", "B.gguf", SHA_B, 4, "file", null));
        CustomModels.save(reg, entries);

        List<CustomModels.Entry> back = CustomModels.load(reg);
        assertEquals(2, back.size());
        CustomModels.Entry a = back.get(0);
        assertEquals("custom:a:0123456789ab", a.id);
        assertEquals("A \"quoted\"", a.name);
        assertEquals("A.gguf", a.fileName);
        assertEquals(SHA_A, a.sha256);
        assertEquals(5_000_000_000L, a.sizeBytes);
        assertEquals("huggingface:org/repo", a.source);
        assertEquals("https://huggingface.co/org/repo/a.gguf", a.url);
        // A null URL is saved and read back as null, not as an empty or "null" string.
        assertNull(back.get(1).url);
        back.add(a); // the loaded list may be changed by the caller

        // The entry with only an id is skipped while the one with a file name is kept, giving a
        // size of 1.
        Files.write(reg.toPath(), "{\"models\":[{\"id\":\"x\"},{\"id\":\"y\",\"file_name\":\"y.gguf\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(1, CustomModels.load(reg).size());
        Files.write(reg.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        // Malformed JSON loads as empty instead of throwing.
        assertTrue(CustomModels.load(reg).isEmpty());
    }

    @Test
    public void findsByIdAndHash() {
        CustomModels.Entry a = new CustomModels.Entry("custom:a:0123456789ab", "A", "A.gguf", SHA_A, 1, null, null);
        CustomModels.Entry b = new CustomModels.Entry("custom:b:fedcba987654", "B", "B.gguf", SHA_B, 1, null, null);
        List<CustomModels.Entry> list = Arrays.asList(a, b);
        assertSame(b, CustomModels.find(list, "custom:b:fedcba987654"));
        assertNull(CustomModels.find(list, "custom:c:000000000000"));
        // A null id or hash finds nothing rather than throwing.
        assertNull(CustomModels.find(list, null));
        assertSame(a, CustomModels.findBySha(list, SHA_A));
        // A hash that differs in any digit does not match.
        assertNull(CustomModels.findBySha(list, SHA_A.replace('0', '1')));
        assertNull(CustomModels.findBySha(list, null));
    }

    @Test
    public void fileNamesAreSafeAndUnique() {
        Set<String> taken = new HashSet<>(Arrays.asList("My_Model.gguf", "My_Model-2.gguf"));
        // Spaces become underscores, and since the base name and "-2" are taken, the next free
        // suffix "-3" is used.
        assertEquals("My_Model-3.gguf", CustomModels.uniqueFileName("My Model.gguf", taken));
        // The extension is normalised to lower-case .gguf.
        assertEquals("My_Model.gguf", CustomModels.uniqueFileName("My_Model.GGUF", new HashSet<String>()));
        // Directory parts are dropped and .gguf is added, so a path cannot leave the models
        // folder.
        assertEquals("evil.gguf", CustomModels.uniqueFileName("../../dir/evil", taken));
        // Windows separators count as directory breaks too, and leading dots are stripped from the
        // name.
        assertEquals("x.gguf", CustomModels.uniqueFileName("C:\\models\\..x.gguf", taken));
        assertEquals("model.gguf", CustomModels.uniqueFileName(null, taken));
        // A null name, or one that is empty after stripping, falls back to "model.gguf".
        assertEquals("model.gguf", CustomModels.uniqueFileName("...", taken));
    }

    @Test
    public void ggufMagicIsChecked() throws Exception {
        File good = tmp.newFile("good.bin");
        // The file starts with the four magic bytes followed by a version number.
        Files.write(good.toPath(), new byte[] {'G', 'G', 'U', 'F', 3, 0, 0, 0});
        File bad = tmp.newFile("bad.bin");
        Files.write(bad.toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
        File shortFile = tmp.newFile("short.bin");
        Files.write(shortFile.toPath(), new byte[] {'G', 'G'});
        assertTrue(CustomModels.isGgufFile(good));
        assertFalse(CustomModels.isGgufFile(bad));
        // A file shorter than the magic, a missing file and a directory all report false instead
        // of throwing.
        assertFalse(CustomModels.isGgufFile(shortFile));
        assertFalse(CustomModels.isGgufFile(new File(tmp.getRoot(), "missing")));
        assertFalse(CustomModels.isGgufFile(tmp.getRoot()));
    }

    @Test
    public void onlyMadeIdsAreCustom() {
        String id = CustomModels.makeId("My Model (Q4)!", SHA_A);
        // The id is "custom:", a lower-case slug with punctuation runs turned into hyphens and
        // trimmed at the ends, then the first 12 hex digits of the hash.
        assertEquals("custom:my-model-q4:0123456789ab", id);
        assertTrue(CustomModels.isCustomId(id));
        // Even an empty display name yields a recognised custom id.
        assertTrue(CustomModels.isCustomId(CustomModels.makeId("", SHA_B)));
        // No built-in catalog id may be mistaken for a custom one.
        for (ModelStore.ChatModel m : ModelStore.catalog()) assertFalse(m.id, CustomModels.isCustomId(m.id));
        assertFalse(CustomModels.isCustomId(null));
        // Ids without a hash part, or with a hash part shorter than 12 digits, are not custom.
        assertFalse(CustomModels.isCustomId("custom:x"));
        assertFalse(CustomModels.isCustomId("custom:x:0123"));
    }
}
