/*
 * Chooses and keeps one shared Bluetooth transport object. generateBluetoothManager builds a BLE
 * or SPP-type manager from a type code and stores it in a static field. The getters return that
 * same instance, so they give null until a generation call with a known type has run.
 */
package com.quanetia.android.bluetooth;

import android.content.Context;
import android.util.Log;

import app.bluetooth.device.BleConnectionManager;
import app.bluetooth.device.NullBleManager;

public class ZKBluetoothFactory {

    public static final int TYPE_BLE_BLUETOOTH = 20 * 2;
    public static final int TYPE_SPP_BLUETOOTH = 10 * 2;

    public static final String TAG = ZKBluetoothFactory.class.getSimpleName();
    public static ZKBluetoothManager mZKBluetoothManager;

    /**
     * Any type other than 40 (BLE) or 20 (SPP) clears the shared field and returns null, which
     * also drops a manager made earlier.
     */
    public static ZKBluetoothManager generateBluetoothManager(Context context, int blueType) {
        Log.d(TAG, "my blue type is " + blueType);
        mZKBluetoothManager = null;
        switch (blueType) {
            case TYPE_BLE_BLUETOOTH:
                mZKBluetoothManager = new BleConnectionManager(context);
                break;
            case TYPE_SPP_BLUETOOTH:
                mZKBluetoothManager = new NullBleManager(context);
                break;
        }
        return mZKBluetoothManager;
    }

    public static BleConnectionManager getBluetoothManagerBLE() {
        return (BleConnectionManager) mZKBluetoothManager;
    }

    public static NullBleManager getBluetoothManagerSPP() {
        return (NullBleManager) mZKBluetoothManager;
    }

    public static ZKBluetoothManager getZKBluetoothManager() {
        return mZKBluetoothManager;
    }
}
