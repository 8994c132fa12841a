/*
 * Hosts a full-size SurfaceView and runs one Camera1 preview into it for a FaceTracker. start
 * picks the first camera whose facing matches the tracker, opens it, shows its preview on the
 * surface and passes each preview frame, with the preview size, to the tracker's onFrame. The open
 * camera is the only state: stopCamera halts frames but keeps the camera, and release frees it.
 */
package com.ixririx.qfmaster.platformVMS.vmsUtils.facecamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import d.g.a.f.d.g.FaceTracker;

/**
 * Camera preview for FaceRecognitionFragment: a SurfaceView showing the tracker's camera
 * (Camera1, facing 1 = front), whose preview frames go to the tracker.
 */
public class CameraSourcePreview_vms extends FrameLayout {
    private final SurfaceView surfaceView;
    /**
     * Null when no camera is held; only start sets it and only release clears it.
     */
    private Camera camera;

    public CameraSourcePreview_vms(Context context) {
        this(context, null);
    }

    public CameraSourcePreview_vms(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void start(FaceTracker detector, GraphicOverlay overlay) throws IOException {
        // Frees any camera from an earlier start so a restart never holds two cameras.
        release();
        // Facing 1 selects the front camera and any other value the back one, e.g. facing 0 scans
        // for CAMERA_FACING_BACK.
        int wanted = detector.getFacing() == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                id = i;
                break;
            }
        }
        // No match leaves id at -1 and, like a failed open, ends in an IOException with camera
        // still null.
        if (id < 0) {
            throw new IOException("No camera facing " + detector.getFacing());
        }
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            throw new IOException("Cannot open camera " + id, e);
        }
        SurfaceHolder holder = surfaceView.getHolder();
        camera.setPreviewDisplay(holder);
        // Read once before the preview starts, so every frame is reported with this size.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback((data, cam) -> detector.onFrame(data, size.width, size.height));
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame reaches the tracker while the preview
            // stops.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void release() {
        stopCamera();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
