package access;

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
        for (int i = 0; i < 20 && !(current() instanceof AdminMenuFragment); i++) {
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
        KioskRule.idle(2000);
        SettingsFragment2 settings = (SettingsFragment2) current();
        settings.languageSpinner.setSelection(1);
        KioskRule.idle(2000);
        assertEquals("ms", kiosk.prefs().getString("languagecode", ""));
        assertTrue(kiosk.backend.posted("updateSetting").size() > 0);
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
        KioskRule.idle(2000);
        assertTrue(current() instanceof UserListFragment);
        RecyclerView list = current().getView().findViewById(R.id.rv_userlist);
        assertTrue(list.getAdapter().getItemCount() > 0);
        ((UserListFragment) current()).onItemClick(null, 0, ((UserListFragment) current()).userList);
        KioskRule.idle(2000);
        assertTrue("details, got " + current(), current() instanceof FaceEnrollFragment);
        assertTrue(((FaceEnrollFragment) current()).viewPager.getAdapter().getCount() > 0);
        admin.onBackPressed();
        KioskRule.idle(300);
        admin.onBackPressed();
        KioskRule.idle(500);
        assertTrue(current() instanceof AdminMenuFragment);

        // J32: settings loaded from the server; back uploads them.
        current().getView().findViewById(R.id.btn_setting).performClick();
        KioskRule.idle(2000);
        assertTrue(current() instanceof SettingsFragment2);
        assertEquals(" " + KioskRule.ACCESS, ((TextView) current().getView().findViewById(R.id.tv_mobileid)).getText().toString());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        admin.onBackPressed();
        KioskRule.idle(2000);
        assertTrue(kiosk.backend.posted("updateSetting").size() > 0);
        assertTrue(current() instanceof AdminMenuFragment);

        // J33: records.
        current().getView().findViewById(R.id.btn_record).performClick();
        KioskRule.idle(2000);
        assertTrue(current() instanceof AccessRecordFragment);
        assertTrue(kiosk.backend.posted("getAccessRecords").size() > 0);
        admin.onBackPressed();
        KioskRule.idle(500);

        // J30: exit -> confirm -> logout -> local data cleared.
        current().getView().findViewById(R.id.btn_exit).performClick();
        KioskRule.idle(300);
        AccessTestSupport.clickButton(ShadowDialog.getLatestDialog(), admin.getString(R.string.ok));
        KioskRule.idle(2000);
        assertTrue(kiosk.backend.posted("logout").size() > 0);
        assertEquals("", kiosk.prefs().getString("loginKey", ""));
    }
}
