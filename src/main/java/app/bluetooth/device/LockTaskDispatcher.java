/*
 * Chooses the door-open routine for a connected device by lock type and hands it the caller's
 * result callback.
 */
package app.bluetooth.device;

import android.content.Context;

public class LockTaskDispatcher {

    public static void dispatch(Context context, int doorOpenTime, LockDevice device, ResultCallback callback) {
        // A null type goes to the default branch, as do BIO_LOCK and UNKNOWN_DEVICE, which run
        // PullConnector's OpenDoorTask; only MA300 receives doorOpenTime.
        switch (device.lockType != null ? device.lockType : DeviceType.UNKNOWN_DEVICE) {
            case BIO_SWITCH:
                // BIO_SWITCH with no callback starts nothing.
                if (callback != null) {
                    ControlDeviceCallbackTask action = new ControlDeviceCallbackTask(context, device, callback);
                    action.execute();

                }
                break;
            case IX8:
                PullActions.verifyDevice(context, device, callback);
                break;
            case MA300:
                DoorOpenLauncher.launchOpen(context, doorOpenTime, device, callback);
                break;
            default:
                PullConnector.startOpenTask(context, device, callback);
                break;
        }
    }
}
