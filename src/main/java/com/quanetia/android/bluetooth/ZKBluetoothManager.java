/*
 * Base Bluetooth transport whose defaults do nothing: read and write report zero bytes and the
 * address is empty. Only cleanPullDataBuffer acts, by clearing BleLog, and PullHelper calls it
 * before each buffered read.
 */
package com.quanetia.android.bluetooth;

import android.content.Context;

import app.bluetooth.device.BleLog;

public class ZKBluetoothManager {

    public static final String TAG = "ZKBluetoothManager";
    public Context mContext;

    public ZKBluetoothManager(Context context) {
        this.mContext = context;
    }

    public int read(byte[] buffer, int offset, int length) {
        return 0;
    }

    public int write(byte[] buffer, int offset, int length) {
        return 0;
    }

    public void cleanPullDataBuffer() {
        BleLog.clear();
    }

    public String getBluetoothAddress() {
        return "";
    }

}
