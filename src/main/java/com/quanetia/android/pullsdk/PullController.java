/*
 * Tracks one pull SDK connection in static fields shared by all callers. The connect methods go
 * through PullHelper.connectPull, then upDateStateByRet records the returned handle and marks the
 * state connected or none. setSleepTime and shoutDownExternalDevice act only while that state is
 * connected and use the stored handle, while disconnect uses the handle it is given. This class's
 * state is kept apart from PullHelper's own mPullState.
 */
package com.quanetia.android.pullsdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class PullController {
    public static final String TAG = PullController.class.getSimpleName();

    public static final int STATE_PULL_NONE = 3;
    public static final int STATE_PULL_CONNECTED = 5;
    public static final int ERROR_WRONG_PWD = -14;
    public static long mPullHandle;
    public static int mPullState;
    public static BluetoothDevice mBluetoothDevice;

    public static void cleanPullState() {
        mPullHandle = 0;
        mPullState = STATE_PULL_NONE;
    }

    public static long connectPullByBluetooth(BluetoothDevice device) {
        mBluetoothDevice = device;
        // Connects using the device's address with a fixed timeout of 2000 and a fixed password,
        // and keeps the device in mBluetoothDevice.
        long ret = PullHelper.connectPull("BLUETOOTH", mBluetoothDevice.getAddress(), 4370, 2000, "1234");
        upDateStateByRet(ret);
        return ret;
    }

    public static long connectPullByBluetooth(String passwd, int timeout) {
        // Passes an empty address and port 0, and uses the caller's password and timeout.
        long ret = PullHelper.connectPull("BLUETOOTH", "", 0, timeout, passwd);
        upDateStateByRet(ret);
        return ret;
    }

    public static void disconnect(long mHandleSDK) {
        Log.d(TAG, "start pull disconnect              my pull state is " + mPullState);
        // When not connected it makes no SDK call, so calling disconnect twice reaches the SDK
        // only once. mPullHandle is left as it was.
        if (mPullState != STATE_PULL_CONNECTED) {
            return;
        }
        PullSDK.Disconnect(mHandleSDK);
        mPullState = STATE_PULL_NONE;
    }

    public static long getPullHandle() {
        return mPullHandle;
    }

    public static int getPullLastError() {
        return PullSDK.PullLastError();
    }

    public static boolean isWrongPullPwd() {
        boolean isWrongPwd = (getPullLastError() == ERROR_WRONG_PWD);
        return isWrongPwd;
    }

    public static void setBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public static boolean setSleepTime(int minute) {
        Log.d(TAG, "start set sleep time               my pull state is " + mPullState);
        if (mPullState != STATE_PULL_CONNECTED) {
            return false;
        }
        // Converts minutes to seconds, so 5 gives sys.autopower=300. The call counts as a success
        // only when the SDK returns 0.
        String cmd = "sys.autopower=" + ((minute * 60));
        int ret = PullSDK.SetDeviceParam(mPullHandle, cmd);
        Log.d(TAG, "setSleepTime CMD is " + cmd + "      ans ret =" + ret);
        return (ret == 0);
    }

    public static boolean shoutDownExternalDevice() {
        Log.d(TAG, "start shoutDownDevice               my pull state is " + mPullHandle);
        if (mPullState != STATE_PULL_CONNECTED) {
            return false;
        }
        int result = PullSDK.ControlDevice(mPullHandle, 1, (long) 0, (long) 0, (long) 6, (long) 0, "");
        Log.d(TAG, "shoutDownDevice     ans ret =" + result);
        return (result == 0);
    }

    public static void upDateStateByRet(long handle) {
        Log.d(TAG, "updatePullState    ret = " + handle);
        // A zero handle means the connect failed, so both the state and the handle are reset.
        if (handle != 0) {
            mPullState = STATE_PULL_CONNECTED;
            mPullHandle = handle;
        } else {
            mPullState = STATE_PULL_NONE;
            mPullHandle = 0;
        }
    }

}
