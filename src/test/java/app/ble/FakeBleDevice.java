package app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A BLE peripheral on Robolectric's Bluetooth shadows: it advertises through the LE scanner, takes a
 * GATT link, presents one service with one characteristic (write + notify, with its client config
 * descriptor), records every write, and can answer each written line ("...\r\n") with a
 * notification chosen by the test. It knows nothing of door codes or lock commands.
 */
public class FakeBleDevice {
    public interface Responder {
        /** The reply to one written line (without "\r\n"), or null for none. */
        String reply(String line);
    }

    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final BluetoothDevice device;
    public final BluetoothGattService service;
    public final BluetoothGattCharacteristic characteristic;
    public final List<byte[]> writes = new CopyOnWriteArrayList<>();
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public volatile Responder responder;
    public volatile BluetoothGatt gatt;
    public volatile boolean acceptsConnection = true;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public FakeBleDevice(String address, String name, UUID serviceUuid, UUID characteristicUuid) {
        this.address = address;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /**
     * Advertises once with the given raw advertisement: every running LE scan whose filters match it
     * (no filter matches everything, as on a device) gets it as a scan result.
     */
    public void advertise(byte[] advertisement) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50,
                SystemClock.elapsedRealtimeNanos());
        // the app reaches the adapter through the BluetoothManager service, whose adapter (and scanner)
        // is its own instance: the running scans of that scanner and of the default adapter's hear it
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        deliver(manager.getAdapter().getBluetoothLeScanner(), result);
        deliver(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner(), result);
    }

    private static void deliver(BluetoothLeScanner scanner, ScanResult result) {
        if (scanner == null) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    public byte[] lastWrite() {
        return writes.isEmpty() ? null : writes.get(writes.size() - 1);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                writes.add(value);
                app.onCharacteristicWrite(g, c, status);
                answer(g, app, value);
            }
        });
        gatt = newGatt;
        if (acceptsConnection) {
            shadow.notifyConnection(address);
        }
    }

    private void answer(BluetoothGatt g, BluetoothGattCallback app, byte[] value) {
        pending.write(value, 0, value.length);
        String text = new String(pending.toByteArray(), StandardCharsets.ISO_8859_1);
        int end;
        while ((end = text.indexOf("\r\n")) >= 0) {
            String line = text.substring(0, end);
            text = text.substring(end + 2);
            lines.add(line);
            Responder r = responder;
            String reply = r == null ? null : r.reply(line);
            if (reply != null) {
                app.onCharacteristicChanged(g, characteristic, reply.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        pending.reset();
        byte[] rest = text.getBytes(StandardCharsets.ISO_8859_1);
        pending.write(rest, 0, rest.length);
    }
}
