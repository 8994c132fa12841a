package access;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;
import com.ixririx.qfmaster.sharedActivity.MobileIDActivity;
import com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import app.privavel.landing.HomeFragment;
import app.privavel.landing.ScannerFragment;
import app.privavel.landing.SuspendedFragment;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules the sync data enforce and the timers of the home
 * (ping, screensaver).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AccessLicenceTest {

    @Rule
    public KioskRule kiosk = new KioskRule();

    private _face_HomeActivity home;
    private HomeFragment fragment;

    @Before
    public void setUp() {
        AccessTestSupport.grantAll(kiosk.app);
        home = AccessTestSupport.startSyncedHome(kiosk);
        fragment = AccessTestSupport.homeFragment(home);
    }

    private JsonObject device() {
        return kiosk.backend.state().getAsJsonObject("devices").getAsJsonObject(KioskRule.ACCESS);
    }

    private void sync(String what, java.util.function.BooleanSupplier done) {
        fragment.syncData();
        AccessTestSupport.idleUntil(what, done, 30000);
    }

    @Test
    public void suspendedDeviceShowsSuspendedScreen() {
        synchronized (kiosk.backend.state()) {
            device().addProperty("suspendedDate", "2026-01-01");
        }
        sync("suspended screen", () -> fragment.getChildFragmentManager().findFragmentByTag("suspended") != null);
        KioskRule.idle(200);
        Fragment suspended = fragment.getChildFragmentManager().findFragmentByTag("suspended");
        assertTrue(suspended instanceof SuspendedFragment);
        assertTrue(fragment.licenseExpired);
        assertEquals(KioskRule.ACCESS, ((TextView) suspended.getView().findViewById(R.id.tv_mobile_id)).getText().toString());
        assertEquals(home.getString(R.string.label_accsuspended),
                ((TextView) suspended.getView().findViewById(R.id.suspended_title)).getText().toString());
    }

    @Test
    public void expiringLicenceShowsDaysLeft() {
        String soon = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() + 2L * 24 * 3600 * 1000));
        synchronized (kiosk.backend.state()) {
            device().addProperty("licenseExpiryDate", soon);
        }
        sync("expiry banner", () -> fragment.expiringDayText.getText().toString().matches(".*\\d.*"));
        String text = fragment.expiringDayText.getText().toString();
        assertTrue(text, text.matches(".*\\d.*"));
        assertEquals(null, fragment.getChildFragmentManager().findFragmentByTag("suspended"));
    }

    @Test
    public void registerSendsMachineId() {
        fragment.registerMachineId();
        AccessTestSupport.idleUntil("register", () -> kiosk.backend.posted("register").size() > 0, 30000);
    }

    @Test
    public void otherAppTypeWipesAndRestartsIntoLauncher() {
        synchronized (kiosk.backend.state()) {
            device().addProperty("appType", 1);
        }
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            fragment.syncData();
            AccessTestSupport.idleUntil("restart", () -> kiosk.prefs().getInt("appType", 0) == 1, 30000);
        } catch (SecurityException expected) {
            // the app kills its process after starting the launcher
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(1, kiosk.prefs().getInt("appType", 0));
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        while (next != null && !MobileIDActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(next);
    }

    @Test
    public void qrScreenSwitchAsksForLicenceWhichIsRefused() {
        KioskRule.idle(1100); // CommonUtils.isRapidClick drops a tap within a second of the previous one
        home.findViewById(R.id.ivSwitchMode).performClick();
        AccessTestSupport.idleUntil("licence dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        KioskRule.idle(1200); // CommonUtils.isRapidClick drops taps within a second (wall clock)
        dialog.findViewById(R.id.btn_activate).performClick();
        AccessTestSupport.idleUntil("licence refused", () -> ShadowDialog.getLatestDialog() instanceof com.kinda.alert.KAlertDialog, 30000);
        com.kinda.alert.KAlertDialog error = (com.kinda.alert.KAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dialog_no_license), error.getContentText());
        assertEquals(false, kiosk.prefs().getBoolean("isFaceActivate", true));
    }

    @Test
    public void bluetoothOffWarnsAndSwitchBackToFaceOnceActivated() {
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        AccessTestSupport.idleUntil("bluetooth warning", () -> home.getString(R.string.label_nobluetoothgps)
                .equals(fragment.errorTitleText.getText().toString()), 30000);
        // The first warning is drawn: the banners of the home and of its QR scanner show.
        ScannerFragment scanner = (ScannerFragment) fragment.getChildFragmentManager().findFragmentByTag("scanner");
        AccessTestSupport.idleUntil("scanner warning", () -> scanner.errorShown, 30000);
        KioskRule.idle(300);
        assertTrue(fragment.errorTitleText.isShown() && fragment.errorMessageText.isShown());
        assertTrue(scanner.errorTitleView.isShown() && scanner.errorMessageView.isShown());
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        KioskRule.idle(300);

        // With the face licence active, the switch icon on the QR screen goes back to the face screen.
        kiosk.prefs().edit().putBoolean("isFaceActivate", true).apply();
        KioskRule.idle(1200);
        home.findViewById(R.id.ivSwitchMode).performClick();
        AccessTestSupport.idleUntil("face screen", () -> fragment.getChildFragmentManager().findFragmentByTag("scanner") == null, 30000);

        // And back and forth again: QR, face.
        KioskRule.idle(1200);
        home.findViewById(R.id.ivSwitchMode).performClick();
        AccessTestSupport.idleUntil("QR screen again", () -> fragment.getChildFragmentManager().findFragmentByTag("scanner") != null, 30000);
        KioskRule.idle(1200);
        home.findViewById(R.id.ivSwitchMode).performClick();
        AccessTestSupport.idleUntil("face screen again", () -> fragment.getChildFragmentManager().findFragmentByTag("scanner") == null, 30000);
    }

    @Test
    public void pingEveryThreeMinutesAndScreensaverWhenIdle() {
        ShadowLooper.idleMainLooper(3 * 60 * 1000 + 100, TimeUnit.MILLISECONDS);
        AccessTestSupport.idleUntil("ping", () -> kiosk.backend.posted("ping").size() > 0, 30000);
        Intent next;
        boolean screensaver = false;
        while ((next = Shadows.shadowOf(home).getNextStartedActivity()) != null) {
            if (ScreenSaverActivity.class.getName().equals(next.getComponent().getClassName())) {
                screensaver = "access".equals(next.getStringExtra("platform"));
            }
        }
        assertTrue(screensaver);
    }
}
