package com.zalralix.node;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * One workspace folder: local paths are confined inside it and absolute paths are refused.
 *
 * <p>Paths into the workspace are obtained through {@link #resolve(String)}.
 */
public class Workspace {

    private final File root;
    private final String rootCanonical;

    public Workspace(File root) throws IOException {
        if (root == null) throw new IllegalArgumentException("no workspace root");
        root.mkdirs();
        this.root = root;
        this.rootCanonical = root.getCanonicalPath();
    }

    public File root() {
        return root;
    }

    public String rootPath() {
        return rootCanonical;
    }

    /**
     * Resolve a workspace-relative (or bare-filename) path to a {@link File} that is
     * guaranteed to stay inside the workspace. Absolute paths are refused.
     */
    public File resolve(String path) throws Refused {
        if (path == null) {
            throw new Refused("no path given");
        }

        // Backslashes become '/' first, so Windows-style input goes through the same absolute-path
        // checks; surrounding whitespace is dropped.
        String p = path.trim().replace('\\', '/');
        // An empty path or "." means the workspace root itself.
        if (p.length() == 0 || p.equals(".")) {
            return root;
        }

        // Refuse absolute paths, home-relative paths and drive letters.
        if (p.startsWith("/") || p.startsWith("~") || (p.length() >= 2 && p.charAt(1) == ':')) {
            // A ':' as the second character catches drive-letter forms such as "C:/x" or "C:\x".
            throw new Refused("absolute paths are not allowed: " + path);
        }

        File joined = new File(root, p);
        String canonical;
        try {
            // Canonicalizing collapses ".." segments and follows symbolic links, so "a/../../x" is
            // seen as outside the root by the check below.
            canonical = joined.getCanonicalPath();
        } catch (IOException e) {
            throw new Refused("cannot resolve path: " + path);
        }

        // Accept the root itself, or anything strictly under it.
        if (!canonical.equals(rootCanonical) && !canonical.startsWith(rootCanonical + File.separator)) {
            // The separator in the prefix keeps a sibling folder such as "<root>-old" from passing
            // as inside the root.
            throw new Refused("path escapes the workspace: " + path);
        }

        return joined;
    }

    /** True if {@code path} resolves to the workspace root itself or somewhere inside it. */
    public boolean contains(String path) {
        if (path == null) return false;
        try {
            // A relative argument is resolved against the process working directory, not against
            // the workspace root.
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(rootCanonical) || canonical.startsWith(rootCanonical + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A display path relative to the workspace root when the file lives under it, otherwise the
     * plain path.
     */
    public String relativize(File file) {
        try {
            String canonical = file.getCanonicalPath();
            // The root itself is shown as ".", matching how resolve treats ".".
            if (canonical.equals(rootCanonical)) return ".";
            if (canonical.startsWith(rootCanonical + File.separator)) {
                // The +1 skips the separator, so with root "/w" the file "/w/a/b.txt" gives
                // "a/b.txt".
                return canonical.substring(rootCanonical.length() + 1).replace(File.separatorChar, '/');
            }
        } catch (IOException e) {
            // fall through
        }
        // For files outside the root, or when canonicalization fails, the path is returned as
        // given.
        return file.getPath();
    }

    /**
     * True for names that look like credentials: .env files, .pem files, and any name containing
     * "key", "secret" or "credential".
     */
    public static boolean isSecretShaped(String name) {
        if (name == null) return false;
        String n = name.replace('\\', '/');
        int slash = n.lastIndexOf('/');
        // Only the last path segment is tested, lower-cased with Locale.US, so "API_KEY.txt"
        // matches but a file inside a folder named "secrets" does not.
        String base = (slash >= 0 ? n.substring(slash + 1) : n).toLowerCase(Locale.US);
        return base.equals(".env")
                || base.startsWith(".env.")
                || base.endsWith(".pem")
                || base.contains("key")
                || base.contains("secret")
                || base.contains("credential");
    }

    public static boolean isSecretShaped(File file) {
        return file != null && isSecretShaped(file.getName());
    }

    /** Raised when a path would escape the workspace or is otherwise refused. */
    public static class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }
}
