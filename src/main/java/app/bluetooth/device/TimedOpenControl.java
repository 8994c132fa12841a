/*
 * Sends a pull-SDK command that opens door 1 for a time scaled from doorOpenTime, after clearing
 * buffered pull data, and returns the SDK's code.
 */
package app.bluetooth.device;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;
import com.quanetia.android.pullsdk.PullHelper;

public class TimedOpenControl {
    //Time control
    public static int controlTimedOpen(long pullHandle, int doorOpenTime) {
        ZKBluetoothFactory.getBluetoothManagerBLE().cleanPullDataBuffer();
        int status = 1;// open the door
        int doorId = 1;// 1st door
        int intertime = 0;
        // The time passed on is doorOpenTime times 25, so a doorOpenTime of 5 sends 125.
        int respTime = doorOpenTime * 25;
        int ret = PullHelper.controlDevice(pullHandle, status, doorId, intertime, respTime, 0, null);
        return ret;
    }
}
