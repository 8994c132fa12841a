/*
 * hasHandle reports whether a bluetooth pull connection with the given key returns a non-zero
 * handle; launchOpen clears the log and starts a ListenedConnectTask for a non-null device.
 */
package app.bluetooth.device;

import android.content.Context;

public class DoorOpenLauncher {
    public static boolean hasHandle(String secretKey) {
        long result = BluetoothPullUtil.connectBluetooth(secretKey);
        return result != 0;
    }

    public static void launchOpen(Context context, int doorOpenSeconds, LockDevice device, ResultCallback callback) {
        if (device == null) return;

        BleLog.clear();

        ListenedConnectTask action = new ListenedConnectTask(context, doorOpenSeconds, device, callback);
        action.execute();
    }
}
