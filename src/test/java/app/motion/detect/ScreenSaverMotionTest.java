/*
 * Runs two kiosk flows under KioskRule in a landscape 1280×800 configuration. The first starts the
 * screen saver and gives its SurfaceView callbacks a created, sized surface so the detector's
 * camera starts. It lets the session timeout blank the screen, then feeds still frames and one
 * changed frame through the shadow camera. The second sets the device model, goes from the ITT
 * home to the face screen, and reads the front-light broadcasts that a dark and a bright preview
 * frame cause. tearDown clears the static flags and the face engine the second test sets.
 */
package app.motion.detect;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;
import com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.checkin.result.FaceScanFragment;
import app.syvazo.FaceEngine;
import app.syvazo.FaceTestSupport;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen saver a home starts blanks after the session time and
 * closes on camera motion, not on still frames. On "horus" a dark and a bright camera
 * frame switch the front light on (ITT face screen, behind the licence gate).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ScreenSaverMotionTest {
    @Rule
    public KioskRule kiosk = new KioskRule();

    @After
    public void tearDown() {
        CommonUtils.enabledFlag = false;
        CommonUtils.faceAlgoReady = false;
        FaceTestSupport.stopEngine();
    }

    /** NV21 frame: checkerboard (Y 100/160) in a centred square of side `box` on a `bg` background. */
    static byte[] frame(int w, int h, int box, int bg) {
        byte[] f = new byte[w * h * 3 / 2];
        // The chroma part of the NV21 buffer, from w*h on, is filled with the neutral value 128,
        // so only the Y plane carries the picture.
        java.util.Arrays.fill(f, w * h, f.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels within box/2 of the centre on both axes get a 16-pixel checkerboard of Y
                // 100 and 160, and all others get bg. With box = height/2 the square spans half
                // the frame height.
                boolean in = Math.abs(x - w / 2) < box / 2 && Math.abs(y - h / 2) < box / 2;
                f[y * w + x] = (byte) (in ? 100 + ((x / 16 + y / 16) % 2) * 60 : bg);
            }
        }
        return f;
    }

    @Test
    public void screenSaverBlanksAndClosesOnMotionOnly() {
        shadowOf(kiosk.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent intent = new Intent(kiosk.app, ScreenSaverActivity.class).putExtra("platform", "access");
        ActivityController<ScreenSaverActivity> c = Robolectric.buildActivity(ScreenSaverActivity.class, intent).setup();
        ScreenSaverActivity saver = c.get();
        SurfaceView view = saver.findViewById(R.id.svMotion);
        // The fake holder's callbacks are driven by hand: surfaceCreated, then a 640×480
        // surfaceChanged, which starts the detector's preview.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(view.getHolder());
            cb.surfaceChanged(view.getHolder(), 0, 640, 480);
        }
        // Moving the main looper 1 s past the session timeout must make the black view visible.
        ShadowLooper.idleMainLooper(AppConfig.sessionTimeoutMs + 1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, saver.findViewById(R.id.black_screensaver).getVisibility());

        saver.motionDetector.detectionThread.startedAt -= 3000; // past the worker's 2 s start-up pause
        Camera camera = saver.motionDetector.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Two rounds of the same frame, each waited on for two worker checks, show the detector an
        // unchanged picture several times. The saver must still be open afterwards.
        for (int i = 0; i < 2; i++) {
            shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, size.height / 2, 60));
            checked(saver.motionDetector);
            checked(saver.motionDetector);
        }
        KioskRule.idle(100);
        assertFalse(saver.isFinishing());
        // The same checkerboard on a background of 200 instead of 60 changes most of the frame,
        // which must close the saver within 5 s.
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, size.height / 2, 200));
        assertTrue(KioskRule.idleUntil(saver::isFinishing, 5000));
        c.pause();
    }

    /** Waits (capped) until the detector's worker has checked the newest frame once more. */
    static void checked(CameraMotionDetector detector) {
        // The time is taken before waiting, so only a check recorded after this call counts. The
        // wait stops at 5 s and fails the assertion if no check comes.
        long t = System.currentTimeMillis();
        assertTrue(KioskRule.idleUntil(() -> detector.lastCheckTime > t, 5000));
    }

    @Test
    public void darkAndBrightFramesTurnTheFrontLightOnOnHorus() throws Exception {
        ShadowBuild.setModel("horus");
        kiosk.device(KioskRule.ITT);
        kiosk.app.getSharedPreferences("ITTSession", Context.MODE_PRIVATE).edit().putString("qfSettingID", "401").apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) kiosk.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FaceTestSupport.startEngineBehindGate(kiosk.app);
        // Replaces the engine singleton so initEngine reports success at once.
        FaceEngine.instance = new FaceEngine() {
            @Override
            public int initEngine() {
                return 0; // the result of a passed licence check (the engine is already up behind it)
            }
        };
        CommonUtils.enabledFlag = true;
        CommonUtils.faceAlgoReady = true;
        ResultDialog.getInstance().setShowing(false);
        ITTHomeActivity home = Robolectric.buildActivity(ITTHomeActivity.class).setup().get();
        // Waits for pendingSync to turn false. The result is not asserted, so a slow sync only
        // adds up to 10 s of waiting.
        KioskRule.idleUntil(() -> !kiosk.prefs().getBoolean("pendingSync", true), 10000); // first template sync done
        home.findViewById(R.id.btn_scan_face).performClick();
        KioskRule.idle(300);
        Fragment face = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("face screen, got " + face, face instanceof FaceScanFragment);
        SurfaceView view = face.getView().findViewById(R.id.svCamera);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(view.getHolder());
        // The fragment's camera is read by reflection from its declared field "camera", so the
        // test can feed preview frames to it.
        java.lang.reflect.Field cf = FaceScanFragment.class.getDeclaredField("camera");
        cf.setAccessible(true);
        Camera camera = (Camera) cf.get(face);

        shadowOf(camera).invokePreviewCallback(frame(1280, 720, 360, 20)); // whole-frame mean ~35
        // The first CHANGE_FRONT_LIGHT broadcast must follow the dark frame.
        assertTrue(KioskRule.idleUntil(() -> lights().size() == 1, 10000));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // the light goes off 5 s later
        KioskRule.idleUntil(() -> lights().size() == 2, 5000);
        ResultDialog.getInstance().setShowing(false); // the "face not found" notice closed
        shadowOf(camera).invokePreviewCallback(frame(1280, 720, 360, 240)); // whole-frame mean ~225
        assertTrue(KioskRule.idleUntil(() -> lights().size() == 3, 10000));
        // The recorded levels are on at 5 for the dark frame, off at 0 after the timer, and on at
        // 5 again for the bright frame.
        assertEquals("[5, 0, 5]", lights().toString());
    }

    private List<Integer> lights() {
        List<Integer> levels = new ArrayList<>();
        for (Intent i : shadowOf(kiosk.app).getBroadcastIntents()) {
            // Only broadcasts with the front-light action count, and a missing light_level extra
            // reads as -1.
            if ("waterworld.intent.action.CHANGE_FRONT_LIGHT".equals(i.getAction())) levels.add(i.getIntExtra("light_level", -1));
        }
        return levels;
    }
}
