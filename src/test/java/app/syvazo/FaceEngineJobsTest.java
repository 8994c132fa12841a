package app.syvazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;

import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;
import com.quanetia.android.graphics.ImageConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.alerts.AppConfig;

/**
 * Behind the licence gate (see FaceTestSupport): templates in and out of the
 * engine, detection in a rotated camera frame, liveness, face quality values, template extraction,
 * 1:N identification (match and no match) and the template of a still photo, all through
 * app.syvazo.FaceEngine -> ZKSyvaZoService -> StandardFaceEngine -> FacePassHandler -> the engine
 * stand-in, on images made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceEngineJobsTest {
    static final int W = FaceTestSupport.W, H = FaceTestSupport.H;
    FaceEngine face;

    @Before
    public void setUp() throws Exception {
        FaceTestSupport.startEngineBehindGate(RuntimeEnvironment.getApplication());
        assertEquals(0, ZKSyvaZoService.dbClearAll(0));
        face = FaceEngine.getInstance();
    }

    @After
    public void tearDown() {
        FaceTestSupport.stopEngine();
    }

    /** What every camera caller does: landscape 1280x720 NV21 -> rotate 270 + mirror -> 720x1280. */
    static byte[] cameraFrameOf(int[] portrait) {
        byte[] p = FaceTestSupport.nv21(portrait);
        // The landscape frame the front camera would deliver for this portrait view.
        byte[] mirrored = new byte[p.length];
        ImageConverter.rotateNV21(p, mirrored, W, H, 0, true);
        byte[] landscape = new byte[p.length];
        ImageConverter.rotateNV21(mirrored, landscape, W, H, 90, false);
        byte[] rotated = new byte[p.length];
        ImageConverter.rotateNV21(landscape, rotated, H, W, 270, true);
        assertArrayEquals(p, rotated);
        return rotated;
    }

    static int count() {
        int[] n = new int[1];
        assertEquals(0, ZKSyvaZoService.dbCount(0, n));
        return n[0];
    }

    @Test
    public void addRemoveClearAndCountTemplates() {
        byte[] tplA = face.extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()));
        byte[] tplB = face.extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceB()));
        assertEquals(0, count());
        assertTrue(face.addTemplate(7, tplA));
        assertTrue(face.addTemplate(8, tplB));
        assertEquals(2, count());
        assertTrue(face.addTemplate(7, tplA)); // same id replaces
        assertEquals(2, count());
        assertFalse(face.addTemplate(9, new byte[10])); // not a 256-byte template
        assertTrue(face.removeTemplate(8));
        assertEquals(1, count());
        assertEquals(0, face.clearDatabase(face.handle));
        assertEquals(0, count());
    }

    @Test
    public void templatesStayInTheEngineDatabaseAcrossRestarts() throws Exception {
        assertTrue(face.addTemplate(11, face.extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()))));
        FaceTestSupport.stopEngine();
        FaceTestSupport.startEngineBehindGate(RuntimeEnvironment.getApplication());
        face = FaceEngine.getInstance();
        assertEquals(1, count());
        assertEquals(1, face.detectFaceCount(cameraFrameOf(FaceTestSupport.faceA()), W, H));
        IdentifyResult hit = face.identifyTemplate(face.extractTemplate(face.getFaceContexts(1)[0]));
        assertNotNull(hit);
        assertEquals("11", hit.personId);
    }

    @Test
    public void detectCheckExtractAndIdentifyCameraFrames() {
        assertTrue(face.addTemplate(42, face.extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()))));

        // a face in the rotated camera frame of A; none in a blank frame.
        assertEquals(0, face.detectFaceCount(FaceTestSupport.uniformNv21(120), W, H));
        assertEquals(1, face.detectFaceCount(cameraFrameOf(FaceTestSupport.faceA()), W, H));
        long ctx = face.getFaceContexts(1)[0];
        assertTrue(ctx != -1);

        // size, in-frame, pose and mask values the callers gate on.
        Rect r = face.getFaceRect(ctx);
        assertNotNull(r);
        assertTrue(r.width() >= 65 && r.width() <= 600);
        assertTrue(r.left >= 0 && r.top >= 0 && r.right <= W && r.bottom <= H);
        float[] pose = face.getFacePose(ctx);
        for (float angle : pose) assertTrue(Math.abs(angle) <= 15);
        assertEquals(0, face.isMasked(ctx));

        // liveness above the configured lower bound.
        assertTrue(face.getLivenessScore(ctx) > AppConfig.lowerBound);

        // live template, identified as person 42 above the threshold setting.
        byte[] live = face.extractTemplate(ctx);
        assertEquals(256, live.length);
        IdentifyResult hit = face.identifyTemplate(live);
        assertNotNull(hit);
        assertEquals("42", hit.personId);

        // The same through identify() (attendance/visitor callers keep the whole id text).
        assertEquals(1, face.detectFaceCount(cameraFrameOf(FaceTestSupport.faceA()), W, H));
        IdentifyResult again = face.identify(face.extractTemplate(face.getFaceContexts(1)[0]));
        assertNotNull(again);
        assertEquals("42", again.personId);

        // no match: another person's face.
        assertEquals(1, face.detectFaceCount(cameraFrameOf(FaceTestSupport.faceB()), W, H));
        assertNull(face.identifyTemplate(face.extractTemplate(face.getFaceContexts(1)[0])));
    }

    /** Detects the one face of a camera frame of the image and returns its context. */
    long detect(int[] image) {
        assertEquals(1, face.detectFaceCount(cameraFrameOf(image), W, H));
        return face.getFaceContexts(1)[0];
    }

    @Test
    public void boxPoseLivenessAndIdentityFollowTheImage() {
        int[] a = FaceTestSupport.PERSON_A;
        assertTrue(face.addTemplate(42, face.extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()))));
        // the box is the face's: its size, moved with it, small when far ("too far" at the
        // near scan distance, 180), at the frame's edge when cut off ("not in frame").
        Rect centred = face.getFaceRect(detect(FaceTestSupport.faceA()));
        assertTrue(centred.toString(), Math.abs(centred.width() - 2 * a[0]) <= 20 && Math.abs(centred.height() - 2 * a[1]) <= 20);
        Rect moved = face.getFaceRect(detect(FaceTestSupport.face(a, 300, 560, 0, 0, 0, 0)));
        assertEquals(new Rect(centred.left - 60, centred.top - 80, centred.right - 60, centred.bottom - 80), moved);
        int[] far = {60, 76, 24, -20, 10, 37, 20};
        assertTrue(face.getFaceRect(detect(FaceTestSupport.face(far, 360, 640, 0, 0, 0, 0))).width() < 180);
        assertEquals(H, face.getFaceRect(detect(FaceTestSupport.face(a, 360, 1180, 0, 0, 0, 0))).bottom);
        // a head turned sideways is past the screens' 15 degrees.
        float[] pose = face.getFacePose(detect(FaceTestSupport.face(a, 360, 640, 60, 0, 0, 0)));
        assertTrue(java.util.Arrays.toString(pose), Math.abs(pose[0]) > 15 || Math.abs(pose[1]) > 15 || Math.abs(pose[2]) > 15);
        // a copy with a fine checker texture fails liveness.
        assertTrue(face.getLivenessScore(detect(FaceTestSupport.face(a, 360, 640, 0, 0, 0, 30))) <= AppConfig.lowerBound);
        // the same face moved, lighter and noisy is still person 42; another person is nobody.
        assertEquals("42", face.identifyTemplate(face.extractTemplate(detect(FaceTestSupport.face(a, 300, 700, 0, 40, 15, 0)))).personId);
        assertNull(face.identifyTemplate(face.extractTemplate(detect(FaceTestSupport.faceB()))));
    }

    @Test
    public void thresholdSettingDecidesTheMatch() {
        assertTrue(face.addTemplate(5, face.extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()))));
        int saved = AppConfig.upperBound;
        try {
            AppConfig.upperBound = 101; // no score can reach it
            assertEquals(1, face.detectFaceCount(cameraFrameOf(FaceTestSupport.faceA()), W, H));
            assertNull(face.identifyTemplate(face.extractTemplate(face.getFaceContexts(1)[0])));
        } finally {
            AppConfig.upperBound = saved;
        }
    }

    @Test
    public void templateFromStillPhoto() {
        byte[] a1 = face.extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()));
        byte[] a2 = face.extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()));
        assertNotNull(a1);
        assertEquals(256, a1.length);
        assertArrayEquals(a1, a2);
        byte[] b = face.extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceB()));
        // A blank photo has no face, so there is no template.
        int[] blank = new int[W * H];
        java.util.Arrays.fill(blank, 0xFF787878);
        assertNull(face.extractFromBitmap(FaceTestSupport.bitmap(blank)));
        assertNotNull(b);
        assertFalse(java.util.Arrays.equals(a1, b));
    }
}
