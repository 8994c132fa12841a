/*
 * Drives MobileIDActivity, the launcher, through Robolectric with KioskRule providing the app, its
 * preferences and the device id. The stored appType picks the home the launcher starts, with door
 * access when none is stored; the visitor platform instead waits on screen until an
 * ACTIVATE_DEVICE push arrives. A last test throws on a background thread to check the crash
 * handler restarts into the launcher, with JVM exit held off by the rule.
 */
package com.ixririx.qfmaster.sharedActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;
import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import support.KioskRule;

/** The launcher routes to the platform's home, waits for activation, restarts after a crash. */
@RunWith(RobolectricTestRunner.class)
public class MobileIDActivityTest {
    /**
     * KioskRule supplies kiosk.app, kiosk.prefs(), device ids and idle/exit helpers used by every
     * test.
     */
    @Rule
    public KioskRule kiosk = new KioskRule();

    /**
     * Builds the launcher through setup() and returns the activity it started, or null when it
     * started none.
     */
    private Intent launch() {
        ActivityController<MobileIDActivity> c = Robolectric.buildActivity(MobileIDActivity.class).setup();
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void routesToTheStoredPlatformsHomeAndStoresTheDeviceId() {
        kiosk.device(KioskRule.TA);
        kiosk.prefs().edit().putInt("appType", MobileIDActivity.APP_TYPE_TA).apply();
        assertEquals(TAHomeActivity.class.getName(), launch().getComponent().getClassName());
        // The device id set through the rule is stored under "mobileid" as the launcher routes.
        assertEquals(KioskRule.TA, kiosk.prefs().getString("mobileid", ""));
    }

    @Test
    public void withNoPlatformStoredStartsTheDoorAccessHome() {
        // With no appType stored, the default route is the door access home.
        assertEquals(_face_HomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void visitorPlatformWaitsForActivationThenRoutes() {
        kiosk.device(KioskRule.VMS);
        kiosk.prefs().edit().putInt("appType", MobileIDActivity.APP_TYPE_VMS).apply();
        ActivityController<MobileIDActivity> c = Robolectric.buildActivity(MobileIDActivity.class).setup();
        // For the visitor platform nothing is started at launch; the screen shows the device id
        // and waits.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertEquals(KioskRule.VMS, ((TextView) c.get().findViewById(R.id.tv_mobile_id)).getText().toString());

        Map<String, String> push = new HashMap<>();
        push.put("type", "ACTIVATE_DEVICE");
        // The "extra" value of the activation push becomes the visitor session's qfMasterID,
        // checked below.
        push.put("extra", "201");
        FirebaseMessagingService.deliver(kiosk.app, push, null);
        // Idles so the delivered push can be handled before the route is checked.
        KioskRule.idle(100);

        assertEquals(VMSHomeActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("201", kiosk.app.getSharedPreferences("VMSSession", 0).getString("qfMasterID", ""));
        // After routing, the launcher finishes so it is not left under the home.
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void crashesRestartIntoTheLauncher() throws Exception {
        assertEquals(MobileIDActivity.class, CustomActivityOnCrash.getConfig().getRestartActivityClass());
        kiosk.device(KioskRule.TA);
        kiosk.prefs().edit().putInt("appType", MobileIDActivity.APP_TYPE_TA).apply();
        ActivityController<MobileIDActivity> c = Robolectric.buildActivity(MobileIDActivity.class).setup();
        // Takes the home start made at launch off the queue before the crash is raised.
        shadowOf(c.get()).getNextStartedActivity();
        // The crash handler ends the process after starting the restart; here the JVM must go on.
        KioskRule.guardExit();
        try {
            // An exception thrown on its own thread goes to the default uncaught handler, the
            // crash library, and not to the test thread; join waits until the handler has run.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("crash while the launcher is shown");
            });
            crash.start();
            crash.join();
        } finally {
            // Clearing the security manager in finally keeps the exit guard from outliving this
            // test even when the crash thread misbehaves.
            System.setSecurityManager(null);
        }
        // The restart is read from the application, where the crash handler's start is expected.
        Intent restart = shadowOf(kiosk.app).getNextStartedActivity();
        assertEquals(MobileIDActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }
}
