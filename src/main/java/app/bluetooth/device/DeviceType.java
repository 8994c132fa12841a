/*
 * Lists the supported lock kinds with the numeric type code carried in scan data, which
 * LockDevice.parseScanData matches; the name resource argument is accepted but not stored.
 */
package app.bluetooth.device;

import com.ixririx.qfmaster.R;

public enum DeviceType {
    UNKNOWN_DEVICE(257, R.string.unknownDevice),
    BIO_SWITCH(4353, R.string.bioSwitch),
    BIO_LOCK(4368, R.string.bioLock),
    IX8(4097, R.string.ix8),
    MA300(4098, R.string.ma300);

    public int typeCode;

    DeviceType(int typeCode, int nameRes) {
        this.typeCode = typeCode;
    }
}
