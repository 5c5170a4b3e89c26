package com.zalralix.node;

import android.app.Application;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ShardAgent's failed downloads: a short stream, a wrong SHA-256 and an HTTP error keep no file
 *  and report nothing held. */
@RunWith(RobolectricTestRunner.class)
public class ShardAgentErrorsTest {

    @Test
    public void shortMismatchedOrFailedDownloadsAreDroppedUnreported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeCoordinator coord = new FakeCoordinator();
        byte[] data = "0123456789abcdefghij".getBytes("UTF-8");
        byte[] good = Arrays.copyOfRange(data, 0, 8);
        coord.files.put("/f/a", data);
        coord.files.put("/f/short", data);
        coord.shortFiles.add("/f/short");
        String u = coord.url() + "/f/";
        coord.replies.put("GET /node/shards", "{\"assignments\":["
                + NodeServiceTest.shard(0, u + "short", 0, 8, NodeServiceTest.sha(good)) + ","
                + NodeServiceTest.shard(1, u + "a", 0, 8, NodeServiceTest.sha(data)) + ","
                + NodeServiceTest.shard(2, u + "missing", 0, 8, "") + ","
                + NodeServiceTest.shard(3, u + "a", 0, 8, NodeServiceTest.sha(good)) + "]}");
        coord.replies.put("POST /node/shards/held", "{\"ok\":true}");
        app.getSharedPreferences("osm_node", 0).edit().putString("coordinator", coord.url())
                .putString("node_id", "n1").putString("token", "t1").commit();

        ShardAgent agent = new ShardAgent(app, null);
        agent.start();
        String held = coord.await("POST /node/shards/held n1");
        agent.stop();
        coord.stop();
        assertTrue(held, held.contains("\"shard_idx\":3,"));
        File dir = new File(app.getFilesDir(), "shardstore/d1");
        assertEquals(Arrays.asList("0_3.bin"), Arrays.asList(dir.list()));
        assertArrayEquals(good, java.nio.file.Files.readAllBytes(new File(dir, "0_3.bin").toPath()));
        int reports = 0;
        for (String s : coord.log) if (s.startsWith("POST /node/shards/held")) reports++;
        assertEquals(1, reports);
    }
}
