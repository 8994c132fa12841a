/*
 * Drives one unlock attempt: start checks that Bluetooth and GPS are on, builds a fresh BLE
 * manager and device registry, then either scans for a lock whose display name equals openKeyA or
 * searches the registry for openKeyA and then openKeyB. Once a device is chosen, connectWithType
 * picks a connect task by lock type, and each task reports back through handleCallbackResult,
 * which calls openLock. openLock dispatches the type-specific open task and reports onOpened or
 * onFailed. The opening and connecting flags make start ignore overlapping calls, and
 * finishAttempt clears them; the caller hears about results only through SmartLockListener.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;

import app.bluetooth.device.BleConnectionManager;
import app.bluetooth.device.ConnectPullCallbackTask;
import app.bluetooth.device.DeviceRegistry;
import app.bluetooth.device.DeviceType;
import app.bluetooth.device.LockDevice;
import app.bluetooth.device.LockTaskDispatcher;
import app.bluetooth.device.ResultCallback;

public class SmartLockOpener {
    public Context context;

    /**
     * Replaced on every start call; scanning, connecting, openLock and handleCallbackResult all
     * dereference it, so none of them may run before start.
     */
    public BleConnectionManager bluetoothManager;
    /**
     * Holds the devices matched during a scan; findAndConnect searches its devices list, and
     * scanForDevice empties both of its lists before each scan.
     */
    public DeviceRegistry scanner;
    /**
     * Copied from the matched device in onDeviceFound and again in findAndConnect, which compares
     * it with the connected device's address.
     */
    public String deviceAddress;
    public String deviceName;
    public DeviceType deviceType;

    /**
     * Set by start only on the registry path and cleared by finishAttempt or by ConnectTask's
     * failure hook; together with opening it makes start return early.
     */
    public boolean connecting;

    /**
     * start passes openKeyA and openKeyB on as the two display names to match, openKeyC as the
     * connection passkey and openKeyD as the operation password.
     */
    public String openKeyA;
    public String openKeyB;
    public String openKeyC;
    public String openKeyD;

    /**
     * True from the moment start passes its readiness check until finishAttempt runs; while set,
     * start does nothing beyond onSearchStart.
     */
    public boolean opening;
    /**
     * Reset before every scan; when set at scan stop, onScanStopped only logs instead of ending
     * the attempt with onFailed.
     */
    public boolean searchCancelled = false;
    public SmartLockListener listener;

    public boolean deviceFound;
    /**
     * Static, so it is shared by all opener instances; connectWithType connects to it, and it is
     * replaced whenever a scan or registry lookup matches a name.
     */
    public static LockDevice lastFoundDevice;

    /**
     * onSearchStart fires at the top of every start call, before any check; onNotReady is sent
     * when start or openLock finds Bluetooth, GPS or the adapter off; onOpened is sent only from
     * openLock's callback.
     */
    public interface SmartLockListener {
        void onSearchStart();
        void onNotReady();
        void onFailed();
        void onOpened();
    }

    /**
     * Stores the four key strings without checking them; nothing scans or connects until start is
     * called.
     */
    public SmartLockOpener(Context context, String openKeyA, String openKeyB, String openKeyC, String openKeyD, SmartLockListener listener) {
        this.context = context;
        this.openKeyA = openKeyA;
        this.openKeyB = openKeyB;
        this.openKeyC = openKeyC;
        this.openKeyD = openKeyD;
        this.listener = listener;

        connecting = false;
        opening = false;
    }

    /**
     * Registered on each new manager in start; it only logs state changes and drives no part of
     * the attempt.
     */
    public BleConnectionManager.ConnectStateListener connectionListener = new BleConnectionManager.ConnectStateListener() {
        @Override
        public void onStateChange() {
            Log.d(SmartLockOpener.class.getSimpleName(), " control fragment update !");
        }
    };

    /**
     * Both the Bluetooth adapter and the GPS location provider must be enabled; a missing system
     * service or adapter counts as disabled, so the result is false rather than an exception.
     */
    public boolean isBluetoothReady() {
        boolean btServiceEnabled = false;
        BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (m != null) {
            BluetoothAdapter ba = m.getAdapter();
            btServiceEnabled = ba != null && ba.isEnabled();
        }

        boolean gpsEnabled = false;
        LocationManager ls = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ls != null) {
            gpsEnabled = ls.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return (gpsEnabled && btServiceEnabled);
    }

    public void start() {
        if(listener != null) {
            listener.onSearchStart();
        }

        if(isBluetoothReady()) {
            // onSearchStart and the readiness check run before this guard, so a repeated call
            // during an attempt still fires onSearchStart but otherwise changes nothing.
            if(opening || connecting) return;
            opening = true;
            String deviceName0 = openKeyA;
            String deviceName1 = openKeyB;
            String connectionPassword = openKeyC;
            String operationPassword = openKeyD;

            // Each attempt builds a new manager and a new registry, replacing those of the
            // previous attempt.
            bluetoothManager = (BleConnectionManager) ZKBluetoothFactory.generateBluetoothManager(context, 40);
            bluetoothManager.addConnectStateListener(connectionListener);

            scanner = new DeviceRegistry(context);

            // Rechecks with the manager's own adapter flag; on failure the registry is emptied and
            // the flags reset before onNotReady, so a later start can run.
            if (!bluetoothManager.isAdapterEnabled() || !isBluetoothReady()) {
                scanner.clearDevices();
                finishAttempt();
                if(listener != null) {
                    listener.onNotReady();
                }
                return;
            }

            // An empty registry leads to a scan; otherwise connecting is set and the stored
            // devices are searched by name without scanning.
            if (scanner.getDeviceCount() == 0) {
                scanForDevice(deviceName0, deviceName1, connectionPassword, operationPassword);
            } else {
                connecting = true;

                findAndConnect(deviceName0, deviceName1, connectionPassword, operationPassword);
            }
        } else {
            if(listener != null) {
                listener.onNotReady();
            }
        }
    }

    /**
     * Scans with a fixed UUID filter and reacts to each result in the listener below. Only
     * deviceName0 is matched during the scan; deviceName1 is just passed on to findAndConnect.
     */
    public final void scanForDevice(final String deviceName0, final String deviceName1, final String connectionPassword, final String operationPassword) {
        if (!bluetoothManager.isAdapterEnabled()) {
            finishAttempt();
            if(listener != null) {
                listener.onFailed();
            }
            return;
        }

        searchCancelled = false;

        // Both registry lists are cleared so that the size check in onScanStopped counts only
        // devices added by this scan.
        scanner.devices.clear();
        scanner.addresses.clear();
        bluetoothManager.startScan(true, "00004458-0000-1000-8000-00805f9b34fb",
                new BleConnectionManager.ScanListener() {
                    @Override
                    public void onScanStopped() {
                        Log.d("OpenSmartLockService", "scan stop");

                        // inform cancellation if any first
                        if (searchCancelled) {
                            Log.d("OpenSmartLockService", "cancel searching");
                        } else if (scanner.devices.size() == 0) {
                            finishAttempt();
                            if(listener != null) {
                                listener.onFailed();
                            }
                        }
                    }
                    @Override
                    public void onDeviceFound(LockDevice device) {
                        // With nameState set to FIRST_SEARCH_NAME, getDisplayName prefers the name
                        // from the scan record over the system name when one was advertised.
                        device.nameState = LockDevice.FIRST_SEARCH_NAME;
                        if (device.getDisplayName().equals(deviceName0)) {
                            Log.d("SmartLockOpener", "device Found");
                            deviceFound = true;
                            // Stored statically and added to the registry so that findAndConnect,
                            // called below, finds it in scanner.devices.
                            lastFoundDevice = device;
                            deviceAddress = lastFoundDevice.getAddress();
                            deviceName = lastFoundDevice.getDisplayName();
                            deviceType = lastFoundDevice.lockType;
                            scanner.addDevice(lastFoundDevice);
                            bluetoothManager.startScan(false, null, bluetoothManager.scanListener);

                            // Drops any existing link before findAndConnect connects to the newly
                            // found device.
                            if(bluetoothManager.isConnected()) {
                                bluetoothManager.disconnect(true);
                            }

                            findAndConnect(deviceName0, deviceName1, connectionPassword, operationPassword);
                        }
                    }
                });
    }

    /**
     * Searches the registry for deviceName0 first and only then for deviceName1, so a registry
     * holding both picks the first name: devices [B, A] with names (A, B) select A. When neither
     * name is present it starts a fresh scan.
     */
    public final void findAndConnect(String deviceName0, String deviceName1, String connectionPassword, String operationPassword) {
        boolean found = false;

        for (LockDevice device : scanner.devices) {
            if (device.getDisplayName().equals(deviceName0)) {
                lastFoundDevice = device;
                found = true;
                break;
            }
        }

        if (!found) {
            for (LockDevice device : scanner.devices) {
                if (device.getDisplayName().equals(deviceName1)) {
                    lastFoundDevice = device;
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            deviceAddress = lastFoundDevice.getAddress();
            String foundName = lastFoundDevice.getDisplayName();
            DeviceType foundType = lastFoundDevice.lockType;
            // Already linked to the chosen address skips connecting and opens the lock at once; a
            // link to any other device is dropped before connecting.
            if (bluetoothManager.isConnected()) {
                if (deviceAddress.equals(bluetoothManager.getConnectedDevice().getAddress())) {
                    openLock();
                    return;
                }

                bluetoothManager.disconnect(true);
            }

            connectWithType(connectionPassword, operationPassword);
        } else {
            scanForDevice(deviceName0, deviceName1, connectionPassword, operationPassword);
        }
    }

    //ZK Function
    public final void connectWithType(String connectionPassword, String operationPassword){
        //The device has been connected
        if (bluetoothManager.getConnectedDevice() != null) return;
        // A device that is already connected makes the method return above without starting a task
        // or calling the listener. Otherwise the manager is marked busy until handleCallbackResult
        // clears the flag.
        bluetoothManager.connecting = true;
        // A null lock type is treated as UNKNOWN_DEVICE, which falls to default and shares the
        // BIO_LOCK path: a passkey connect with openKeyC as passkey and openKeyD as secret key.
        // IX8 connects with no password, MA300 checks only the operation password, and BIO_SWITCH
        // reports through connectCallback.
        switch (lastFoundDevice.lockType != null ? lastFoundDevice.lockType : DeviceType.UNKNOWN_DEVICE) {
            default:
            case BIO_LOCK:
                new ConnectTask(this, context, lastFoundDevice, connectionPassword, operationPassword, false, false).execute();
                break;
            case IX8:
                new DirectOpenTask(this, context, lastFoundDevice).execute();
                break;
            case MA300:
                new PasswordOpenTask(this, context, lastFoundDevice, operationPassword).execute();
                break;
            case BIO_SWITCH:
                LockDevice lockDevice = lastFoundDevice;
                ResultCallback callback = connectCallback;
                // With no device or no callback, no task starts and no listener method is called
                // for this attempt.
                if (lockDevice != null && callback != null) {
                    ConnectPullCallbackTask action = new ConnectPullCallbackTask(context, operationPassword, lockDevice, callback);
                    action.execute();
                }
                break;
        }
    }

    /**
     * Receives the BIO_SWITCH connect result and routes it through the same handleCallbackResult
     * path the task subclasses use.
     */
    public ResultCallback connectCallback = new ResultCallback() {
        @Override
        public void onResult(boolean success) {
            handleCallbackResult(SmartLockOpener.this, success);
            if (success) {
                if (bluetoothManager.getConnectedDevice() != null && !(bluetoothManager.getConnectedDevice().lockType == DeviceType.BIO_SWITCH)) {
                }
            }
        }
    };

    /**
     * Shared by every connect path. Clears the manager's busy flag and opens the lock only on
     * success. On failure it ends the attempt and reports onFailed.
     */
    public static void handleCallbackResult(SmartLockOpener opener, boolean success) {
        // Cleared on both outcomes, before openLock or the failure report runs.
        opener.bluetoothManager.connecting = false;

        if (success) {
            opener.openLock();
        } else {
            opener.finishAttempt();
            if (opener.listener != null) {
                opener.listener.onFailed();
            }
        }
    }

    /**
     * Resets both guard flags so that start accepts its next call; it neither disconnects nor
     * notifies the listener.
     */
    private void finishAttempt() {
        opening = false;
        connecting = false;
    }

    /**
     * Dispatches the lock-type-specific open task for the manager's currently connected device
     * with a door-open time of 5; the callback below is the only place onOpened is reported.
     */
    public final void openLock() {
        if (bluetoothManager.isAdapterEnabled()) {
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    // The attempt is ended before the listener runs, so a listener may call start
                    // again from inside onOpened or onFailed.
                    finishAttempt();
                    if (success) {
                        if(listener != null) {
                            listener.onOpened();
                        }
                    } else {
                        if(listener != null) {
                            listener.onFailed();
                        }
                    }

                    //Disconnect once the door has been opened
                    if(bluetoothManager.isConnected()) {
                        // Reached after failure as well as success, so the link is released either
                        // way.
                        bluetoothManager.disconnect(true);
                    }
                }
            };

            // Targets the manager's connected device rather than lastFoundDevice, so the open goes
            // to whatever link is live.
            LockTaskDispatcher.dispatch(context, 5, bluetoothManager.getConnectedDevice(), callback);
        } else {
            finishAttempt();
            if(listener != null) {
                listener.onNotReady();
            }
        }
    }
}
