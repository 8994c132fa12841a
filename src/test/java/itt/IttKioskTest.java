/*
 * Drives the ITT home activity under Robolectric through its start, the password and QR code
 * paths, a check-out kiosk, a smart lock that never answers, a camera permission denied for good,
 * and a settings button that depends on the network state. setUp grants the permissions, stores
 * the setting id, switches on Bluetooth and GPS and posts a battery broadcast before any activity
 * is built. Tests that change the backend's device settings make the change before calling start.
 * start waits for HomeFragment, and typeCode opens the password screen and submits user 501's
 * code; tests chain the two and then wait for a result fragment.
 */
package itt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.checkin.result.CheckInResultFragment;
import app.checkin.result.CheckOutResultFragment;
import app.checkin.result.HomeFragment;
import app.checkin.result.PasswordFragment;
import app.checkin.result.ScannerFragment;
import app.itt.data.DeviceSettings;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ITT kiosk: start with the stored setting id 401 of the stub backend, master
 * settings saved and the home shown (face licence refused by the stand-in), and a typed user code
 * that passes the user's flags and schedules, writes an entry log and shows the check-in result
 * (or, on a check-out kiosk, the check-out result with its greeting).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class IttKioskTest {

    /**
     * Supplies the app, the backend, the prefs and the idle helpers.
     */
    @Rule
    public KioskRule kiosk = new KioskRule();

    @Before
    public void setUp() {
        kiosk.device(KioskRule.ITT);
        // Grants camera, location and storage so the home starts holding them; the camera test
        // below revokes the camera afterwards.
        shadowOf(kiosk.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The setting id the home reads on start.
        kiosk.app.getSharedPreferences("ITTSession", Context.MODE_PRIVATE).edit().putString("qfSettingID", "401").apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A sticky broadcast, discharging at 80 of 100, so a receiver registered later gets it as
        // soon as it registers.
        kiosk.app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        shadowOf((LocationManager) kiosk.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds and sets up the home, then waits up to 10000 ms for HomeFragment.
     */
    private ITTHomeActivity start() {
        ITTHomeActivity home = Robolectric.buildActivity(ITTHomeActivity.class).setup().get();
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment, 10000);
        return home;
    }

    @Test
    public void cameraDeniedForGoodIsNotAskedForAgain() {
        // The camera is denied after the grant in setUp; the rule's helper then runs its
        // deny-once-then-for-good sequence on a freshly built home.
        shadowOf(kiosk.app).denyPermissions(Manifest.permission.CAMERA);
        kiosk.deniesCameraOnceThenForGood(Robolectric.buildActivity(ITTHomeActivity.class).setup().get());
    }

    @Test
    public void startSavesMasterSettingsAndShowsHome() {
        ITTHomeActivity home = start();
        // Reads back what the home saved from the backend's master settings.
        DeviceSettings saved = DeviceSettings.load(home);
        assertEquals("Office Door", saved.description);
        assertTrue(saved.hardwareAvailable);
        // The entry label shows that the kiosk runs as an entry device.
        assertEquals(home.getString(R.string.label_entry), ((TextView) home.findViewById(R.id.tv_entry)).getText().toString());
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("home fragment, got " + shown, shown instanceof HomeFragment);
        // The licence stand-in refuses: face stays off, QR and password stay usable.
        assertFalse(kiosk.prefs().getBoolean("isFaceActivate", true));
    }

    @Test
    public void typedCodeLogsEntryAndShowsCheckInResult() {
        ITTHomeActivity home = start();
        home.findViewById(R.id.btn_password).performClick();
        KioskRule.idle(300);
        Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("password screen, got " + f, f instanceof PasswordFragment);
        PasswordFragment pf = (PasswordFragment) f;
        // ITT-QR-501 is user 501's code; the scanner test types the same string.
        pf.passwordInput.setText("ITT-QR-501");
        pf.confirmButton.performClick();
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckInResultFragment, 10000);
        assertFalse(kiosk.backend.posted("addUserEntryLogQF").isEmpty());
        // pendingTemplate holds the user that the code resolved to.
        assertEquals("501", home.pendingTemplate.userId);
        Fragment result = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("check-in result, got " + result, result instanceof CheckInResultFragment);
        // The gate scan starts as the screen opens: the door has not answered yet.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(home.getString(R.string.desc_toast_openingdoor)));
    }

    /** Types user 501's code on the password screen of the home. */
    private void typeCode(ITTHomeActivity home) {
        home.findViewById(R.id.btn_password).performClick();
        // Gives the screen change 300 ms; the cast throws if PasswordFragment is not shown by
        // then.
        KioskRule.idle(300);
        PasswordFragment pf = (PasswordFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        pf.passwordInput.setText("ITT-QR-501");
        pf.confirmButton.performClick();
    }

    @Test
    public void checkOutResultGreets() {
        // Sets deviceEntryType to OUT under the state's lock before start, so the kiosk checks
        // users out.
        synchronized (kiosk.backend.state()) {
            kiosk.backend.state().getAsJsonObject("devices").getAsJsonObject(KioskRule.ITT).getAsJsonObject("webSetting")
                    .addProperty("deviceEntryType", "OUT");
        }
        ITTHomeActivity home = start();
        typeCode(home);
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckOutResultFragment, 10000);
        Fragment result = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("check-out result, got " + result, result instanceof CheckOutResultFragment);
        // The greeting on the check-out result is label_result_goodbye.
        assertEquals(home.getString(R.string.label_result_goodbye),
                ((TextView) result.getView().findViewById(R.id.tv_greeting)).getText().toString());
    }

    @Test
    public void smartLockThatNeverAnswersDoesNotCrashTheClosedResultScreen() {
        // Makes the device's HARDWARE block a smart lock with a pairing code and a password, under
        // the state's lock before start.
        synchronized (kiosk.backend.state()) {
            com.google.gson.JsonObject hw = kiosk.backend.state().getAsJsonObject("devices").getAsJsonObject(KioskRule.ITT)
                    .getAsJsonObject("webSetting").getAsJsonObject("HARDWARE");
            hw.addProperty("hardwareType", "SMARTLOCK");
            hw.addProperty("hardwarePairingCode", "135790");
            hw.addProperty("hardwarePassword", "246802");
        }
        ITTHomeActivity home = start();
        typeCode(home);
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckInResultFragment, 10000);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckInResultFragment);
        // No lock in reach: the screen closes after 5 s, the lock search gives up after 10 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        // After 12 s of looper time the result screen has closed back to PasswordFragment, and
        // reaching this line means nothing crashed on the way.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PasswordFragment);
    }

    @Test
    public void scannerTypedCodeChecksInAndFaceSwitchNeedsLicence() {
        ITTHomeActivity home = start();
        home.findViewById(R.id.btn_scan_qr).performClick();
        // 500 ms for the scanner fragment to replace the home.
        KioskRule.idle(500);
        Fragment scanner = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("scanner, got " + scanner, scanner instanceof ScannerFragment);
        // Face recognition is on for this kiosk, but the licence stand-in refused: the face switch
        // shows the notice and stays on the scanner.
        scanner.getView().findViewById(R.id.btn_switch_to_face).performClick();
        // 200 ms for the switch to act; the container still holds ScannerFragment.
        KioskRule.idle(200);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ScannerFragment);
        ((android.widget.EditText) scanner.getView().findViewById(R.id.edt_qr_code)).setText("ITT-QR-501");
        // btn_next submits the typed code as if it were scanned.
        scanner.getView().findViewById(R.id.btn_next).performClick();
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckInResultFragment, 10000);
        assertFalse(kiosk.backend.posted("addUserEntryLogQF").isEmpty());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckInResultFragment);
    }

    @Test
    public void settingsIconFollowsOnlineState() {
        ITTHomeActivity home = start();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) kiosk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each registered network callback gets onLost, which takes the home offline.
        for (android.net.ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(null);
        KioskRule.idle(200);
        // While offline isAdminMode stays false, and the settings tap starts no activity.
        assertFalse(home.isAdminMode);
        home.findViewById(R.id.btnSettings).performClick();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // onAvailable brings the home back online.
        for (android.net.ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        KioskRule.idle(1200);   // past the 1 s double-tap guard
        // After the guard has passed, the second tap starts the admin activity.
        home.findViewById(R.id.btnSettings).performClick();
        assertEquals(com.ixririx.qfmaster.platformITT.admin.ITTAdminActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
