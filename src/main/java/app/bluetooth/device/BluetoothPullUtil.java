/*
 * Static helpers around the shared BLE manager. connectBluetooth empties the pull data buffer,
 * then opens a pull connection to the MAC with a 10000 timeout and returns that call's result.
 * cleanBuffer only empties the buffer.
 */
package app.bluetooth.device;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;
import com.quanetia.android.pullsdk.PullController;

public class BluetoothPullUtil {

	public static long connectBluetooth(String mac) {
        final BleConnectionManager manager = ZKBluetoothFactory.getBluetoothManagerBLE();

        manager.cleanPullDataBuffer();
        return PullController.connectPullByBluetooth(mac, 10000);
	}

    public static void cleanBuffer() {
        ZKBluetoothFactory.getBluetoothManagerBLE().cleanPullDataBuffer();
    }
}
