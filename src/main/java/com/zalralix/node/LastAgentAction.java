/*
 * Keeps a single process-wide record of the latest agent tool use on a path, and formats it as a
 * short note showing the tool and the file name.
 */
package com.zalralix.node;

import java.util.concurrent.atomic.AtomicLong;

public final class LastAgentAction {

  public static final class Rec {
    public final String tool;
    public final String path;
    public final long atMs;
    public final long seq;
    Rec(String tool, String path, long atMs, long seq) {
      this.tool = tool; this.path = path; this.atMs = atMs; this.seq = seq;
    }
  }

  /**
   * Volatile, so a record published by one thread is seen whole by others.
   */
  private static volatile Rec last;
  private static final AtomicLong SEQ = new AtomicLong();

  private LastAgentAction() {}

  public static void record(String tool, String path) {
    // A null tool or blank path is ignored, leaving the earlier record in place.
    if (tool == null || path == null || path.trim().length() == 0) return;
    // seq grows by one with each accepted record, so two records with the same tool, path and time
    // still differ.
    last = new Rec(tool, path, System.currentTimeMillis(), SEQ.incrementAndGet());
  }

  public static Rec last() { return last; }

  public static String note(Rec r) {
    if (r == null) return "";
    String p = r.path.replace('\\', '/');
    int i = p.lastIndexOf('/');
    if (i >= 0) p = p.substring(i + 1);
    // Example: tool edit with path src\a.txt gives "edit · a.txt".
    return r.tool + " \u00b7 " + p;
  }

  static void clearForTest() { last = null; }
}
