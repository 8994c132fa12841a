/*
 * Robolectric tests of the TA kiosk's flows against the stub backend that KioskRule starts:
 * registration, the licence landing, sync and result posting, the work-code picker, admin login
 * and settings, offline mode, the screensaver, the launcher and APK updates. Each test builds its
 * activities with Robolectric, drives views or fragment fields directly, then runs the main looper
 * with KioskRule.idle or idleUntil while the app's requests reach the stub. Assertions read the
 * stub's log of posted requests, the "system_preference" shared preferences and the intents
 * recorded as started. setUp switches to the TA device id, turns on automatic time and time zone,
 * gives the result sounds a length and leaves the active network validated. Static state such as
 * ResultDialog.isDialogOpened, AppConfig and HomeFaceFragment.sFirstRun is set by the tests
 * themselves; setUp clears only the dialog flag.
 */
package ta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;
import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;
import com.ixririx.qfmaster.platformTA.home.workcode.WorkcodeActivity;
import com.ixririx.qfmaster.platformTA.taUtils.ResultDialog;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import admin.login.AdminConfigFragment;
import admin.login.AdminLoginFragment;
import admin.login.AdminMenuFragment;
import app.home.face.HomeFaceFragment;
import app.home.face.LandingFragment;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * TA kiosk: registration, home start with
 * the licence landing, sync and result dialog, work code picker, admin login, menu and settings,
 * all against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TAKioskTest {

    /**
     * The rule's before() runs ahead of setUp, so the device id and network settings below replace
     * the rule's defaults.
     */
    @Rule
    public KioskRule kiosk = new KioskRule();

    @Before
    public void setUp() {
        kiosk.device(KioskRule.TA);
        // Granting only adds permissions, so the rule's earlier grants of coarse location and
        // Bluetooth still hold.
        Shadows.shadowOf(kiosk.app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Automatic time is on; the offline test's comment says going offline needs it.
        android.provider.Settings.Global.putInt(kiosk.app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
        android.provider.Settings.Global.putInt(kiosk.app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME_ZONE, 1);
        // Sends the battery broadcast again, 80 of a scale of 100, without the charging status
        // extra that the rule's broadcast carries.
        kiosk.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        // Sends the app's log output to the test's standard output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ResultDialog.isDialogOpened = false;
        // the result sounds (raw resources) play for 300 ms
        for (int raw : new int[]{R.raw.verified, R.raw.access_denied}) {
            // Each result sound gets a 300 ms length and no preparation delay; the data source
            // string must match the resource URI the app plays.
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("android.resource://" + kiosk.app.getPackageName() + "/" + raw),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
        }
        // a validated network (CommonUtils.isNetworkValidated)
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) kiosk.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // New capabilities holding VALIDATED but not INTERNET are set on the active network, in
        // place of what the rule's online(true) set.
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static void click(Dialog dialog, String text) {
        Button b = findButton(dialog.getWindow().getDecorView(), text);
        assertNotNull("button " + text, b);
        b.performClick();
    }

    @Test
    public void cameraDeniedForGoodIsNotAskedForAgain() {
        // With the camera denied at the start, the home asks for it, so
        // deniesCameraOnceThenForGood has a request to answer.
        Shadows.shadowOf(kiosk.app).denyPermissions(android.Manifest.permission.CAMERA);
        ActivityController<TAHomeActivity> home = Robolectric.buildActivity(TAHomeActivity.class).setup();
        kiosk.deniesCameraOnceThenForGood(home.get());
        // Takes the home through its remaining lifecycle so nothing of it runs on into later
        // tests.
        home.pause().stop().destroy();
    }

    @Test
    public void unregisteredDeviceRegistersThroughAdmin() {
        // no loginKey -> admin registration opens.
        TAHomeActivity home = Robolectric.buildActivity(TAHomeActivity.class).setup().get();
        // The home records that it went to check for a valid user.
        assertTrue(kiosk.prefs().getBoolean("ischeckvaliduser", false));
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(TAAdminActivity.class.getName(), next.getComponent().getClassName());

        // admin credentials -> checkValidUser -> loginKey stored, activity finishes.
        TAAdminActivity admin = Robolectric.buildActivity(TAAdminActivity.class).setup().get();
        KioskRule.idle(300);
        AdminLoginFragment login = (AdminLoginFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The login title shows the check-valid-user text, not the ordinary admin login.
        assertEquals(admin.getString(R.string.desc_adminsetting_checkvaliduser), login.titleText.getText().toString());
        login.usernameInput.setText("admin@example.com");
        login.passwordInput.setText("admin123");
        login.loginButton.performClick();
        // Credentials go to checkValidUser off the main thread; waits until the returned loginKey
        // is stored.
        KioskRule.idleUntil(() -> !kiosk.prefs().getString("loginKey", "").isEmpty(), 15000);
        assertTrue(kiosk.backend.posted("checkValidUser").size() > 0);
        assertFalse(kiosk.prefs().getString("loginKey", "").isEmpty());
        assertTrue(admin.isFinishing());
    }

    @Test
    public void registeredHomeShowsLicenceLanding() {
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").apply();
        TAHomeActivity home = Robolectric.buildActivity(TAHomeActivity.class).setup().get();
        // Waits for both the camera container to be filled and the login status to be posted,
        // since the landing can show before that request is made.
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera) != null
                && kiosk.backend.posted("updateLoginStatus").size() > 0, 15000);
        // version and login status sent; face engine result stored; licence refused -> landing.
        assertTrue(kiosk.backend.posted("updateVersion").size() > 0);
        assertTrue(kiosk.backend.posted("updateLoginStatus").size() > 0);
        // Only the key's presence is checked, not its value.
        assertTrue(kiosk.prefs().contains("faceSDKResult"));
        Fragment landing = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera);
        assertTrue("landing, got " + landing, landing instanceof LandingFragment);
        // device id shown.
        TextView deviceId = landing.getView().findViewById(R.id.tv_device_id);
        // The landing shows the device id the app stored in preferences.
        assertEquals(kiosk.prefs().getString("deviceid", ""), deviceId.getText().toString());
        // tick + activate -> "no licence".
        ((android.widget.CheckBox) landing.getView().findViewById(R.id.cbConfirm)).setChecked(true);
        landing.getView().findViewById(R.id.btn_activate).performClick();
        KioskRule.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The default is true, so this passes only if the app actually stored false after the
        // activation was refused.
        assertFalse(kiosk.prefs().getBoolean("isFaceActivate", true));
        // status bar shows online/offline.
        TextView status = home.findViewById(R.id.tv_status);
        assertTrue(status.getText().length() > 0);
        // update icon toggles the licence banner.
        View banner = home.findViewById(R.id.group_license_expiry);
        // The icon's click must change the banner's visibility from whatever it was before.
        int before = banner.getVisibility();
        home.findViewById(R.id.ivUpdate).performClick();
        KioskRule.idle(100);
        assertTrue(banner.getVisibility() != before);
    }

    @Test
    public void faceScreenSyncsAndResultPostsTransaction() {
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").apply();
        ActivityController<TAHomeActivity> c = Robolectric.buildActivity(TAHomeActivity.class).setup();
        TAHomeActivity home = c.get();
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera) != null, 15000);
        // Place the face screen as a licensed device would: sync users, licence, templates.
        HomeFaceFragment face = new HomeFaceFragment();
        // The fragment is placed under the tag "TAHomeFragment", as the activity does for a
        // licensed device, and commitNow starts its sync straight away.
        home.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_camera, face, "TAHomeFragment").commitNow();
        KioskRule.idleUntil(() -> kiosk.backend.posted("getTemplates").size() > 0 && !face.syncing, 15000);
        assertTrue(kiosk.backend.posted("syncData").size() > 0);
        assertTrue(kiosk.backend.posted("getTemplates").size() > 0);
        // The stub's data gives this licence expiry date, which the sync stores.
        assertEquals("2099-12-31", kiosk.prefs().getString("licenseExpiryDate", ""));
        DatabaseHelper db = DatabaseHelper.getInstance(home);
        assertTrue(db.isUserExist(db.getWritableDatabase(), 1));
        assertFalse(face.syncing);

        // result dialog for uid 1 -> name shown, status 6 transaction posted.
        int before = kiosk.backend.posted("postTransaction").size();
        ResultDialog.getInstance().showWithMask(home, home, 2, 1, false, 0, 0);
        KioskRule.idleUntil(() -> kiosk.backend.posted("postTransaction").size() > before && ResultDialog.getInstance().dialog != null, 10000);
        TextView userId = ResultDialog.getInstance().dialog.findViewById(R.id.tvUserID);
        assertTrue(userId.getText().toString().contains("Alice Tan"));
        assertTrue(kiosk.backend.posted("postTransaction").size() > before);
        // Waits up to 20 seconds for the dialog to close by itself and clear the static flag.
        KioskRule.idleUntil(() -> !ResultDialog.isDialogOpened, 20000);
        assertFalse(ResultDialog.isDialogOpened);
    }

    @Test
    public void workCodePickerReturnsLeaf() {
        // workcodeoption 2 makes the picker fetch work codes; the intent names uid 1 as the user
        // picking.
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").putInt("workcodeoption", 2).putString("mobileid", KioskRule.TA).apply();
        Intent intent = new Intent(kiosk.app, WorkcodeActivity.class).putExtra("uid", 1);
        ActivityController<WorkcodeActivity> c = Robolectric.buildActivity(WorkcodeActivity.class, intent).setup();
        WorkcodeActivity wc = c.get();
        KioskRule.idleUntil(() -> wc.dialogShown, 10000);
        // Extra time after the dialog shows, so the list pages have their rows.
        KioskRule.idle(300);
        assertTrue(kiosk.backend.posted("getWorkCode").size() > 0);
        assertFalse(kiosk.prefs().getString("workcodelist", "").isEmpty());
        // top level: Office (has child) and Site visit (leaf): pick the leaf.
        Fragment child = wc.parentFragment.pagerAdapter.fragments.get(0);
        ListView list = child.getView().findViewById(R.id.lv_workcode);
        int leaf = -1;
        // Each row is built with getView to read its code text; only the row showing "200" is
        // clicked, and its index is kept to prove it was found.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("200".contentEquals(((TextView) row.findViewById(R.id.tv_dialog_workcode)).getText())) {
                list.performItemClick(row, i, 0);
                leaf = i;
            }
        }
        assertTrue(leaf >= 0);
        // Picking the leaf stores its id, 200, in preferences.
        assertEquals(200, kiosk.prefs().getInt("workcodeid", 0));
        // Finishing follows the pick asynchronously, so the test idles until the activity is
        // finishing before reading its result code.
        KioskRule.idleUntil(wc::isFinishing, 15000);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(wc).getResultCode());
        assertTrue(wc.isFinishing());
    }

    @Test
    public void adminLoginMenuAndSettings() {
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").putString("mobileid", KioskRule.TA).apply();
        TAAdminActivity admin = Robolectric.buildActivity(TAAdminActivity.class).setup().get();
        KioskRule.idle(300);
        AdminLoginFragment login = (AdminLoginFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // password login -> token -> menu.
        login.usernameInput.setText("admin@example.com");
        login.passwordInput.setText("admin123");
        login.loginButton.performClick();
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminMenuFragment, 15000);
        assertTrue(kiosk.backend.posted("loginTa").size() > 0);
        // The token returned by loginTa is stored for later admin requests.
        assertFalse(kiosk.prefs().getString("loginToken", "").isEmpty());
        Fragment menu = admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("menu, got " + menu, menu instanceof AdminMenuFragment);
        // settings load from the server.
        menu.getView().findViewById(R.id.btn_setting).performClick();
        // The config fragment shows its loading spinner while it fetches settings; waits until the
        // spinner is no longer visible.
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminConfigFragment && ((AdminConfigFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).spLoading.getVisibility() != View.VISIBLE, 15000);
        Fragment config = admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(config instanceof AdminConfigFragment);
        assertEquals("Example Co", ((AdminConfigFragment) config).companyName);
        // TA binds no recognition threshold: the shared layout's row stays hidden.
        assertEquals(View.GONE, config.getView().findViewById(R.id.ll_threshold).getVisibility());
        // back uploads the settings and returns to the menu.
        admin.onBackPressed();
        KioskRule.idleUntil(() -> admin.btnBack.isEnabled() && kiosk.backend.posted("updateSetting").size() > 0, 15000);
        assertTrue(kiosk.backend.posted("updateSetting").size() > 0);
        assertTrue(admin.btnBack.isEnabled());
        // The admin records that it is on the menu again.
        assertEquals("MENU", kiosk.prefs().getString("admin_atFragment", ""));
    }

    /**
     * Logs in as the admin on a registered TA device and returns the admin activity whether or not
     * the menu came up; callers assert what follows. && binds tighter than ||, so the wait also
     * ends once a transaction is posted and localTransaction is stored as empty; the default "x"
     * keeps a missing key from counting as empty.
     */
    private TAAdminActivity loginAdmin() {
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").putString("mobileid", KioskRule.TA).apply();
        TAAdminActivity admin = Robolectric.buildActivity(TAAdminActivity.class).setup().get();
        KioskRule.idle(300);
        AdminLoginFragment login = (AdminLoginFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        login.usernameInput.setText("admin@example.com");
        login.passwordInput.setText("admin123");
        login.loginButton.performClick();
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminMenuFragment
                || kiosk.backend.posted("postTransaction").size() > 0 && kiosk.prefs().getString("localTransaction", "x").isEmpty(), 15000);
        return admin;
    }

    @Test
    public void usersListSearchAndResync() {
        TAAdminActivity admin = loginAdmin();
        Fragment menu = admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // users from the server, searchable; resync wipes local data.
        menu.getView().findViewById(R.id.btn_user).performClick();
        // Waits for the user list to be shown with at least one user loaded.
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof admin.login.UserListFragment && ((admin.login.UserListFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).users.size() > 0, 15000);
        admin.login.UserListFragment users = (admin.login.UserListFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Passes if the users were fetched from the stub or are already in the list.
        assertTrue(kiosk.backend.posted("getUser").size() > 0 || users.users.size() > 0);
        int all = users.users.size();
        assertTrue(all >= 2);
        // The filter runs after the text changes, hence the idle before counting; "alice" matches
        // one of the two or more users.
        users.searchEditText.setText("alice");
        KioskRule.idle(500);
        assertEquals(1, users.users.size());
        assertEquals(View.GONE, users.noUserView.getVisibility());
        // a search with no match shows the "no user" text
        users.searchEditText.setText("nobody");
        KioskRule.idle(500);
        assertEquals(0, users.users.size());
        assertEquals(View.VISIBLE, users.noUserView.getVisibility());
        // Resync only sets the ReinitSync flag here; the wiping it leads to is not checked.
        users.resyncButton.performClick();
        assertTrue(kiosk.prefs().getBoolean("ReinitSync", false));
        // back from users -> fresh menu.
        admin.onBackPressed();
        KioskRule.idle(500);
        assertTrue(admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminMenuFragment);
    }

    @Test
    public void offlineModeOnAndUploadAtLogin() {
        // a synced licence date far ahead (the face screen's sync stores it)
        kiosk.prefs().edit().putString("licenseExpiryDate", "2099-12-31").putInt("licenseToleranceDays", 7).apply();
        TAAdminActivity admin = loginAdmin();
        Fragment menu = admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        menu.getView().findViewById(R.id.btn_setting).performClick();
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminConfigFragment && ((AdminConfigFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).spLoading.getVisibility() != View.VISIBLE, 15000);
        AdminConfigFragment config = (AdminConfigFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // go offline (auto time on) -> status log 0, offline mode on, admin closes.
        assertTrue(config.btnoffline.isEnabled());
        config.btnoffline.performClick();
        // Going offline closes the admin, so the test waits for it to finish.
        KioskRule.idleUntil(admin::isFinishing, 15000);
        assertTrue(kiosk.prefs().getBoolean("isOfflineModeEnable", false));
        assertTrue(kiosk.backend.posted("insertStatusLog").size() > 0);
        assertTrue(admin.isFinishing());

        // offline: a result is queued locally.
        ResultDialog.isDialogOpened = false;
        TAHomeActivity home = Robolectric.buildActivity(TAHomeActivity.class).setup().get();
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera) != null, 15000);
        ResultDialog.getInstance().showWithMask(home, home, 2, 1, false, 0, 0);
        // With offline mode on, the result is kept in localTransaction instead of being posted.
        KioskRule.idleUntil(() -> kiosk.prefs().getString("localTransaction", "").contains("UID"), 10000);
        assertTrue(kiosk.prefs().getString("localTransaction", "").contains("\"UID\":1"));
        // Posts so far are counted, so the upload at the next login shows up as a rise.
        int posted = kiosk.backend.posted("postTransaction").size();

        // next admin login uploads it, sends the status log and leaves offline mode.
        loginAdmin();
        // The default true means the wait ends only once offline mode is stored as off.
        KioskRule.idleUntil(() -> !kiosk.prefs().getBoolean("isOfflineModeEnable", true), 15000);
        assertTrue(kiosk.backend.posted("postTransaction").size() > posted);
        // The default "x" means this passes only if the queue is stored as an empty string, not
        // removed.
        assertEquals("", kiosk.prefs().getString("localTransaction", "x"));
        assertFalse(kiosk.prefs().getBoolean("isOfflineModeEnable", true));
        assertTrue(kiosk.prefs().getBoolean("resumeSyncService", false));
    }

    @Test
    public void idleHomeStartsScreensaver() {
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").apply();
        TAHomeActivity home = Robolectric.buildActivity(TAHomeActivity.class).setup().get();
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera) != null, 15000);
        // enabled screensaver after the idle time.
        app.alerts.AppConfig.isEnabled = true;
        app.alerts.AppConfig.idleTimeoutMs = 1000;
        // Restarts the timer so the new 1000 ms timeout applies.
        home.resetScreensaverTimer();
        // KioskRule.idle moves the main looper's clock in 20 ms steps until 1500 ms of real time
        // have passed, which is past the 1000 ms timeout.
        KioskRule.idle(1500);
        Intent next;
        boolean saver = false;
        // Earlier intents can sit ahead in the queue, so all of them are drained, and the test
        // passes if any one is the screensaver for platform "ta".
        while ((next = Shadows.shadowOf(home).getNextStartedActivity()) != null) {
            saver |= com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity.class.getName().equals(next.getComponent().getClassName())
                    && "ta".equals(next.getStringExtra("platform"));
        }
        assertTrue(saver);
        assertTrue(kiosk.prefs().getBoolean("isVideoPlay", false));
        app.alerts.AppConfig.isEnabled = false;
    }

    @Test
    public void workCodeTreeDownBackAndSkip() {
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").putInt("workcodeoption", 2).putString("mobileid", KioskRule.TA).apply();
        Intent intent = new Intent(kiosk.app, WorkcodeActivity.class).putExtra("uid", 1);
        WorkcodeActivity wc = Robolectric.buildActivity(WorkcodeActivity.class, intent).setup().get();
        KioskRule.idleUntil(() -> wc.dialogShown, 10000);
        KioskRule.idle(300);
        ListView list = wc.parentFragment.pagerAdapter.fragments.get(0).getView().findViewById(R.id.lv_workcode);
        // Clicks the row showing code "100", a node with children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("100".contentEquals(((TextView) row.findViewById(R.id.tv_dialog_workcode)).getText())) {
                list.performItemClick(row, i, 0);
            }
        }
        KioskRule.idle(500);
        // a node with children opens the next level and the back arrow.
        assertEquals(2, wc.parentFragment.pagerAdapter.fragments.size());
        assertEquals(1, wc.parentFragment.pager.getCurrentItem());
        assertEquals(View.VISIBLE, wc.backBtn.getVisibility());
        wc.backBtn.performClick();
        KioskRule.idle(300);
        assertEquals(0, wc.parentFragment.pager.getCurrentItem());
        // optional work code: Skip -> RESULT_CANCELED
        assertEquals(View.VISIBLE, wc.parentFragment.skipButton.getVisibility());
        // Skip finishes the activity with RESULT_CANCELED.
        wc.parentFragment.skipButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(wc).getResultCode());
        assertTrue(wc.isFinishing());
        // the server's work codes are all removed: the next picker shows none, not the earlier list
        synchronized (kiosk.backend.state()) {
            com.google.gson.JsonArray codes = kiosk.backend.state().getAsJsonArray("workCodes");
            while (codes.size() > 0) codes.remove(0);
        }
        WorkcodeActivity next = Robolectric.buildActivity(WorkcodeActivity.class, intent).setup().get();
        KioskRule.idleUntil(() -> next.dialogShown, 10000);
        KioskRule.idle(300);
        // The second picker shows its no-work-code layout, so it is using the empty server answer
        // and not the list kept from the first picker.
        assertEquals(View.VISIBLE, next.parentFragment.noWorkcodeLayout.getVisibility());
    }

    @Test
    public void workCodeRequestFailingIsAskedAgainAfterAPauseWhileTheScreenIsOpen() throws Exception {
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").putInt("workcodeoption", 2).putString("mobileid", KioskRule.TA).apply();
        // the server drops every connection it takes
        java.net.ServerSocket server = new java.net.ServerSocket(0);
        java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    server.accept().close();
                    calls.incrementAndGet();
                }
            } catch (java.io.IOException closed) {
            }
        });
        // A daemon thread does not keep the JVM running; closing the server makes accept throw,
        // which ends the loop.
        accepting.setDaemon(true);
        accepting.start();
        // Points the app at the dropping server in place of the stub address the rule set.
        app.alerts.CommonUtils.serverOverride = "http://127.0.0.1:" + server.getLocalPort() + "/";
        ActivityController<WorkcodeActivity> c = Robolectric.buildActivity(WorkcodeActivity.class, new Intent(kiosk.app, WorkcodeActivity.class).putExtra("uid", 1)).setup();
        KioskRule.idleUntil(() -> calls.get() > 0, 5000);
        KioskRule.idle(1500);
        int first = calls.get();
        // Within the first 1.5 seconds the picker may connect at most twice, so a failure is not
        // retried in a tight loop.
        assertTrue("asked " + first + " times at once", first <= 2);
        // Up to 8 more seconds for a further request, the retry after a pause.
        KioskRule.idleUntil(() -> calls.get() > first, 8000);
        assertTrue(calls.get() > first);
        c.pause().stop().destroy();
        // Lets a request already in flight finish before the count is taken.
        KioskRule.idle(500);
        int asked = calls.get();
        KioskRule.idle(6000);
        // Six seconds after the picker is destroyed, no further connection has been made.
        assertEquals(asked, calls.get());
        server.close();
    }

    @Test
    public void screensaverClosesOnTouch() {
        Intent intent = new Intent(kiosk.app, com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity.class).putExtra("platform", "ta");
        com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity saver =
                Robolectric.buildActivity(com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity.class, intent).setup().get();
        // Cleared first, so the assertion below shows that the saver set it.
        HomeFaceFragment.sFirstRun = false;
        // any touch closes the saver and re-arms the TA camera screen.
        saver.onUserInteraction();
        assertTrue(saver.isFinishing());
        assertTrue(HomeFaceFragment.sFirstRun);
    }

    @Test
    public void launcherRoutesTaDeviceToTaHome() {
        // the launcher starts the TA home for appType 1 (TA).
        kiosk.prefs().edit().putInt("appType", 1).putString("loginKey", "LK-TA-1000000001").apply();
        com.ixririx.qfmaster.sharedActivity.MobileIDActivity launcher =
                Robolectric.buildActivity(com.ixririx.qfmaster.sharedActivity.MobileIDActivity.class).setup().get();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TAHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void exitExtraAndHorusStopRelaunchTheLauncher() {
        // the EXIT extra restarts into the launcher; on horus, back is ignored and stopping relaunches it.
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").apply();
        // The home is started with the EXIT extra set to true.
        ActivityController<TAHomeActivity> exit = Robolectric.buildActivity(TAHomeActivity.class,
                new Intent(kiosk.app, TAHomeActivity.class).putExtra("EXIT", true)).setup();
        assertEquals(com.ixririx.qfmaster.sharedActivity.MobileIDActivity.class.getName(),
                Shadows.shadowOf(exit.get()).getNextStartedActivity().getComponent().getClassName());
        // the finished home goes away; the face engine start that its login check posted does not run on it
        exit.pause().stop().destroy();
        KioskRule.idle(3000);

        // Build.MODEL is set to the model string the home checks for; on that model back is
        // ignored and stopping the home relaunches the launcher.
        org.robolectric.shadows.ShadowBuild.setModel("horus");
        ActivityController<TAHomeActivity> horus = Robolectric.buildActivity(TAHomeActivity.class).setup();
        horus.get().onBackPressed();
        assertFalse(horus.get().isFinishing());
        // Stopping alone, without destroy, is enough to start the launcher.
        horus.pause().stop();
        assertEquals(com.ixririx.qfmaster.sharedActivity.MobileIDActivity.class.getName(),
                Shadows.shadowOf(horus.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void workCodeResultAndQueuedUpload() {
        // Queues an offline transaction for uid 2 in localTransaction before the home starts.
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001")
                .putString("localTransaction", "[{\"UID\":2,\"UserID\":\"1002\",\"MobileID\":\"" + KioskRule.TA
                        + "\",\"CompanyID\":\"1\",\"Status\":\"6\",\"CheckTime\":\"2026-12-16 08:00:00\",\"VerifyMode\":2,\"WorkCode\":0,\"LoginKey\":\"LK-TA-1000000001\"}]")
                .apply();
        TAHomeActivity home = Robolectric.buildActivity(TAHomeActivity.class).setup().get();
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera) != null, 15000);
        HomeFaceFragment face = new HomeFaceFragment();
        home.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_camera, face, "TAHomeFragment").commitNow();
        // Waits until the queue is stored as empty (the default "x" keeps a missing key from
        // counting) and the sync has finished.
        KioskRule.idleUntil(() -> kiosk.prefs().getString("localTransaction", "x").isEmpty() && !face.syncing, 15000);
        // the queued offline transaction is uploaded after the sync.
        assertTrue(kiosk.backend.posted("postTransaction").size() > 0);
        assertEquals("", kiosk.prefs().getString("localTransaction", "x"));

        // identified uid 1 picked work code 200 -> result with the work code, posted with it.
        kiosk.prefs().edit().putBoolean("workcodeselected", true).putInt("workcodeid", 200).putString("workcoderemark", "Site visit").apply();
        // Sets the face screen's state as if uid 1 had just been identified and a result were in
        // progress.
        face.currentUser = new app.syvazo.IdentifyResult("1", 90);
        face.busy = true;
        int before = kiosk.backend.posted("postTransaction").size();
        // Delivers the picker's OK result to the face screen with request code 100.
        face.onActivityResult(100, Activity.RESULT_OK, null);
        KioskRule.idleUntil(() -> ResultDialog.getInstance().dialog != null && ResultDialog.getInstance().dialog.isShowing() && kiosk.backend.posted("postTransaction").size() > before, 10000);
        TextView workCode = ResultDialog.getInstance().dialog.findViewById(R.id.tv_display_workcode);
        // The dialog shows the work code id and its remark joined by " - ".
        assertEquals("200 - Site visit", workCode.getText().toString());
        assertTrue(kiosk.backend.posted("postTransaction").size() > before);
        // Handling the result clears busy, so the screen takes faces again.
        assertFalse(face.busy);
    }

    @Test
    public void apkUpdateDownloadsFromVersionHostAndInstalls() {
        // the APK comes from the version host (the server setting) and installs
        // through the FileProvider once the download completes.
        // On a device the public Download folder lies inside external storage (the FileProvider
        // root); Robolectric puts them in different folders, so align them.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider caches its roots statically; drop those of earlier tests' storage dirs.
        try {
            // Reaches the private static sCache map by reflection and empties it.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TAAdminActivity admin = Robolectric.buildActivity(TAAdminActivity.class).setup().get();
        com.kinda.alert.KAlertDialog progress = new com.kinda.alert.KAlertDialog(admin, com.kinda.alert.KAlertDialog.PROGRESS_TYPE);
        app.dialog.ApkUpdater.getInstance().downloadAndInstallApk(progress, admin);
        android.app.DownloadManager dm = (android.app.DownloadManager) admin.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager sdm = Shadows.shadowOf(dm);
        long id = 0;
        // Scans the first ten download ids for the one request recorded by ShadowDownloadManager.
        while (id < 10 && sdm.getRequest(id) == null) {
            id++;
        }
        android.app.DownloadManager.Request request = sdm.getRequest(id);
        assertNotNull(request);
        android.net.Uri uri = Shadows.shadowOf(request).getUri();
        // The download comes from the stub's address, the server setting.
        assertTrue(uri.toString(), uri.toString().startsWith(kiosk.backend.url()));
        assertTrue(uri.toString().endsWith("AppVersion/QF%2B.apk"));
        // Another download's completion starts no installer.
        admin.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        KioskRule.idle(300);
        for (Intent started; (started = Shadows.shadowOf(admin).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
        }
        // Marks the app's request as successful before its own completion broadcast is sent.
        Shadows.shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        admin.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        KioskRule.idle(300);
        Intent install = null, next;
        // Drains every started intent and keeps the last ACTION_VIEW one as the installer.
        while ((next = Shadows.shadowOf(admin).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                install = next;
            }
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed to the installer as a content URI of the app's FileProvider.
        assertEquals("com.ixririx.qfmaster.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void languageChangeRestartsSettingsInNewLanguage() {
        TAAdminActivity admin = loginAdmin();
        Fragment menu = admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        menu.getView().findViewById(R.id.btn_setting).performClick();
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminConfigFragment && ((AdminConfigFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).spLoading.getVisibility() != View.VISIBLE, 15000);
        AdminConfigFragment config = (AdminConfigFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Malay is stored and the admin restarts on the settings page (ChangeLanguage).
        config.flagOne = true;
        config.spinlanguage.setSelection(1);
        KioskRule.idle(500);
        assertEquals(1, kiosk.prefs().getInt("language", 0));
        assertEquals("ms", kiosk.prefs().getString("languagecode", ""));
        // The admin starts itself again with the ChangeLanguage extra; Robolectric only records
        // the intent.
        Intent next = Shadows.shadowOf(admin).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(next.getBooleanExtra("ChangeLanguage", false));
        // Built from the recorded intent so the restarted admin sees the same extra.
        TAAdminActivity again = Robolectric.buildActivity(TAAdminActivity.class, next).setup().get();
        KioskRule.idleUntil(() -> again.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminConfigFragment, 10000);
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminConfigFragment);
        // The restarted admin records that it is on the config page.
        assertEquals("CONFIG", kiosk.prefs().getString("admin_atFragment", ""));
    }
}
