/*
 * Browses, reads and writes files inside a Workspace using slash-separated relative paths, where
 * "." stands for the workspace root. normDir, join and parent work on the path strings alone,
 * without touching the disk. list, readText and saveText each pass the path to Workspace.resolve,
 * which may refuse it, before any file access.
 */
package com.zalralix.node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class IdeFiles {

  public static final int MAX_EDIT_BYTES = 1_000_000;

  private IdeFiles() {}


  /**
   * Trims, turns backslashes into slashes and strips trailing slashes, keeping a lone "/"; null or
   * empty gives ".". Example: " a\b/ " becomes "a/b".
   */
  public static String normDir(String rel) {
    if (rel == null) return ".";
    String r = rel.trim().replace('\\', '/');
    while (r.endsWith("/") && r.length() > 1) r = r.substring(0, r.length() - 1);
    if (r.length() == 0) return ".";
    return r;
  }

  /**
   * Example: "a/b" gives "a", while "a" or "." gives ".".
   */
  public static String parent(String rel) {
    String r = normDir(rel);
    if (r.equals(".")) return ".";
    int i = r.lastIndexOf('/');
    return i < 0 ? "." : r.substring(0, i);
  }

  public static String join(String rel, String name) {
    String base = normDir(rel);
    // Joining onto the root leaves the bare name, so join(".", "x") is "x" rather than "./x".
    return base.equals(".") ? name : base + "/" + name;
  }


  public static final class Entry {
    public final String name;
    public final String path;
    public final boolean dir;
    Entry(String name, String path, boolean dir) { this.name = name; this.path = path; this.dir = dir; }
  }

  public static List<Entry> list(Workspace ws, String rel) throws Workspace.Refused, IOException {
    String r = normDir(rel);
    File dir = ws.resolve(r);
    List<Entry> out = new ArrayList<>();
    // A missing path, a plain file or a directory whose listing fails all yield an empty list
    // instead of an error.
    if (!dir.isDirectory()) return out;
    File[] kids = dir.listFiles();
    if (kids == null) return out;
    List<File> sorted = new ArrayList<>();
    for (File k : kids) sorted.add(k);
    // Directories first, then case-insensitive by name.
    Collections.sort(sorted, new Comparator<File>() {
      @Override public int compare(File a, File b) {
        boolean ad = a.isDirectory(), bd = b.isDirectory();
        if (ad != bd) return ad ? -1 : 1;
        return a.getName().compareToIgnoreCase(b.getName());
      }
    });
    for (File k : sorted) {
      // Names starting with a dot are left out after sorting, so they never show in the listing.
      if (k.getName().startsWith(".")) continue;
      out.add(new Entry(k.getName(), join(r, k.getName()), k.isDirectory()));
    }
    return out;
  }


  public static class NotEditable extends Exception {
    public NotEditable(String message) { super(message); }
  }

  /**
   * Treats any zero byte among the first len bytes as binary; a len larger than the array is
   * clamped.
   */
  public static boolean looksBinary(byte[] data, int len) {
    int n = Math.min(len, data.length);
    for (int i = 0; i < n; i++) {
      if (data[i] == 0) return true;
    }
    return false;
  }

  public static String readText(Workspace ws, String rel) throws Workspace.Refused, IOException, NotEditable {
    File f = ws.resolve(rel);
    if (!f.isFile()) throw new NotEditable("not a file: " + rel);
    // The size is checked before reading, so an oversized file is never loaded into memory.
    if (f.length() > MAX_EDIT_BYTES) {
      throw new NotEditable("too large to edit here (" + f.length() + " bytes, limit "
          + MAX_EDIT_BYTES + "): " + rel);
    }
    byte[] data = Files.readAllBytes(f.toPath());
    if (looksBinary(data, data.length)) {
      throw new NotEditable("binary file, not editable as text: " + rel);
    }
    // Bytes that are not valid UTF-8 are replaced rather than rejected by this decoding.
    return new String(data, StandardCharsets.UTF_8);
  }

  public static void saveText(Workspace ws, String rel, String content) throws Workspace.Refused, IOException {
    File f = ws.resolve(rel);
    // Missing parent directories are created first; the write then creates the file or truncates
    // an existing one, and null content writes an empty file.
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    Files.write(f.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
  }
}
