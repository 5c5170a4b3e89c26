/*
 * Checks the chat bridge end to end: a small GGUF built by GgufMetaTest opens and echoes the
 * prompt back, and a plain text file is refused when the bridge is created. The same GGUF's block
 * count also drives the GPU layer share that is read from the app's preferences.
 */
package com.zalralix.node;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chat on this phone through the chat engine stand-in: a GGUF opens and answers, any other file is refused. */
@RunWith(RobolectricTestRunner.class)
public class ChatBridgeTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void opensAGgufAnswersAndTakesGpuLayersFromItsBlockCount() throws Exception {
        // The model has 22 blocks, which is the count that gpuLayersFor works from later in this
        // test.
        File model = GgufMetaTest.gguf(tmp.newFile("m.gguf"), 22);
        ChatBridgeModel chat = new ChatBridgeModel(ChatBridge.create(model.getPath(), 2, 512), "tool manual");
        assertEquals("hello from the test", chat.reply("hello from the test"));
        chat.close();
        // A second close must not throw, so callers may close more than once.
        chat.close();

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("osm_node", 0);
        prefs.edit().putInt("contribution_gpu_pct", 50).apply();
        // A 50% GPU share of 22 blocks gives 11 offloaded layers.
        assertEquals(11, ChatBridge.gpuLayersFor(prefs, model));
    }

    @Test public void refusesAFileThatIsNotGguf() throws Exception {
        File notes = tmp.newFile("notes.txt");
        Files.write(notes.toPath(), "just text".getBytes("UTF-8"));
        try {
            ChatBridge.create(notes.getPath(), 2, 512);
            fail("opened a non-GGUF file");
        } catch (Exception e) {
            // The whole message is compared, including the "chat create failed: " prefix and the
            // file path.
            assertEquals("chat create failed: not a GGUF model: " + notes.getPath(), e.getMessage());
        }
    }
}
