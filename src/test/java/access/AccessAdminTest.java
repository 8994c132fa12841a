/*
 * Drives the door-access admin activity end to end under Robolectric, against kiosk.backend and
 * the kiosk's shared preferences. setUp stores the prefs an activated kiosk leaves and builds the
 * activity, and loginByPassword takes it from the login page to the menu. Each test then clicks a
 * menu button and polls with AccessTestSupport.idleUntil until the fragment in the container, the
 * prefs or the requests posted to the backend show the expected state. Server data is seeded by
 * editing kiosk.backend.state() before the screen that reads it is opened, so the order of
 * seeding, login and navigation matters.
 */
package access;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.admin.menu.AccessRecordFragment;
import app.admin.menu.AdminMenuFragment;
import app.admin.menu.FaceEnrollFragment;
import app.admin.menu.ListScrollListener;
import app.admin.menu.SettingsFragment2;
import app.admin.menu.UserListFragment;
import app.alerts.AppConfig;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Door-access admin: password login -> menu; users with access details per
 * door; settings loaded and uploaded on back; access records; logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AccessAdminTest {

    /**
     * Holds the app, prefs and backend; JUnit builds a new test instance, and so a new rule, for
     * each test method.
     */
    @Rule
    public KioskRule kiosk = new KioskRule();

    /**
     * The activity whose fragments every helper and test reads; settingsShowTheThresholdInForce
     * replaces it with a new one built after the home sync.
     */
    private _face_AdminActivity admin;

    @Before
    public void setUp() {
        // Runs before the prefs are written and the activity is built, so whatever grantAll sets
        // up is already in place when onCreate runs.
        AccessTestSupport.grantAll(kiosk.app);
        // Sends the app's android.util.Log output to the console so a failing poll can be traced.
        ShadowLog.stream = System.out;
        // As left by the home screen of an activated kiosk.
        kiosk.prefs().edit().putString("loginKey", AccessTestSupport.LOGIN_KEY).putInt("appType", 6)
                .putString("mobileid", KioskRule.ACCESS).apply();
        // setup() takes the activity through create, start and resume; the 300 ms of idle time
        // lets its first fragment be attached before any test reads the container.
        admin = Robolectric.buildActivity(_face_AdminActivity.class).setup().get();
        KioskRule.idle(300);
    }

    /**
     * Returns whatever sits in fragment_container now, or null when nothing has been attached yet;
     * every navigation check goes through it.
     */
    private Fragment current() {
        return admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void loginByPassword() {
        // Precondition: a freshly built admin activity with a stored login key opens on the login
        // page, otherwise the cast below would fail.
        Fragment login = current();
        assertTrue("login page, got " + login, login instanceof app.admin.menu.AdminLoginFragment);
        ((EditText) login.getView().findViewById(R.id.et_username)).setText("admin@example.com");
        ((EditText) login.getView().findViewById(R.id.et_password)).setText("admin123");
        login.getView().findViewById(R.id.btnLogin).performClick();
        // Polls at most 120 times with 500 ms of idle time each, so login gets up to 60 s; each
        // pass taps OK on any dialog that is showing, because a dialog can stand between the login
        // reply and the menu.
        for (int i = 0; i < 120 && !(current() instanceof AdminMenuFragment); i++) {
            KioskRule.idle(500);
            // The AssertionError caught below only means the showing dialog has no OK button to
            // tap; the loop keeps polling.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                try {
                    AccessTestSupport.clickButton(ShadowDialog.getLatestDialog(), admin.getString(R.string.ok));
                } catch (AssertionError ignored) {
                    // not the success dialog
                }
            }
        }
        // Reached either when the menu appeared or after all 120 passes, so this is what turns a
        // timeout into a failure.
        assertTrue("menu after login, got " + current(), current() instanceof AdminMenuFragment);
    }

    @Test
    public void languageChangeUploadsAndReopensSettings() {
        // Selecting language index 1 uploads the setting and restarts the admin activity; both are
        // checked below.
        loginByPassword();
        current().getView().findViewById(R.id.btn_setting).performClick();
        // A non-null companyName is the sign that the settings fragment has received its data from
        // the server.
        AccessTestSupport.idleUntil("settings loaded", () -> current() instanceof SettingsFragment2
                && ((SettingsFragment2) current()).companyName != null, 30000);
        SettingsFragment2 settings = (SettingsFragment2) current();
        settings.languageSpinner.setSelection(1);
        // peekNextStartedActivity is used while polling because it leaves the intent in place, so
        // getNextStartedActivity below can still take it.
        AccessTestSupport.idleUntil("language uploaded", () -> kiosk.backend.posted("updateSetting").size() > 0
                && org.robolectric.Shadows.shadowOf(admin).peekNextStartedActivity() != null, 30000);
        // Index 1 of the spinner is stored as language code "ms".
        assertEquals("ms", kiosk.prefs().getString("languagecode", ""));
        android.content.Intent next = org.robolectric.Shadows.shadowOf(admin).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(next.getBooleanExtra("ChangeLanguage", false));
        // Building a new activity from the started intent reproduces the restart; with the
        // ChangeLanguage extra it must open straight on the settings page, not the login page.
        _face_AdminActivity reopened = Robolectric.buildActivity(_face_AdminActivity.class, next).setup().get();
        KioskRule.idle(500);
        assertTrue(reopened.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment2);
    }

    @Test
    public void settingsShowTheThresholdInForce() {
        // The home's sync applies the server's threshold to the face engine.
        synchronized (kiosk.backend.state()) {
            kiosk.backend.state().getAsJsonObject("devices").getAsJsonObject(KioskRule.ACCESS)
                    .getAsJsonObject("settings").addProperty("threshold", 70);
        }
        // The home's sync must apply the server's threshold of 70 to AppConfig.upperBound before
        // the admin screen is opened.
        AccessTestSupport.startSyncedHome(kiosk);
        assertEquals(70, AppConfig.upperBound);
        // Rebuilt after the sync so the settings page is filled from the updated state.
        admin = Robolectric.buildActivity(_face_AdminActivity.class).setup().get();
        KioskRule.idle(300);
        loginByPassword();
        current().getView().findViewById(R.id.btn_setting).performClick();
        AccessTestSupport.idleUntil("settings loaded", () -> current() instanceof SettingsFragment2
                && ((SettingsFragment2) current()).companyName != null, 30000);
        // The spinner shows the threshold in force as the text "70".
        assertEquals("70", ((SettingsFragment2) current()).thresholdSpinner.getSelectedItem().toString());
    }

    /**
     * Builds one door event as the server stores it: UID as a number, UserID and DoorID as
     * strings, CheckTime as "yyyy-MM-dd HH:mm:ss"; e.g. doorEvent(2, 1002, 101, today + "
     * 09:00:00").
     */
    private static JsonObject doorEvent(int uid, int userId, int doorId, String checkTime) {
        JsonObject e = new JsonObject();
        e.addProperty("UID", uid);
        e.addProperty("UserID", "" + userId);
        e.addProperty("DoorID", "" + doorId);
        e.addProperty("CheckTime", checkTime);
        return e;
    }

    @Test
    public void recordsOfThisDoorAndPeriodPagedThenNoRecord() {
        // What kiosks posted: today at this door (101) 100 transactions of Alice, Bob's permission check
        // with its transaction and one whose transaction never came; Carol at door 102; Alice a week ago.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // weekAgo is now minus 7 * 24 * 3600 * 1000 = 604,800,000 ms; the 7L keeps the product in
        // long arithmetic.
        String today = day.format(new Date()), weekAgo = day.format(new Date(System.currentTimeMillis() - 7L * 24 * 3600 * 1000));
        synchronized (kiosk.backend.state()) {
            JsonArray transactions = kiosk.backend.state().getAsJsonArray("transactions");
            JsonArray checks = kiosk.backend.state().getAsJsonArray("permissionChecks");
            // k / 60 gives the minute and k % 60 the second, so the 100 events run from 07:00:00
            // to 07:01:39 (k = 75 gives 07:01:15), all distinct.
            for (int k = 0; k < 100; k++) {
                transactions.add(doorEvent(1, 1001, 101, String.format(Locale.US, "%s 07:%02d:%02d", today, k / 60, k % 60)));
            }
            // A permission check at 09:00:00 followed one second later by its transaction for the
            // same user and door.
            checks.add(doorEvent(2, 1002, 101, today + " 09:00:00"));
            transactions.add(doorEvent(2, 1002, 101, today + " 09:00:01"));
            // A permission check at 10:00:00 with no transaction after it; it becomes the newest
            // record of the door.
            checks.add(doorEvent(2, 1002, 101, today + " 10:00:00"));
            // Door 102 must never appear in this door's records.
            transactions.add(doorEvent(3, 1003, 102, today + " 11:00:00"));
            // Same user and door a week back, which the default period must leave out.
            transactions.add(doorEvent(1, 1001, 101, weekAgo + " 12:00:00"));
        }
        // Makes 101 this kiosk's door, so its records are the ones requested.
        kiosk.prefs().edit().putInt("doorID", 101).apply();
        loginByPassword();
        current().getView().findViewById(R.id.btn_record).performClick();
        AccessTestSupport.idleUntil("first page", () -> current() instanceof AccessRecordFragment
                && ((AccessRecordFragment) current()).records.size() == 100, 30000);
        AccessRecordFragment records = (AccessRecordFragment) current();
        assertTrue(records.hasMore);
        // Records come newest first: the 10:00:00 permission check leads the list.
        assertEquals("Bob Lee", records.records.get(0).getUserFullName());
        assertEquals(today + " 10:00:00", records.records.get(0).getCheckTime());
        assertEquals(View.GONE, records.noRecordView.getVisibility());
        // All records of the page land in one adapter group.
        assertEquals(1, records.adapter.getGroupCount());

        // Scrolled to the end: the next page from record 100.
        ListScrollListener scroll = new ListScrollListener(records);
        // With first visible item 0, 5 visible and 5 in total the window reaches the last item;
        // the idle state change that follows is what asks for the next page.
        scroll.onScroll(records.recordList, 0, 5, 5);
        scroll.onScrollStateChanged(records.recordList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Door 101 today comes to 102 records, so the second page adds 2.
        AccessTestSupport.idleUntil("second page", () -> records.records.size() == 102, 30000);
        // The second getAccessRecords request (index 1) starts at offset 100, the size of the
        // first page.
        assertEquals(100, kiosk.backend.posted("getAccessRecords").get(1).getAsJsonObject("body").get("viewLimitOffset").getAsInt());
        // A second page shorter than 100 clears hasMore, so scrolling on asks for nothing more.
        assertTrue(!records.hasMore);
        // Every loaded record must be of door 101 and dated today, which drops both the door-102
        // event and the one from a week ago.
        for (com.ixririx.qfmaster.utils.object.Record_access r : records.records) {
            assertEquals("101", r.getDoorID());
            assertTrue(r.getCheckTime().startsWith(today));
        }

        // Today until 06:00: no record.
        pickEndTime(records, 6, 0);
        AccessTestSupport.idleUntil("no record", () -> records.noRecordView.getVisibility() == View.VISIBLE, 30000);
        assertEquals(0, records.records.size());

        // The whole day again, then the same with the server failing: no record either.
        pickEndTime(records, 23, 59);
        // An end time of 23:59 covers the whole day again, so the first page of 100 returns.
        AccessTestSupport.idleUntil("records again", () -> records.records.size() == 100, 30000);
        assertEquals(View.GONE, records.noRecordView.getVisibility());
        // From now on getAccessRecords answers with status 500; the same period is picked again to
        // force a new request.
        kiosk.backend.fail("getAccessRecords", 500);
        pickEndTime(records, 23, 59);
        AccessTestSupport.idleUntil("no record on failure", () -> records.noRecordView.getVisibility() == View.VISIBLE, 30000);
        // A failed request empties the adapter and shows the no-record view, the same as an empty
        // period.
        assertEquals(0, records.adapter.getGroupCount());
    }

    /**
     * Clicking the end-time text opens a TimePickerDialog, taken as the latest dialog; updateTime
     * then the positive button makes the fragment re-query with the new end time. The cast fails
     * if that click showed any other dialog.
     */
    private void pickEndTime(AccessRecordFragment records, int hour, int minute) {
        records.getView().findViewById(R.id.tv_endTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loginUsersSettingsRecordsLogout() {
        loginByPassword();
        // A successful login stores the entered admin email in prefs.
        assertEquals("admin@example.com", kiosk.prefs().getString("adminEmail", ""));

        // users -> list from the server -> tap -> access details with door pages.
        current().getView().findViewById(R.id.btn_user).performClick();
        // Waits until the user list has an adapter holding at least one user from the server.
        AccessTestSupport.idleUntil("user list", () -> current() instanceof UserListFragment && current().getView() != null
                && ((RecyclerView) current().getView().findViewById(R.id.rv_userlist)).getAdapter() != null
                && ((RecyclerView) current().getView().findViewById(R.id.rv_userlist)).getAdapter().getItemCount() > 0, 30000);
        // a search with no match shows the "no user" text; clearing it brings the list back
        UserListFragment listed = (UserListFragment) current();
        // A search text matching nobody must show the no-user text; the 500 ms idle lets the
        // filtering run.
        listed.searchInput.setText("nobody");
        KioskRule.idle(500);
        assertEquals(View.VISIBLE, listed.noUserText.getVisibility());
        listed.searchInput.setText("");
        KioskRule.idle(500);
        assertEquals(View.GONE, listed.noUserText.getVisibility());
        // Tapping position 0 with the fragment's own list opens the details of the first user.
        listed.onItemClick(null, 0, listed.userList);
        AccessTestSupport.idleUntil("user details", () -> current() instanceof FaceEnrollFragment && current().getView() != null, 30000);
        // The details page has at least one door page.
        assertTrue(((FaceEnrollFragment) current()).viewPager.getAdapter().getCount() > 0);
        admin.onBackPressed();
        AccessTestSupport.idleUntil("user list again", () -> current() instanceof UserListFragment && current().getView() != null, 30000);

        // Tapping a user's name opens the access details: name, id and one page per door of the user's group.
        UserListFragment users = (UserListFragment) current();
        RecyclerView list = users.getView().findViewById(R.id.rv_userlist);
        // Waits until the RecyclerView has laid out one row per user, otherwise
        // findViewHolderForAdapterPosition below can return null for the wanted row.
        AccessTestSupport.idleUntil("user rows", () -> list.getChildCount() == users.userList.size(), 30000);
        int bob = 0;
        while (!"Bob Lee".equals(users.userList.get(bob).getName())) bob++;
        // The click goes to the name view of the row, not to the row itself.
        list.findViewHolderForAdapterPosition(bob).itemView.findViewById(R.id.tv_name).performClick();
        AccessTestSupport.idleUntil("access details", () -> current() instanceof FaceEnrollFragment && current().getView() != null, 30000);
        KioskRule.idle(300);
        FaceEnrollFragment details = (FaceEnrollFragment) current();
        TextView name = details.getView().findViewById(R.id.tv_name);
        TextView id = details.getView().findViewById(R.id.tv_userid);
        // isShown requires the view and all its ancestors to be visible, so this checks the
        // details are really on screen.
        assertTrue(name.isShown() && id.isShown() && details.viewPager.isShown());
        assertEquals("Bob Lee", name.getText().toString());
        assertEquals("1002", id.getText().toString());
        // That user's group gives exactly one door page.
        assertEquals(1, details.viewPager.getAdapter().getCount());
        // Two back presses go from details to the list and then from the list to the menu.
        admin.onBackPressed();
        AccessTestSupport.idleUntil("user list after details", () -> current() instanceof UserListFragment, 30000);
        admin.onBackPressed();
        AccessTestSupport.idleUntil("menu again", () -> current() instanceof AdminMenuFragment && current().getView() != null, 30000);

        // settings loaded from the server; back uploads them.
        current().getView().findViewById(R.id.btn_setting).performClick();
        AccessTestSupport.idleUntil("settings loaded", () -> current() instanceof SettingsFragment2
                && ((SettingsFragment2) current()).companyName != null, 30000);
        // The mobile id is shown with a leading space before it.
        assertEquals(" " + KioskRule.ACCESS, ((TextView) current().getView().findViewById(R.id.tv_mobileid)).getText().toString());
        // Lets 1.1 s of posted work run on the main looper before leaving the settings page.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        admin.onBackPressed();
        // Leaving settings with back uploads them; the wait also needs the menu back in place
        // before its buttons are used.
        AccessTestSupport.idleUntil("settings uploaded", () -> kiosk.backend.posted("updateSetting").size() > 0
                && current() instanceof AdminMenuFragment && current().getView() != null, 30000);

        // records.
        current().getView().findViewById(R.id.btn_record).performClick();
        // Opening records must send at least one getAccessRecords request.
        AccessTestSupport.idleUntil("records", () -> current() instanceof AccessRecordFragment
                && kiosk.backend.posted("getAccessRecords").size() > 0, 30000);
        admin.onBackPressed();
        AccessTestSupport.idleUntil("menu after records", () -> current() instanceof AdminMenuFragment && current().getView() != null, 30000);

        // exit -> confirm -> logout -> local data cleared.
        current().getView().findViewById(R.id.btn_exit).performClick();
        // Exit asks for confirmation in a KAlertDialog; OK on it logs out.
        AccessTestSupport.idleUntil("logout dialog", () -> ShadowDialog.getLatestDialog() instanceof com.kinda.alert.KAlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 30000);
        AccessTestSupport.clickButton(ShadowDialog.getLatestDialog(), admin.getString(R.string.ok));
        // Logout posts to the backend and clears the stored login key; both are needed before the
        // final check.
        AccessTestSupport.idleUntil("logout", () -> kiosk.backend.posted("logout").size() > 0
                && kiosk.prefs().getString("loginKey", "").isEmpty(), 30000);
        assertEquals("", kiosk.prefs().getString("loginKey", ""));
    }
}
