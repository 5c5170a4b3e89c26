package com.zalralix.node;

/**
 * Pure view logic for the "monitored folder" status card, kept free of
 * Android types.
 *
 * The card only needs "connected or not", driven by the resolved display
 * path: a blank/missing path collapses every unconfigured state into the
 * same "No folder selected" placeholder.
 */
final class FolderBar {
    /** Placeholder shown when no folder is configured. */
    static final String NO_FOLDER = "No folder selected";

    private FolderBar() {
    }

    /**
     * @param displayPath the path to show, or null/blank if no folder is configured
     * @return true if a real folder path is configured
     */
    static boolean connected(String displayPath) {
        return displayPath != null && displayPath.trim().length() > 0;
    }

    /**
     * Resolves the short display name for the status card: the final path
     * segment when the path is slash-separated, otherwise the path as-is.
     * Blank/null input yields {@link #NO_FOLDER}.
     */
    static String label(String displayPath) {
        if (!connected(displayPath)) return NO_FOLDER;

        String trimmed = displayPath.trim();
        // Trailing slashes are stripped but a lone "/" is kept, so "/sdcard/Models//" becomes
        // "/sdcard/Models" and labels as "Models".
        while (trimmed.length() > 1 && trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        int slash = trimmed.lastIndexOf('/');
        String name = slash >= 0 ? trimmed.substring(slash + 1) : trimmed;
        // For "/" the last segment is empty, so the trimmed path itself is shown instead of a
        // blank label.
        return name.length() > 0 ? name : trimmed;
    }
}
