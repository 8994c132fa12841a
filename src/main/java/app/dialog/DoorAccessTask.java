/*
 * Opens a door for the ResultDialog by whichever method the stored open type names, or plays the
 * denied prompt when the user lacks the given access level. For open type "ble2" with a stored MAC
 * address, it first replaces the dialog's BLE gate opener with one whose listener plays connection
 * prompts and turns the Bluetooth adapter off and on again when the shared retry count is 3. The
 * access check then starts that opener or the dialog's smart lock.
 */
package app.dialog;

import android.app.Activity;
import android.util.Log;

import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;

import app.alerts.AppConfig;
import app.ble.BleGateOpener;

public class DoorAccessTask implements Runnable {

    public final ResultDialog dialog;
    public final Activity activity;
    public final int accessLevel;

    public DoorAccessTask(ResultDialog dialog, Activity activity, int accessLevel) {
        this.dialog = dialog;
        this.activity = activity;
        this.accessLevel = accessLevel;
    }

    @Override
    public void run() {
        // Read the configured open type from the preferences.
        String openType = dialog.preferences.getString("opentype","");

        // Matching is case-insensitive; an unset preference yields the empty default and skips
        // this block.
        if (openType != null && openType.equalsIgnoreCase("ble2")) {
            String macAddress = dialog.preferences.getString("BLE2_macAddress","");
            if (!macAddress.equalsIgnoreCase("")) {
                dialog.bleGateOpener = new BleGateOpener(activity, macAddress, new BleGateOpener.BleGateListener() {
                    @Override
                    public void onScanStarted() {
                        //DO NOTHING
                    }

                    @Override
                    public void onFailure() {
                        ResultDialog.PromptTask promptTask = dialog.new PromptTask(null);
                        promptTask.execute("BLE_CONNECTION_FAILED");
                        Log.d(this.getClass().getSimpleName(), "DeveloperConfigs.BLEFailAttempt: "
                                + AppConfig.retryCount);
                        // Only an exact count of 3 triggers the reset: the adapter is turned off,
                        // and 2000 ms later, if it is still off, it is turned back on and the
                        // shared retry count is cleared.
                        if (AppConfig.retryCount == 3) {
                            if (dialog.bluetoothAdapter.isEnabled()) {
                                dialog.bluetoothAdapter.disable();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Block Bluetooth connection for 2 secs
                                        ResultDialog.handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Unblock Bluetooth
                                                if (!dialog.bluetoothAdapter.isEnabled()) {
                                                    dialog.bluetoothAdapter.enable();
                                                    AppConfig.retryCount = 0;
                                                }
                                            }
                                        }, 2000);
                                    }

                                });
                            }
                        }
                    }

                    @Override
                    public void onConnected() {
                        // A successful connection clears the shared failure count.
                        AppConfig.retryCount = 0;
                        ResultDialog.PromptTask promptTask = dialog.new PromptTask(null);
                        promptTask.execute("ACCESS_GRANTED");
                    }
                });
            }
        }

        // For "ble2" this uses whatever opener the dialog holds, which the block above replaces
        // only when a MAC address is stored. With access granted, an open type other than ble2 or
        // smartlock does nothing.
        if (openType != null) {
            if (dialog.hasAccess(accessLevel)) {
                if (openType.equalsIgnoreCase("ble2")) {
                    // start(1) runs only if the opener reports ready; otherwise nothing happens
                    // and no prompt plays.
                    if (dialog.bleGateOpener.isReady()) {
                        dialog.bleGateOpener.start(1);
                    }//remote open
                } else if (openType.equalsIgnoreCase("smartlock")) {
                    if (dialog.smartLock.isBluetoothReady()) {
                        // open SmartLock
                        dialog.smartLock.start();
                    }
                }
            }
            else // if unauthorized
            {
                ResultDialog.PromptTask asyncTask = dialog.new PromptTask(null);
                asyncTask.execute("ACCESS_DENIED");
            }
        }
    }
}
