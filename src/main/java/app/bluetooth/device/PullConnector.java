/*
 * Helpers around the pull SDK: connectPull opens a pull link over Bluetooth using the secret key
 * plus the local Bluetooth address, classifyResult sorts a door-command return code into a
 * category, and startOpenTask runs an OpenDoorTask and forwards its result to a callback.
 */
package app.bluetooth.device;

import android.content.Context;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;
import com.quanetia.android.pullsdk.PullController;

public class PullConnector {
    public static boolean connectPull(String secretKey) {
        SleepUtil.sleep(100);
        //Clear the cached data from bluetooth
        PullDoorControl.cleanBuffer();

        String hexBlueAddr = ZKBluetoothFactory.getZKBluetoothManager().getBluetoothAddress();
        // A null or blank key is replaced by a fixed default string before the address is
        // appended.
        if (secretKey == null || secretKey.trim().length() == 0) {
            secretKey = "12312124234";
        }

        // The SDK receives key and address joined by a newline, for example "abc" + "\n" + the
        // address.
        secretKey = secretKey + "\n" + hexBlueAddr;
        int timeout = 2000;
        long linkId = PullController.connectPullByBluetooth(secretKey, timeout);
        // Any non-zero link id counts as connected; the connect is given a timeout value of 2000.
        boolean success = linkId != 0;
        return success;
    }

    /**
     * 0 or 5 gives 1, -66 gives 2, -33 gives 3, and -1 gives 4.
     */
    public static int classifyResult(int code) {
        int result = 0;
        if (code >= 0) {
            result = 1;
        } else if (code == -66) {
            result = 2;
        } else if (code == -33) {
            result = 3;
        } else {
            result = 4;
        }
        return result;
    }

    public static void startOpenTask(Context context, LockDevice device, final ResultCallback callback) {
        // A null device starts nothing and the callback is never called.
        if (device == null) return;

        OpenDoorTask action = new OpenDoorTask(context, device) {
            @Override
            public void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (callback != null) {
                    // Called from the task's onPostExecute, after the base class's error logging.
                    callback.onResult(result.booleanValue());
                }

            }
        };
        action.execute();
    }
}
