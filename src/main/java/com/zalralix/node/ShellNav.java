package com.zalralix.node;

// The four top-level surfaces of the shell and their copy, kept free of
// Android/View types.
public final class ShellNav {
  public static final int OVERVIEW = 0;
  public static final int POOL = 1;
  public static final int DEVICE = 2;
  public static final int ACCOUNT = 3;

  private static final String[] LABELS = {"Overview", "Pool", "Device", "Account"};

  private ShellNav() {}

  public static int tabCount() {
    return LABELS.length;
  }

  public static String label(int index) {
    if (index < 0 || index >= LABELS.length) return "";
    return LABELS[index];
  }

  // Out-of-range input degrades to the default surface rather than
  // throwing.
  public static int clampTab(int index) {
    if (index < 0 || index >= LABELS.length) return OVERVIEW;
    return index;
  }

  public static String primaryLabel(boolean sharing) {
    return sharing ? "Pause contribution" : "Connect to the pool";
  }

  public static String stateCopy(boolean sharing) {
    return sharing
        ? "Contributing this phone\u2019s resources to the pool."
        : "Join the pool with the limits you choose. You can pause at any time.";
  }

  public static String stateLine(boolean sharing) {
    return sharing ? "Connected to the pool" : "Ready when you are";
  }
}
