package app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.wellenia.bleandroiddevelopmentkit.WelleniaNative;

import java.security.MessageDigest;

/** Radio and licence state shared by the opener tests. */
final class BleTestSupport {
    private BleTestSupport() {
    }

    static void radios(Context context, boolean bluetooth, boolean gps) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    }

    /**
     * What SdkLicenseAuthenticator stores after a passed licence check for this door MAC:
     * sha256(mac + key) under mac_size / address_no_0 in the SDK's preferences.
     */
    static void licenceStoredFor(Context context, String mac) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((mac + WelleniaNative.getKey()).getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        context.getSharedPreferences(WelleniaNative.getPrefName(), 0).edit()
                .putInt("mac_size", 1).putString("address_no_0", hex.toString()).commit();
    }

    /** Runs the main looper (and lets background tasks work) until the condition holds or 15 s pass. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
