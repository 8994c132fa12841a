package app.bluetooth.device;

import android.content.Context;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;

/**
 * BIO_SWITCH connect: connects the device, then opens the pull link with the password. On failure
 * the link is dropped; the callback gets the result on the main thread.
 */
public class ConnectPullCallbackTask extends BaseLockTask<Void, Void, Boolean> {
    public final String password;
    public final ResultCallback callback;

    public ConnectPullCallbackTask(Context context, String password, LockDevice device, ResultCallback callback) {
        super(context, device);
        this.password = password;
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        return device.isConnectable() && PullConnector.connectPull(password);
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            BleConnectionManager manager = ZKBluetoothFactory.getBluetoothManagerBLE();
            if (manager != null) {
                manager.disconnect(false);
            }
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
