/*
 * Connects to a lock through the AuthConnectTask base (BLE connect, passkey check, pull link with
 * the secret key), then hands the boolean outcome to the owning SmartLockOpener, which opens the
 * lock on success or ends the attempt and reports failure.
 */
package app.ble;

import android.content.Context;
import android.util.Log;

import app.bluetooth.device.AuthConnectTask;
import app.bluetooth.device.LockDevice;

public class ConnectTask extends AuthConnectTask {
    public final SmartLockOpener opener;

    public ConnectTask(SmartLockOpener opener, Context context, LockDevice device, String passkey, String secretKey, boolean passwordChecked, boolean connected) {
        super(context, device, passkey, secretKey, passwordChecked, connected);
        this.opener = opener;
    }

    /**
     * Clears the opener's connecting flag so start can run again. onFailed is reported by
     * handleCallbackResult from onPostExecute.
     */
    @Override
    public void onConnectFailed(LockDevice device, int resultCode, int code) {
        super.onConnectFailed(device, resultCode, code);

        opener.connecting = false;
        Log.d(logTag2, code == resultCode ? "pairing fail" : "connect fail");
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The base onPostExecute has already disconnected and called onConnectFailed on a false
        // result, so opener.connecting is cleared before the failure is reported here.
        SmartLockOpener.handleCallbackResult(this.opener, result);
    }
}
