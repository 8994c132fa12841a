package app.bluetooth.device;

import android.util.SparseArray;

/**
 * Parses a raw BLE advertisement (a list of length-type-value AD structures). Manufacturer specific
 * data (type 0xFF) is kept by its little-endian company id, without the two id bytes.
 */
public class ScanRecordParser {
    public static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    public final SparseArray<byte[]> manufacturerData = new SparseArray<>();

    /** A null or truncated record gives what was read up to that point, never null. */
    public static ScanRecordParser parse(byte[] scanRecord) {
        ScanRecordParser parsed = new ScanRecordParser();
        if (scanRecord == null) {
            return parsed;
        }
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;
            if (length == 0 || index + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index] & 0xFF;
            if (type == TYPE_MANUFACTURER_SPECIFIC_DATA && length >= 3) {
                int companyId = (scanRecord[index + 1] & 0xFF) | ((scanRecord[index + 2] & 0xFF) << 8);
                byte[] data = new byte[length - 3];
                System.arraycopy(scanRecord, index + 3, data, 0, data.length);
                parsed.manufacturerData.put(companyId, data);
            }
            index += length;
        }
        return parsed;
    }
}
