package com.budiyev.android.codescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** The code-scanner stand-in: a QR code shown to the preview camera reaches the DecodeCallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CodeScannerStandInTest {
    Activity activity;
    CodeScannerView view;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CodeScannerView(activity);
        activity.setContentView(view);
    }

    static Camera device(CodeScanner scanner) throws Exception {
        Field field = CodeScanner.class.getDeclaredField("device");
        field.setAccessible(true);
        return (Camera) field.get(scanner);
    }

    /** An NV21 preview frame showing the QR code of text on white. */
    static byte[] frameShowing(String text, int width, int height) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xF0);
        int left = (width - qr.getWidth()) / 2;
        int top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0x10;
                }
            }
        }
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    @Test
    public void qrShownToTheFrontCameraIsDecoded() throws Exception {
        AtomicReference<Result> decoded = new AtomicReference<>();
        CodeScanner scanner = new CodeScanner(activity, view);
        scanner.setCamera(CodeScanner.CAMERA_FRONT);
        scanner.setDecodeCallback(decoded::set);
        scanner.startPreview();

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = device(scanner);
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameShowing("QF-VISITOR-42", size.width, size.height));

        long deadline = System.currentTimeMillis() + 5000;
        while (decoded.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertNotNull(decoded.get());
        assertEquals("QF-VISITOR-42", decoded.get().getText());
        // single-scan mode: the preview stops after a code, until the app starts it again
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(camera).isPreviewing());
        scanner.startPreview();
        assertTrue(shadowOf(camera).isPreviewing());
        scanner.releaseResources();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void frameWithoutACodeDecodesNothing() throws Exception {
        AtomicReference<Result> decoded = new AtomicReference<>();
        CodeScanner scanner = new CodeScanner(activity, view);
        scanner.setDecodeCallback(decoded::set);
        scanner.startPreview();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera camera = device(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        shadowOf(camera).invokePreviewCallback(blank);
        Thread.sleep(300);
        assertNull(decoded.get());
        assertTrue(shadowOf(camera).isPreviewing());
        scanner.releaseResources();
    }

    @Test
    public void missingCameraGoesToTheErrorCallback() {
        ShadowCamera.clearCameraInfo();
        AtomicReference<Throwable> error = new AtomicReference<>();
        CodeScanner scanner = new CodeScanner(activity, view);
        scanner.setCamera(CodeScanner.CAMERA_FRONT);
        scanner.setErrorCallback(error::set);
        scanner.startPreview();
        assertNotNull(error.get());
    }
}
