package d.g.a.f.d.g;

import android.app.Activity;

import com.ixririx.qfmaster.platformVMS.vmsUtils.facecamera.GraphicOverlay;

import d.g.a.f.d.g.tracking.FaceTrackingProcessor;

/**
 * Face tracker of the VMS face-recognition screen. CameraSourcePreview_vms opens the camera facing
 * getFacing() and hands every NV21 preview frame to onFrame; the frame processor counts the faces,
 * the overlay shows whether one is tracked and the listener hears the count.
 */
public class FaceTracker {

    /**
     * Callbacks of the host screen.
     */
    public interface FaceListener {
        void onFaceStatus(int status);

        void onFaceError(int error);

        void onDetectorStopped();
    }

    public final Activity activity;
    public final GraphicOverlay overlay;
    public final FaceListener listener;
    /** 0 = back camera, 1 = front camera. */
    public int facing = 0;
    public FaceTrackingProcessor frameProcessor;
    public boolean released = false;

    public FaceTracker(Activity activity, GraphicOverlay overlay, FaceListener listener) {
        this.activity = activity;
        this.overlay = overlay;
        this.listener = listener;
    }

    public void setFacing(int facing) {
        if (facing != 0 && facing != 1) {
            throw new IllegalArgumentException("Invalid camera: " + facing);
        }
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public synchronized void setFrameProcessor(FaceTrackingProcessor processor) {
        this.frameProcessor = processor;
        this.released = false;
    }

    /**
     * One NV21 preview frame of the given size.
     */
    public void onFrame(byte[] nv21, int width, int height) {
        FaceTrackingProcessor processor;
        synchronized (this) {
            processor = released ? null : frameProcessor;
        }
        if (processor == null) {
            return;
        }
        int faces = processor.process(nv21, width, height);
        if (overlay != null) {
            overlay.setFaceCount(faces);
        }
        if (listener != null) {
            listener.onFaceStatus(faces);
        }
    }

    /**
     * Drops the frame processor; later frames are ignored until a new one is set.
     */
    public synchronized void release() {
        frameProcessor = null;
        released = true;
        if (listener != null) {
            listener.onDetectorStopped();
        }
    }
}
