/*
 * Base for the lock AsyncTasks: it captures the current pull handle at construction and, after a
 * subclass result, checks the pull SDK's last return code, clearing the log and logging the last
 * error for IX8 devices when that code is negative. Subclasses supply doInBackground; this one
 * returns null.
 */
package app.bluetooth.device;

import android.content.Context;
import android.os.AsyncTask;

import com.quanetia.android.pullsdk.PullController;
import com.quanetia.android.pullsdk.PullHelper;

public class BaseLockTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public final static String logTag = BaseLockTask.class.getSimpleName();
    public long handle;
    public LockDevice device;

    public BaseLockTask(Context context, LockDevice device) {
        this.device = device;
        // Read once when the task is built, so the task keeps the handle current at that moment.
        this.handle = PullController.getPullHandle();
    }

    public long getHandle() {
        return handle;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Result doInBackground(Params... arg0) {
        return null;
    }

    @Override
    public void onPostExecute(final Result result) {
        super.onPostExecute(result);

        // The check uses the SDK's last return code, not the Result value passed in.
        int ret = PullHelper.getLastRet();
        if (ret < 0) {
            // A null device or lock type skips the check, and only IX8 takes any action.
            if ((device != null) && (device.lockType != null)) {
                switch (device.lockType) {
                    case BIO_SWITCH:
                        break;
                    case IX8:
                        BleLog.clear();
                        PullActions.logLastError();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
