package app.bluetooth.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The locks found by the current search, one entry per address, in the order they were found.
 */
public class DeviceRegistry {
    public final Context context;
    public final List<LockDevice> devices = new ArrayList<>();
    public final List<String> addresses = new ArrayList<>();

    public DeviceRegistry(Context context) {
        this.context = context;
    }

    public void clearDevices() {
        devices.clear();
        addresses.clear();
    }

    public int getDeviceCount() {
        return devices.size();
    }

    /** A device whose address is already registered is skipped. */
    public void addDevice(LockDevice device) {
        String address = device.getAddress();
        if (addresses.contains(address)) {
            return;
        }
        addresses.add(address);
        devices.add(device);
    }
}
