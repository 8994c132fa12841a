/*
 * Checks AccessStatus.getQrStatus on users built from JSON strings whose schedule windows are
 * placed relative to the current time, so each run tests against now. stamp shifts now by whole
 * hours and otherDay names tomorrow's weekday, which can never be today's. The status comes back
 * as the string "SUCCESS" or "FAIL".
 */
package itt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.itt.data.AccessStatus;

import static org.junit.Assert.assertEquals;

/** ITT schedule rules: a regular schedule without today, a matching custom window followed by one that does not match, and a weekly schedule on its day / another weekday / with an ended custom window. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class AccessStatusTest {

    /**
     * Shifting by hours lets the date roll over: stamp(-1) at 00:30 gives 23:30 of the previous
     * day, still one hour before now.
     */
    private static String stamp(int addHours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, addHours);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    private static String otherDay() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        // Consecutive days always have different weekday names. The name uses the default locale,
        // as the test that formats today does, so the two match.
        return new SimpleDateFormat("EEEE").format(c.getTime());
    }

    @Test
    public void regularScheduleWithoutTodayDoesNotCrashAndCustomMatchWins() throws Exception {
        // Regular access only on tomorrow's weekday; custom windows from one hour ago to one hour
        // ahead, which contains now, and from 5 to 6 hours ahead, which does not.
        JSONObject user = new JSONObject("{\"iUserId\":\"7\",\"bQREnabled\":\"Y\","
                + "\"arroRegularSchedule\":[{\"arroSchedule\":[{\"sDayName\":\"" + otherDay() + "\",\"cFullDay\":\"Y\"}]}],"
                + "\"arroCustomSchedule\":[{\"arrStartEndDateTime\":["
                + "{\"sStartDateTime\":\"" + stamp(-1) + "\",\"sEndDateTime\":\"" + stamp(1) + "\"},"
                + "{\"sStartDateTime\":\"" + stamp(5) + "\",\"sEndDateTime\":\"" + stamp(6) + "\"}]}]}");
        // The first custom window matches, so access succeeds despite the second window and the
        // regular schedule missing today.
        assertEquals("SUCCESS", AccessStatus.getQrStatus(new AccessStatus.AccessUser(user)));
    }

    private static String weekdayUser(String day, String custom) throws Exception {
        // custom is placed raw inside the array brackets, so "" gives an empty custom schedule.
        return AccessStatus.getQrStatus(new AccessStatus.AccessUser(new JSONObject("{\"iUserId\":\"9\",\"bQREnabled\":\"Y\","
                + "\"arroRegularSchedule\":[{\"arroSchedule\":[{\"sDayName\":\"" + day + "\",\"cFullDay\":\"Y\"}]}],"
                + "\"arroCustomSchedule\":[" + custom + "]}")));
    }

    @Test
    public void weeklyScheduleLetsInOnlyOnItsDay() throws Exception {
        String today = new SimpleDateFormat("EEEE").format(Calendar.getInstance().getTime());
        assertEquals("SUCCESS", weekdayUser(today, ""));
        assertEquals("FAIL", weekdayUser(otherDay(), ""));
        // A custom window that ended two hours ago does not grant access on a day outside the
        // weekly schedule.
        assertEquals("FAIL", weekdayUser(otherDay(), "{\"arrStartEndDateTime\":[{\"sStartDateTime\":\"" + stamp(-3)
                + "\",\"sEndDateTime\":\"" + stamp(-2) + "\"}]}"));
    }

    @Test
    public void noWindowMatchingNowDenies() throws Exception {
        // No regular schedule and one window from 3 to 4 hours ahead, which does not contain now.
        JSONObject user = new JSONObject("{\"iUserId\":\"8\",\"bQREnabled\":\"Y\","
                + "\"arroCustomSchedule\":[{\"arrStartEndDateTime\":["
                + "{\"sStartDateTime\":\"" + stamp(3) + "\",\"sEndDateTime\":\"" + stamp(4) + "\"}]}]}");
        assertEquals("FAIL", AccessStatus.getQrStatus(new AccessStatus.AccessUser(user)));
    }
}
