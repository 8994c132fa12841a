/*
 * Exercises the INB admin activity against the stub backend held by KioskRule. Each test logs in
 * through the login fragment and waits for the fragment container to show the next screen. It then
 * checks the bodies posted to the backend, the stored preferences or the next started activity.
 * setUp must run before any activity is built: it stores master id 301 in the VMSSession
 * preferences and marks the active network validated for the login's network check. The helpers
 * share one lookup of the fragment in fragment_container.
 */
package inb;

import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformINB.admin.INBAdminActivity;
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.admin.AccessRecordFragment;
import app.admin.AdminConfigFragment;
import app.admin.AdminLoginFragment;
import app.admin.AdminMenuFragment;
import app.settings.AdminSettings;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * INB admin: login with the stored master id on a device that never stored
 * version codes (a higher server version shows the new-version dialog instead), the menu, access
 * records, exit (stopService clears the INB prefs) and the config screen saving a language change
 * and restarting the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class InbAdminTest {

    @Rule
    public KioskRule kiosk = new KioskRule();

    @Before
    public void setUp() {
        // Selects the INB device in the rule before the preference and network setup that follow.
        kiosk.device(KioskRule.INB);
        // The login posts this value as iQrMasterId, and recordsAndExit waits for exit to clear
        // it.
        kiosk.app.getSharedPreferences("VMSSession", Context.MODE_PRIVATE).edit().putString("qfMasterID", "301").apply();
        // A validated network, as the login's network check wants.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) kiosk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A fresh capabilities object given only NET_CAPABILITY_VALIDATED is attached to whatever
        // network the manager reports as active.
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private Fragment current(INBAdminActivity admin) {
        // Returns the fragment now in the container, or null when none has been added yet.
        return admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the admin screen and logs in with the admin's email and password. */
    private AdminLoginFragment tapLogin(INBAdminActivity admin) {
        // Gives the login fragment 200 ms to appear before the cast; any other fragment there
        // would throw ClassCastException.
        KioskRule.idle(200);
        AdminLoginFragment login = (AdminLoginFragment) current(admin);
        login.usernameField.setText("admin@example.com");
        login.passwordField.setText("admin123");
        login.loginButton.performClick();
        return login;
    }

    private INBAdminActivity loggedIn() {
        INBAdminActivity admin = Robolectric.buildActivity(INBAdminActivity.class).setup().get();
        tapLogin(admin);
        // The login reply arrives asynchronously, so the looper runs for up to 10 s until the menu
        // replaces the login screen.
        KioskRule.idleUntil(() -> current(admin) instanceof AdminMenuFragment, 10000);
        return admin;
    }

    @Test
    public void loginSendsStoredMasterIdAndOpensMenu() {
        INBAdminActivity admin = loggedIn();
        // posted returns the request bodies sent under that name; index 0 is the first loginAdmin
        // call.
        JsonObject call = kiosk.backend.posted("loginAdmin").get(0);
        assertEquals("301", call.getAsJsonObject("query").get("iQrMasterId").getAsString());
        assertTrue("menu, got " + current(admin), current(admin) instanceof AdminMenuFragment);
        // The version codes of the fetched file were stored for the update gates.
        assertEquals("50", kiosk.prefs().getString("maxversioncode", ""));
    }

    @Test
    public void higherServerVersionShowsNewVersionDialog() {
        // The state is changed while holding its monitor, so the edit cannot interleave with other
        // code synchronised on the same object.
        synchronized (kiosk.backend.state()) {
            // 51 is one above the max version code 50 that the happy path stores, which makes the
            // server version higher than the app's.
            kiosk.backend.state().getAsJsonObject("appVersions").addProperty("android_max_code", "51");
        }
        INBAdminActivity admin = Robolectric.buildActivity(INBAdminActivity.class).setup().get();
        AdminLoginFragment login = tapLogin(admin);
        // Waits for the fragment's own flag, then a further 300 ms so the dialog is the latest one
        // the shadow knows of.
        KioskRule.idleUntil(() -> login.updateDialogShown, 10000);
        KioskRule.idle(300);
        assertEquals(admin.getString(R.string.label_newversion),
                ((com.kinda.alert.KAlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getTitleText());
        // The dialog appears before any loginAdmin request is posted, so the backend received none
        // and the login screen stays.
        assertTrue(kiosk.backend.posted("loginAdmin").isEmpty());
        assertTrue(current(admin) instanceof AdminLoginFragment);
    }

    @Test
    public void recordsAndExit() {
        INBAdminActivity admin = loggedIn();
        admin.findViewById(R.id.btn_record).performClick();
        KioskRule.idle(300);
        assertTrue(current(admin) instanceof AccessRecordFragment);
        // Popping the records screen brings the menu back, where the exit button lives.
        admin.getSupportFragmentManager().popBackStack();
        KioskRule.idle(300);
        admin.findViewById(R.id.btn_exit).performClick();
        // Exit counts as done once the master id reads empty; the "" default covers the key being
        // removed as well as emptied.
        KioskRule.idleUntil(() -> kiosk.app.getSharedPreferences("VMSSession", Context.MODE_PRIVATE).getString("qfMasterID", "").isEmpty(), 10000);
        assertFalse(kiosk.backend.posted("stopService").isEmpty());
        assertEquals("", kiosk.app.getSharedPreferences("VMSSession", Context.MODE_PRIVATE).getString("qfMasterID", ""));
    }

    @Test
    public void configSavesLanguageAndRestartsHome() {
        INBAdminActivity admin = loggedIn();
        admin.findViewById(R.id.btn_setting).performClick();
        KioskRule.idle(300);
        AdminConfigFragment config = (AdminConfigFragment) current(admin);
        // Each version line is labelled with what it shows: the Android release, the app's version.
        assertEquals(admin.getString(R.string.label_android_version),
                ((android.widget.TextView) ((android.view.ViewGroup) config.versionText.getParent()).getChildAt(0)).getText().toString());
        assertEquals(admin.getString(R.string.label_app_version),
                ((android.widget.TextView) ((android.view.ViewGroup) config.appVersionText.getParent()).getChildAt(0)).getText().toString());
        Spinner language = config.languageSpinner;
        // Position 1 is Simplified Chinese, which the saved settings record as "zh".
        language.setSelection(1);   // 简体中文
        KioskRule.idle(200);
        // Leaving the screen is what saves the change and starts the home screen, so both are
        // checked only after the pop.
        admin.getSupportFragmentManager().popBackStack();   // leave the screen
        KioskRule.idle(300);
        assertEquals("zh", AdminSettings.load(admin).language);
        // Returns the next intent started from this activity; null here would mean no home
        // restart.
        Intent next = shadowOf(admin).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(INBHomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refreshReloadsAccountSettings() {
        INBAdminActivity admin = loggedIn();
        assertEquals(android.view.View.VISIBLE, admin.findViewById(R.id.btn_refresh).getVisibility());
        admin.findViewById(R.id.btn_refresh).performClick();
        // Waits until the saved device settings report hardware available, which the refreshed
        // account settings supply.
        KioskRule.idleUntil(() -> app.settings.DeviceSettings.load(admin).hardwareAvailable, 10000);
        assertFalse(kiosk.backend.posted("getAccountSetting").isEmpty());
        assertEquals("Gate Kiosk", app.settings.DeviceSettings.load(admin).deviceName);
    }

    @Test
    public void liftScreenOpensAsTheCodeHasIt() {
        // The startActivityAs extra "admin" is expected back unchanged in the lift activity's
        // startSource field.
        Intent start = new Intent(kiosk.app, com.ixririx.qfmaster.platformINB.lift.INBLiftActivity.class).putExtra("startActivityAs", "admin");
        com.ixririx.qfmaster.platformINB.lift.INBLiftActivity lift =
                Robolectric.buildActivity(com.ixririx.qfmaster.platformINB.lift.INBLiftActivity.class, start).setup().get();
        assertEquals("admin", lift.startSource);
    }
}
