package com.zalralix.node;

import java.util.Locale;

/** The release an update check found, and the lines the settings screen shows about it. */
public final class UpdateCheck {

    private UpdateCheck() {}

    /** One published build of the app, as the release manifest describes it. */
    public static class Release {
        public final String version;
        public final long versionCode;
        public final String url;
        /** Lowercase hex SHA-256 of the APK. */
        public final String sha256;
        public final long size;
        /** Never null; empty when the release has no notes. */
        public final String notes;

        public Release(String version, long versionCode, String url, String sha256, long size,
                       String notes) {
            this.version = version;
            this.versionCode = versionCode;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
            this.notes = notes != null ? notes.trim() : "";
        }
    }

    /** Newer only by version code; the version name is for people. */
    public static boolean isNewer(Release rel, long versionCode) {
        return rel != null && rel.versionCode > versionCode;
    }

    public static String availableLine(Release rel) {
        return "FreeDome " + rel.version + " is available"
                + (rel.size > 0 ? " (" + sizeLabel(rel.size) + ")" : "") + ".";
    }

    public static String upToDateLine(String versionName) {
        return "You're up to date \u2014 FreeDome " + versionName + " is the newest version.";
    }

    public static String failedLine(String reason) {
        return "Couldn't check for updates: " + reason;
    }

    /** Sizes in units of 1024: 512 gives "512 B", 1536 gives "1.5 KB", 12,582,912 "12.0 MB". */
    public static String sizeLabel(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024d);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / 1048576d);
        return String.format(Locale.US, "%.1f GB", bytes / 1073741824d);
    }
}
