/*
 * Checks whether the lock device reports it can connect and, only then, verifies the default PIN
 * in the background. A false result disconnects the shared BLE manager. The Object onPostExecute
 * override forwards to the Boolean overload, which runs the base post-execute before any
 * disconnect.
 */
package app.bluetooth.device;

import android.content.Context;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;
import com.quanetia.android.pullsdk.PullController;

public class BluetoothConnectTask extends BaseLockTask {

    public BleConnectionManager bluetoothManager = ZKBluetoothFactory.getBluetoothManagerBLE();
    public LockDevice callback;
    public boolean connected;

    @Override
    public Object doInBackground(Object[] params)
    {
        connected = callback.isConnectable();

        return connected ? PullActions.verifyDefaultPin() : false;
    }

    public void onPostExecute(Boolean valid)
    {
        super.onPostExecute(valid);

        if (!valid)
        {
            // When the task connected but the last pull error equals -72, an extra disconnect runs
            // with the manager's connecting flag set around it. The unconditional disconnect below
            // then runs as well.
            if (connected && PullController.getPullLastError() == -72) {
                bluetoothManager.connecting = true;
                bluetoothManager.disconnect(false);
                bluetoothManager.connecting = false;
            }

            bluetoothManager.disconnect(false);
        }
    }

    public BluetoothConnectTask(Context ctx, LockDevice callback) {
        super(ctx, callback);
        this.callback = callback;
    }

    @Override
    public void onPostExecute(Object result) {
        onPostExecute((Boolean) result);
    }
}
