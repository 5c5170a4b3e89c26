package com.zalralix.node;

import com.zalralix.node.p2p.Hashes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Reads the release manifest from the content host and downloads the APK it names.
 *
 * The manifest, at {@link #MANIFEST_URL}, is one JSON object: {"version": "2.21",
 * "version_code": 221, "url": "...apk", "sha256": "<64 hex>", "size": 12345678, "notes": "..."}.
 * A relative url is taken against the manifest's address.
 */
public final class UpdateClient {

    public static final String MANIFEST_URL = ModelStore.CONTENT_BASE_URL + "/app/latest.json";
    static final String APK_NAME = "freedome-update.apk";
    /** Where fetchLatest reads the manifest; tests point it at a server on this machine. */
    static String manifestUrl = MANIFEST_URL;

    public interface Progress {
        void onProgress(long done, long total);
    }

    private UpdateClient() {}

    /** The newest published release. Throws with a plain message on any failure. */
    public static UpdateCheck.Release fetchLatest(int connectMs, int readMs) throws IOException {
        HttpURLConnection c = open(manifestUrl, connectMs, readMs);
        String body;
        try {
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("the update server answered HTTP " + code);
            }
            body = AccountClient.readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
        Map<String, Object> m;
        try {
            m = MiniJson.parseObject(body);
        } catch (RuntimeException e) {
            throw new IOException("the update server sent an unreadable reply");
        }
        String version = MiniJson.str(m, "version");
        long versionCode = MiniJson.lng(m, "version_code", -1);
        String url = MiniJson.str(m, "url");
        String sha = MiniJson.str(m, "sha256");
        long size = MiniJson.lng(m, "size", -1);
        if (version == null || versionCode < 0 || url == null || !Hashes.isHash(sha) || size <= 0) {
            throw new IOException("the update server's release details are incomplete");
        }
        return new UpdateCheck.Release(version, versionCode,
                new URL(new URL(manifestUrl), url).toString(), sha, size, MiniJson.str(m, "notes"));
    }

    /**
     * Downloads the release's APK into {@code dir}, reporting progress, and returns it only after
     * its size and SHA-256 match the manifest. A failed check deletes the download.
     */
    public static File downloadApk(UpdateCheck.Release rel, File dir, Progress progress)
            throws IOException {
        dir.mkdirs();
        File part = new File(dir, APK_NAME + ".part");
        File apk = new File(dir, APK_NAME);
        MessageDigest digest = Hashes.newDigest();
        long done = 0;
        HttpURLConnection c = open(rel.url, 15000, 60000);
        try {
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("the download server answered HTTP " + code);
            }
            long total = rel.size > 0 ? rel.size : c.getContentLengthLong();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                long reportAt = 0;
                while ((n = in.read(buf)) != -1) {
                    // The settings screen stops its worker with an interrupt when it closes.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("the download was cancelled");
                    }
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    done += n;
                    // Reports at most every 256 KB, plus the final count below.
                    if (progress != null && done - reportAt >= 256 * 1024) {
                        progress.onProgress(done, total);
                        reportAt = done;
                    }
                }
            }
            if (progress != null) progress.onProgress(done, total);
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            c.disconnect();
        }
        if (done != rel.size) {
            part.delete();
            throw new IOException("the download was " + done + " bytes, expected " + rel.size);
        }
        String got = Hashes.hex(digest.digest());
        if (!got.equals(rel.sha256)) {
            part.delete();
            throw new IOException("the download did not match its SHA-256 checksum");
        }
        apk.delete();
        if (!part.renameTo(apk)) {
            part.delete();
            throw new IOException("could not move the download into place");
        }
        return apk;
    }

    private static HttpURLConnection open(String url, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setRequestProperty("User-Agent", "FreeDomeAI-Android");
        return c;
    }
}
