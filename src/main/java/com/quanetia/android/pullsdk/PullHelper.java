/*
 * Wraps PullSDK calls for a Bluetooth pull connection and stores most return codes in the static
 * lastRet for getLastRet to report. Most wrappers catch any exception and turn it into
 * PULL_CONNECT_ERROR (-2), and SetTableStruct turns it into -1. controlDevice and setCharset let
 * exceptions through. The lower-case Helper methods first clear the pull data buffer through
 * ZKBluetoothFactory's shared manager. They then build a size array whose slot 0 carries the
 * buffer capacity into the SDK. connectPull moves mPullState from none to connecting, then to
 * connected or back to none.
 */
package com.quanetia.android.pullsdk;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;

import app.bluetooth.device.BleLog;

public class PullHelper {
    public static final String TAG = "PullHelper";
    public static final int STATE_PULL_CONNECTING = 4;
    public static final int STATE_PULL_CONNECTED = 5;
    public static final int STATE_PULL_NONE = 3;

    // SDK 返回错误
    public static final int PULL_CONNECT_ERROR = -2;

    // 当前连接状态
    public static int mPullState;

    public static final int DEFAULT_BUFFER_LENGTH = 4 * 1024;
    /**
     * Length of each size array passed to the SDK. Only slot 0 is used: it holds the buffer
     * capacity on entry and is read back after the call.
     */
    public static final int DEFAULT_BUFFER_SIZE_LENGTH = 8;

    // pull sdk call ret
    public static int lastRet;

    public static void upDataState(int state) {
        String message = "setPullState() " + mPullState + " -> " + state;
        BleLog.debug();
        mPullState = state;
    }

    public static int DeleteDeviceData(long pullHandle, String tablename, String filter, String options) {
        try {
            lastRet = PullSDK.DeleteDeviceData(pullHandle, tablename, filter, options);
            String message = "my delete device data ret is :" + lastRet;
            BleLog.debug();
        } catch (Exception e) {
            lastRet = PULL_CONNECT_ERROR;
            BleLog.error();
        }
        return lastRet;
    }

    /**
     * bufferSize[0] must hold the capacity of pBuffer on entry. After a negative result it is set
     * to 0, so callers that read that many bytes read none.
     */
    public static int GetDeviceData(long pullHandle, byte[] pBuffer, int[] bufferSize, String tablename, String filter, String fields,
            String options) {
        try {
            lastRet = PullSDK.GetDeviceData(pullHandle, pBuffer, bufferSize, tablename, filter, fields, options);
            String message = "my get device data ret is :" + lastRet;
            BleLog.debug();
            String sizeMessage = "my get device data buffer size is :" + bufferSize[0];
            if (lastRet < 0) {
                bufferSize[0] = 0;
            }
        } catch (Exception e) {
            lastRet = PULL_CONNECT_ERROR;
            BleLog.error();
        }
        return lastRet;
    }

    /**
     * Reads the table layout into a new 4096-byte buffer and returns it as text. It returns an
     * empty string for any nonzero code or an exception.
     */
    public static String GetTableStruct(long pullHandle) {
        cleanPullDataBuffer();
        byte[] buffer = new byte[DEFAULT_BUFFER_LENGTH];
        int[] bufferSize = new int[DEFAULT_BUFFER_SIZE_LENGTH];
        bufferSize[0] = buffer.length;
        try {
            lastRet = PullSDK.GetTableStruct(pullHandle, buffer, bufferSize);
            String message = "my get device Table Struct ret is :" + lastRet;
            BleLog.debug();
            String sizeMessage = "my get device Table Struct buffer size is :" + bufferSize[0];
        } catch (Exception e) {
            lastRet = PULL_CONNECT_ERROR;
            BleLog.error();
        }
        // Decodes with the platform default charset. String.trim strips every char at or below a
        // space, which removes the zero bytes filling the unused part of the buffer.
        String strTableStruct = new String(buffer).trim();
        BleLog.debug();
        if (lastRet == 0) {
            return strTableStruct;
        } else {
            return "";
        }
    }

    public static int SetDeviceData(long pullHandle, String tablename, String data, String options) {
        try {
            lastRet = PullSDK.SetDeviceData(pullHandle, tablename, data, options);
            String message = "my set device data ret is :" + lastRet;
            BleLog.debug();
        } catch (Exception e) {
            lastRet = PULL_CONNECT_ERROR;
            BleLog.error();
        }
        return lastRet;
    }

    public static int SetDeviceParam(long pullHandle, String cmd) {
        try {
            lastRet = PullSDK.SetDeviceParam(pullHandle, cmd);
        } catch (Exception e) {
            lastRet = PULL_CONNECT_ERROR;
            BleLog.error();
        }
        return lastRet;
    }

    public static int SetTableStruct(long pullHandle, String cmd) {
        try {
            lastRet = PullSDK.SetTableStruct(pullHandle, cmd);
            String message = "set Table Struct ret is : " + lastRet;
            BleLog.debug();
        } catch (Exception e) {
            // Maps exceptions to -1 rather than PULL_CONNECT_ERROR, so this method reports a
            // different failure code.
            lastRet = -1;
            BleLog.error();
        }
        return lastRet;
    }

    public static void cleanPullDataBuffer() {
        // Needs ZKBluetoothFactory.generateBluetoothManager to have stored a manager first.
        // Otherwise getZKBluetoothManager returns null and this call throws NullPointerException.
        ZKBluetoothFactory.getZKBluetoothManager().cleanPullDataBuffer();
    }

    /**
     * Builds a comma-separated key=value string, such as
     * protocol=BLUETOOTH,address=...,timeout=2000,passwd=..., for PullSDK.Connect.
     */
    public static long connectPull(String protocol, String address, int port, int timeout, String passwd) {
        long handle = 0;
        BleLog.debug();
        upDataState(STATE_PULL_CONNECTING);
        String parameters = "protocol=" + protocol + "," + "address=" + address + "," + "timeout=" + timeout + "," + "passwd=" + passwd;
        String message = "my parameters is : " + parameters;
        try {
            // An exception from Connect is swallowed and leaves handle at 0, so the caller sees
            // the same result as a refused connection.
            handle = PullSDK.Connect(parameters);
        } catch (Exception e) {
        }
        String handleMessage = "My PULL HANDLE IS : " + handle;
        // A nonzero handle is the only sign of success. The handle itself is returned for
        // PullController to store.
        if (handle != 0) {
            upDataState(STATE_PULL_CONNECTED);
            return handle;
        } else {
            upDataState(STATE_PULL_NONE);
            String errorMessage = "PULL ERROR CODE IS : " + PullSDK.PullLastError();
            return handle;
        }
    }

    /**
     * A null options string becomes an empty one before the SDK call. There is no exception
     * handler, so SDK exceptions reach the caller and lastRet keeps its previous value.
     */
    public static int controlDevice(long pullHandle, long operationID, long param1, long param2, long param3, long param4, String options) {
        options = (options == null) ? "" : options;
        String message = "start control Device ---the opera data is " + operationID + "." + param1 + "." + param2 + "." + param3 + "." + param4 + "."
                + options;
        BleLog.debug();
        lastRet = PullSDK.ControlDevice(pullHandle, operationID, param1, param2, param3, param4, options);
        String retMessage = "control device ret is " + lastRet;
        return lastRet;
    }

    /**
     * Offers the whole caller buffer as capacity. The caller's options argument goes to
     * GetDeviceData's fields parameter, and orderby goes to its options parameter.
     */
    public static int getDeviceDataHelper(long pullHandle, byte[] buffer, String tablename, String filter, String options, String orderby) {
        cleanPullDataBuffer();
        int[] bufferSize = new int[DEFAULT_BUFFER_SIZE_LENGTH];
        bufferSize[0] = buffer.length;
        lastRet = GetDeviceData(pullHandle, buffer, bufferSize, tablename, filter, options, orderby);
        return lastRet;
    }

    public static int getDeviceFileData(long pullHandle, byte[] pBuffer, int[] bufferSize, String filename, String options) {
        try {
            lastRet = PullSDK.GetDeviceFileData(pullHandle, pBuffer, bufferSize, filename, options);
            String message = "my get device file data ret is :" + lastRet;
            BleLog.debug();
            String sizeMessage = "my get device file data buffer size is :" + bufferSize[0];
            if (lastRet < 0) {
                bufferSize[0] = 0;
            }
        } catch (Exception e) {
            lastRet = PULL_CONNECT_ERROR;
            BleLog.error();
        }
        return lastRet;
    }

    /**
     * Follows the same pattern for file data: capacity goes into slot 0, and a negative return
     * sets it to 0 inside getDeviceFileData.
     */
    public static int getDeviceFileDataHelper(long pullHandle, byte[] buffer, String filename, String options) {
        cleanPullDataBuffer();
        int[] bufferSize = new int[DEFAULT_BUFFER_SIZE_LENGTH];
        bufferSize[0] = buffer.length;
        lastRet = getDeviceFileData(pullHandle, buffer, bufferSize, filename, options);
        return lastRet;
    }

    public static int getDeviceParam(long pullHandle, byte[] pBuffer, int[] bufferSize, String options) {
        try {
            lastRet = PullSDK.GetDeviceParam(pullHandle, pBuffer, bufferSize, options);

            String message = "my get device param ret is :" + lastRet;
            BleLog.debug();
            String sizeMessage = "my get device param buffer size is :" + bufferSize[0];
            if (lastRet < 0) {
                bufferSize[0] = 0;
            }
        } catch (Exception e) {
            lastRet = PULL_CONNECT_ERROR;
            BleLog.error();
        }
        return lastRet;
    }

    public static int getDeviceParamHelper(long pullHandle, byte[] buffer, String options) {
        cleanPullDataBuffer();
        int[] bufferSize = new int[DEFAULT_BUFFER_SIZE_LENGTH];
        bufferSize[0] = buffer.length;
        lastRet = getDeviceParam(pullHandle, buffer, bufferSize, options);
        return lastRet;
    }

    /**
     * Returns 0 whenever PullController holds no handle, whatever lastRet contains. For example,
     * after a failed connect or cleanPullState, any stored error code is no longer reported.
     */
    public static int getLastRet() {
        if (PullController.getPullHandle() != 0) {
            return lastRet;
        }
        return 0;
    }

    public static int getPullState() {
        return mPullState;
    }

    /**
     * Passes the charset code straight to the SDK and leaves lastRet unchanged.
     */
    public static void setCharset(int utf8Charset) {
        String message = "setCharset: " + utf8Charset;
        BleLog.debug();
        PullSDK.SetCharset(utf8Charset);
    }

    /**
     * bufferSize is passed as a plain int, unlike the getters' size arrays, so nothing comes back
     * through it.
     */
    public static int setDeviceFileData(long pullHandle, String filename, byte[] pBuffer, int bufferSize, String options) {
        try {
            lastRet = PullSDK.SetDeviceFileData(pullHandle, filename, pBuffer, bufferSize, options);
        } catch (Exception e) {
            lastRet = PULL_CONNECT_ERROR;
            BleLog.error();
        }
        return lastRet;
    }
}
