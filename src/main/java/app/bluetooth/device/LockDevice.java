/*
 * Wraps a scanned Bluetooth device with its signal strength, advertised name and lock type. The
 * constructors pass the manufacturer-specific data keyed 23115 to parseScanData, the ScanResult
 * one only when a scan record exists; parseScanData walks its length-type-value records and sets
 * lockType from a type-3 record, defaulting to BIO_LOCK when the data is empty or missing.
 * getDisplayName chooses between the advertised and system names according to nameState.
 */
package app.bluetooth.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.text.TextUtils;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;

public class LockDevice {
    public BluetoothDevice btDevice;
    public DeviceType lockType;
    /**
     * The raw code from the scan data, BIO_LOCK's code when no data was advertised, and 0 when
     * parseScanData never ran.
     */
    public int typeCode;
    public static final int FIRST_SEARCH_NAME = 1;
    public String name = null;

    public int rssi;
    public byte[] scanData;
    public ScanRecordParser parsedData;
    // 1: the name from the scan record is used
    public int nameState = 0;

    /**
     * Calls connect on the factory's BLE manager, so checking opens a connection as a side effect;
     * the result is false when no manager exists.
     */
    public boolean isConnectable() {
        boolean ret = false;
        if (ZKBluetoothFactory.getBluetoothManagerBLE() != null)
            ret = ZKBluetoothFactory.getBluetoothManagerBLE().connect(this);
        return ret;
    }

    public String getAddress() {
        return btDevice.getAddress();
    }

    /**
     * The advertised name wins only when it is non-empty and nameState is 1; otherwise the system
     * BluetoothDevice name is returned, which can be null.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(this.name) || this.nameState != 1) {
            return this.btDevice.getName();
        }

        return this.name;
    }

    public int getRssi() {
        return this.rssi;
    }

    /**
     * The timestamp argument is not stored and name stays null here, so getDisplayName falls back
     * to the system name.
     */
    public LockDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.btDevice = device;
        this.rssi = rssi;
        this.scanData = scanRecord;
        this.parsedData = ScanRecordParser.parse(scanRecord);
        byte[] scanData = this.parsedData.manufacturerData.get(23115);
        this.parseScanData(scanData);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LockDevice(ScanResult scanResult) {
        this.btDevice = scanResult.getDevice();
        this.rssi = scanResult.getRssi();
        // Without a scan record neither name nor lockType is set, leaving lockType null;
        // connectWithType and LockTaskDispatcher treat null as UNKNOWN_DEVICE.
        if (scanResult.getScanRecord() != null) {
            if (!TextUtils.isEmpty(scanResult.getScanRecord().getDeviceName())) {
                this.name = scanResult.getScanRecord().getDeviceName();
            }

            byte[] scanData = scanResult.getScanRecord().getManufacturerSpecificData(23115);
            this.parseScanData(scanData);
        }

        scanResult.getTimestampNanos();
    }

    public final void parseScanData(byte[] scanData) {
        int curIdx = 0;

        try {
            // Missing or empty manufacturer data is treated as a BIO_LOCK.
            if ((scanData == null) || (scanData.length == 0)) {
                this.lockType = DeviceType.BIO_LOCK;
                this.typeCode = DeviceType.BIO_LOCK.typeCode;
            } else {
                while (curIdx < scanData.length) {
                    // Each record is a length byte covering the type byte plus payload, then the
                    // type byte; a zero length ends the walk.
                    int dataLen = scanData[(curIdx++)] & 0xFF;
                    if (dataLen == 0) {
                        break;
                    }
                    int dataType = scanData[(curIdx++)] & 0xFF;
                    // After this, dataLen is the payload size, so curIdx += dataLen lands on the
                    // next record. For bytes 03 03 02 10: length 3, type 3, payload 02 10.
                    dataLen--;
                    int curTypeBeginIdx = curIdx;
                    switch (dataType) {
                        case 3:
                            // Little-endian, low byte first: payload 02 10 gives 0x1002 = 4098,
                            // which matches MA300.
                            this.typeCode = (scanData[curTypeBeginIdx] & 0xFF | (scanData[(curTypeBeginIdx + 1)] & 0xFF) << 8);
                            int tc = this.typeCode;
                            DeviceType[] arrayOfDeviceType;
                            int j = (arrayOfDeviceType = DeviceType.values()).length;
                            // Ends with the matching type, or with UNKNOWN_DEVICE when no constant
                            // has that code.
                            for (int i = 0; i < j; i++) {
                                DeviceType type = arrayOfDeviceType[i];
                                if (type.typeCode == tc) {
                                    this.lockType = type;
                                    break;
                                }
                                this.lockType = DeviceType.UNKNOWN_DEVICE;
                            }

                            break;
                    }
                    curIdx += dataLen;
                }
            }
        } catch (Exception ex) {
            // A truncated record raises an index exception that is caught here, leaving whatever
            // fields were already set.
            BleLog.logException();
        }
    }
}
