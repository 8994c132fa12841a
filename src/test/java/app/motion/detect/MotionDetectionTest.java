/*
 * Tests camera motion detection at three levels: BlockDiffMap on two grey frames, MotionComparator
 * over a sequence of frames, and CameraMotionDetector's worker thread fed through its preview
 * callback. Frames are 640×480 NV21 buffers with a 16-pixel checkerboard. An optional brighter
 * 64×48 block, chosen by column and row, fills exactly one cell of a 10×10 grid. setUp gives every
 * test a detector with counting callbacks and an opened camera set to that preview size.
 */
package app.motion.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Camera motion detection (what closes the screen saver). A changed frame is
 * motion, a still one is not, a black one is "too dark"; the BlockDiffMap row stride is mended, so
 * a change is found in the block where it happened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MotionDetectionTest {
    static final int W = 640, H = 480;

    CameraMotionDetector detector;
    Camera camera;
    final AtomicInteger motions = new AtomicInteger();
    final AtomicInteger darks = new AtomicInteger();

    @Before
    public void setUp() {
        new MotionComparator().reset();
        detector = new CameraMotionDetector(RuntimeEnvironment.getApplication(), new SurfaceView(RuntimeEnvironment.getApplication()));
        detector.callback = new MotionCallback() {
            @Override
            public void onMotionDetected() {
                motions.incrementAndGet();
            }

            @Override
            public void onTooDark() {
                darks.incrementAndGet();
            }
        };
        camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(W, H);
        camera.setParameters(params);
        detector.camera = camera;
    }

    @After
    public void tearDown() {
        if (detector.detectionThread != null) {
            // Clears the worker's isRunning flag so the thread ends rather than outliving the
            // test, then releases the camera.
            detector.detectionThread.isRunning.set(false);
        }
        camera.release();
    }

    /** A textured NV21 frame (Y plane only matters). */
    static byte[] frame(int brightSquareCol, int brightSquareRow) {
        byte[] f = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Luma alternates between 90 and 110 every 16 pixels in both directions, and the
                // bright block adds 60. For example, column 7 and row 2 cover x 448–511 and y
                // 96–143.
                int v = 90 + ((x / 16 + y / 16) % 2) * 20;
                if (brightSquareCol >= 0 && x / 64 == brightSquareCol && y / 48 == brightSquareRow) v += 60;
                f[y * W + x] = (byte) v;
            }
        }
        return f;
    }

    static int[] luma(byte[] f) {
        int[] p = new int[W * H];
        // Subtracts the video-range black level of 16 from each unsigned Y byte. An all-zero frame
        // therefore becomes -16 everywhere.
        for (int i = 0; i < p.length; i++) p[i] = (f[i] & 0xFF) - 16;
        return p;
    }

    @Test
    public void blockDiffFindsTheChangedBlock() {
        GrayFrame before = new GrayFrame(luma(frame(-1, -1)), W, H);
        GrayFrame after = new GrayFrame(luma(frame(7, 2)), W, H);
        // With 64×48 blocks the one brightened area is exactly cell (2,7), and its difference is
        // the added 60. Every other cell must be 0, so rows read with a wrong stride would put the
        // change in the wrong cell.
        BlockDiffMap map = new BlockDiffMap(after, before, 10, 10, 20, 2);
        assertTrue(map.motionDetected);
        for (int r = 0; r < map.rows; r++) {
            for (int c = 0; c < map.columns; c++) {
                assertEquals("block " + r + "," + c, (r == 2 && c == 7) ? 60 : 0, map.diffMap[r][c]);
            }
        }
        assertFalse(new BlockDiffMap(before, new GrayFrame(luma(frame(-1, -1)), W, H), 10, 10, 20, 2).motionDetected);
    }

    @Test
    public void comparatorReportsMotionOnlyForChangedFrames() {
        MotionComparator comparator = new MotionComparator();
        // Three equal frames give no motion, the changed fourth frame does, and a repeat of it
        // gives none again, so a change stops counting once it persists.
        assertFalse(comparator.detect(luma(frame(-1, -1)), W, H));
        assertFalse(comparator.detect(luma(frame(-1, -1)), W, H));
        assertFalse(comparator.detect(luma(frame(-1, -1)), W, H));
        assertTrue(comparator.detect(luma(frame(3, 4)), W, H));
        assertFalse(comparator.detect(luma(frame(3, 4)), W, H));
    }

    /** Runs the detector's worker over camera preview frames and lets its callbacks arrive. */
    void feed(byte[] data, long ms) throws InterruptedException {
        detector.previewCallback.onPreviewFrame(data, camera);
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void previewFramesDriveTheCallbacks() throws Exception {
        detector.detectionThread = detector.new DetectionThread();
        detector.detectionThread.startedAt -= 3000; // past the worker's 2 s start-up pause
        detector.detectionThread.start();

        // About 2 s of still frames must give no motion. The block at (5,5) must then give at
        // least one.
        feed(frame(-1, -1), 1300);
        feed(frame(-1, -1), 700);
        assertEquals(0, motions.get());
        feed(frame(5, 5), 700);
        assertTrue(motions.get() >= 1);

        int before = darks.get();
        // An all-zero buffer is a black frame and must raise the too-dark count.
        feed(new byte[W * H * 3 / 2], 700);
        assertTrue(darks.get() > before);
    }

    @Test
    public void noCameraIsNoCrash() {
        detector.camera = null;
        // surfaceChanged with no camera must not throw and must not mark the preview as running.
        detector.surfaceCallback.surfaceChanged(null, 0, W, H);
        assertFalse(detector.inPreview);
    }
}
