/*
 * Runs ShardAgent against a FakeCoordinator, with the coordinator address, node id and token
 * seeded in the "osm_node" preferences. The first test hands out four assignments, of which only
 * one can succeed, and waits for the held report. It then checks the shard store directory and the
 * request log for exactly one file and one report. The second test parks the agent's first poll on
 * a latch, restarts the agent, and then releases the old poll with a reply that has work in it, to
 * show that the replaced thread ends without acting.
 */
package com.zalralix.node;

import android.app.Application;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ShardAgent's failed downloads: a short stream, a wrong SHA-256 and an HTTP error keep no file
 *  and report nothing held; a thread that a restart replaced does not carry on. */
@RunWith(RobolectricTestRunner.class)
public class ShardAgentErrorsTest {

    @Test
    public void shortMismatchedOrFailedDownloadsAreDroppedUnreported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeCoordinator coord = new FakeCoordinator();
        // Twenty bytes, of which good holds only the first 8, so a hash of good matches an 8-byte
        // range and a hash of the whole array does not.
        byte[] data = "0123456789abcdefghij".getBytes("UTF-8");
        byte[] good = Arrays.copyOfRange(data, 0, 8);
        coord.files.put("/f/a", data);
        coord.files.put("/f/short", data);
        // Listed in shortFiles, this path is the short-stream case. Assignment 1 pairs an 8-byte
        // range with the 20-byte hash, and assignment 2 names a path the fake has no file for.
        coord.shortFiles.add("/f/short");
        String u = coord.url() + "/f/";
        // Assignment 3 is the only one whose range and hash agree, so it alone should be kept and
        // reported.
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
        // Blocks until the agent posts its held list for node n1, so the checks below see the
        // state as of that report.
        String held = coord.await("POST /node/shards/held n1");
        agent.stop();
        coord.stop();
        assertTrue(held, held.contains("\"shard_idx\":3,"));
        File dir = new File(app.getFilesDir(), "shardstore/d1");
        // Only the file for assignment 3 may remain; a partial or mismatched download left on disk
        // would appear here as an extra name.
        assertEquals(Arrays.asList("0_3.bin"), Arrays.asList(dir.list()));
        assertArrayEquals(good, java.nio.file.Files.readAllBytes(new File(dir, "0_3.bin").toPath()));
        int reports = 0;
        // Counting every held post, not just the awaited one, would catch an extra report for a
        // failed shard.
        for (String s : coord.log) if (s.startsWith("POST /node/shards/held")) reports++;
        assertEquals(1, reports);
    }

    @Test
    public void aRestartEndsTheThreadStillWaitingOnTheCoordinator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeCoordinator coord = new FakeCoordinator();
        byte[] data = "0123456789".getBytes("UTF-8");
        coord.files.put("/f/a", data);
        CountDownLatch release = new CountDownLatch(1);
        // The fake holds the shard poll on this latch, so the agent's first thread stays parked
        // inside the request while the agent restarts.
        coord.holds.put("GET /node/shards", release);
        coord.replies.put("GET /node/shards", "{\"assignments\":[]}");
        coord.replies.put("POST /node/shards/held", "{\"ok\":true}");
        app.getSharedPreferences("osm_node", 0).edit().putString("coordinator", coord.url())
                .putString("node_id", "n1").putString("token", "t1").commit();
        // Any agent threads alive before this start are subtracted later, leaving only the thread
        // this start creates.
        Set<Thread> before = agentThreads();

        ShardAgent agent = new ShardAgent(app, null);
        agent.start();
        coord.await("GET /node/shards");
        Set<Thread> first = agentThreads();
        first.removeAll(before);
        // Stops and starts while the old thread still waits on its poll; the new start brings a
        // second thread and a second GET.
        agent.stop();
        agent.start();
        NodeServiceTest.until("the new thread's poll", () -> gets(coord) == 2);
        // The real assignment is swapped in before the release, so the old thread, if it carried
        // on, would have a shard to fetch and a held report to send.
        coord.replies.put("GET /node/shards", "{\"assignments\":["
                + NodeServiceTest.shard(0, coord.url() + "/f/a", 0, data.length, NodeServiceTest.sha(data)) + "]}");
        release.countDown();
        Thread old = first.iterator().next();
        // Gives the released thread up to ten seconds to end; the assertions then check that it
        // did and that it sent no further poll or report.
        old.join(10000);
        agent.stop();
        coord.stop();
        assertFalse(old.isAlive());
        assertEquals(2, gets(coord));
        assertFalse(coord.log.toString(), coord.log.toString().contains("POST /node/shards/held"));
    }

    /**
     * Picks out, by the agent's thread name, the matching threads among all live threads the JVM
     * reports.
     */
    private static Set<Thread> agentThreads() {
        Set<Thread> out = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("osm-shard-agent")) out.add(t);
        return out;
    }

    private static int gets(FakeCoordinator coord) {
        int n = 0;
        // Counts over an array copy of the log, because the agent's threads can still add requests
        // while until() polls this.
        for (String s : coord.log.toArray(new String[0])) if (s.startsWith("GET /node/shards")) n++;
        return n;
    }
}
