package com.zalralix.node;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * FreeDome Node home-screen widget: a credits readout plus a manual balance
 * refresh.
 *
 * Credits update on an explicit refresh tap only -- never on a timer.
 * Active/Inactive reflects whether NodeService is running -- resolved from
 * the service-tick timestamp with a 60s liveness rule, with a live
 * ActivityManager probe as a fallback.
 */
public class FreeDomeWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            appWidgetManager.updateAppWidget(id, buildViews(context));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Refresh taps are handled here; every other action goes to AppWidgetProvider's normal
        // dispatch, which calls onUpdate.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            refreshAsync(context);
            return;
        }
        super.onReceive(context, intent);
    }

    /**
     * Re-fetch the balance off the main thread, then redraw whatever widget
     * instances exist once it finishes.
     */
    private void refreshAsync(Context context) {
        // goAsync keeps the broadcast alive after onReceive returns so the worker thread can
        // finish; finish() in the finally releases it even if the fetch throws.
        final BroadcastReceiver.PendingResult pending = goAsync();
        // The application context outlives this receiver call and is used by the worker thread.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = app.getSharedPreferences("osm_node", Context.MODE_PRIVATE);
                    boolean ok = fetchBalance(prefs);
                    // The failure flag is rewritten on every refresh, so a later success clears an
                    // earlier failure.
                    prefs.edit().putBoolean(KEY_REFRESH_FAILED, !ok).apply();
                    // Redraw runs only after the fetch and the flag write, so the rebuilt views
                    // read the updated prefs.
                    requestUpdate(app);
                } finally {
                    pending.finish();
                }
            }
        }, "freedome-widget-refresh").start();
    }

    private static boolean fetchBalance(SharedPreferences prefs) {
        boolean ok = AccountBalance.refresh(prefs);
        if (ok) {
            // The timestamp only moves on success, so a failed refresh keeps the last good time.
            prefs.edit().putLong(KEY_CREDITS_AT, System.currentTimeMillis()).apply();
        }
        return ok;
    }

    /**
     * Push fresh state to every placed instance.
     */
    public static void requestUpdate(Context context) {
        try {
            Context app = context.getApplicationContext();
            AppWidgetManager mgr = AppWidgetManager.getInstance(app);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(app, FreeDomeWidget.class));
            if (ids == null || ids.length == 0) return;
            // One RemoteViews is built and shared by every placed instance.
            RemoteViews views = buildViews(app);
            for (int id : ids) mgr.updateAppWidget(id, views);
        } catch (Exception e) {
            // Widget updates are best-effort.
        }
    }

    private static RemoteViews buildViews(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("osm_node", Context.MODE_PRIVATE);

        boolean nodeActive = resolveNodeRunning(context, prefs);
        boolean signedIn = prefs.getString("session_token", null) != null;
        long credits = prefs.getLong("srv_credits", 0L);
        long creditsAt = prefs.getLong(KEY_CREDITS_AT, 0L);

        WidgetState.View v = WidgetState.describe(
                nodeActive, false, signedIn, credits, creditsAt,
                prefs.getBoolean(KEY_REFRESH_FAILED, false),
                creditsAt > 0 ? new SimpleDateFormat("h:mm a", Locale.US).format(new Date(creditsAt)) : "");

        int rootId = resId(context, "id", "widget_root");
        int statusId = resId(context, "id", "widget_status");
        int creditsId = resId(context, "id", "widget_credits");
        int noteId = resId(context, "id", "widget_note");
        int refreshId = resId(context, "id", "widget_refresh");

        RemoteViews views = new RemoteViews(context.getPackageName(),
                resId(context, "layout", "widget_freedome"));

        boolean active = v.face == WidgetState.Face.ACTIVE;
        views.setInt(rootId, "setBackgroundResource",
                resId(context, "drawable", active ? "widget_bg_active" : "widget_bg_inactive"));
        views.setTextViewText(statusId, v.statusText);
        views.setTextViewText(creditsId, v.creditsText);
        views.setTextViewText(noteId, v.noteText);
        // An empty note is hidden so it takes no space in the card.
        views.setViewVisibility(noteId, v.noteText.length() == 0 ? View.GONE : View.VISIBLE);

        // Dark text on the active background, light text on the inactive one.
        int statusColor = active ? 0xFF06121F : 0xFFECEFF3;
        int noteColor = active ? 0xFF0B2B4A : 0xFF9AA4AE;
        views.setTextColor(statusId, statusColor);
        views.setTextColor(creditsId, statusColor);
        views.setTextColor(noteId, noteColor);
        views.setInt(refreshId, "setBackgroundResource",
                resId(context, "drawable", active ? "widget_btn_on_active" : "widget_btn_on_inactive"));
        views.setTextColor(refreshId, active ? 0xFFFFFFFF : 0xFF06121F);

        // Tapping the card body opens the app's hosted models screen.
        Intent openApp = new Intent(context, HostedModelsActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(rootId, PendingIntent.getActivity(context, 0, openApp, pendingFlags()));

        // Tapping the refresh button is an explicit, manual balance re-fetch.
        // Not wired to the whole card, so this does not shadow the card-body tap above.
        Intent refresh = new Intent(context, FreeDomeWidget.class);
        refresh.setAction(ACTION_REFRESH);
        // Request code 1 keeps this PendingIntent distinct from the card-body one with code 0.
        views.setOnClickPendingIntent(refreshId, PendingIntent.getBroadcast(context, 1, refresh, pendingFlags()));

        return views;
    }

    private static int resId(Context context, String type, String name) {
        // Resources are looked up by name; getIdentifier returns 0 when a name is not found.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static int pendingFlags() {
        // FLAG_IMMUTABLE exists from API 23 on; older versions get only FLAG_UPDATE_CURRENT.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Trusts the stored {@code node_active} flag while the service tick is
     * fresh (under 60s old); otherwise probes ActivityManager for a running
     * NodeService, and finally falls back to the store.
     */
    private static boolean resolveNodeRunning(Context context, SharedPreferences prefs) {
        long tickAt = prefs.getLong("node_tick_at", 0L);
        long now = System.currentTimeMillis();
        // Stored flag is trusted only when a tick exists and is under 60s old: a tick 45s old is
        // used as-is, one 61s old falls through to the probe; tickAt 0 means never ticked.
        if (tickAt > 0 && now - tickAt < WidgetState.NODE_TICK_STALE_MS) {
            return prefs.getBoolean("node_active", false);
        }

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // Only this app's own NodeService needs to be found, matched by class name.
                for (ActivityManager.RunningServiceInfo svc : am.getRunningServices(Integer.MAX_VALUE)) {
                    if (NodeService.class.getName().equals(svc.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
            // Fall through to the store value.
        }
        // Reached when the tick is stale and the probe found nothing or threw.
        return WidgetState.nodeActiveFromStore(prefs.getBoolean("node_active", false), tickAt, now);
    }

    private static final String ACTION_REFRESH = "com.zalralix.node.widget.REFRESH";
    private static final String KEY_REFRESH_FAILED = "widget_refresh_failed";
    private static final String KEY_CREDITS_AT = "widget_credits_at";
}
