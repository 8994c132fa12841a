/*
 * Sends one open-door command over the pull link in the background, retrying once unless the first
 * answer was -33, and returns whether the last attempt returned 0: -5 then 0 gives true, a first
 * -33 gives false with no retry.
 */
package app.bluetooth.device;

import android.content.Context;

import com.quanetia.android.pullsdk.PullController;

public class OpenDoorTask extends BaseLockTask<Void, Void, Boolean> {

    public int lastError;
    /**
     * Hides the base class handle with its own read of the current pull handle, which tryOpen
     * uses.
     */
    public long handle;

    public OpenDoorTask(Context context, LockDevice device) {
        super(context, device);

        handle = PullController.getPullHandle();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Boolean doInBackground(Void... arg0) {
        boolean success = tryOpen();
        if (!success && lastError != -33) {
            // retry once unless the device answered -33
            success = tryOpen();
        }

        return success;
    }

    @Override
    public void onPostExecute(final Boolean result) {
        super.onPostExecute(result);

        if (!result) {
            int error = lastError;
        }
    }

    public final boolean tryOpen() {
        // lastError keeps the raw code of the latest attempt, so after a retry it holds the second
        // answer.
        lastError = PullDoorControl.openDoor(handle);
        return lastError == 0;
    }
}
