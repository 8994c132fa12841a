package access;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.alerts.AppConfig;

/** Small helpers of the access-area tests. */
public final class AccessTestSupport {
    private AccessTestSupport() {
    }

    /** Grants the runtime permissions the kiosk asks for. */
    public static void grantAll(android.app.Application app) {
        // Statics outlive a Robolectric test: BLE failures count towards the Bluetooth reset.
        AppConfig.retryCount = 0;
        // Singletons outlive a Robolectric test; start each test with a fresh database helper.
        try {
            java.lang.reflect.Field f = com.ixririx.qfmaster.utils.object.DatabaseHelper.class.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        // Bluetooth and GPS on (the scanner and the result popup need both), a front camera.
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        online(app, true);
        // Automatic date, time and time zone are on (HomeFragment blocks scanning otherwise).
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.AUTO_TIME_ZONE, 1);
        // The status bar reads the sticky battery broadcast.
        app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** Makes the active network validated (online) or gives it no capabilities (offline). */
    public static void online(android.app.Application app, boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (online) {
            org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds (fails after capMs of real time). */
    public static void idleUntil(String what, java.util.function.BooleanSupplier condition, long capMs) {
        long end = System.currentTimeMillis() + capMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            support.KioskRule.idle(100);
        }
    }

    /** The Access kiosk's login key in stubs/backend/data.json. */
    public static final String LOGIN_KEY = "LK-ACCESS-1234567890";

    /**
     * Starts the door-access home with a stored login key, skips the (refused) face licence on
     * the landing screen and lets the first sync run. Returns the home activity.
     */
    public static com.ixririx.qfmaster.platformAccess.home._face_HomeActivity startSyncedHome(support.KioskRule kiosk) {
        return startSyncedHome(kiosk, () -> { });
    }

    /** The same, running beforeSkip once the landing screen shows. */
    public static com.ixririx.qfmaster.platformAccess.home._face_HomeActivity startSyncedHome(support.KioskRule kiosk, Runnable beforeSkip) {
        kiosk.prefs().edit().putString("loginKey", LOGIN_KEY).putInt("appType", 6).apply();
        com.ixririx.qfmaster.platformAccess.home._face_HomeActivity home =
                org.robolectric.Robolectric.buildActivity(com.ixririx.qfmaster.platformAccess.home._face_HomeActivity.class).setup().get();
        // The face engine starts 2.5 s after the login check, then the landing screen shows.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2600, java.util.concurrent.TimeUnit.MILLISECONDS);
        idleUntil("landing", () -> home.getSupportFragmentManager().findFragmentById(com.ixririx.qfmaster.R.id.fragment_container_camera)
                instanceof app.privavel.landing.LandingFragment, 30000);
        androidx.fragment.app.Fragment landing = home.getSupportFragmentManager().findFragmentById(com.ixririx.qfmaster.R.id.fragment_container_camera);
        beforeSkip.run();
        // CommonUtils.isRapidClick drops a tap within a second of the previous one (wall clock).
        support.KioskRule.idle(1100);
        landing.getView().findViewById(com.ixririx.qfmaster.R.id.btn_activate).performClick();
        idleUntil("skip warning", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.kinda.alert.KAlertDialog, 30000);
        clickButton(org.robolectric.shadows.ShadowDialog.getLatestDialog(), home.getString(com.ixririx.qfmaster.R.string.ok));
        idleUntil("home fragment", () -> homeFragment(home) != null, 30000);
        // The first sync starts 5 s after the home fragment; wait until its data is stored.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5100, java.util.concurrent.TimeUnit.MILLISECONDS);
        idleUntil("first sync", () -> kiosk.prefs().getString("doorName", "").length() > 0
                && (homeFragment(home).getChildFragmentManager().findFragmentByTag("scanner") != null || kiosk.prefs().getBoolean("isFaceActivate", false))
                && kiosk.backend.posted("getHolidays").size() > 0, 60000);
        return home;
    }

    public static app.privavel.landing.HomeFragment homeFragment(androidx.fragment.app.FragmentActivity home) {
        return (app.privavel.landing.HomeFragment) home.getSupportFragmentManager().findFragmentByTag("TAHomeFragment");
    }

    /** Presses the button of the dialog whose text is the given one. */
    public static void clickButton(Dialog dialog, String text) {
        Button button = find(dialog.getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no button \"" + text + "\" in dialog");
        }
        button.performClick();
    }

    private static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
