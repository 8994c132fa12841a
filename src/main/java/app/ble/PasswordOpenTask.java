/*
 * Connects to a lock and checks the operation password through PasskeyCheckTask, then forwards the
 * boolean outcome to SmartLockOpener.handleCallbackResult after the base class has dropped a
 * failed link.
 */
package app.ble;

import android.content.Context;

import app.bluetooth.device.LockDevice;
import app.bluetooth.device.PasskeyCheckTask;

public class PasswordOpenTask extends PasskeyCheckTask {
    public final SmartLockOpener opener;

    public PasswordOpenTask(SmartLockOpener opener, Context context, LockDevice device, String operationPassword) {
        super(context, device, operationPassword);
        this.opener = opener;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        SmartLockOpener.handleCallbackResult(this.opener, result);
    }
}
