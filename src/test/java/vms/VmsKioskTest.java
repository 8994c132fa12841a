/*
 * Robolectric tests that drive the VMS kiosk against the stub backend that KioskRule holds, on the
 * landscape tablet layout. setUp picks the VMS device, grants permissions, stores master id 201
 * and switches on battery, Bluetooth and GPS state. Each test then starts the home or admin
 * activity, swaps screens into R.id.fragment_container, and polls the main looper until the screen
 * it expects appears. The tests check two things: the fragment now in the container, and the
 * visitation status that visitationStatus reads back from the backend's JSON state. Statics
 * changed by a test, such as the default locale or the idle timeout, are restored in finally
 * blocks.
 */
package vms;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.admin.VMSAdminActivity;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;
import com.ixririx.qfmaster.platformVMS.lift.VMSLiftActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.admin.config.AccessRecordFragment;
import app.admin.config.AdminConfigFragment;
import app.admin.config.AdminLoginFragment;
import app.admin.config.AdminMenuFragment;
import app.scanner.screen.LiftResultFragment;
import app.scanner.screen.PasscodeFragment;
import app.scanner.screen.ResultCheckInFragment;
import app.scanner.screen.ResultCheckOutFragment;
import app.scanner.screen.VisitorScannerFragment;
import app.scanner.screen.VmsHomeFragment;
import support.KioskRule;
import vms.data.AdminSettings;
import vms.data.VmsSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VMS kiosk on the stub backend's lobby kiosk (master id 201): start and home,
 * a typed visitor code through the visit rules to the result screens, and the admin screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class VmsKioskTest {

    /**
     * Gives the tests the application, the stub backend and the device choice; setUp and every
     * test reach them through this field.
     */
    @Rule
    public KioskRule kiosk = new KioskRule();

    @Before
    public void setUp() {
        kiosk.device(KioskRule.VMS);
        // Granted up front so screens that ask for these permissions go on without a prompt.
        // cameraDeniedForGoodIsNotAskedForAgain denies the camera again on its own.
        shadowOf(kiosk.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Master id 201 in the VMSSession prefs is what the home start loads settings for.
        // adminWithoutMasterIdOpensConfigAndSavesOnLeave clears it to reach the no-master-id path.
        kiosk.app.getSharedPreferences("VMSSession", Context.MODE_PRIVATE).edit().putString("qfMasterID", "201").apply();
        // A sticky ACTION_BATTERY_CHANGED lets a registerReceiver(null, filter) read return it,
        // here a charge of 80 of 100, which is 80%.
        kiosk.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With Bluetooth and GPS on, any check of these radios finds them enabled.
        shadowOf((LocationManager) kiosk.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Fragment current(FragmentActivity a) {
        // Returns whatever screen sits in the shared container; both activity kinds use the same
        // id.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private VMSHomeActivity start() {
        VMSHomeActivity home = Robolectric.buildActivity(VMSHomeActivity.class).setup().get();
        // Polls at most 100 times for 50 ms, so about 5 s. It returns the activity even if the
        // home screen never came, which leaves the failure to the caller's asserts.
        for (int i = 0; i < 100 && !(current(home) instanceof VmsHomeFragment); i++) KioskRule.idle(50);
        return home;
    }

    /** Types a visitor code on the passcode screen and waits for the next screen. */
    private Fragment passcode(VMSHomeActivity home, String code) {
        // A fresh PasscodeFragment replaces the current screen; commitNow makes its views, such as
        // passcodeInput, ready at once.
        PasscodeFragment p = new PasscodeFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, p).commitNow();
        p.passcodeInput.setText(code);
        p.confirmButton.performClick();
        // Stops when the passcode screen has been replaced, when a dialog exists, or after about 5
        // s. Once a dialog has been shown in a test, getLatestDialog stays non-null, so later
        // calls skip the wait entirely.
        for (int i = 0; i < 100 && current(home) == p && ShadowDialog.getLatestDialog() == null; i++) KioskRule.idle(50);
        return current(home);
    }

    /**
     * Scans the backend's visitations array for a matching visitationId; returns null when none
     * matches.
     */
    private String visitationStatus(String id) {
        for (com.google.gson.JsonElement e : kiosk.backend.state().getAsJsonArray("visitations")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("visitationId").getAsString().equals(id)) return v.get("status").getAsString();
        }
        return null;
    }

    @Test
    public void cameraDeniedForGoodIsNotAskedForAgain() {
        shadowOf(kiosk.app).denyPermissions(Manifest.permission.CAMERA);
        // KioskRule's helper drives the refusal twice and checks what happens the second time.
        kiosk.deniesCameraOnceThenForGood(Robolectric.buildActivity(VMSHomeActivity.class).setup().get());
    }

    @Test
    public void visitorScannerLeavesOnlyWhenTheCameraIsRefused() {
        VMSHomeActivity home = start();
        VisitorScannerFragment scanner = new VisitorScannerFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, scanner).commitNow();
        int denied = android.content.pm.PackageManager.PERMISSION_DENIED;
        // A denied location result under request code 3 must not move the scanner off screen.
        scanner.onRequestPermissionsResult(3, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{denied});
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Any navigation the result handler queued is committed before the assert, so a pending
        // replace cannot hide.
        home.getSupportFragmentManager().executePendingTransactions();
        assertSame(scanner, current(home));
        // Only a denied camera result under request code 1 sends the scanner back to the home
        // screen.
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{denied});
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(current(home) instanceof VmsHomeFragment);
    }

    @Test
    public void startLoadsMasterSettingsAndShowsHome() {
        VMSHomeActivity home = start();
        assertTrue(current(home) instanceof VmsHomeFragment);
        VmsSettings s = VmsSettings.load(home);
        assertEquals("Lobby Kiosk", s.deviceName);
        // setQfMasterAsCheckInOut "N" turns entry type IN into ENTRY_IN
        assertEquals("ENTRY_IN", s.entryType);
        // The device name loaded from master 201 is shown as the block name on the home screen.
        assertEquals("Lobby Kiosk", ((TextView) home.findViewById(R.id.tv_block_name)).getText().toString());
        assertEquals(home.getString(R.string.label_entry), ((TextView) home.findViewById(R.id.tv_entry)).getText().toString());
        // gear opens the admin screen while online
        home.settingsButton.performClick();
        // The gear press is seen as an intent to VMSAdminActivity recorded by the shadow; no admin
        // activity is built.
        assertEquals(VMSAdminActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entryOfCheckedInVisitorShowsResultAndReturnsOnce() {
        VMSHomeActivity home = start();
        // No entryType is forced here, so the loaded ENTRY_IN applies; visitation 9002 is already
        // checked in on the backend.
        Fragment f = passcode(home, "VMS-REF-9002");
        assertTrue("result: " + f, f instanceof ResultCheckInFragment);
        assertEquals("Wendy Guest", ((ResultCheckInFragment) f).visitorNameText.getText().toString());
        assertEquals("CHECKED_IN", visitationStatus("9002"));
        KioskRule.idle(100);
        // Six seconds of main-looper time outlast the result screen's timer. The assert checks
        // that it lands back on the passcode screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(current(home) instanceof PasscodeFragment);
    }

    @Test
    public void smartLockThatNeverAnswersDoesNotCrashTheClosedResultScreen() {
        // Locked on the backend state object while editing, as the other state reads in this class
        // also do, so the edit is never seen half done.
        synchronized (kiosk.backend.state()) {
            JsonObject hw = kiosk.backend.state().getAsJsonObject("devices").getAsJsonObject(KioskRule.VMS)
                    .getAsJsonObject("webSetting").getAsJsonObject("Hardware");
            // Turns the device's hardware to SMARTLOCK with pairing code and password, so the
            // result screen starts a lock search that finds nothing.
            hw.addProperty("hardwareType", "SMARTLOCK");
            hw.addProperty("smartlockPairingCode", "135790");
            hw.addProperty("smartlockPassword", "246802");
        }
        VMSHomeActivity home = start();
        assertTrue(passcode(home, "VMS-REF-9002") instanceof ResultCheckInFragment);
        // No lock in reach: the screen closes after 5 s, the lock search gives up after 10 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        assertTrue(current(home) instanceof PasscodeFragment);
    }

    @Test
    public void checkInThenCheckOutMoveTheVisitation() {
        VMSHomeActivity home = start();
        VmsSettings s = VmsSettings.load(home);
        s.entryType = "IN";
        s.save(home);
        Fragment in = passcode(home, "VMS-REF-9001");
        assertTrue(in instanceof ResultCheckInFragment);
        assertEquals("CHECKED_IN", visitationStatus("9001"));
        // a first check-in greets the visitor
        assertEquals(home.getString(R.string.label_result_welcome), ((ResultCheckInFragment) in).greetingText.getText().toString());
        // The gate scan starts as the screen opens: the door has not answered yet.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(home.getString(R.string.desc_toast_openingdoor)));
        // Flipping the saved entry type to OUT makes the same code go down the check-out path.
        s.entryType = "OUT";
        s.save(home);
        Fragment out = passcode(home, "VMS-REF-9001");
        assertTrue(out instanceof ResultCheckOutFragment);
        assertEquals("CHECKED_OUT", visitationStatus("9001"));
        ResultCheckOutFragment o = (ResultCheckOutFragment) out;
        assertEquals(home.getString(R.string.label_result_goodbye), o.greetingText.getText().toString());
        assertEquals(home.getString(R.string.label_result_checked_out), o.checkedOutText.getText().toString());
        assertEquals(home.getString(R.string.thank_you_for_visiting), o.seeYouAgainText.getText().toString());
        // Neither result screen says the door opened before the gate answered.
        assertTrue(!org.robolectric.shadows.ShadowToast.showedToast(home.getString(R.string.desc_toast_opendoor)));
    }

    @Test
    public void checkInOutsideVisitingHoursShowsTheWeeksHours() {
        VMSHomeActivity home = start();
        VmsSettings s = VmsSettings.load(home);
        s.entryType = "IN";
        s.enableVisitationHours = true;
        // DayOfWeek.name() gives an English upper-case name, so for example TUESDAY becomes "TUE".
        // A slot only on tomorrow leaves the current time outside visiting hours.
        String tomorrow = java.time.LocalDate.now().plusDays(1).getDayOfWeek().name().substring(0, 3);
        s.visitationHoursSlot = "[{\"day\":\"" + tomorrow + "\",\"startTime\":\"08:00:00\",\"endTime\":\"18:00:00\"}]";
        s.save(home);
        passcode(home, "VMS-REF-9001");
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertEquals(home.getString(R.string.label_visiting_hours), ((TextView) d.findViewById(R.id.tv_msg)).getText().toString());
        // The refused check-in leaves the visitation untouched on the backend.
        assertEquals("PENDING", visitationStatus("9001"));
    }

    @Test
    public void checkInInsideTodaysFirstOfTwoSlotsOnAGermanDeviceChecksIn() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // The default locale is JVM-wide, so it is switched here and restored in finally, keeping
        // later tests on the original locale.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            VMSHomeActivity home = start();
            VmsSettings s = VmsSettings.load(home);
            s.entryType = "IN";
            s.enableVisitationHours = true;
            // The day key comes from DayOfWeek.name(), which is English whatever the locale, while
            // a German date format would give "Di" rather than "TUE".
            String today = java.time.LocalDate.now().getDayOfWeek().name().substring(0, 3);
            // The first slot spans the whole day and the second only its first second, so the
            // check-in passes only if a slot other than the last can match.
            s.visitationHoursSlot = "[{\"day\":\"" + today + "\",\"startTime\":\"00:00:00\",\"endTime\":\"23:59:59\"},"
                    + "{\"day\":\"" + today + "\",\"startTime\":\"00:00:00\",\"endTime\":\"00:00:01\"}]";
            s.save(home);
            assertTrue(passcode(home, "VMS-REF-9001") instanceof ResultCheckInFragment);
            assertEquals("CHECKED_IN", visitationStatus("9001"));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void entryBeforeCheckInShowsNotCheckedInDialog() {
        VMSHomeActivity home = start();
        // With the loaded ENTRY_IN and a still PENDING visitation 9001, the code gets a dialog
        // rather than a result.
        passcode(home, "VMS-REF-9001");
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertEquals("PENDING", visitationStatus("9001"));
        assertTrue(current(home) instanceof PasscodeFragment);
    }

    @Test
    public void liftResultClosedEarlyDoesNotNavigateLater() {
        VMSHomeActivity home = start();
        LiftResultFragment lift = new LiftResultFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, lift).commitNow();
        // The lift result is replaced at once, before any delay it scheduled has run.
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new VmsHomeFragment()).commitNow();
        // Five seconds let any such delayed step fire. The home screen must still be shown, so no
        // late navigation came from the closed fragment.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(current(home) instanceof VmsHomeFragment);
    }

    @Test
    public void adminWithoutMasterIdOpensConfigAndSavesOnLeave() {
        // With the stored master id cleared, the admin activity opens the config screen instead of
        // login.
        kiosk.app.getSharedPreferences("VMSSession", Context.MODE_PRIVATE).edit().clear().apply();
        ActivityController<VMSAdminActivity> c = Robolectric.buildActivity(VMSAdminActivity.class).setup();
        Fragment f = current(c.get());
        assertTrue("config: " + f, f instanceof AdminConfigFragment);
        ((AdminConfigFragment) f).adminSettings.dateFormat = "yyyy-MM-dd";
        // Pausing the activity is what writes the edited settings; the load reads them back from
        // storage.
        c.pause();
        assertEquals("yyyy-MM-dd", AdminSettings.load(kiosk.app).dateFormat);
    }

    @Test
    public void adminWithMasterIdOpensLoginAndMenuShowsLiftIgnoringCase() {
        VmsSettings s = VmsSettings.load(kiosk.app);
        // A mixed-case "Lift" must still make the menu show the lift button.
        s.hardwareType = "Lift";
        s.save(kiosk.app);
        VMSAdminActivity admin = Robolectric.buildActivity(VMSAdminActivity.class).setup().get();
        assertTrue(current(admin) instanceof AdminLoginFragment);
        AdminMenuFragment menu = new AdminMenuFragment();
        admin.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, menu).commitNow();
        assertEquals(View.VISIBLE, menu.liftButton.getVisibility());
        menu.recordButton.performClick();
        KioskRule.idle(50);
        assertTrue(current(admin) instanceof AccessRecordFragment);
    }

    /** A screen the menu adds over itself hides the menu and takes the touches that land on it. */
    private static void assertCoversMenu(View root) {
        // An opaque background means nothing of the menu underneath shows through.
        assertEquals(android.graphics.PixelFormat.OPAQUE, root.getBackground().getOpacity());
        // An ACTION_DOWN at (5, 5) must be consumed by the screen's root, so the touch never
        // reaches the menu's buttons.
        assertTrue(root.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }

    @Test
    public void menuScreensCoverTheMenu() {
        VMSAdminActivity admin = Robolectric.buildActivity(VMSAdminActivity.class).setup().get();
        AdminMenuFragment menu = new AdminMenuFragment();
        admin.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, menu).commitNow();
        menu.settingButton.performClick();
        KioskRule.idle(50);
        assertCoversMenu(((AdminConfigFragment) current(admin)).getView());
        // Popping the back stack brings the menu back, which shows the config screen was added
        // over it with a back-stack entry.
        admin.getSupportFragmentManager().popBackStackImmediate();
        menu.recordButton.performClick();
        KioskRule.idle(50);
        assertCoversMenu(((AccessRecordFragment) current(admin)).getView());
    }

    /** Picks today in the date picker the tapped field opens. */
    private static void pickToday(TextView field) {
        field.performClick();
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        KioskRule.idle(20);
    }

    @Test
    public void recordSearchWithNoRowsAfterRowsEmptiesTheList() {
        // One entry log for this device, stamped with the current local time in the backend's
        // yyyy-MM-dd HH:mm:ss form, so a today-to-today search finds it.
        JsonObject log = new JsonObject();
        log.addProperty("mobileID", KioskRule.VMS);
        log.addProperty("name", "Victor Visitor");
        log.addProperty("unit", "12-3");
        log.addProperty("time", java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        kiosk.backend.state().getAsJsonArray("entryLogs").add(log);
        VMSAdminActivity admin = Robolectric.buildActivity(VMSAdminActivity.class).setup().get();
        AdminMenuFragment menu = new AdminMenuFragment();
        admin.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, menu).commitNow();
        menu.recordButton.performClick();
        KioskRule.idle(50);
        AccessRecordFragment records = (AccessRecordFragment) current(admin);
        for (TextView field : new TextView[]{records.startDateView, records.startTimeView, records.endDateView, records.endTimeView}) {
            // Each empty date and time field must show a hint.
            assertTrue(field.getHint().length() > 0);
        }
        pickToday(records.startDateView);
        pickToday(records.endDateView);
        // After both dates are set to today, the search returns the seeded log as one row.
        assertTrue(KioskRule.idleUntil(() -> records.recordList.getChildCount() == 1, 5000));
        synchronized (kiosk.backend.state()) { // the empty reply waits until the list has laid out its row again
            records.searchInput.setText("nobody");
            KioskRule.idle(100);
        }
        // The wait's result is ignored; the two asserts below report an adapter or list that still
        // holds rows.
        KioskRule.idleUntil(() -> records.recordList.getChildCount() == 0, 3000);
        assertEquals(0, records.recordAdapter.getItemCount());
        assertEquals(0, records.recordList.getChildCount());
    }

    @Test
    public void homeButtonChecksShowTheirOwnDialog() {
        VMSHomeActivity home = start();
        VmsHomeFragment f = (VmsHomeFragment) current(home);
        // Without admin access the button shows one dialog and goes no further.
        home.adminAccessGranted = false;
        f.passwordButton.performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        home.adminAccessGranted = true;
        // With access granted but no hardware, a second, different dialog is shown, so the count
        // reaches 2.
        f.vmsConfig.hardwareAvailable = false;
        f.passwordButton.performClick();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        f.vmsConfig.hardwareAvailable = true;
        // Only with both checks passing does the button open the passcode screen.
        f.passwordButton.performClick();
        KioskRule.idle(50);
        assertTrue(current(home) instanceof PasscodeFragment);
    }

    @Test
    public void liftScreenShowsTheVisitorsLevelsOrAllForAdmin() {
        // Switches to device 1000000012 with master 202, whose settings feed the lift screens
        // below.
        kiosk.device("1000000012");
        kiosk.app.getSharedPreferences("VMSSession", Context.MODE_PRIVATE).edit().putString("qfMasterID", "202").apply();
        start();
        Intent user = new Intent(kiosk.app, VMSLiftActivity.class).putExtra("startActivityAs", "USER")
                .putExtra("WS_LEVEL_DATA", "[{\"boardId\":\"B1\",\"levelId\":\"L3\"}]");
        VMSLiftActivity lift = Robolectric.buildActivity(VMSLiftActivity.class, user).setup().get();
        assertEquals(1, lift.levelsRecyclerView.getAdapter().getItemCount());
        Intent admin = new Intent(kiosk.app, VMSLiftActivity.class).putExtra("startActivityAs", "ADMIN");
        lift = Robolectric.buildActivity(VMSLiftActivity.class, admin).setup().get();
        // An ADMIN start passes no level data yet shows 2 items for this device.
        assertEquals(2, lift.levelsRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void heartbeatPingsAndIdleStartsScreensaver() {
        int idle = app.alerts.AppConfig.idleTimeoutMs;
        // The idle timeout is a static, so it is set to 1 s for this test and restored in finally.
        app.alerts.AppConfig.idleTimeoutMs = 1000;
        try {
            VMSHomeActivity home = start();
            // One run of the ping task sends a heartbeat; 500 ms of idling lets the reply reach
            // the backend, which records lastPing.
            new app.scanner.screen.ServerPingTask(home).run();
            KioskRule.idle(500);
            assertTrue(kiosk.backend.state().getAsJsonObject("devices").getAsJsonObject(KioskRule.VMS).has("lastPing"));
            // Two seconds without input pass the 1 s timeout, so the screensaver starts with
            // platform "vms".
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals("com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity", next.getComponent().getClassName());
            assertEquals("vms", next.getStringExtra("platform"));
        } finally {
            app.alerts.AppConfig.idleTimeoutMs = idle;
        }
    }

    @Test
    public void adminLoginChecksVersionFileThenOpensMenu() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) kiosk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marking the active network VALIDATED makes the login see the device as online.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        VMSAdminActivity admin = Robolectric.buildActivity(VMSAdminActivity.class).setup().get();
        AdminLoginFragment login = (AdminLoginFragment) current(admin);
        login.usernameField.setText("admin@example.com");
        // Credentials the stub backend accepts for the admin login.
        login.passwordField.setText("admin123");
        login.loginButton.performClick();
        for (int i = 0; i < 100 && !(current(admin) instanceof AdminMenuFragment); i++) KioskRule.idle(50);
        assertTrue("menu: " + current(admin), current(admin) instanceof AdminMenuFragment);
    }

    @Test
    public void passcodeChecksOutMultipleVisitAfterAreYouLeaving() {
        VMSHomeActivity home = start();
        VmsSettings s = VmsSettings.load(home);
        s.entryType = "OUT";
        s.save(home);
        // no answer: the countdown leads on to the passcode screen once
        int[] passcodeScreens = {0};
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(androidx.fragment.app.FragmentManager fm, Fragment f, android.os.Bundle state) {
                if (f instanceof PasscodeFragment) passcodeScreens[0]++;
            }
        }, false);
        passcode(home, "VMS-REF-9002");
        for (int i = 0; i < 100 && !(current(home) instanceof app.scanner.screen.CheckOutSelectionFragment); i++) KioskRule.idle(50);
        passcodeScreens[0] = 0;
        // With no answer to the leaving prompt, six seconds let the countdown run out; exactly one
        // passcode screen must follow.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        KioskRule.idle(300);
        assertTrue(current(home) instanceof PasscodeFragment);
        assertEquals(1, passcodeScreens[0]);
        passcode(home, "VMS-REF-9002");
        for (int i = 0; i < 100 && !(current(home) instanceof app.scanner.screen.CheckOutSelectionFragment); i++) KioskRule.idle(50);
        app.scanner.screen.CheckOutSelectionFragment leaving = (app.scanner.screen.CheckOutSelectionFragment) current(home);
        // Answering yes on the leaving prompt checks out visitation 9002 and opens the check-out
        // result.
        leaving.yesButton.performClick();
        for (int i = 0; i < 100 && !(current(home) instanceof ResultCheckOutFragment); i++) KioskRule.idle(50);
        assertTrue(current(home) instanceof ResultCheckOutFragment);
        assertEquals("CHECKED_OUT", visitationStatus("9002"));
    }
}
