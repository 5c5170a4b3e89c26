/*
 * Runs SettingsActivity's update check and install against a local HttpServer that serves a JSON
 * manifest and a random 300,000-byte APK. Each test points UpdateClient.manifestUrl at that
 * server, clicks buttons through Screens and waits on the activity's worker with settle before
 * reading the screen. The manifest field is read on every request, so a test can change or null it
 * between checks to get a newer release, an older one or an HTTP 503.
 */
package com.zalralix.node;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;
import com.zalralix.node.p2p.Hashes;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update check and install from SettingsActivity: the check reads a local content host's manifest, and "Install
 * update" downloads the APK, verifies it and hands it to the package installer, or fails on a hash
 * mismatch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from Random(7), so the bytes and their hash are the same on every run; 300,000 / 1024
     * is 292.97, shown as 293.0 KB.
     */
    private final byte[] apk = new byte[300_000];
    private HttpServer server;
    private String manifest;

    @Before public void setUp() throws Exception {
        new Random(7).nextBytes(apk);
        // Port 0 lets the system choose a free port, read back when the manifest URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/freedome-1.1.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        server.createContext("/app/latest.json", ex -> {
            byte[] body = manifest == null ? new byte[0] : manifest.getBytes("UTF-8");
            // With no manifest the server answers 503 and a length of -1, which tells HttpServer
            // to send no body.
            ex.sendResponseHeaders(manifest == null ? 503 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // manifestUrl is static, so tearDown puts MANIFEST_URL back or later tests would still
        // call this stopped server.
        UpdateClient.manifestUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/latest.json";
    }

    @After public void tearDown() {
        server.stop(0);
        UpdateClient.manifestUrl = UpdateClient.MANIFEST_URL;
    }

    /** Opens Settings and runs a check against a manifest offering version code 2 with this hash. */
    private SettingsActivity offering(String sha) throws Exception {
        // The url is relative, so it resolves next to latest.json, which is where the
        // /app/freedome-1.1.apk context sits.
        manifest = "{\"version\":\"1.1\",\"version_code\":2,\"url\":\"freedome-1.1.apk\",\"sha256\":\""
                + sha + "\",\"size\":" + apk.length + ",\"notes\":\"Fixes\"}";
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.click(s, "Check for updates");
        Screens.settle(s);
        return s;
    }

    @Test public void checkFindsANewerReleaseOrNoneOrFails() throws Exception {
        String texts = Screens.texts(Screens.root(offering(sha(apk))));
        assertTrue(texts, texts.contains("FreeDome 1.1 is available (293.0 KB)."));
        assertTrue(texts.contains("Fixes"));

        // A version code of 1 is not newer, so the same check reports the app up to date at 1.0.
        manifest = manifest.replace("\"version_code\":2", "\"version_code\":1");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.click(s, "Check for updates");
        Screens.settle(s);
        assertTrue(Screens.texts(s).contains(UpdateCheck.upToDateLine("1.0")));

        // Nulling the manifest makes the next check hit the 503 branch of the server.
        manifest = null;
        Screens.click(s, "Check for updates");
        Screens.settle(s);
        assertTrue(Screens.texts(s).contains(
                UpdateCheck.failedLine("the update server answered HTTP 503")));
    }

    private static String sha(byte[] b) {
        return Hashes.hex(Hashes.newDigest().digest(b));
    }

    @Test public void installDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity s = offering(sha(apk));
        Screens.click(s, "Install update");
        Screens.settle(s);

        assertTrue(Screens.texts(s).contains(
                "Download verified. Follow the system prompt to finish installing FreeDome 1.1."));
        // The verified APK is kept in the cache updates folder and one installer session is
        // opened.
        assertArrayEquals(apk, Files.readAllBytes(new File(s.getCacheDir(), "updates/freedome-update.apk").toPath()));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        // The installer then asks for the user's confirmation: the receiver opens its screen.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Stands in for the installer's callback asking for user action; the receiver must start
        // the confirm intent with FLAG_ACTIVITY_NEW_TASK, as it starts an activity from a
        // non-activity context.
        new UpdateInstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), opened.getAction());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void withoutPermissionOpensTheSwitchAndAHashMismatchFails() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // The manifest hash is that of a single byte, so it can never match the downloaded APK.
        SettingsActivity s = offering(sha(new byte[] {1}));
        Screens.click(s, "Install update");
        // Without install permission the click opens the unknown-sources switch at once, with no
        // worker run to settle.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Screens.started(s).getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Screens.click(s, "Install update");
        Screens.settle(s);
        assertTrue(Screens.texts(s).contains(
                "Update failed: the download did not match its SHA-256 checksum"));
        // The mismatched download is deleted and no installer session is opened.
        assertEquals(0, new File(s.getCacheDir(), "updates").list().length);
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
