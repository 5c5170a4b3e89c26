/*
 * Runs the first-launch screens under Robolectric against the shared "osm_node" preferences. The
 * first test lets WelcomeActivity's timer carry a fresh install to PhoneTypeActivity. Once
 * phone_type_asked is set, a tap leads to HomeActivity instead. The second test taps the spare
 * choice and checks the preset it stores.
 */
package com.zalralix.node;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Welcome, then the phone-type question once, else Home; and the spare/daily preset. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("osm_node", 0);

    @Test public void welcomeAdvancesToThePhoneTypeQuestionUntilItWasAskedThenHome() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(app, WelcomeActivity.class).putExtra(WelcomeActivity.EXTRA_CREATED, true)).setup().get();
        // Four seconds of main-looper time is enough for the welcome screen to advance on its own.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(PhoneTypeActivity.class.getName(), Screens.startedClass(w));
        assertTrue(w.isFinishing());

        prefs.edit().putBoolean("phone_type_asked", true).apply();
        // Not made visible, which would run the clock past the auto-advance: a tap skips ahead.
        WelcomeActivity back = Robolectric.buildActivity(WelcomeActivity.class).create().start().resume().get();
        assertNull(Screens.started(back));
        ((ViewGroup) back.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The tap on the root view's first child skips the wait, and one more second of looper
        // time lets it start Home.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(HomeActivity.class.getName(), Screens.startedClass(back));
    }

    @Test public void spareChoiceWritesThePresetFromFreeSpaceAndOpensHome() {
        PhoneTypeActivity p = Robolectric.buildActivity(PhoneTypeActivity.class).setup().get();
        // Registers 100,000 total, 60,000 free and 50,000 available blocks for the files directory
        // so the disk preset has a known size. The click then goes to the parent of the "Spare
        // phone" label rather than to the label itself.
        ShadowStatFs.registerStats(p.getFilesDir(), 100_000, 60_000, 50_000);
        ((View) Screens.find(Screens.root(p), "Spare phone").getParent()).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(95, prefs.getInt("training_power_pct", 0));
        assertEquals(95, prefs.getInt("contribution_ram_pct", 0));
        assertEquals(95, prefs.getInt("contribution_gpu_pct", 0));
        // The disk share is 95% of the available blocks, not the free ones, turned into gigabytes
        // by dividing by 2^30. With 50,000 available blocks, using free blocks or another divisor
        // would fail this check.
        assertEquals(50_000L * ShadowStatFs.BLOCK_SIZE * 0.95 / (1L << 30), prefs.getFloat("contribution_disk_gb", 0), 1e-6);
        assertEquals("spare", prefs.getString("phone_type", null));
        assertTrue(prefs.getBoolean("phone_type_asked", false));
        assertEquals(HomeActivity.class.getName(), Screens.startedClass(p));
        assertTrue(p.isFinishing());
    }
}
