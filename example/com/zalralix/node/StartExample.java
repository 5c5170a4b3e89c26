/*
 * Runs the app inside Robolectric as an interactive console session. run() launches the launcher
 * activity, then reads one command per line from standard input and hands it to helpers that tap,
 * type, go back, wait, save a screenshot or drive the widget. After most actions, settle() calls
 * step() again and again; step() turns the intents the app sent into lifecycle calls on activities
 * and services. It stops once the main looper and the app's threads stay quiet. The activity
 * stack, the running services and the field list from the last show() are state that all the
 * helpers share.
 */
package com.zalralix.node;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: plays the device's part around the app. It launches the launcher activity,
 * then reads commands from standard input (see HELP), letting the app's work settle after each.
 * Permission requests are answered as the user allowing them; Wi-Fi Direct is StandInWifiP2pManager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInWifiP2pManager.class)
public class StartExample {

    /**
     * Printed at start and for any unknown command; each word matches one branch of the dispatch
     * in run().
     */
    private static final String HELP = "commands: show | tap <text> | type <field number or label>=<text>"
            + " | back | wait <seconds> | png <file> | widget [refresh|open] | help | quit";

    /**
     * Activity controllers, newest last; current() reads the last one, launch() pushes, and step()
     * pops finished ones and ends the process when none remain.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One controller per service class created by step(); running() looks services up here by
     * exact class, so a second start of the same class reuses its controller.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Rebuilt by each show(): print() adds every visible EditText in printing order, which gives
     * the "[field n]" numbers.
     */
    private final List<EditText> fields = new ArrayList<>();
    /**
     * -1 until widget() places the widget; after that the same id is reused.
     */
    private int widgetId = -1;
    /**
     * Compared by reference, so the same toast object is printed once and not after every later
     * show().
     */
    private CharSequence lastToast;

    @Test
    public void run() throws Exception {
        // The phone's storage and memory are this machine's (Robolectric reports 0 for both).
        java.io.File files = RuntimeEnvironment.getApplication().getFilesDir();
        // registerStats takes block counts, so the host's byte counts are divided by the shadow's
        // block size; the free figure serves as both free and available blocks.
        int free = (int) (files.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), free, free);
        android.app.ActivityManager.MemoryInfo mem = new android.app.ActivityManager.MemoryInfo();
        // Total physical memory of the host, read through the com.sun extension of
        // OperatingSystemMXBean.
        mem.totalMem = ((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory
                .getOperatingSystemMXBean()).getTotalMemorySize();
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch(launch);
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println(HELP);
        String line;
        while (true) {
            System.out.print("> ");
            System.out.flush();
            // End of input ends the session the same way quit does, so commands can be piped in
            // from a file.
            if ((line = in.readLine()) == null) break;
            line = line.trim();
            if (line.isEmpty()) continue;
            // Example: "type Password = x" gives cmd "type" and arg "Password = x"; a bare "back"
            // gives an empty arg.
            String cmd = line.split("\\s+", 2)[0];
            String arg = line.length() > cmd.length() ? line.substring(cmd.length()).trim() : "";
            // Any exception from a command is printed after "! " and the loop goes on to the next
            // line.
            try {
                if (cmd.equals("quit")) break;
                else if (cmd.equals("show")) show();
                else if (cmd.equals("tap")) { tap(arg); settle(); show(); }
                else if (cmd.equals("type")) type(arg);
                else if (cmd.equals("back")) { current().onBackPressed(); settle(); show(); }
                else if (cmd.equals("wait")) { idle(Math.round(Double.parseDouble(arg) * 1000)); settle(); show(); }
                else if (cmd.equals("png")) png(arg);
                else if (cmd.equals("widget")) widget(arg);
                else System.out.println(HELP);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        while (!services.isEmpty()) services.remove(0).destroy();
    }

    private Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Only explicit intents reach here. The previous top is paused and stopped before the new
     * activity is set up, in the same order Android uses when one activity covers another.
     */
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        System.out.println("(opened " + cls.getSimpleName() + ")");
    }

    /** Runs the main looper in step with real time until no app thread is working. */
    private void settle() throws Exception {
        // Returns after more than 400 ms of real time with no change, so when nothing happens that
        // takes about nine 50 ms passes; 60 s is the hard limit.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60_000;
        while (System.currentTimeMillis() < end) {
            boolean changed = step();
            // Any started component, busy thread or pending main-looper message restarts the quiet
            // period.
            if (changed || busyThreads() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            }
            idle(50);
        }
    }

    /**
     * Works in 50 ms slices, so ms is rounded up: 120 runs the loop at 120, 70 and 20, three
     * slices or 150 ms; zero or less does nothing.
     */
    private void idle(long ms) throws Exception {
        for (long left = ms; left > 0; left -= 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Intents sent during a long wait are acted on inside it, not only when it ends.
            step();
        }
    }

    /** Starts what the app asked for: activities, services, and ends what finished. */
    private boolean step() throws Exception {
        boolean changed = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        // Each service start is delivered as onStartCommand with flags 0 and start id 1; the
        // service is created only on its first start.
        while ((next = app.getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> sc = running(cls);
            if (sc == null) {
                sc = Robolectric.buildService(cls, next).create();
                services.add(sc);
            }
            sc.withIntent(next).startCommand(0, 1);
            changed = true;
        }
        // A stop counts as a change even when no running service of that class was found.
        while ((next = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = running(Class.forName(next.getComponent().getClassName()));
            if (sc != null) { services.remove(sc); sc.destroy(); }
            changed = true;
        }
        while ((next = app.getNextStartedActivity()) != null) {
            // Implicit intents are not launched: permission requests are answered here, and the
            // rest are only printed.
            if (next.getComponent() == null) {
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    allowPermissions();
                    changed = true;
                    continue;
                }
                System.out.println("(the app opened " + next.getAction() + " " + next.getDataString() + ")");
                if ("android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(next.getAction())) {
                    // The user allows the switch there and comes back.
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                    System.out.println("(the user allowed FreeDome to install apps)");
                }
                continue;
            }
            launch(next);
            changed = true;
        }
        // Several finished activities may be popped in one pass; the one uncovered each time is
        // restarted and resumed, as happens when returning to it.
        while (!stack.isEmpty() && current().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (stack.isEmpty()) {
                System.out.println("(the app closed)");
                System.exit(0);
            }
            stack.get(stack.size() - 1).restart().resume();
            changed = true;
        }
        return changed;
    }

    /** The user allows what the current activity asked for in the system's permission dialog. */
    private void allowPermissions() {
        // Takes the request recorded for the activity now on top, grants every permission in it
        // and reports that to the app.
        ShadowActivity.PermissionsRequest asked = shadowOf(current()).getLastRequestedPermission();
        System.out.println("(the app asked for " + String.join(", ", asked.requestedPermissions) + ")");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        System.out.println("(the user allowed it)");
        int[] granted = new int[asked.requestedPermissions.length];   // all PERMISSION_GRANTED (0)
        // The result goes straight to the activity's callback, because no system dialog runs here.
        current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    private ServiceController<? extends Service> running(Class<?> cls) {
        for (ServiceController<? extends Service> sc : services) {
            // Exact class comparison, so a subclass of cls does not match.
            if (sc.get().getClass() == cls) return sc;
        }
        return null;
    }

    /**
     * A thread counts as busy only if it is not the caller, is not a daemon, is RUNNABLE and is
     * not sitting in ServerSocket.accept.
     */
    private boolean busyThreads() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t != Thread.currentThread() && !t.isDaemon() && t.getState() == Thread.State.RUNNABLE
                    && !listening(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** A listener waiting for a connection (the node's adapter port) is idle, not busy. */
    private static boolean listening(StackTraceElement[] stack) {
        // A thread blocked in accept reports RUNNABLE, so without this check a listening socket
        // would keep settle() waiting until its 60 s limit.
        for (StackTraceElement f : stack) {
            if (f.getClassName().equals("java.net.ServerSocket") && f.getMethodName().equals("accept")) return true;
        }
        return false;
    }

    /**
     * A dialog that is showing is what the user sees, so show, tap, type and png act on it, not on
     * the activity behind it.
     */
    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return current().getWindow().getDecorView();
    }

    private void show() {
        fields.clear();
        System.out.println("== " + current().getClass().getSimpleName()
                + (root() != current().getWindow().getDecorView() ? " (dialog)" : ""));
        print(root(), "");
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) System.out.println("(toast) " + toast);
        lastToast = toast;
    }

    private void print(View v, String indent) {
        // GONE or INVISIBLE views are left out together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // The order of checks matters: EditText and CompoundButton are both TextViews, so they
        // have to be matched before the TextView branch.
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            fields.add(e);
            System.out.println(indent + "[field " + fields.size() + "] "
                    + (e.getHint() != null ? "(" + e.getHint() + ") " : "") + "\"" + e.getText() + "\"");
        } else if (v instanceof CompoundButton) {
            CompoundButton c = (CompoundButton) v;
            System.out.println(indent + "[" + (c.isChecked() ? "on" : "off") + "] " + c.getText());
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A text view with no text is not printed.
            if (t.getText().length() == 0) return;
            // Buttons show whether they are enabled; any other text view whose own or ancestor's
            // click listener is set prints as a link.
            String kind = v instanceof Button ? "[button" + (v.isEnabled() ? "] " : ", disabled] ")
                    : clickable(v) ? "[link] " : "";
            System.out.println(indent + kind + t.getText());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children keep the same indent, so the listing comes out flat.
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }

    private static boolean clickable(View v) {
        // Walks up until the parent is no longer a View, which is the case at the top of the
        // window.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.hasOnClickListeners()) return true;
        }
        return false;
    }

    private void tap(String text) {
        // Exact case-insensitive matches win over substring ones: "tap ok" hits "OK" before "Book
        // now", which also contains "ok".
        View hit = find(root(), text, true);
        if (hit == null) hit = find(root(), text, false);
        if (hit == null) throw new IllegalArgumentException("nothing shows \"" + text + "\"");
        // The first clickable ancestor, or a CompoundButton, takes the click, so tapping a label
        // inside a clickable row clicks that row.
        for (View p = hit; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.hasOnClickListeners() || p instanceof CompoundButton) {
                p.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("\"" + text + "\" can't be tapped");
    }

    private View find(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // EditTexts are skipped, so typed text is never taken for a label.
        if (v instanceof TextView && !(v instanceof EditText)) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equalsIgnoreCase(text) : t.toLowerCase().contains(text.toLowerCase())) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), text, exact);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** "type 2=secret" types into field 2; "type Password=secret" into the field after that label. */
    private void type(String arg) {
        // Split at the first '=', so the text may hold more: "type 2=a=b" puts "a=b" into field 2.
        // Only the field part is trimmed.
        int eq = arg.indexOf('=');
        if (eq < 0) throw new IllegalArgumentException("type <field>=<text>");
        String which = arg.substring(0, eq).trim();
        String text = arg.substring(eq + 1);
        List<View> order = new ArrayList<>();
        flatten(root(), order);
        EditText target = null;
        // Counts EditTexts in flatten() order, the same order show() numbers them in; 0 or a
        // number past the last field leaves target null.
        if (which.matches("\\d+")) {
            int n = Integer.parseInt(which);
            for (View v : order) if (v instanceof EditText && --n == 0) target = (EditText) v;
        } else {
            // A label matches an EditText's own hint, or a text view with that exact text, which
            // selects the first EditText after it; the search stops at the first match.
            for (int i = 0; i < order.size() && target == null; i++) {
                View v = order.get(i);
                if (v instanceof EditText && ((EditText) v).getHint() != null
                        && ((EditText) v).getHint().toString().equalsIgnoreCase(which)) target = (EditText) v;
                if (!(v instanceof EditText) && v instanceof TextView
                        && ((TextView) v).getText().toString().equalsIgnoreCase(which)) {
                    for (int j = i + 1; j < order.size() && target == null; j++) {
                        if (order.get(j) instanceof EditText) target = (EditText) order.get(j);
                    }
                }
            }
        }
        if (target == null) throw new IllegalArgumentException("no field \"" + which + "\"");
        // Focus is given first, as a user's touch would, then the text is replaced as a whole.
        target.requestFocus();
        target.setText(text);
        System.out.println("(typed into " + which + ")");
    }

    /**
     * Depth-first with parents before children, the same order print() walks.
     */
    private void flatten(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) flatten(g.getChildAt(i), out);
        }
    }

    private void png(String path) throws Exception {
        View v = root();
        android.util.DisplayMetrics dm = current().getResources().getDisplayMetrics();
        // Measured and laid out at the full screen size before drawing, so a view with no size yet
        // still fills the bitmap.
        v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(path.isEmpty() ? "screen.png" : path)) {
            // Quality is ignored for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(wrote " + (path.isEmpty() ? "screen.png" : path) + ")");
    }

    /** Places the widget once, then prints it; "refresh" and "open" tap its button and its body. */
    private void widget(String arg) throws Exception {
        ShadowAppWidgetManager mgr = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        if (widgetId < 0) widgetId = mgr.createWidget(FreeDomeWidget.class, R.layout.widget_freedome);
        // requestUpdate runs before each read of the widget's view, and again after a click has
        // settled.
        FreeDomeWidget.requestUpdate(RuntimeEnvironment.getApplication());
        View w = mgr.getViewFor(widgetId);
        if (arg.equals("refresh") || arg.equals("open")) {
            // refresh clicks the widget's refresh button; open clicks its root view.
            w.findViewById(arg.equals("refresh") ? R.id.widget_refresh : R.id.widget_root).performClick();
            settle();
            FreeDomeWidget.requestUpdate(RuntimeEnvironment.getApplication());
            w = mgr.getViewFor(widgetId);
            // For open, the current screen is printed instead of the widget.
            if (arg.equals("open")) { show(); return; }
        }
        System.out.println("== widget");
        print(w, "");
    }
}
