package app.vision.face;

import b.u.w;

import app.ui.overlay.FrameSpec;
import app.ui.overlay.Marker;
import app.ui.overlay.OverlayView;

import d.e.a.b.o.e0;
import d.e.a.b.o.h_2;
import d.e.a.b.o.j_2;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs at most one detection at a time per processor: while busy is true, incoming frames are
 * dropped, not queued.
 */
public abstract class AbstractFaceProcessor<T> implements Marker {
    public final AtomicBoolean busy = new AtomicBoolean(false);

    public abstract void onSuccess(T results, FrameSpec frameSpec, OverlayView overlay);
    public abstract void onFailure(Exception e);

    public void processImage(ByteBuffer data, final FrameSpec frameSpec, final OverlayView overlay){
        // skip this frame while a previous detection is still running
        if(busy.get()){
            return;
        }

        w.a(true);

        int width = frameSpec.width;
        w.a(width > 0, (Object) "Image buffer width should be positive.");

        int height = frameSpec.height;
        w.a(height > 0, (Object) "Image buffer height should be positive.");

        int rotation = frameSpec.rotation;
        w.a(rotation == 0
                || rotation == 1
                || rotation == 2
                || rotation == 3);

        // 17 is the NV21 image format
        d.e.b.w.b.e.b_2 frameMetadata = new d.e.b.w.b.e.b_2(width, height, rotation, 17, null);
        d.e.b.w.b.e.a_2 image = new d.e.b.w.b.e.a_2(data, frameMetadata);

        // Reaches the detector through the FaceDetectionProcessor subclass, so any other subclass
        // fails here with ClassCastException.
        h_2 task = ((FaceDetectionProcessor) this).detector.a(image);
        task.a(new SuccessListener(this, frameSpec, overlay));
        ((e0) task).a(j_2.a, new FailureListener(this));

        // Only SuccessListener and FailureListener clear busy again.
        busy.set(true);
    }

}
