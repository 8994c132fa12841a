package app.bluetooth.device;

import android.content.Context;
import android.util.Log;

import com.quanetia.android.pullsdk.PullController;

/**
 * Pull steps shared by the IX8 path: error logging, the default-key link check and the open.
 */
public class PullActions {
    public static final String TAG = PullActions.class.getSimpleName();

    public static void logLastError() {
        Log.e(TAG, "pull last error: " + PullController.getPullLastError());
    }

    /** Opens the pull link with the default key (a blank key makes PullConnector use it). */
    public static boolean verifyDefaultPin() {
        return PullConnector.connectPull(null);
    }

    /** Sends the open command on the current pull link; the callback gets the result. */
    public static void verifyDevice(Context context, LockDevice device, ResultCallback callback) {
        PullConnector.startOpenTask(context, device, callback);
    }
}
