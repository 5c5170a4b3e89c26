/*
 * Checks the app's entry point: the package's launch intent names HomeActivity, and with no
 * session stored it starts LoginActivity and finishes itself.
 */
package com.zalralix.node;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher is HomeActivity, and signed out it opens LoginActivity and finishes. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test public void launcherOpensSignInWhenSignedOut() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        // Robolectric gives each test a fresh app with empty preferences, which is the signed-out
        // case.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        assertEquals(LoginActivity.class.getName(), Screens.startedClass(home));
        assertTrue(home.isFinishing());
    }
}
