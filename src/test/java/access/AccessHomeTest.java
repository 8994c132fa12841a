/*
 * Covers start-up of the door-access home activity. With no login key the home starts the admin
 * activity; with one, startHome writes the key, builds the activity, advances the clock past the
 * face engine's delayed start and waits for the landing screen. From there the tests either
 * activate, which the licence check refuses, or skip to the QR-only home fragment and then check
 * the first sync, the status bar, the long press on the door text, the licence-banner toggle, the
 * automatic-time warning and the settings icon. The controller field keeps the activity so a test
 * can pause and resume it.
 */
package access;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.admin._face_AdminActivity;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.privavel.landing.HomeFragment;
import app.privavel.landing.LandingFragment;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Door-access kiosk: start of the home activity with a stored login key,
 * the landing screen (licence refused -> skip to QR-only home), the first sync from the stub
 * backend, the status bar, the settings icon and the licence-banner toggle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AccessHomeTest {

    @Rule
    public KioskRule kiosk = new KioskRule();

    @org.junit.Before
    public void grant() {
        // Runs before each test, ahead of any activity this class builds.
        AccessTestSupport.grantAll(kiosk.app);
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /**
     * Kept so a test can drive pause and resume on the same activity.
     */
    private ActivityController<_face_HomeActivity> controller;

    private _face_HomeActivity startHome() {
        // appType 6 and a stored login key make the home skip the activation redirect.
        kiosk.prefs().edit().putString("loginKey", AccessTestSupport.LOGIN_KEY).putInt("appType", 6).apply();
        controller = Robolectric.buildActivity(_face_HomeActivity.class).setup();
        // The face engine starts 2.5 s after the login check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The landing screen sits in the camera container, not in fragment_container.
        AccessTestSupport.idleUntil("landing", () -> controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_camera) instanceof LandingFragment, 30000);
        return controller.get();
    }

    @Test
    public void noLoginKeyOpensAdminForActivation() {
        // With no login key stored the home starts the admin activity for activation.
        _face_HomeActivity home = Robolectric.buildActivity(_face_HomeActivity.class).setup().get();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(_face_AdminActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void landingActivationIsRefusedByTheLicenceCheck() {
        _face_HomeActivity home = startHome();
        Fragment landing = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera);
        ((android.widget.CheckBox) landing.getView().findViewById(R.id.cbConfirm)).setChecked(true);
        KioskRule.idle(1100); // CommonUtils.isRapidClick drops a tap within a second of the previous one
        landing.getView().findViewById(R.id.btn_activate).performClick();
        AccessTestSupport.idleUntil("licence refused", () -> ShadowDialog.getLatestDialog() instanceof com.kinda.alert.KAlertDialog, 30000);
        String text = ((com.kinda.alert.KAlertDialog) ShadowDialog.getLatestDialog()).getContentText();
        // The refusal is one of two messages, depending on how the licence is refused.
        assertTrue(text, home.getString(R.string.dialog_no_license).equals(text) || home.getString(R.string.dialog_invalid_license).equals(text));
        // The default passed here is true, so reading false proves false was actually stored.
        assertEquals(false, kiosk.prefs().getBoolean("isFaceActivate", true));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera) instanceof LandingFragment);
    }

    @Test
    public void startShowsLandingWithDeviceIdThenSkipSyncs() {
        _face_HomeActivity home = startHome();
        // login status sent, face engine result stored; licence refused -> landing.
        AccessTestSupport.idleUntil("login status", () -> kiosk.backend.posted("updateLoginStatus").size() > 0, 30000);
        assertTrue(kiosk.prefs().contains("faceSDKResult"));
        Fragment landing = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera);
        assertTrue("landing shown, got " + landing, landing instanceof LandingFragment);
        TextView deviceId = landing.getView().findViewById(R.id.tv_device_id);
        assertEquals(kiosk.prefs().getString("deviceid", ""), deviceId.getText().toString());
        // The landing's content starts below the header bar.
        android.view.View root = home.getWindow().getDecorView(), bar = home.findViewById(R.id.view_building_access);
        // Measured and laid out at 1280x800, the size in the test's qualifiers, so window
        // locations are real.
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        int[] label = new int[2], header = new int[2];
        landing.getView().findViewById(R.id.tv_device_id_label).getLocationInWindow(label);
        bar.getLocationInWindow(header);
        // The label's top y must be at or below the header's top plus its height, i.e. not under
        // the header bar.
        assertTrue(label[1] >= header[1] + bar.getHeight());

        // unticked -> skip warning -> HomeFragment under "TAHomeFragment", face not activated.
        Button activate = landing.getView().findViewById(R.id.btn_activate);
        KioskRule.idle(1100); // CommonUtils.isRapidClick drops a tap within a second of the previous one
        // With the box unticked the button warns about skipping; OK on that warning shows the home
        // fragment.
        activate.performClick();
        AccessTestSupport.idleUntil("skip warning", () -> ShadowDialog.getLatestDialog() instanceof com.kinda.alert.KAlertDialog, 30000);
        AccessTestSupport.clickButton(ShadowDialog.getLatestDialog(), home.getString(R.string.ok));
        AccessTestSupport.idleUntil("home fragment", () -> AccessTestSupport.homeFragment(home) != null, 30000);
        // Skipping leaves face activation off.
        assertEquals(false, kiosk.prefs().getBoolean("isFaceActivate", true));

        // first sync 5 s later: config, door, users.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // A non-empty door name in prefs marks the first sync as done.
        AccessTestSupport.idleUntil("first sync", () -> kiosk.prefs().getString("doorName", "").length() > 0, 60000);
        assertTrue(kiosk.backend.posted("syncData").size() > 0);
        TextView info = home.findViewById(R.id.tvInfo);
        assertTrue(info.getText().toString().contains(kiosk.prefs().getString("doorName", "")));

        // status bar tick.
        TextView status = home.findViewById(R.id.tv_status);
        assertEquals(home.getString(R.string.label_online), status.getText().toString());

        // long press on the door text shows the mobile id in the clock text.
        info.performLongClick();
        // A long press on the door text swaps the clock text for the mobile id.
        assertEquals(KioskRule.ACCESS, ((TextView) home.findViewById(R.id.tv_date)).getText().toString());

        // licence-banner toggle.
        View banner = home.findViewById(R.id.group_license_expiry);
        // Compared with the visibility before the click, so the check holds whichever state the
        // banner starts in.
        int before = banner.getVisibility();
        home.findViewById(R.id.ivUpdate).performClick();
        KioskRule.idle(100);
        assertTrue(banner.getVisibility() != before);

        // Automatic time off in QR mode: the home's banner shows, drawn above the scanner's container.
        app.privavel.landing.HomeFragment homeFragment = AccessTestSupport.homeFragment(home);
        // In QR mode the home fragment holds the scanner as a child fragment.
        assertNotNull(homeFragment.getChildFragmentManager().findFragmentByTag("scanner"));
        android.provider.Settings.Global.putInt(home.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 0);
        // Pause and resume make the home re-read the automatic-time setting just turned off.
        controller.pause().resume();
        KioskRule.idle(100);
        assertEquals(home.getString(R.string.desc_timeNotAutoTitle), homeFragment.errorTitleText.getText().toString());
        assertTrue(homeFragment.errorTitleText.isShown());
        android.view.ViewGroup screen = (android.view.ViewGroup) homeFragment.getView();
        // A ViewGroup draws children in index order, so a higher index than the camera container
        // puts the warning on top of it.
        assertTrue(screen.indexOfChild(homeFragment.errorTitleText) > screen.indexOfChild(screen.findViewById(R.id.fragment_container_camera)));
        // Automatic time is turned back on for the rest of the test.
        android.provider.Settings.Global.putInt(home.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);

        // settings icon opens the admin screen.
        KioskRule.idle(1100); // CommonUtils.isRapidClick drops a tap within a second of the previous one
        home.findViewById(R.id.btnSettings).performClick();
        Intent admin = Shadows.shadowOf(home).getNextStartedActivity();
        // Other activities may have been started first; intents are taken off the queue until the
        // admin one, or null when none is left.
        while (admin != null && !_face_AdminActivity.class.getName().equals(admin.getComponent().getClassName())) {
            admin = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(admin);
    }
}
