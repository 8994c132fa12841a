/*
 * Finds one BLE device by MAC address, connects to it and writes a single command that the SDK
 * builds from a work code, a parameter code and the shared unlock timer. Control runs from start
 * through setScanning(true), a matching scan result, connectGatt, service discovery and the
 * characteristic write, ending in close. A 2-second handler timer ends the scan. The static flags
 * connecting and written, shared by all instances, decide whether a scan stop or a disconnect is
 * reported to the listener as a failure. isReady must run before start, since only it assigns the
 * scanner and scan settings.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.wellenia.bleandroiddevelopmentkit.WelleniaBleSdk;

import app.alerts.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGateOpener {

    /**
     * onScanStarted fires synchronously inside start; onConnected fires once the write is queued,
     * not when it completes; onFailure can come from the scan timeout or from GATT state
     * callbacks.
     */
    public interface BleGateListener {
        void onScanStarted();
        void onFailure();
        void onConnected();
    }

    public static final UUID SERVICE_UUID = UUID.fromString("ad11cf40-063f-11e5-be3e-0002a5d5c51b");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("bf3fbd80-063f-11e5-9e69-0002a5d5c503");

    /**
     * Static, so shared across instances: reset at each scan start, set by the write callback, and
     * checked to suppress failure reports once the command went out.
     */
    public static boolean written = false;
    /**
     * True from a matching scan result until services are discovered; it stops later results from
     * opening a second connection and marks a drop before the write as a failure.
     */
    public static boolean connecting = false;

    public Context context;
    public Handler handler = new Handler();
    public int workCode;
    /**
     * Parameter code passed to the SDK with the work code; it stays "01" unless a caller reassigns
     * it.
     */
    public String paramCode = "01";
    public BluetoothLeScanner scanner;
    public ScanSettings scanSettings;
    /**
     * Empty filter list, so every advertising device is reported and the address match happens in
     * onScanResult.
     */
    public List<ScanFilter> scanFilters = new ArrayList<>();
    public BleGateListener listener = null;

    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    public WelleniaBleSdk sdk;
    public String macAddress;

    public BleGateOpener(Context context, String macAddress, BleGateListener listener) {
        this.context = context;
        this.macAddress = macAddress;
        this.listener = listener;
        try {
            sdk = new WelleniaBleSdk(this.context);
            sdk.setMacAddress(this.macAddress);
        } catch (Exception e){
            Log.d("BleGateOpener", e.getMessage());
        }
        // Resets the shared flag so a connection left pending by an earlier instance does not
        // block this instance's scan match.
        connecting = false;
    }

    public void start(int workcode){
        if( listener != null ){
            listener.onScanStarted();
        }
        workCode = workcode;
        setScanning(true);
    }

    /**
     * Only sets the context; macAddress, sdk and listener stay unset, so a scan through this
     * instance matches no device.
     */
    public BleGateOpener(Context context) {
        this.context = context;
    }

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("BleGateOpener: status", Integer.toString(status));
            // Success with CONNECTED posts discovery to the main looper and returns without
            // closing; success with DISCONNECTED reports failure only while still connecting;
            // other success states return. A non-success status reports failure unless the write
            // already went through. Disconnected and error paths then close the gatt.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // connected
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    });
                    return;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // disconnected
                    Log.d("Gatt", "Disconnected");
                    if (connecting) {
                        connecting = false;
                        if( listener != null ){
                            listener.onFailure();
                        }
                    }
                } else {
                    return;
                }
            } else {
                if (!written) {
                    if( listener != null ){
                        listener.onFailure();
                    }
                }
            }
            gatt.close();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // services discovered
                characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_UUID);
                // The payload combines the work code given to start, paramCode and the static
                // CommonUtils.unlockTimer, so the unlock timer setting shapes every command sent.
                byte[] sendCode = sdk.getParamBle2(workCode, paramCode, CommonUtils.unlockTimer);
                characteristic.setValue(sendCode);
                // Writes through the gatt field set by connectGatt; connecting is cleared and
                // onConnected fired right after the write is queued, before onCharacteristicWrite
                // reports the result.
                BleGateOpener.this.gatt.writeCharacteristic(characteristic);
                connecting = false;
                if( listener != null ){
                    listener.onConnected();
                }
                Log.d("BleGateOpener", "GAttConnected!");
            }
            else{
                Log.e("BleGateOpener", "Service discovery failed");
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Set whatever the status, so later disconnects and scan stops no longer report
            // failure.
            written = true;
            BleGateOpener.this.gatt.close();
            BleGateOpener.this.gatt.disconnect();
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { }
    };

    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            if( result != null )
            {
                Log.d(getClass().getSimpleName(), result.getDevice().getAddress());
                // Addresses compare ignoring case; the connecting check lets only the first
                // matching result open a connection while the scan is still being stopped.
                if(result.getDevice().getAddress().equalsIgnoreCase(macAddress) && !connecting) {
                    device = result.getDevice();
                    connecting = true;
                    if (device != null) {
                        // Stopping here also cancels the 2-second timer, and since connecting is
                        // already true the stop reports no failure.
                        setScanning(false);
                        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);
            for(ScanResult sr : results) {
                Log.d(getClass().getSimpleName(), sr.getDevice().getAddress());
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            super.onScanFailed(errorCode);
            Log.d("onScanFailed()", "Error Code:" + errorCode);
        }
    };

    public boolean isReady(){
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        boolean bleActive = false;
        if (bluetoothManager != null){
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // The scanner and settings are built only when a BluetoothManager exists; low-latency
            // mode, zero report delay and aggressive matching deliver each result at once during
            // the short scan window.
            bleActive = bluetoothAdapter.isEnabled();
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationActive = false;
        if( locationManager != null ) {
            // Only the GPS provider is checked, so network-only location counts as inactive.
            locationActive = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return bleActive && locationActive;
    }

    public final void setScanning(boolean isScanning) {
        try{
            // Clears any pending stop timer first, so restarting a scan replaces the old 2-second
            // limit instead of adding a second one.
            handler.removeCallbacksAndMessages(null);
            if(isScanning) {
                written = false;
                // Set a timer to stop scan after 2 seconds
                handler.postDelayed(() -> setScanning(false), 2000);

                // Setup to scan with BLE scanner
                Log.d("BleGateOpener", "Scan Started");
                scanner.startScan( scanFilters, scanSettings, scanCallback );
            } else {
                Log.d("BleGateOpener", "Scan Stopped");
                scanner.stopScan(scanCallback);
                // Example: the timer fires after 2000 ms with no match, connecting and written are
                // both false, so the listener gets onFailure; when a match stopped the scan,
                // connecting is true and nothing is reported.
                if( listener != null && !connecting && !written )
                {
                    listener.onFailure();
                }
            }
        } catch (Exception e) {
            // Any exception, such as a scanner that isReady never assigned, is only printed and
            // the listener is not told.
            e.printStackTrace();
        }
    }
}
