// Stand-in for the ZK smart-lock SDK's BLE transport (vendor library, not served): written on the Android BLE API.
package app.bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.quanetia.android.bluetooth.ZKBluetoothManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the vendor's BLE transport of the ZK smart-lock SDK (not served), written on the
 * Android BLE API: scans for locks by service UUID, keeps one GATT link, writes outgoing data to
 * the lock's writable characteristic in 20-byte pieces and takes its notifications as incoming
 * data (the pull data buffer read by the pull SDK, and the value sink for AT replies).
 * connect(), sendData() and write() block until the lock answers, so they run off the main thread.
 */
public class BleConnectionManager extends ZKBluetoothManager {

    public interface ConnectStateListener {
        void onStateChange();
    }

    public interface ScanListener {
        void onScanStopped();

        void onDeviceFound(LockDevice device);
    }

    public interface ValueSink {
        void onValue(String value);
    }

    public static final long SCAN_PERIOD_MS = 10000;
    public static final long CONNECT_TIMEOUT_MS = 10000;
    public static final long WRITE_TIMEOUT_MS = 2000;
    public static final int WRITE_CHUNK = 20;
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String TAG = BleConnectionManager.class.getSimpleName();

    /** Set by the callers while a connect task runs. */
    public volatile boolean connecting;
    /** The listener of the scan that is running (or ran last). */
    public ScanListener scanListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConnectStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final Object linkLock = new Object();
    private volatile ValueSink valueSink;
    private ChunkedByteBuffer pullData = new ChunkedByteBuffer();

    private ScanCallback scanCallback;
    private Runnable scanTimeout;
    private final Set<String> foundAddresses = new HashSet<>();
    private UUID scanServiceUuid;

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writeCharacteristic;
    private volatile LockDevice connectedDevice;
    private volatile boolean linkUp;
    private volatile CountDownLatch connectLatch;
    private volatile boolean connectOk;
    private volatile CountDownLatch discoveryLatch;
    private volatile boolean discoveryOk;
    private volatile CountDownLatch writeLatch;
    private volatile boolean writeOk;
    private volatile CountDownLatch descriptorLatch;

    public BleConnectionManager(Context context) {
        super(context);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isAdapterEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * start true: scans for SCAN_PERIOD_MS for devices advertising serviceUuid (any device when it
     * is null), reporting each address once, then calls onScanStopped. start false: stops the
     * running scan, which also calls its onScanStopped.
     */
    public void startScan(boolean start, String serviceUuid, ScanListener listener) {
        if (start) {
            stopRunningScan();
            BluetoothAdapter adapter = getAdapter();
            BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
            scanListener = listener;
            if (scanner == null) {
                if (listener != null) {
                    listener.onScanStopped();
                }
                return;
            }
            foundAddresses.clear();
            scanServiceUuid = serviceUuid == null ? null : UUID.fromString(serviceUuid);
            List<ScanFilter> filters = new ArrayList<>();
            if (scanServiceUuid != null) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(scanServiceUuid)).build());
            }
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            final ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    onFound(this, result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult result : results) {
                        onFound(this, result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.e(TAG, "scan failed: " + errorCode);
                    if (scanCallback == this) {
                        stopRunningScan();
                    }
                }
            };
            scanCallback = callback;
            scanTimeout = new Runnable() {
                @Override
                public void run() {
                    if (scanCallback == callback) {
                        stopRunningScan();
                    }
                }
            };
            mainHandler.postDelayed(scanTimeout, SCAN_PERIOD_MS);
            scanner.startScan(filters, settings, callback);
        } else {
            stopRunningScan();
        }
    }

    private void onFound(ScanCallback callback, ScanResult result) {
        if (scanCallback != callback || result == null || result.getDevice() == null) {
            return;
        }
        if (!foundAddresses.add(result.getDevice().getAddress())) {
            return;
        }
        ScanListener listener = scanListener;
        if (listener != null) {
            listener.onDeviceFound(new LockDevice(result));
        }
    }

    private void stopRunningScan() {
        ScanCallback callback = scanCallback;
        if (callback == null) {
            return;
        }
        scanCallback = null;
        if (scanTimeout != null) {
            mainHandler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
        ScanListener listener = scanListener;
        if (listener != null) {
            listener.onScanStopped();
        }
    }

    public boolean isConnected() {
        return linkUp;
    }

    public LockDevice getConnectedDevice() {
        return linkUp ? connectedDevice : null;
    }

    public void addConnectStateListener(ConnectStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void setValueSink(ValueSink sink) {
        valueSink = sink;
    }

    /**
     * Opens the GATT link to the device and waits until it is connected, its services are known
     * and notifications of its notifying characteristic are on. Already linked to it: true at once.
     */
    public boolean connect(LockDevice device) {
        if (device == null || device.btDevice == null) {
            return false;
        }
        synchronized (linkLock) {
            if (linkUp && connectedDevice != null && connectedDevice.getAddress().equals(device.getAddress())) {
                return true;
            }
            dropLink();
            connectOk = false;
            discoveryOk = false;
            connectLatch = new CountDownLatch(1);
            discoveryLatch = new CountDownLatch(1);
            BluetoothGatt newGatt = device.btDevice.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (newGatt == null) {
                return false;
            }
            gatt = newGatt;
            if (!await(connectLatch, CONNECT_TIMEOUT_MS) || !connectOk) {
                Log.d(TAG, "connect failed: " + device.getAddress());
                dropLink();
                return false;
            }
            if (!newGatt.discoverServices() && discoveryLatch.getCount() > 0) {
                dropLink();
                return false;
            }
            if (!await(discoveryLatch, CONNECT_TIMEOUT_MS) || !discoveryOk || !pickCharacteristics(newGatt)) {
                Log.d(TAG, "no usable service on " + device.getAddress());
                dropLink();
                return false;
            }
            connectedDevice = device;
            linkUp = true;
        }
        notifyStateChange();
        return true;
    }

    private boolean pickCharacteristics(BluetoothGatt link) {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService advertised = scanServiceUuid == null ? null : link.getService(scanServiceUuid);
        if (advertised != null) {
            services.add(advertised);
        }
        services.addAll(link.getServices());
        BluetoothGattCharacteristic writable = null;
        BluetoothGattCharacteristic notifying = null;
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if (writable == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    writable = characteristic;
                }
                if (notifying == null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    notifying = characteristic;
                }
            }
        }
        if (writable == null) {
            return false;
        }
        writeCharacteristic = writable;
        if (notifying != null) {
            link.setCharacteristicNotification(notifying, true);
            BluetoothGattDescriptor config = notifying.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (config != null) {
                boolean indicate = (notifying.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                        && (notifying.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
                config.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                descriptorLatch = new CountDownLatch(1);
                if (link.writeDescriptor(config)) {
                    await(descriptorLatch, WRITE_TIMEOUT_MS);
                }
            }
        }
        return true;
    }

    /** Drops the link; with notifyListeners the connect-state listeners hear of it. */
    public void disconnect(boolean notifyListeners) {
        boolean wasUp = linkUp;
        synchronized (linkLock) {
            dropLink();
        }
        if (notifyListeners && wasUp) {
            notifyStateChange();
        }
    }

    private void dropLink() {
        linkUp = false;
        connectedDevice = null;
        writeCharacteristic = null;
        BluetoothGatt link = gatt;
        gatt = null;
        if (link != null) {
            link.disconnect();
            link.close();
        }
    }

    /** Sends the bytes to the lock; true when every piece was written. */
    public boolean sendData(byte[] data) {
        if (data == null) {
            return false;
        }
        return writeBytes(data, 0, data.length) == data.length;
    }

    @Override
    public int write(byte[] buffer, int offset, int length) {
        return writeBytes(buffer, offset, length);
    }

    private int writeBytes(byte[] buffer, int offset, int length) {
        int written = 0;
        synchronized (linkLock) {
            BluetoothGatt link = gatt;
            BluetoothGattCharacteristic characteristic = writeCharacteristic;
            if (!linkUp || link == null || characteristic == null) {
                return 0;
            }
            while (written < length) {
                int size = Math.min(WRITE_CHUNK, length - written);
                byte[] piece = new byte[size];
                System.arraycopy(buffer, offset + written, piece, 0, size);
                writeOk = false;
                writeLatch = new CountDownLatch(1);
                characteristic.setValue(piece);
                if (!link.writeCharacteristic(characteristic) || !await(writeLatch, WRITE_TIMEOUT_MS) || !writeOk) {
                    Log.d(TAG, "write failed after " + written + " bytes");
                    break;
                }
                written += size;
            }
        }
        return written;
    }

    /** Takes up to length bytes of the data the lock sent; 0 when none is waiting. */
    @Override
    public int read(byte[] buffer, int offset, int length) {
        synchronized (this) {
            int count = Math.min(length, pullData.available());
            if (count <= 0) {
                return 0;
            }
            byte[] piece = new byte[count];
            pullData.read(piece, count);
            System.arraycopy(piece, 0, buffer, offset, count);
            return count;
        }
    }

    @Override
    public void cleanPullDataBuffer() {
        super.cleanPullDataBuffer();
        synchronized (this) {
            pullData = new ChunkedByteBuffer();
        }
    }

    /** The linked lock's address as 12 hex digits, "" without a link. */
    @Override
    public String getBluetoothAddress() {
        LockDevice device = getConnectedDevice();
        return device == null ? "" : device.getAddress().replace(":", "").toUpperCase();
    }

    private void onIncoming(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        synchronized (this) {
            pullData.write(value);
        }
        ValueSink sink = valueSink;
        if (sink != null) {
            sink.onValue(new String(value, StandardCharsets.ISO_8859_1));
        }
    }

    private void notifyStateChange() {
        for (ConnectStateListener listener : stateListeners) {
            listener.onStateChange();
        }
    }

    private static boolean await(CountDownLatch latch, long timeoutMs) {
        try {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            CountDownLatch latch = connectLatch;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connectOk = true;
                if (latch != null) {
                    latch.countDown();
                }
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                return;
            }
            connectOk = false;
            if (latch != null) {
                latch.countDown();
            }
            CountDownLatch discovery = discoveryLatch;
            if (discovery != null) {
                discovery.countDown();
            }
            CountDownLatch pendingWrite = writeLatch;
            if (pendingWrite != null) {
                pendingWrite.countDown();
            }
            if (link == gatt && linkUp) {
                // the lock went away on its own
                linkUp = false;
                connectedDevice = null;
                notifyStateChange();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            discoveryOk = status == BluetoothGatt.GATT_SUCCESS;
            CountDownLatch latch = discoveryLatch;
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            writeOk = status == BluetoothGatt.GATT_SUCCESS;
            CountDownLatch latch = writeLatch;
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            CountDownLatch latch = descriptorLatch;
            if (latch != null) {
                latch.countDown();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
            onIncoming(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic, byte[] value) {
            onIncoming(value);
        }
    };
}
