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
 * gives the device the ANDROID_ID of one of the data file's devices (default: the door-access kiosk).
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
        CommonUtils.serverOverride = backend.url();
        prefs().edit().putString("serverUrl", backend.url()).apply();
        device(ACCESS);
    }

    @Override
    protected void after() {
        backend.stop();
    }

    public static Path dataFile() {
        Path p = Paths.get("stubs/backend/data.json");
        return p.toFile().exists() ? p : Paths.get("../../stubs/backend/data.json");
    }

    /** Makes CommonUtils.getMobileId give this id. */
    public void device(String mobileId) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, mobileId);
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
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
