/*
 * Runs the INB home activity against the KioskRule stub backend. setUp grants camera, location and
 * storage permissions, enables Bluetooth and GPS, sends a discharging 80% battery state and stores
 * master id 301, all before any activity starts. Most tests start the home and wait for
 * HomeFragment in fragment_container. Where the flow needs it, they fire every registered network
 * callback to go online, then drive the password, scanner, result, admin and screen-saver flows by
 * clicks, window touches and looper time. Results are read from the container, posted backend
 * calls, toasts and the next started activity.
 */
package inb;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformINB.admin.INBAdminActivity;
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.home.CheckInPasswordFragment;
import app.home.HomeFragment;
import app.home.HorusScannerFragment;
import app.home.InbResultFragment;
import app.settings.DeviceSettings;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * INB kiosk: start with the stored master id 301 of the stub backend, account
 * settings loaded and shown, online state gating the admin screen, the password and scanner
 * screens covering the home, and a typed visitor code reaching the result screen through
 * accessVisitor (also with a smart lock that never answers).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class InbKioskTest {

    @Rule
    public KioskRule kiosk = new KioskRule();

    @Before
    public void setUp() {
        kiosk.device(KioskRule.INB);
        // With these granted no runtime permission request interrupts the flows; the camera test
        // denies CAMERA again itself.
        shadowOf(kiosk.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The home start loads account settings for this stored id, which the stub answers with
        // the Green Park data checked below.
        kiosk.app.getSharedPreferences("VMSSession", Context.MODE_PRIVATE).edit().putString("qfMasterID", "301").apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Sticky, so a receiver registered later for ACTION_BATTERY_CHANGED still gets it at once;
        // level 80 of scale 100 reads as 80%.
        kiosk.app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        shadowOf((LocationManager) kiosk.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private INBHomeActivity start() {
        INBHomeActivity home = Robolectric.buildActivity(INBHomeActivity.class).setup().get();
        // Setup only creates the activity; the home fragment is added later, so the looper runs up
        // to 10 s for it.
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment, 10000);
        return home;
    }

    /** Network callbacks registered by the activity are told the network is up. */
    private void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) kiosk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable directly on every callback the activity registered, passing null as
        // the network, instead of changing the real connectivity state.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        KioskRule.idle(100);
    }

    /** Opens the password screen from the home, types the code and waits for the result screen. */
    private void typeCode(INBHomeActivity home, String code) {
        home.findViewById(R.id.btn_password).performClick();
        KioskRule.idle(300);
        Fragment password = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // On failure the message names the fragment that was there instead.
        assertTrue("password screen, got " + password, password instanceof CheckInPasswordFragment);
        ((CheckInPasswordFragment) password).passwordInput.setText(code);
        ((CheckInPasswordFragment) password).confirmButton.performClick();
        // The result screen appears only after the backend answers, hence the wait of up to 10 s.
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InbResultFragment, 10000);
    }

    @Test
    public void cameraDeniedForGoodIsNotAskedForAgain() {
        shadowOf(kiosk.app).denyPermissions(Manifest.permission.CAMERA);
        // The rule's helper drives the request and checks that a permanently denied camera is not
        // asked for again.
        kiosk.deniesCameraOnceThenForGood(Robolectric.buildActivity(INBHomeActivity.class).setup().get());
    }

    @Test
    public void startLoadsAccountSettingsAndShowsHome() {
        INBHomeActivity home = start();
        DeviceSettings saved = DeviceSettings.load(home);
        // These values come from the account settings the stub backend returns for the INB device.
        assertEquals("Green Park", saved.neighbourhood);
        assertTrue(saved.hardwareAvailable);
        assertEquals("AA:BB:CC:00:03:01", saved.macAddress);
        assertEquals("Green Park", ((TextView) home.findViewById(R.id.tv_residence_name)).getText().toString());
        assertEquals(home.getString(R.string.label_entry), ((TextView) home.findViewById(R.id.tv_entry)).getText().toString());
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("home fragment, got " + shown, shown instanceof HomeFragment);
        // the 2 s refresher fills in the date.
        KioskRule.idleUntil(() -> !((TextView) home.findViewById(R.id.tv_date)).getText().toString().isEmpty(), 15000);
        assertFalse(((TextView) home.findViewById(R.id.tv_date)).getText().toString().isEmpty());
    }

    /** A tap in the middle of the given view, as a finger gives it to the window. */
    private static void tapAt(INBHomeActivity home, android.view.View under) {
        int[] xy = new int[2];
        under.getLocationInWindow(xy);
        // Centre of the view in window coordinates: a view at (100, 200) sized 80x40 gives (140,
        // 220).
        float x = xy[0] + under.getWidth() / 2f, y = xy[1] + under.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // Dispatching through the activity, not the view, means the topmost view at that point
        // gets the tap, which is what the covering checks rely on.
        home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP event comes 50 ms after DOWN at the same point, so the pair forms a tap.
        home.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        KioskRule.idle(300);
    }

    @Test
    public void passwordAndScannerScreensCoverTheHome() {
        INBHomeActivity home = start();
        goOnline();
        // The home view is kept to find its buttons later, while another screen covers them.
        android.view.View homeView = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        home.findViewById(R.id.btn_password).performClick();
        KioskRule.idle(300);
        Fragment password = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // 0xFFFFFFFF is opaque white; an opaque background hides the home beneath it.
        assertEquals(0xFFFFFFFF, ((android.graphics.drawable.ColorDrawable) password.getView().getBackground()).getColor());
        tapAt(home, homeView.findViewById(R.id.btn_scan_qr));   // the home's scan button lies under the password screen
        // The tap on the covered scan button must not open the scanner, so the password screen is
        // still on top.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckInPasswordFragment);
        home.findViewById(R.id.btn_cancel).performClick();
        KioskRule.idle(300);
        // performClick bypasses touch dispatch and reaches the home button directly, which opens
        // the scanner.
        homeView.findViewById(R.id.btn_scan_qr).performClick();
        KioskRule.idle(500);
        Fragment scanner = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(0xFFFFFFFF, ((android.graphics.drawable.ColorDrawable) scanner.getView().getBackground()).getColor());
        tapAt(home, homeView.findViewById(R.id.btn_password));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HorusScannerFragment);
    }

    @Test
    public void settingsIconOpensAdminOnlyWhenOnline() {
        INBHomeActivity home = start();
        home.findViewById(R.id.btnSettings).performClick();
        // While offline no activity starts; null means nothing was started.
        assertEquals(null, shadowOf(home).getNextStartedActivity());   // offline: not-online dialog instead
        goOnline();
        // The network callback is what enables the admin entry.
        assertTrue(home.adminEnabled);
        home.findViewById(R.id.btnSettings).performClick();
        assertEquals(INBAdminActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void typedCodeChecksInVisitorAndShowsResult() {
        INBHomeActivity home = start();
        goOnline();
        typeCode(home, "INB-REF-9101");
        assertFalse(kiosk.backend.posted("accessVisitor").isEmpty());
        Fragment result = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("result screen, got " + result, result instanceof InbResultFragment);
        // "Wendy Guest" is the visitor the stub backend holds for code INB-REF-9101.
        assertEquals("Wendy Guest", ((InbResultFragment) result).cardNameText.getText().toString());
        // The gate scan starts as the screen opens: the door has not answered yet.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(home.getString(R.string.desc_toast_openingdoor)));
    }

    @Test
    public void smartLockThatNeverAnswersDoesNotCrashTheClosedResultScreen() {
        synchronized (kiosk.backend.state()) {
            com.google.gson.JsonObject hw = kiosk.backend.state().getAsJsonObject("devices").getAsJsonObject(KioskRule.INB)
                    .getAsJsonObject("webSetting").getAsJsonObject("HARDWARE");
            // Turns the INB device's hardware into a smart lock with a pairing code and password.
            hw.addProperty("type", "SMARTLOCK");
            hw.addProperty("pairingcode", "135790");
            hw.addProperty("password", "246802");
        }
        INBHomeActivity home = start();
        goOnline();
        typeCode(home, "INB-REF-9101");
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(home.getString(R.string.desc_toast_openingdoor)));
        // No lock in reach: the screen closes after 5 s, the lock search gives up after 10 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        // After closing, the container holds the password screen again.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckInPasswordFragment);
    }

    @Test
    public void unknownCodeShowsInvalidResult() {
        INBHomeActivity home = start();
        goOnline();
        // A code the stub does not know still reaches the result screen, which shows the invalid
        // text.
        typeCode(home, "NO-SUCH-REF");
        InbResultFragment result = (InbResultFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(result);
        assertEquals(home.getString(R.string.desc_result_invalid), result.errorText.getText().toString());
    }

    @Test
    public void scannerTypedCodeShowsResultThenReturnsToOneScanner() {
        INBHomeActivity home = start();
        goOnline();
        home.findViewById(R.id.btn_scan_qr).performClick();
        KioskRule.idle(500);
        Fragment scanner = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("scanner, got " + scanner, scanner instanceof HorusScannerFragment);
        ((android.widget.EditText) scanner.getView().findViewById(R.id.edt_qr_code)).setText("INB-REF-9101");
        scanner.getView().findViewById(R.id.btn_next).performClick();
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof InbResultFragment, 10000);
        Fragment result = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("result, got " + result, result instanceof InbResultFragment);
        // 5 s countdown, then back to the scanner - exactly one, not one per finish call.
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HorusScannerFragment, 15000);
        KioskRule.idle(500);
        int scanners = 0;
        // Counts every scanner fragment in the manager, not only the one in the container, so a
        // duplicate added under it is caught.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (f instanceof HorusScannerFragment) scanners++;
        assertEquals(1, scanners);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HorusScannerFragment);
    }

    @Test
    public void idleOpensScreenSaverAndCancelReturnsHome() {
        INBHomeActivity home = start();
        goOnline();
        home.findViewById(R.id.btn_password).performClick();
        KioskRule.idle(300);
        // The password screen added one back-stack entry, so cancelling pops it and the home is
        // shown again.
        home.findViewById(R.id.btn_cancel).performClick();   // one back-stack entry: popped
        KioskRule.idle(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        // Runs the looper one second past the idle timeout so the screen saver is started.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(app.alerts.AppConfig.idleTimeoutMs + 1000L, java.util.concurrent.TimeUnit.MILLISECONDS);
        android.content.Intent saver = shadowOf(home).getNextStartedActivity();
        while (saver != null && !saver.getComponent().getClassName().endsWith("ScreenSaverActivity")) saver = shadowOf(home).getNextStartedActivity();
        assertNotNull(saver);
        // The screen saver is told which platform started it.
        assertEquals("inb", saver.getStringExtra("platform"));
    }
}
