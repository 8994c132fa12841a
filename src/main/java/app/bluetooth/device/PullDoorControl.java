/*
 * Sends a single pull-SDK control command that opens door 1 with fixed delay, time and pin values,
 * after clearing any pull data left in the BLE manager's buffer, and returns the SDK's code, which
 * OpenDoorTask treats as success only when it is 0.
 */
package app.bluetooth.device;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;
import com.quanetia.android.pullsdk.PullHelper;

public class PullDoorControl {
    public static int openDoor(long linkId) {
        // Buffered pull data is cleared before every command, as cleanBuffer does on its own.
        ZKBluetoothFactory.getBluetoothManagerBLE().cleanPullDataBuffer();

        int ret = 0;
        Long onedoor = Long.valueOf(1L);
        Long open = Long.valueOf(1L);
        Long doorID = onedoor;
        Long delay = Long.valueOf(0L);
        Long time = Long.valueOf(5L);
        Long pin = Long.valueOf(0L);
        String reserverd = "";
        String msg = "openDoor    handle is " + linkId;
        BleLog.clear();
        ret = PullHelper.controlDevice(linkId,
                open, doorID,
                delay, time, pin,
                reserverd);

        return ret;
    }

    // drops any pull data left in the bluetooth buffer
    public static void cleanBuffer() {
        ZKBluetoothFactory.getBluetoothManagerBLE().cleanPullDataBuffer();
    }
}
