package com.zalralix.node;

// Pure assignment logic for ShardAgent -- no Android/network imports so
// the decision rules can run on a plain JVM.
public class ShardPlan {
  public enum Decision { HELD, DOWNLOAD, UNFULFILLABLE_PLEDGE, UNFULFILLABLE_DISK }

  private ShardPlan() {}

  // The pledged disk budget is checked before the device's free space:
  // UNFULFILLABLE_PLEDGE means the shard would exceed the budget this
  // node pledged, UNFULFILLABLE_DISK means there is no room left on the
  // device itself.
  public static Decision decide(
      boolean alreadyHeld, long storedBytes, long pledgeBytes, long shardBytes, long freeBytes) {
    if (alreadyHeld) return Decision.HELD;
    if (storedBytes + shardBytes > pledgeBytes) return Decision.UNFULFILLABLE_PLEDGE;
    if (freeBytes < shardBytes) return Decision.UNFULFILLABLE_DISK;
    return Decision.DOWNLOAD;
  }

  public static String key(String deploymentId, int fileIdx, int shardIdx) {
    return deploymentId + "/" + fileIdx + "_" + shardIdx;
  }

  public static String fileName(int fileIdx, int shardIdx) {
    return fileIdx + "_" + shardIdx + ".bin";
  }

  public static String rangeHeader(long offset, long size) {
    return "bytes=" + offset + "-" + rangeEnd(offset, size);
  }

  // A missing or empty expected sha256 means length-only verification
  // rather than a mismatch.
  public static boolean shaMatches(String expectedSha256, String actualHex) {
    return expectedSha256 == null || expectedSha256.length() == 0 || expectedSha256.equals(actualHex);
  }

  public static boolean lengthOk(long gotBytes, long expectedBytes) {
    return gotBytes == expectedBytes;
  }

  // HTTP Range's end offset is inclusive.
  public static long rangeEnd(long offset, long size) {
    return offset + size - 1;
  }
}
