/*
 * Runs a background thread that asks the coordinator for shard assignments every 30 seconds and
 * stores each one as a verified file under the app's shardstore directory. pollOnce checks each
 * assignment against the JSON index and the file on disk. It re-reports held shards that are not
 * yet acknowledged, refuses shards that exceed the pledged budget or free space, and passes the
 * rest to fetch. fetch streams the byte range into a .part file, pausing while the serving check
 * reports true. It then checks length and SHA-256, renames the file into place, records it in the
 * index and reports it.
 */
package com.zalralix.node;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalralix.node.p2p.Hashes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Polls the coordinator for shard assignments, downloads each assigned
// byte range over HTTP, verifies its length and SHA-256 and records held
// shards in a local index that is reported back to the coordinator.
public class ShardAgent {
  private static final String INDEX_FILE = "index.json";
  /**
   * Read buffer size for shard downloads; the serving check runs between reads of up to this many
   * bytes.
   */
  private static final int CHUNK_BYTES = 256 * 1024;

  private final File root;
  private final File indexPath;
  private final SharedPreferences prefs;
  private final ServingCheck servingCheck;
  private volatile boolean running = false;
  private volatile Thread thread;
  // true while a shard's bytes are being streamed in.
  volatile boolean downloading = false;

  /**
   * Callback checked before a download and between reads; while it returns true, the download
   * waits in 200 ms steps.
   */
  public interface ServingCheck { boolean serving(); }

  public ShardAgent(Context ctx, ServingCheck servingCheck) {
    root = new File(ctx.getFilesDir(), "shardstore");
    root.mkdirs();
    indexPath = new File(root, INDEX_FILE);
    prefs = ctx.getSharedPreferences("osm_node", Context.MODE_PRIVATE);
    // A null check is replaced by one that never reports serving, so downloads never wait.
    this.servingCheck =
      servingCheck != null ? servingCheck : new ServingCheck() {
        public boolean serving() { return false; }
      };
  }

  /**
   * A second call while running does nothing; being synchronized with stop() keeps the flag and
   * thread field consistent.
   */
  public synchronized void start() {
    if (running) return;
    running = true;
    thread = new Thread(new Runnable() {
      public void run() { loop(); }
    }, "osm-shard-agent");
    thread.start();
  }

  /**
   * The interrupt breaks the old thread out of its sleeps; it then exits because live() is false
   * for it.
   */
  public synchronized void stop() {
    running = false;
    if (thread != null) thread.interrupt();
  }

  public boolean isRunning() { return running; }

  // False for a thread that a stop() and a new start() have replaced.
  private boolean live() { return running && thread == Thread.currentThread(); }

  public static final long POLL_INTERVAL_MS = 30000L;

  /**
   * A failing poll is recorded in lastError and the log and does not end the loop.
   */
  private void loop() {
    while (live()) {
      try {
        pollOnce();
      } catch (Exception e) {
        lastError = String.valueOf(e);
        log("poll failed: " + e);
      }
      // The 30 s wait is taken in 250 ms slices, so a cleared running flag ends the loop within
      // one slice instead of after the full interval; an interrupt ends it at once.
      long waitUntil = System.currentTimeMillis() + POLL_INTERVAL_MS;
      while (live() && System.currentTimeMillis() < waitUntil) {
        try {
          Thread.sleep(250L);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  /**
   * Text of the most recent poll exception; nothing here clears it after a later successful poll.
   */
  volatile String lastError = null;
  private final List<String> logLines = new ArrayList<String>();

  /**
   * Trims from the front under the list's monitor, so after a 51st message the oldest is gone and
   * 50 remain.
   */
  private void log(String s) {
    synchronized (logLines) {
      logLines.add(s);
      while (logLines.size() > 50) logLines.remove(0);
    }
  }

  // index.json shape: {"held": {"<deployment_id>/<file_idx>_<shard_idx>":
  //   {"deployment_id", "file_idx", "shard_idx", "sha256", "size",
  //    "model_id", "file_name", "reported": bool}}}
  // "reported" tracks whether the coordinator has acknowledged this
  // entry -- a failed report is retried on the next poll.
  private JSONObject loadIndex() {
    // A missing file, unparsable JSON or a document without a "held" object all fall through to an
    // empty index, so the agent then treats itself as holding nothing.
    try {
      InputStream in = new FileInputStream(indexPath);
      try {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        JSONObject obj = new JSONObject(sb.toString());
        if (obj.optJSONObject("held") != null) return obj;
      } finally {
        in.close();
      }
    } catch (Exception ignored) {
    }
    JSONObject fresh = new JSONObject();
    try {
      fresh.put("held", new JSONObject());
    } catch (Exception ignored) {
    }
    return fresh;
  }

  private void saveIndex(JSONObject index) {
    try {
      // Writing a temporary file and renaming it onto index.json means a failed write leaves the
      // previous index untouched.
      File tmp = new File(root, INDEX_FILE + ".tmp");
      FileOutputStream out = new FileOutputStream(tmp);
      try {
        out.write(index.toString().getBytes("UTF-8"));
      } finally {
        out.close();
      }
      tmp.renameTo(indexPath);
    } catch (Exception e) {
      log("index save failed: " + e);
    }
  }

  /**
   * Builds root/deploymentId/fileIdx_shardIdx.bin; for example, file 2, shard 5 of deployment d
   * gives shardstore/d/2_5.bin.
   */
  private File shardFile(String deploymentId, int fileIdx, int shardIdx) {
    File dir = new File(root, deploymentId);
    try {
      String base = root.getCanonicalPath();
      String dirPath = dir.getCanonicalPath();
      // Canonical paths are compared, so an id such as ../other that resolves outside the store
      // throws instead of becoming a directory.
      if (!dirPath.equals(base) && !dirPath.startsWith(base + File.separator)) {
        throw new IllegalArgumentException("deployment id outside shard store: " + deploymentId);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("cannot resolve shard path: " + e);
    }
    return new File(dir, ShardPlan.fileName(fileIdx, shardIdx));
  }

  /**
   * An entry counts only if its file exists with exactly the recorded size; a deleted or truncated
   * file gives null, so the shard is evaluated again.
   */
  private JSONObject heldEntry(JSONObject index, JSONObject assignment) throws Exception {
    JSONObject held = index.getJSONObject("held");
    String deploymentId = assignment.getString("deployment_id");
    int fileIdx = assignment.getInt("file_idx");
    int shardIdx = assignment.getInt("shard_idx");
    JSONObject entry = held.optJSONObject(ShardPlan.key(deploymentId, fileIdx, shardIdx));
    if (entry == null) return null;
    File f = shardFile(deploymentId, fileIdx, shardIdx);
    if (!f.isFile() || f.length() != entry.optLong("size", -1L)) return null;
    return entry;
  }

  /**
   * Sums the real lengths of indexed files rather than their recorded sizes. An entry missing a
   * field throws, which ends the sum with the total so far.
   */
  long storedBytes(JSONObject index) {
    long total = 0;
    try {
      JSONObject held = index.getJSONObject("held");
      Iterator<String> it = held.keys();
      while (it.hasNext()) {
        JSONObject entry = held.optJSONObject(it.next());
        if (entry == null) continue;
        File f =
          shardFile(
            entry.getString("deployment_id"),
            entry.getInt("file_idx"),
            entry.getInt("shard_idx"));
        if (f.isFile()) total += f.length();
      }
    } catch (Exception ignored) {
    }
    return total;
  }

  /**
   * Passes the stored gigabyte setting, 10.0 when unset, through Contribution.clampDiskGb and
   * diskTargetBytes.
   */
  long pledgeBytes() {
    return Contribution.diskTargetBytes(
      Contribution.clampDiskGb(prefs.getFloat("contribution_disk_gb", 10.0F)));
  }

  private String http(String method, String path, JSONObject body) throws Exception {
    String nodeId = prefs.getString("node_id", null);
    String token = prefs.getString("token", null);
    // Throws before any connection when registration data is missing from preferences.
    if (nodeId == null || token == null) throw new Exception("node not registered");
    URL url = new URL(NodeService.coordinatorBase(prefs) + path);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod(method);
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(60000);
    conn.setRequestProperty("User-Agent", "OSMNode/2.20 Android ShardAgent");
    conn.setRequestProperty("X-Node-Id", nodeId);
    conn.setRequestProperty("X-Node-Token", token);
    if (body != null) {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      OutputStream out = conn.getOutputStream();
      out.write(body.toString().getBytes("UTF-8"));
      out.close();
    }
    int code = conn.getResponseCode();
    // For non-2xx codes the error stream is read so the thrown message carries the body; with no
    // stream at all, only the status code is reported.
    InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
    if (stream == null) throw new Exception("HTTP " + code);
    BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = r.readLine()) != null) sb.append(line);
    r.close();
    if (code < 200 || code >= 300) throw new Exception("HTTP " + code + ": " + sb);
    return sb.toString();
  }

  // -- coordinator calls ----------------------------------------------

  private JSONObject reportHeld(JSONObject assignment, String sha256, long size) throws Exception {
    JSONObject body = new JSONObject();
    body.put("deployment_id", assignment.getString("deployment_id"));
    body.put("file_idx", assignment.getInt("file_idx"));
    body.put("shard_idx", assignment.getInt("shard_idx"));
    body.put("sha256", sha256);
    body.put("size", size);
    return new JSONObject(http("POST", "/node/shards/held", body));
  }

  /**
   * Failures are only logged and nothing is stored, so the same assignment is checked and reported
   * again on the next poll.
   */
  private void reportUnfulfillable(JSONObject assignment, String reason) {
    try {
      JSONObject body = new JSONObject();
      body.put("deployment_id", assignment.getString("deployment_id"));
      body.put("file_idx", assignment.getInt("file_idx"));
      body.put("shard_idx", assignment.getInt("shard_idx"));
      body.put("reason", reason);
      http("POST", "/node/shards/unfulfillable", body);
    } catch (Exception e) {
      log("unfulfillable report failed: " + e);
    }
  }

  /**
   * Returns false when stopped or interrupted, and ends with live(), so any thread other than the
   * current agent thread gets false.
   */
  private boolean waitNotServing() {
    while (servingCheck.serving()) {
      if (!live()) return false;
      try {
        Thread.sleep(200L);
      } catch (InterruptedException e) {
        return false;
      }
    }
    return live();
  }

  /**
   * Returns how many shards were downloaded and acknowledged in this poll; held, skipped or
   * refused assignments are not counted.
   */
  public int pollOnce() throws Exception {
    JSONObject resp = new JSONObject(http("GET", "/node/shards", null));
    JSONArray assignments = resp.optJSONArray("assignments");
    if (assignments == null) return 0;
    int fetched = 0;
    JSONObject index = loadIndex();
    for (int i = 0; i < assignments.length(); i++) {
      // Stops between assignments once the agent is stopped or replaced; before any start() the
      // thread field is null and this check is skipped.
      if (thread != null && !live()) break;
      JSONObject assignment = assignments.optJSONObject(i);
      if (assignment == null) continue;
      try {
        JSONObject already = heldEntry(index, assignment);
        if (already != null) {
          // A held shard whose earlier report failed is reported here; the flag is saved only on
          // success.
          if (!already.optBoolean("reported", false)) {
            try {
              reportHeld(assignment, already.getString("sha256"), already.getLong("size"));
              already.put("reported", true);
              saveIndex(index);
            } catch (Exception e) {
              log("held re-report failed: " + e);
            }
          }
          continue;
        }
        long shardSize = assignment.optLong("size", 0);
        // Assignments with a missing or non-positive size are skipped without a report.
        if (shardSize <= 0) continue;
        long storageFree = root.getUsableSpace();
        ShardPlan.Decision decision =
          ShardPlan.decide(false, storedBytes(index), pledgeBytes(), shardSize, storageFree);
        if (decision == ShardPlan.Decision.UNFULFILLABLE_PLEDGE) {
          reportUnfulfillable(assignment, "pledge");
          log("unfulfillable (pledge): " + ShardPlan.key(assignment.getString("deployment_id"), assignment.getInt("file_idx"), assignment.getInt("shard_idx")));
          continue;
        }
        if (decision == ShardPlan.Decision.UNFULFILLABLE_DISK) {
          reportUnfulfillable(assignment, "disk");
          log("unfulfillable (disk): " + ShardPlan.key(assignment.getString("deployment_id"), assignment.getInt("file_idx"), assignment.getInt("shard_idx")));
          continue;
        }
        boolean didFetch = fetch(assignment, index);
        if (didFetch) {
          fetched++;
          index = loadIndex();
        }
      } catch (Exception e) {
        log("assignment failed: " + e);
      }
    }
    return fetched;
  }

  /**
   * False covers a stop, a failed or rejected download, and a failed report; in the last case the
   * shard is already indexed as unreported.
   */
  private boolean fetch(JSONObject assignment, JSONObject index) throws Exception {
    if (!waitNotServing()) return false;
    String deploymentId = assignment.getString("deployment_id");
    int fileIdx = assignment.getInt("file_idx");
    int shardIdx = assignment.getInt("shard_idx");
    File target = shardFile(deploymentId, fileIdx, shardIdx);
    target.getParentFile().mkdirs();
    // The final name appears only after the length and hash checks pass.
    File part = new File(target.getAbsolutePath() + ".part");
    long offset = assignment.optLong("offset", 0);
    long shardSize = assignment.optLong("size", 0);

    URL url = new URL(assignment.getString("url"));
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(60000);
    conn.setRequestProperty("User-Agent", "OSMNode/2.20 Android ShardAgent");
    // The end offset is inclusive: offset 1000 with size 500 requests bytes=1000-1499.
    conn.setRequestProperty("Range", ShardPlan.rangeHeader(offset, shardSize));

    MessageDigest sha = Hashes.newDigest();
    long bytes = 0;
    downloading = true;
    try {
      InputStream in = conn.getInputStream();
      FileOutputStream out = new FileOutputStream(part);
      try {
        byte[] buf = new byte[CHUNK_BYTES];
        while (true) {
          // A stop here returns through the finally blocks without deleting the .part file, which
          // the next attempt's FileOutputStream truncates.
          if (!waitNotServing()) return false;
          int n = in.read(buf);
          if (n == -1) break;
          out.write(buf, 0, n);
          sha.update(buf, 0, n);
          bytes += n;
        }
      } finally {
        out.close();
        in.close();
      }
    } catch (Exception e) {
      // A failed transfer drops its partial file.
      log("download failed for " + ShardPlan.key(deploymentId, fileIdx, shardIdx) + ": " + e);
      part.delete();
      return false;
    } finally {
      downloading = false;
    }

    // A server that ignores Range and sends the whole file yields too many bytes and is rejected
    // here.
    if (!ShardPlan.lengthOk(bytes, shardSize)) {
      log("short/long download for " + ShardPlan.key(deploymentId, fileIdx, shardIdx) + ": got " + bytes + " of " + shardSize + " bytes");
      part.delete();
      return false;
    }
    String gotHex = Hashes.hex(sha.digest());
    // Without an expected hash only the length is checked; the computed hash is what gets recorded
    // and reported.
    String expectedSha = assignment.optString("sha256", null);
    if (!ShardPlan.shaMatches(expectedSha, gotHex)) {
      log("shard sha mismatch for " + ShardPlan.key(deploymentId, fileIdx, shardIdx) + ": expected " + expectedSha + " got " + gotHex);
      part.delete();
      return false;
    }
    part.renameTo(target);

    JSONObject held = index.getJSONObject("held");
    JSONObject entry = new JSONObject();
    entry.put("deployment_id", deploymentId);
    entry.put("file_idx", fileIdx);
    entry.put("shard_idx", shardIdx);
    entry.put("sha256", gotHex);
    entry.put("size", shardSize);
    entry.put("model_id", assignment.optString("model_id", ""));
    entry.put("file_name", assignment.optString("file_name", ""));
    // Saved as unreported first so that, if the report fails, pollOnce finds it through heldEntry
    // and retries.
    entry.put("reported", false);
    held.put(ShardPlan.key(deploymentId, fileIdx, shardIdx), entry);
    saveIndex(index);

    try {
      reportHeld(assignment, gotHex, shardSize);
      entry.put("reported", true);
      saveIndex(index);
    } catch (Exception e) {
      log("held report failed (will retry): " + e);
      // The shard stays stored but is left out of pollOnce's count.
      return false;
    }
    return true;
  }
}
