/*
 * Checks the operation password in the background: a BLE connect through LockDevice.isConnectable,
 * then DoorOpenLauncher.hasHandle to see whether a pull connection with the password succeeds. On
 * failure onPostExecute drops the BLE link, adding an extra disconnect with the manager marked
 * busy when the connect had succeeded and the pull SDK's last error is -72.
 */
package app.bluetooth.device;

import android.content.Context;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;
import com.quanetia.android.pullsdk.PullController;

// AsyncTask<Void, String, Boolean>
public class PasskeyCheckTask extends BaseLockTask<Void, String, Boolean> {
    public LockDevice device;
    public BleConnectionManager bluetoothManager;
    public String password;
    /**
     * Records whether the BLE step succeeded so onPostExecute can tell a connect failure from a
     * later pull failure.
     */
    public boolean connectedOk;

    public PasskeyCheckTask(Context context, LockDevice device, String password) {
        super(context, device);
        this.device = device;
        this.bluetoothManager = ZKBluetoothFactory.getBluetoothManagerBLE();
        this.password = password;
    }

    @Override
    public Boolean doInBackground(Void... arg0) {
        // isConnectable performs the connect itself.
        connectedOk = device.isConnectable();
        if (!connectedOk) return false;

        boolean hasHandle = DoorOpenLauncher.hasHandle(this.password);
        return hasHandle;
    }

    @Override
    public void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        if (!result) {
            if (connectedOk && PullController.getPullLastError() == -72) {
                bluetoothManager.connecting = true;
                bluetoothManager.disconnect(false);
                bluetoothManager.connecting = false;
            }

            // Runs on every failure, so the -72 case disconnects twice.
            bluetoothManager.disconnect(false);
        }
    }
}
