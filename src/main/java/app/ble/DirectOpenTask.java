/*
 * Runs the library's plain bluetooth connect task for a lock, with no passkey, and passes its
 * boolean result to SmartLockOpener.handleCallbackResult, which opens the lock on success or ends
 * the attempt.
 */
package app.ble;

import android.content.Context;

import app.bluetooth.device.BluetoothConnectTask;
import app.bluetooth.device.LockDevice;

public class DirectOpenTask extends BluetoothConnectTask {
    public final SmartLockOpener opener;

    public DirectOpenTask(SmartLockOpener opener, Context context, LockDevice device) {
        super(context, device);
        this.opener = opener;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        SmartLockOpener.handleCallbackResult(this.opener, result);
    }
}
