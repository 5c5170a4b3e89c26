/*
 * Drives the home-screen widget through Robolectric's widget manager against a FakeCoordinator.
 * The test first sees 0 credits, then taps refresh until the fetched balance shows, and removes
 * the route so the next refresh fails and leaves a dated note. Finally it taps the widget body and
 * checks which activity opens.
 */
package com.zalralix.node;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The placed widget's credits after a refresh tap, the note after a failed one, the tap into the app. */
@RunWith(RobolectricTestRunner.class)
public class FreeDomeWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps the widget views inflated so their text can be read and their buttons
     * clicked.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private String text(int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    /**
     * The refresh runs in the background, so the main looper is idled and the text polled for up
     * to 10 s until it reads the wanted value.
     */
    private void tapRefreshUntil(int widget, int id, String want) throws Exception {
        widgets.getViewFor(widget).findViewById(R.id.widget_refresh).performClick();
        for (int i = 0; i < 500 && !text(widget, id).equals(want); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(want, text(widget, id));
    }

    @Test
    public void refreshShowsCreditsThenFailureNoteAndTapOpensModels() throws Exception {
        FakeCoordinator coord = new FakeCoordinator();
        // 250,000,000 units are expected to show as "2 credits" on the widget.
        coord.replies.put("GET /balance/account", "{\"credits_units\":250000000}");
        SharedPreferences prefs = app.getSharedPreferences("osm_node", 0);
        // commit writes at once, so the widget sees the coordinator address and the session when
        // it is created.
        prefs.edit().putString("coordinator", coord.url()).putString("session_token", "s1").commit();
        int w = widgets.createWidget(FreeDomeWidget.class, R.layout.widget_freedome);
        // Before any refresh the widget shows zero credits.
        assertEquals("0 credits", text(w, R.id.widget_credits));

        tapRefreshUntil(w, R.id.widget_credits, "2 credits");
        // With the route gone the fake answers 404, and the refresh fails.
        coord.replies.remove("GET /balance/account");
        // The note's time comes from the stored time of the last good balance, formatted as the
        // widget does, for example "3:05 PM".
        String asOf = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US)
                .format(new java.util.Date(prefs.getLong(WidgetState.KEY_CREDITS_AT, 0)));
        tapRefreshUntil(w, R.id.widget_note, "Balance as of " + asOf + " \u2014 refresh failed");

        // A tap on the widget root must open the hosted models screen.
        widgets.getViewFor(w).findViewById(R.id.widget_root).performClick();
        assertEquals(HostedModelsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        coord.stop();
    }
}
