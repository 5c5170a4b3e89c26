package com.zalralix.node;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Offers a self-update APK to Android's package installer.
 *
 * No silent install exists for third-party apps. The package installer is therefore
 * handed the APK file, then the user confirms the normal system prompt.
 */
final class UpdateInstaller {
    /**
     * Not instantiable; only static helpers.
     */
    private UpdateInstaller() {}

    /** Whether the running app may launch the install prompt for itself. */
    static boolean canInstall(Activity activity) {
        // This only reports whether this app holds the install-unknown-apps permission. It does
        // not ask for it.
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /** Launches the install prompt for {@code apk} through a full-install package session. */
    static void install(Activity activity, File apk) throws IOException {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Declaring the size up front lets the installer reserve space and check that the write is
        // complete.
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            // Offset 0 and the full file length. Every byte is written into this one named entry.
            try (OutputStream out = session.openWrite("freedome-update", 0, apk.length())) {
                try (FileInputStream in = new FileInputStream(apk)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                // Flushes the session file to disk before the stream closes. This makes commit see
                // every byte.
                session.fsync(out);
            }

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From Android 12 (S) a PendingIntent must state its mutability. It is mutable so the
            // installer can add its status extras to the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent callback = PendingIntent.getBroadcast(
                    activity,
                    sessionId,
                    new Intent(activity, UpdateInstallReceiver.class),
                    flags);
            session.commit(callback.getIntentSender());
        } catch (IOException e) {
            // A copy that fails leaves no staged session behind.
            session.abandon();
            throw e;
        } finally {
            // Closing releases this handle only. A committed session carries on in the installer.
            session.close();
        }
    }
}
