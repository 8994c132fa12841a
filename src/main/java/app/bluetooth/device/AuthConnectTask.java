/*
 * Performs the passkey-and-pull connect in the background: BLE connect, passkey check with
 * PasskeyVerifier, pull link with the secret key through PullConnector, and, when built with
 * connected set, the open-door command with one retry. The boolean result reaches onPostExecute on
 * the main thread, which disconnects and calls the onConnectFailed hook on failure; subclasses
 * override that hook and onPostExecute to report onward.
 */
package app.bluetooth.device;

import android.content.Context;
import android.util.Log;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;
import com.quanetia.android.pullsdk.PullController;

public class AuthConnectTask extends BaseLockTask<Void, String, Boolean> {
    public final static String logTag2 = AuthConnectTask.class.getSimpleName();
    public boolean passwordChecked = false;
    /**
     * When true, doInBackground also sends the open-door command once the pull link is up.
     */
    public boolean connected = false;
    public boolean retried = false;
    /**
     * Starts at 2333 and is replaced by -21 for a rejected passkey or by the open-door return
     * code; it is passed as the second argument of onConnectFailed.
     */
    public int resultCode = 2333;

    public BleConnectionManager bluetoothManager;
    public LockDevice device;
    public String password;
    public String secretKey;

    // called when connecting or pairing failed; subclasses react to it
    public void onConnectFailed(LockDevice pendingDevice, int code, int errorCode) {
    }

    public AuthConnectTask(Context context, LockDevice device, String devicePassword, String secret, boolean passwordChecked, boolean connected) {
        super(context, device);

        this.device = device;
        // Takes the BLE manager from the bluetooth factory rather than from the caller.
        this.bluetoothManager = ZKBluetoothFactory.getBluetoothManagerBLE();
        this.password = devicePassword;
        this.secretKey = secret;
        this.passwordChecked = passwordChecked;
        this.connected = connected;
    }

    @Override
    public Boolean doInBackground(Void... arg0) {
        boolean success = false;
        // A failed BLE connect leaves success false without touching resultCode, so
        // onConnectFailed then receives the initial 2333.
        if (bluetoothManager.connect(this.device)) {
            Log.d("tester","connected, but not yet checking password");
            boolean check_password = PasskeyVerifier.verifyPasskey(this.password);
            if(!check_password) {
                bluetoothManager.disconnect(false);
                // Marks a rejected passkey; the link is dropped here and again in onPostExecute.
                resultCode = -21;
                return false;
            }

            // A failed pull link returns false with the BLE link still up; onPostExecute
            // disconnects it.
            boolean check_connect_pull = PullConnector.connectPull(this.secretKey);
            if(check_connect_pull) {
                if(connected) {
                    long linkId = PullController.getPullHandle();
                    int ret = PullDoorControl.openDoor(linkId);
                    // retry once unless the door opened or the device answered -33
                    if ((ret != 0) && (ret != -33)) {
                        ret = PullDoorControl.openDoor(linkId);
                    }
                    // First answer -5 and second 0 leave resultCode 0; a first -33 skips the retry
                    // and keeps -33. success becomes true once the pull link is up, whatever the
                    // door command returned.
                    resultCode = ret;
                }

                success = true;
            }

        }

        return success;
    }

    @Override
    public void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        if (!result) {
            bluetoothManager.disconnect(false);
            // The third argument is -21 here, so ConnectTask's comparison with resultCode
            // separates a rejected passkey from other failures.
            onConnectFailed(this.device, resultCode, -21);
        }

        if ((result) && (connected)) {
            // Only a success in connected mode maps the door return code to a category through
            // classifyResult.
            PullConnector.classifyResult(resultCode);
        }
    }

    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // Any non-empty progress update clears the retried flag.
        if (values != null && values.length != 0) {
            if (this.retried) {
                this.retried = false;
            }
        }
    }
}
