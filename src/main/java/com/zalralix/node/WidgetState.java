package com.zalralix.node;

import java.util.Locale;

/**
 * Pure presentation/state logic behind the home-screen widget:
 * <p>
 * - {@link #describe} maps app facts to the widget's status line, credits
 *   line and note, including the signed-out and refresh-failed shapes.
 * - {@link #nodeActiveFromStore} counts the node active only if its
 *   stored heartbeat tick is fresh, so a stale "running" flag alone
 *   never shows the node as active.
 */
public class WidgetState {

    /** Widget refresh action. */
    public static final String ACTION_REFRESH = "com.zalralix.node.widget.REFRESH";

    /** Heartbeat older than this means the node service is not running. */
    public static final long NODE_TICK_STALE_MS = 60_000L;

    /** Preference: start the node on startup. */
    public static final String KEY_START_ON_STARTUP = "start_node_on_startup";

    /** Shared-prefs keys. */
    public static final String KEY_NODE_ACTIVE = "node_active";
    public static final String KEY_NODE_STATE = "node_state";
    public static final String KEY_NODE_TICK_AT = "node_tick_at";
    public static final String KEY_CREDITS_AT = "widget_credits_at";
    public static final String KEY_REFRESH_FAILED = "widget_refresh_failed";

    /** Widget faces. */
    public enum Face { ACTIVE, INACTIVE }

    /** Everything the RemoteViews binding needs, already strings. */
    public static class View {
        public boolean active;              // node active or hosting
        public Face face;                   // which face to set
        public String statusText;           // "FreeDome · Node active" / "... · Hosting" / "... · Node off"
        public String creditsText;          // balance / signed-out hint
        public String noteText;             // "Balance as of …" / refresh-failed note, empty otherwise
    }

    /**
     * Build the widget view from app state.
     * - creditsRaw: last known balance.
     * - creditsAt: epoch-ms of the last successful poll (0 = never).
     * - asOf: caller-formatted "as of" label.
     */
    public static View describe(boolean nodeActiveRaw, boolean hostingRaw,
            boolean signedIn, long creditsRaw, long creditsAt,
            boolean refreshFailed, String asOf) {
        View v = new View();
        // Hosting alone makes the widget active; the status text prefers "Node active" when both
        // are true.
        v.active = nodeActiveRaw || hostingRaw;
        v.face = v.active ? Face.ACTIVE : Face.INACTIVE;
        v.statusText = nodeActiveRaw ? "FreeDome \u00b7 Node active"
                : hostingRaw ? "FreeDome \u00b7 Hosting"
                : "FreeDome \u00b7 Node off";
        // When signed out, the balance is hidden and refreshFailed is ignored.
        if (!signedIn) {
            v.creditsText = "Sign in to see your credits";
            v.noteText = "";
            return v;
        }
        // Locale.US fixes the grouping: 1234567 gives "1,234,567 credits".
        v.creditsText = String.format(java.util.Locale.US, "%,d credits", creditsRaw);
        if (refreshFailed) {
            // creditsAt 0 means no successful poll yet, so there is no time to show.
            v.noteText = creditsAt > 0
                    ? "Balance as of " + asOf + " \u2014 refresh failed"
                    : "Couldn't refresh \u2014 open the app to check";
        } else {
            v.noteText = "";
        }
        return v;
    }

    /** Whether to start the node: the startup preference is on, the user
     *  is signed in, and the node is not already running. */
    public static boolean autoStartNode(boolean startOnStartupPref,
            boolean signedIn, boolean nodeRunning) {
        return startOnStartupPref && signedIn && !nodeRunning;
    }

    /**
     * Is the node running, judging by the shared heartbeat? A flag with no
     * recent tick is a crashed service; no flag at all is a node never
     * started. Only a tick younger than {@link #NODE_TICK_STALE_MS} counts.
     */
    public static boolean nodeActiveFromStore(boolean runningFlag, long tickAtMs, long nowMs) {
        // A tickAtMs of 0 or below means no heartbeat was ever stored.
        if (!runningFlag || tickAtMs <= 0) return false;
        long age = nowMs - tickAtMs;
        // A negative age means a tick stamped after nowMs, which counts as inactive. Example: tick
        // 1,000,000 and now 1,059,999 is active; at 1,060,000 it is stale.
        return age >= 0 && age < NODE_TICK_STALE_MS;
    }

    private WidgetState() { }
}
