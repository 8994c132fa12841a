/*
 * Drives an activity through pause and stop and back through start and resume. It checks that the
 * "iCommObserver" log tag holds exactly the background message and then the foreground message, in
 * that order. KioskRule prepares the environment before the activity is built.
 */
package com.ixririx.qfmaster.utils.network.appLifecycle;

import static org.junit.Assert.assertEquals;

import com.ixririx.qfmaster.sharedActivity.MobileIDActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import support.KioskRule;

/** The app's lifecycle observer hears the app go to the background and come back (its own JVM: the process lifecycle is one a process). */
@RunWith(RobolectricTestRunner.class)
public class ApplicationLifecycleObserverTest {
    @Rule
    public KioskRule kiosk = new KioskRule();

    @Test
    public void lifecycleObserverHearsTheAppLeaveAndComeBack() {
        ActivityController<MobileIDActivity> c = Robolectric.buildActivity(MobileIDActivity.class).setup();
        // Clearing the log after setup drops whatever the first start logged, so only the two
        // transitions below are compared.
        org.robolectric.shadows.ShadowLog.clear();
        c.pause().stop();
        // Runs the main looper one second of time forward so a background notice posted with a
        // delay is delivered before the activity comes back.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        c.start().resume();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        java.util.List<String> heard = new java.util.ArrayList<>();
        // Only the message text of each entry under that tag is kept, in the order it was logged.
        org.robolectric.shadows.ShadowLog.getLogsForTag("iCommObserver").forEach(l -> heard.add(l.msg));
        assertEquals(java.util.Arrays.asList("Moving to background…", "Returning to foreground…"), heard);
    }
}
