/*
 * Runs the lift screen end to end under Robolectric. It sets the radio and licence state, stores
 * one board with two level-to-channel entries, opens the lift activity with one allowed level,
 * taps that level, and then has a FakeBleDevice advertise at the board's address so the BLE path
 * connects and writes to it. The board SDK builds the expected bytes itself, so the test compares
 * encodings without restating the byte format.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.lift.VMSLiftActivity;
import com.wellenia.bleandroiddevelopmentkit.WelleniaBleSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.alerts.CommonUtils;
import vms.data.VmsSettings;

/** A level tap on the lift screen drives the board's channel over BLE and returns the level. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LiftBoardTest {
    static final String BOARD_MAC = "C4:7F:51:0A:3C:4D";

    @Test
    public void tappedLevelDrivesItsChannelAndReturnsTheLevel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BleTestSupport.radios(context, true, true);
        BleTestSupport.licenceStoredFor(context, BOARD_MAC);
        // Level 5 maps to channel 3 here. The intent below allows only L5 of board B1, so one list
        // row and an expected channel of 3 both follow from these two entries.
        VmsSettings.saveLiftBoards("[{\"boardId\":\"B1\",\"serialNo\":\"S1\",\"macAddress\":\"" + BOARD_MAC + "\",\"channel\":["
                + "{\"levelId\":\"L3\",\"levelNo\":\"3\",\"channelNo\":\"2\"},"
                + "{\"levelId\":\"L5\",\"levelNo\":\"5\",\"channelNo\":\"3\"}]}]", context);
        FakeBleDevice board = new FakeBleDevice(BOARD_MAC, "lift board", BleGateOpener.SERVICE_UUID, BleGateOpener.CHARACTERISTIC_UUID);

        Intent intent = new Intent(context, VMSLiftActivity.class)
                .putExtra("startActivityAs", "USER")
                .putExtra("WS_LEVEL_DATA", "[{\"boardId\":\"B1\",\"levelId\":\"L5\"}]");
        VMSLiftActivity activity = Robolectric.buildActivity(VMSLiftActivity.class, intent).setup().get();
        assertEquals(1, activity.levelsRecyclerView.getChildCount());
        activity.levelsRecyclerView.getChildAt(0).findViewById(R.id.linear_lift_item).performClick();
        // The advertisement comes after the click, so only a scan started by the tap can see it.
        // The looper idle then runs the queued connection and write callbacks before the
        // assertions.
        board.advertise(BleGateOpenerTest.ADVERTISEMENT);
        shadowOf(Looper.getMainLooper()).idle();

        WelleniaBleSdk sdk = new WelleniaBleSdk(context);
        sdk.setMacAddress(BOARD_MAC);
        // The expected bytes use CommonUtils.unlockTimer, so the expectation follows that setting
        // instead of a fixed duration.
        assertArrayEquals("channel 3 is the operation", sdk.getParamBle2(3, "01", CommonUtils.unlockTimer), board.lastWrite());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("5", shadowOf(activity).getResultIntent().getStringExtra("levelNo"));
    }
}
