// Stand-in for the ZK smart-lock SDK's classic-Bluetooth (SPP) transport (vendor library, not served).
package app.bluetooth.device;

import android.content.Context;

import com.quanetia.android.bluetooth.ZKBluetoothManager;

/**
 * Stand-in for the vendor's classic-Bluetooth (SPP) transport, type TYPE_SPP_BLUETOOTH. The app
 * only builds BLE managers, so this one keeps the base behaviour: no link, nothing read or written.
 */
public class NullBleManager extends ZKBluetoothManager {

    public NullBleManager(Context context) {
        super(context);
    }
}
