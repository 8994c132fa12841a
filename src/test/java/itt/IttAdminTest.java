/*
 * Exercises the ITT admin activity against the KioskRule stub backend. setUp stores setting id 401
 * in the ITTSession preferences, grants storage permissions and marks the active network
 * validated. loggedIn builds the activity through a controller kept in a field, fills the login
 * fragment and waits for the menu. Tests then check the loginAdmin body, the user list and its
 * survival across a recreate, the return-home switch saved on leaving config, and a minimum
 * version code that keeps the login screen.
 */
package itt;

import android.Manifest;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.admin.ITTAdminActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.admin2.AdminConfigFragment;
import app.admin2.AdminLoginFragment;
import app.admin2.AdminMenuFragment;
import app.admin2.UserListFragment;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ITT admin: JSON login with the stored setting id, the menu, the user list
 * from getUsersQF, and the config screen saving a changed switch when it is left.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class IttAdminTest {

    @Rule
    public KioskRule kiosk = new KioskRule();

    @Before
    public void setUp() {
        kiosk.device(KioskRule.ITT);
        // The login posts this value as iQFSettingId.
        kiosk.app.getSharedPreferences("ITTSession", Context.MODE_PRIVATE).edit().putString("qfSettingID", "401").apply();
        shadowOf(kiosk.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) kiosk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private Fragment current(ITTAdminActivity admin) {
        return admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Kept so a test can recreate the activity; after recreate, controller.get() returns the new
     * instance.
     */
    private org.robolectric.android.controller.ActivityController<ITTAdminActivity> controller;

    private ITTAdminActivity loggedIn() {
        controller = Robolectric.buildActivity(ITTAdminActivity.class).setup();
        ITTAdminActivity admin = controller.get();
        KioskRule.idle(200);
        AdminLoginFragment login = (AdminLoginFragment) current(admin);
        login.usernameInput.setText("admin@example.com");
        login.passwordInput.setText("admin123");
        login.loginButton.performClick();
        // The login reply arrives asynchronously, so the looper runs for up to 10 s until the menu
        // replaces the login fragment.
        KioskRule.idleUntil(() -> current(admin) instanceof AdminMenuFragment, 10000);
        return admin;
    }

    @Test
    public void jsonLoginOpensMenuAndUserList() {
        ITTAdminActivity admin = loggedIn();
        assertEquals("401", kiosk.backend.posted("loginAdmin").get(0).getAsJsonObject("query").get("iQFSettingId").getAsString());
        assertTrue("menu, got " + current(admin), current(admin) instanceof AdminMenuFragment);
        admin.findViewById(R.id.btn_user).performClick();
        KioskRule.idle(300);
        UserListFragment users = (UserListFragment) current(admin);
        // The list fills after getUsersQF answers; the stub holds two users.
        KioskRule.idleUntil(() -> users.userAdapter.getItemCount() == 2, 10000);
        assertEquals(2, users.userAdapter.getItemCount());
        // a user's face screen, then the system recreates the activity (a turn of the screen): the same user shows
        users.onItemClick(null, 0, users.users);
        KioskRule.idle(300);
        String name = users.users.get(0).userName;
        // Destroys and rebuilds the activity as a configuration change would; the face screen is
        // then read from the new instance.
        controller.recreate();
        KioskRule.idle(300);
        app.admin2.FaceEnrolFragment enrol = (app.admin2.FaceEnrolFragment) current(controller.get());
        assertEquals(name, enrol.nameText.getText().toString());
    }

    @Test
    public void configChangeIsSavedWhenLeaving() {
        ITTAdminActivity admin = loggedIn();
        admin.findViewById(R.id.btn_setting).performClick();
        KioskRule.idle(300);
        AdminConfigFragment config = (AdminConfigFragment) current(admin);
        boolean before = config.returnHomeSwitch.isChecked();
        // Flipping the current value keeps the test independent of the switch's default.
        config.returnHomeSwitch.setChecked(!before);
        admin.getSupportFragmentManager().popBackStack();
        KioskRule.idle(300);
        // The default is the old value, so a missing key fails the check.
        assertEquals(!before, kiosk.app.getSharedPreferences("returnHomeSettings", Context.MODE_PRIVATE).getBoolean("returnHome", before));
        assertFalse(current(admin) instanceof AdminConfigFragment);
        // without the storage permissions (the user denies them) the change is saved too
        shadowOf(kiosk.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KioskRule.idle(1000);
        admin.findViewById(R.id.btn_setting).performClick();
        KioskRule.idle(300);
        ((AdminConfigFragment) current(admin)).returnHomeSwitch.setChecked(before);
        admin.getSupportFragmentManager().popBackStack();
        KioskRule.idle(300);
        // The default is the opposite of the expected value, so only a real save passes.
        assertEquals(before, kiosk.app.getSharedPreferences("returnHomeSettings", Context.MODE_PRIVATE).getBoolean("returnHome", !before));
    }

    @Test
    public void belowMinimumVersionBlocksTheMenu() {
        synchronized (kiosk.backend.state()) {
            // A minimum code of 60 puts the app below the server's minimum.
            kiosk.backend.state().getAsJsonObject("appVersions").addProperty("android_min_code", "60");
        }
        ITTAdminActivity admin = Robolectric.buildActivity(ITTAdminActivity.class).setup().get();
        KioskRule.idle(200);
        AdminLoginFragment login = (AdminLoginFragment) current(admin);
        login.usernameInput.setText("admin@example.com");
        login.passwordInput.setText("admin123");
        login.loginButton.performClick();
        // The request being posted and the button being re-enabled together show the reply was
        // handled.
        KioskRule.idleUntil(() -> !kiosk.backend.posted("loginAdmin").isEmpty() && login.loginButton.isEnabled(), 10000);
        KioskRule.idle(300);
        // The minimum code from the reply is stored even though the login does not go through.
        assertEquals("60", kiosk.prefs().getString("minversioncode", ""));
        assertTrue(current(admin) instanceof AdminLoginFragment);
    }
}
