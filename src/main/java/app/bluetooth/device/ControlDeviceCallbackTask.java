package app.bluetooth.device;

import android.content.Context;

/**
 * BIO_SWITCH open: one open command on the pull handle taken at construction; opened means the
 * device answered 0. The callback gets the result on the main thread.
 */
public class ControlDeviceCallbackTask extends BaseLockTask<Void, Void, Boolean> {
    public final ResultCallback callback;

    public ControlDeviceCallbackTask(Context context, LockDevice device, ResultCallback callback) {
        super(context, device);
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        return PullDoorControl.openDoor(getHandle()) == 0;
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
