package support;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Path;
import java.nio.file.Paths;

import app.alerts.CommonUtils;
import stub.StubBackend;

/**
 * Starts the stub backend from stubs/backend/data.json for each test, points the app's server setting at it and
 * gives the device the ANDROID_ID of one of the data file's devices (default: the door-access kiosk), and grants
 * the runtime permissions the kiosk asks for.
 */
public class KioskRule extends ExternalResource {
    public static final String ACCESS = "1234567890", TA = "1000000001", VMS = "1000000002",
            INB = "1000000003", ITT = "1000000004";

    public StubBackend backend;
    public Application app;

    @Override
    protected void before() throws Throwable {
        backend = StubBackend.start(0, dataFile());
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers as the process starts (the libraries' init providers among
        // them); Robolectric only when one is asked for, and keeps static state between the tests of a class,
        // where a new process starts with no crash handler and an uninitialised lifecycle dispatcher.
        Thread.setDefaultUncaughtExceptionHandler(null);
        java.lang.reflect.Field dispatcher = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        dispatcher.setAccessible(true);
        ((java.util.concurrent.atomic.AtomicBoolean) dispatcher.get(null)).set(false);
        for (android.content.pm.ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        CommonUtils.serverOverride = backend.url();
        prefs().edit().putString("serverUrl", backend.url()).apply();
        device(ACCESS);
        // The user allows what the kiosk asks for (a test of the permission gate denies them again).
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.BLUETOOTH);
        // A device always has the sticky battery broadcast.
        app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_CHARGING));
        online(true);
    }

    /** Whether the device's network is up and validated (the kiosk's online check). */
    public void online(boolean validated) {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (validated) {
            org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Override
    protected void after() {
        backend.stop();
    }

    public static Path dataFile() {
        Path p = Paths.get("stubs/backend/data.json");
        return p.toFile().exists() ? p : Paths.get("../../stubs/backend/data.json");
    }

    /** Turns the app's ending of its process (System.exit) into a SecurityException, so that the JVM goes on. */
    public static void guardExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    /** Makes CommonUtils.getMobileId give this id. */
    public void device(String mobileId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, mobileId);
    }

    /** The user denies the camera that the home asks for, once (it asks again), then for good (it asks no more). */
    public void deniesCameraOnceThenForGood(android.app.Activity home) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = org.robolectric.Shadows.shadowOf(home).getLastRequestedPermission();
        org.junit.Assert.assertNotNull("permissions asked", asked);
        int[] denied = new int[asked.requestedPermissions.length];
        denied[0] = android.content.pm.PackageManager.PERMISSION_DENIED;
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
        // Android clears its request in flight as it hands the result on
        org.robolectric.util.ReflectionHelpers.setField(home, "mHasCurrentPermissionsRequest", false);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest again = org.robolectric.Shadows.shadowOf(home).getLastRequestedPermission();
        org.junit.Assert.assertNotSame("asked again", asked, again);
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, false);
        org.robolectric.util.ReflectionHelpers.setField(home, "mHasCurrentPermissionsRequest", false);
        home.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, denied);
        org.junit.Assert.assertSame("not asked again", again, org.robolectric.Shadows.shadowOf(home).getLastRequestedPermission());
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (false if it still doesn't after capMs of real time). */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long capMs) {
        long end = System.currentTimeMillis() + capMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(20);
        }
        return true;
    }

    /** Runs the main looper for the given time, letting background replies from the backend arrive. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end);
    }
}
