package com.zalralix.node;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Finds views by their text and lets an activity's worker and main looper finish (tests only). */
final class Screens {
    private Screens() {}

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void click(Activity a, String text) {
        View v = find(root(a), text);
        if (v == null) throw new AssertionError("no view \"" + text + "\" in " + texts(root(a)));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills the screen's EditTexts in order; null leaves one as it is. */
    static void type(Activity a, String... values) {
        List<EditText> edits = new ArrayList<>();
        collect(root(a), edits);
        for (int i = 0; i < values.length; i++) if (values[i] != null) edits.get(i).setText(values[i]);
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The field whose hint is that text, or null. */
    static EditText field(Activity a, String hint) {
        List<EditText> edits = new ArrayList<>();
        collect(root(a), edits);
        for (EditText e : edits) if (hint.equals(String.valueOf(e.getHint()))) return e;
        return null;
    }

    static void typeInto(Activity a, String hint, String text) {
        EditText e = field(a, hint);
        if (e == null) throw new AssertionError("no field " + hint);
        e.setText(text);
    }

    static String texts(Activity a) { return texts(root(a)); }

    /** Lets posted work run until the text shows (a worker may be waiting on the user). */
    static void waitFor(Activity a, String text) throws InterruptedException {
        for (int i = 0; i < 750 && !texts(a).contains(text); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        if (!texts(a).contains(text)) throw new AssertionError("never showed \"" + text + "\" in\n" + texts(a));
    }

    /** Every visible text on screen, one a line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Waits for the activity's single worker thread (its "exec" field), then runs what it posted. */
    static void settle(Activity a) throws Exception {
        Field f = a.getClass().getDeclaredField("exec");
        f.setAccessible(true);
        ((ExecutorService) f.get(a)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    static Intent started(Activity a) { return Shadows.shadowOf(a).getNextStartedActivity(); }

    static String startedClass(Activity a) {
        Intent i = started(a);
        return i == null ? null : i.getComponent().getClassName();
    }
}
