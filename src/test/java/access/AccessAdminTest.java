package access;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.admin._face_AdminActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.admin.menu.AccessRecordFragment;
import app.admin.menu.AdminMenuFragment;
import app.admin.menu.FaceEnrollFragment;
import app.admin.menu.SettingsFragment2;
import app.admin.menu.UserListFragment;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Door-access admin (Access.md J29-J33): password login -> menu; users with access details per
 * door; settings loaded and uploaded on back; access records; logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AccessAdminTest {

    @Rule
    public KioskRule kiosk = new KioskRule();

    private _face_AdminActivity admin;

    @Before
    public void setUp() {
        AccessTestSupport.grantAll(kiosk.app);
        ShadowLog.stream = System.out;
        // As left by the home screen of an activated kiosk.
        kiosk.prefs().edit().putString("loginKey", AccessTestSupport.LOGIN_KEY).putInt("appType", 6)
                .putString("mobileid", KioskRule.ACCESS).apply();
        admin = Robolectric.buildActivity(_face_AdminActivity.class).setup().get();
        KioskRule.idle(300);
    }

    private Fragment current() {
        return admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void loginByPassword() {
        Fragment login = current();
        assertTrue("login page, got " + login, login instanceof app.admin.menu.AdminLoginFragment);
        ((EditText) login.getView().findViewById(R.id.et_username)).setText("admin@example.com");
        ((EditText) login.getView().findViewById(R.id.et_password)).setText("admin123");
        login.getView().findViewById(R.id.btnLogin).performClick();
        for (int i = 0; i < 120 && !(current() instanceof AdminMenuFragment); i++) {
            KioskRule.idle(500);
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                try {
                    AccessTestSupport.clickButton(ShadowDialog.getLatestDialog(), admin.getString(R.string.ok));
                } catch (AssertionError ignored) {
                    // not the success dialog
                }
            }
        }
        assertTrue("menu after login, got " + current(), current() instanceof AdminMenuFragment);
    }

    @Test
    public void languageChangeUploadsAndReopensSettings() {
        loginByPassword();
        current().getView().findViewById(R.id.btn_setting).performClick();
        AccessTestSupport.idleUntil("settings loaded", () -> current() instanceof SettingsFragment2
                && ((SettingsFragment2) current()).companyName != null, 30000);
        SettingsFragment2 settings = (SettingsFragment2) current();
        settings.languageSpinner.setSelection(1);
        AccessTestSupport.idleUntil("language uploaded", () -> kiosk.backend.posted("updateSetting").size() > 0
                && org.robolectric.Shadows.shadowOf(admin).peekNextStartedActivity() != null, 30000);
        assertEquals("ms", kiosk.prefs().getString("languagecode", ""));
        android.content.Intent next = org.robolectric.Shadows.shadowOf(admin).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(next.getBooleanExtra("ChangeLanguage", false));
        _face_AdminActivity reopened = Robolectric.buildActivity(_face_AdminActivity.class, next).setup().get();
        KioskRule.idle(500);
        assertTrue(reopened.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment2);
    }

    @Test
    public void loginUsersSettingsRecordsLogout() {
        loginByPassword();
        assertEquals("admin@example.com", kiosk.prefs().getString("adminEmail", ""));

        // J31: users -> list from the server -> tap -> access details with door pages.
        current().getView().findViewById(R.id.btn_user).performClick();
        AccessTestSupport.idleUntil("user list", () -> current() instanceof UserListFragment && current().getView() != null
                && ((RecyclerView) current().getView().findViewById(R.id.rv_userlist)).getAdapter() != null
                && ((RecyclerView) current().getView().findViewById(R.id.rv_userlist)).getAdapter().getItemCount() > 0, 30000);
        // a search with no match shows the "no user" text; clearing it brings the list back
        UserListFragment users = (UserListFragment) current();
        users.searchInput.setText("nobody");
        KioskRule.idle(500);
        assertEquals(View.VISIBLE, users.noUserText.getVisibility());
        users.searchInput.setText("");
        KioskRule.idle(500);
        assertEquals(View.GONE, users.noUserText.getVisibility());
        users.onItemClick(null, 0, users.userList);
        AccessTestSupport.idleUntil("user details", () -> current() instanceof FaceEnrollFragment && current().getView() != null, 30000);
        assertTrue(((FaceEnrollFragment) current()).viewPager.getAdapter().getCount() > 0);
        admin.onBackPressed();
        AccessTestSupport.idleUntil("user list again", () -> current() instanceof UserListFragment, 30000);
        admin.onBackPressed();
        AccessTestSupport.idleUntil("menu again", () -> current() instanceof AdminMenuFragment && current().getView() != null, 30000);

        // J32: settings loaded from the server; back uploads them.
        current().getView().findViewById(R.id.btn_setting).performClick();
        AccessTestSupport.idleUntil("settings loaded", () -> current() instanceof SettingsFragment2
                && ((SettingsFragment2) current()).companyName != null, 30000);
        assertEquals(" " + KioskRule.ACCESS, ((TextView) current().getView().findViewById(R.id.tv_mobileid)).getText().toString());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        admin.onBackPressed();
        AccessTestSupport.idleUntil("settings uploaded", () -> kiosk.backend.posted("updateSetting").size() > 0
                && current() instanceof AdminMenuFragment && current().getView() != null, 30000);

        // J33: records.
        current().getView().findViewById(R.id.btn_record).performClick();
        AccessTestSupport.idleUntil("records", () -> current() instanceof AccessRecordFragment
                && kiosk.backend.posted("getAccessRecords").size() > 0, 30000);
        admin.onBackPressed();
        AccessTestSupport.idleUntil("menu after records", () -> current() instanceof AdminMenuFragment && current().getView() != null, 30000);

        // J30: exit -> confirm -> logout -> local data cleared.
        current().getView().findViewById(R.id.btn_exit).performClick();
        AccessTestSupport.idleUntil("logout dialog", () -> ShadowDialog.getLatestDialog() instanceof com.kinda.alert.KAlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 30000);
        AccessTestSupport.clickButton(ShadowDialog.getLatestDialog(), admin.getString(R.string.ok));
        AccessTestSupport.idleUntil("logout", () -> kiosk.backend.posted("logout").size() > 0
                && kiosk.prefs().getString("loginKey", "").isEmpty(), 30000);
        assertEquals("", kiosk.prefs().getString("loginKey", ""));
    }
}
