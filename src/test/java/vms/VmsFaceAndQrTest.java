package vms;

import android.content.Context;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.hardware.Camera;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;

import app.alerts.CommonUtils;
import app.scanner.screen.FaceScanFragment;
import app.scanner.screen.ResultCheckInFragment;
import app.syvazo.FaceEngine;
import app.syvazo.FaceTestSupport;
import com.ixririx.qfmaster.sharedActivity.MobileIDActivity;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;
import com.quanetia.android.graphics.ImageConverter;
import vms.data.VisitorDbHelper;
import app.scanner.screen.ScannerFragment;
import app.scanner.screen.VmsHomeFragment;
import support.KioskRule;
import vms.data.VmsSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR code seen by the camera, the switch to face, the template sync and the face check-in on the stub backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class VmsFaceAndQrTest {

    @Rule
    public KioskRule kiosk = new KioskRule();

    @Before
    public void setUp() {
        // Cap for the app's endless animations (the sync icon's blink, which loops inside one idle() until a sync
        // reply cancels it; the QR screen's scan line): frames run only as the tests advance the clock.
        ShadowChoreographer.setPaused(true);
        kiosk.device(KioskRule.VMS);
        kiosk.app.getSharedPreferences("VMSSession", Context.MODE_PRIVATE).edit().putString("qfMasterID", "201").apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) kiosk.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front); // the QR screen's CAMERA_FRONT
        ShadowCamera.addCameraInfo(1, front); // the face screen's camera 1
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        FaceTestSupport.stopEngine();
        CommonUtils.faceAlgoReady = false;
        MobileIDActivity.sessionId = -1;
    }

    private static Fragment current(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private VMSHomeActivity start() {
        VMSHomeActivity home = Robolectric.buildActivity(VMSHomeActivity.class).setup().get();
        KioskRule.idleUntil(() -> current(home) instanceof VmsHomeFragment, 5000);
        VmsSettings s = VmsSettings.load(home);
        s.entryType = "IN";
        s.save(home);
        return home;
    }

    private String status(String id) {
        for (com.google.gson.JsonElement e : kiosk.backend.state().getAsJsonArray("visitations")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("visitationId").getAsString().equals(id)) return v.get("status").getAsString();
        }
        return null;
    }

    /** NV21 frame of w x h holding the QR code of text (dark modules Y=0, light Y=255). */
    static byte[] qrNv21(String text, int w, int h) throws Exception {
        int side = Math.min(w, h) - 20;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] f = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(f, (byte) 255);
        java.util.Arrays.fill(f, w * h, f.length, (byte) 128);
        int ox = (w - side) / 2, oy = (h - side) / 2;
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) if (m.get(x, y)) f[(oy + y) * w + ox + x] = 0;
        return f;
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void qrShownToCameraChecksInToResult() throws Exception {
        VMSHomeActivity home = start();
        ScannerFragment scanner = new ScannerFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, scanner).commitNow();
        KioskRule.idle(100);
        Camera camera = (Camera) field(scanner.getCodeScanner(), "device");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(qrNv21("VMS-REF-9001", size.width, size.height));
        assertTrue(KioskRule.idleUntil(() -> current(home) instanceof ResultCheckInFragment, 5000));
        assertEquals("CHECKED_IN", status("9001"));
        assertEquals("Victor Visitor", ((ResultCheckInFragment) current(home)).visitorNameText.getText().toString());
    }

    @Test
    public void switchToFaceShownWithFaceRecognitionAndOpensFaceScreen() {
        VMSHomeActivity home = start();
        KioskRule.idleUntil(() -> CommonUtils.enabledFlag, 5000); // the home's licence task has finished
        kiosk.prefs().edit().putBoolean("isFaceActivate", true).apply(); // the state a passed check leaves
        assertTrue(VmsSettings.load(home).isFaceRecognitionEnabled()); // enableFaceRecognition "Y"
        ScannerFragment scanner = new ScannerFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, scanner).commitNow();
        assertEquals(android.view.View.VISIBLE, scanner.getLayoutBtnSwitchToFacial().getVisibility());
        KioskRule.idle(100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        scanner.getLayoutBtnSwitchToFacial().performClick();
        assertTrue(KioskRule.idleUntil(() -> current(home) instanceof FaceScanFragment, 3000));
    }

    /** Home started (licence refused), then the state a passed check leaves, and one pass of the sync loop. */
    private VMSHomeActivity homeWithSyncedTemplates() throws Exception {
        VMSHomeActivity home = start();
        KioskRule.idleUntil(() -> CommonUtils.enabledFlag, 5000); // the home's licence task has finished
        FaceTestSupport.startEngineBehindGate(kiosk.app);
        MobileIDActivity.sessionId = 0;
        CommonUtils.faceAlgoReady = true;
        kiosk.prefs().edit().putBoolean("isFaceActivate", true).apply();
        // visitor 501 (visitation 9001) enrolled with a template of face A, made as the engine makes one
        byte[] tplA = FaceEngine.getInstance().extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()));
        kiosk.backend.state().getAsJsonArray("visitors").get(0).getAsJsonObject()
                .addProperty("faceTemp", android.util.Base64.encodeToString(tplA, android.util.Base64.NO_WRAP));
        VMSHomeActivity.isSyncing = true; // the sync gate a previous test's activity may have left closed
        home.getSyncRunnable().run();
        assertTrue(KioskRule.idleUntil(() -> VMSHomeActivity.isSyncing, 10000)); // reopened 2 s after the reply
        return home;
    }

    @Test
    public void templateSyncFillsEngineAndVisitorTable() throws Exception {
        VMSHomeActivity home = homeWithSyncedTemplates();
        int[] n = new int[1];
        ZKSyvaZoService.dbCount(0, n);
        assertEquals(1, n[0]); // 502 has no template
        assertEquals("9001", new VisitorDbHelper(home).getVisitationId("501"));
    }

    @Test
    public void faceOfEnrolledVisitorChecksInToResult() throws Exception {
        VMSHomeActivity home = homeWithSyncedTemplates();
        FaceScanFragment face = new FaceScanFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, face).commitNow();
        face.surfaceCreated(face.getSurfaceHolder()); // the preview surface appears: camera 1 opens
        // the landscape frame the front camera gives for the portrait view of face A
        int w = FaceTestSupport.W, h = FaceTestSupport.H;
        byte[] p = FaceTestSupport.nv21(FaceTestSupport.faceA()), mirrored = new byte[p.length], landscape = new byte[p.length];
        ImageConverter.rotateNV21(p, mirrored, w, h, 0, true);
        ImageConverter.rotateNV21(mirrored, landscape, w, h, 90, false);
        shadowOf(face.getCamera()).invokePreviewCallback(landscape);
        assertTrue(KioskRule.idleUntil(() -> current(home) instanceof ResultCheckInFragment, 8000));
        assertEquals("CHECKED_IN", status("9001"));
    }
}
