package com.zalralix.node;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;
import com.zalralix.node.p2p.Hashes;

import java.io.File;
import java.lang.reflect.Field;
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
 * J7 from SettingsActivity's "Install update": the download from a local content host is verified
 * and handed to the package installer, or fails on a hash mismatch. The release is put where a
 * successful check leaves it, because UpdateClient.fetchLatest (J6) has no seam for a local host.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] apk = new byte[300_000];
    private HttpServer server;
    private String url;

    @Before public void setUp() throws Exception {
        new Random(7).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/freedome-1.1.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/freedome-1.1.apk";
    }

    @After public void tearDown() { server.stop(0); }

    private SettingsActivity offering(String sha) throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Field f = SettingsActivity.class.getDeclaredField("available");
        f.setAccessible(true);
        f.set(s, new UpdateCheck.Release("1.1", 2, url, sha, apk.length, "Fixes"));
        return s;
    }

    private static String sha(byte[] b) {
        return Hashes.hex(Hashes.newDigest().digest(b));
    }

    @Test public void installDownloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity s = offering(sha(apk));
        Screens.click(s, "Install update");
        Screens.settle(s);

        assertTrue(Screens.texts(Screens.root(s)).contains(
                "Download verified. Follow the system prompt to finish installing FreeDome 1.1."));
        assertArrayEquals(apk, Files.readAllBytes(new File(s.getCacheDir(), "updates/freedome-update.apk").toPath()));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        // The installer then asks for the user's confirmation: the receiver opens its screen.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new UpdateInstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), opened.getAction());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void withoutPermissionOpensTheSwitchAndAHashMismatchFails() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        SettingsActivity s = offering(sha(new byte[] {1}));
        Screens.click(s, "Install update");
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Screens.started(s).getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Screens.click(s, "Install update");
        Screens.settle(s);
        assertTrue(Screens.texts(Screens.root(s)).contains(
                "Update failed: the download did not match its SHA-256 checksum"));
        assertEquals(0, new File(s.getCacheDir(), "updates").list().length);
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
