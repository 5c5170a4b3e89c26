package com.zalralix.node;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

/**
 * On-device storage for a user's wallet private scalar.
 *
 * The scalar is generated with SecureRandom and stored raw in the app's
 * PRIVATE internal storage (Context.MODE_PRIVATE, readable only by this
 * app's uid). Knowing the scalar IS ownership of the Dome Address derived
 * from it -- which is why this file must never be logged, widened to
 * world-readable modes, or included in any diagnostic export.
 */
public class WalletStore {

    private static final String KEY_FILE = "wallet_key.bin";

    private WalletStore() {}

    public static boolean exists(Context ctx) {
        File f = new File(ctx.getFilesDir(), KEY_FILE);
        // This checks the length only. loadScalar can still return null for an out-of-range
        // scalar.
        return f.isFile() && f.length() == 32;
    }

    /** The 32-byte scalar, or null if absent/corrupt. Never pass this to Log. */
    public static byte[] loadScalar(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), KEY_FILE);
            if (!f.isFile()) return null;
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] d = new byte[32];
                int got = 0;
                // A single read may return fewer bytes than asked, so the loop reads until all 32
                // have arrived.
                while (got < 32) {
                    int n = in.read(d, got, 32 - got);
                    if (n < 0) return null;
                    got += n;
                }
                // A file longer than 32 bytes counts as corrupt.
                if (in.read() >= 0) return null; // unexpected trailing data
                return WalletKey.isValidScalar(d) ? d : null;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Generates and persists a fresh scalar. Returns it, or null on failure. */
    public static byte[] create(Context ctx) {
        try {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            byte[] d = WalletKey.scalarFromRandom(random);
            if (d == null) return null;
            // MODE_PRIVATE without MODE_APPEND truncates the file. An existing key is replaced.
            FileOutputStream out = ctx.openFileOutput(KEY_FILE, Context.MODE_PRIVATE);
            try {
                out.write(d);
                out.flush();
            } finally {
                out.close();
            }
            // The file is read back to confirm the write. Null is returned if it does not load,
            // even though the file was written.
            return loadScalar(ctx) != null ? d : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The Dome Address derived from the stored scalar, or null if none. */
    public static String address(Context ctx) {
        byte[] d = loadScalar(ctx);
        return (d == null) ? null : WalletKey.addressFromScalar(d);
    }
}
