package app.vision.face;

import androidx.core.util.Preconditions;

import app.ui.overlay.FrameSpec;
import app.ui.overlay.Marker;
import app.ui.overlay.OverlayView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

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

        Preconditions.checkArgument(true);

        int width = frameSpec.width;
        Preconditions.checkArgument(width > 0, (Object) "Image buffer width should be positive.");

        int height = frameSpec.height;
        Preconditions.checkArgument(height > 0, (Object) "Image buffer height should be positive.");

        int rotation = frameSpec.rotation;
        Preconditions.checkArgument(rotation == 0
                || rotation == 1
                || rotation == 2
                || rotation == 3);

        // 17 is the NV21 image format
        FirebaseVisionImageMetadata frameMetadata = new FirebaseVisionImageMetadata.Builder().setWidth(width).setHeight(height).setRotation(rotation).setFormat(17).build();
        FirebaseVisionImage image = FirebaseVisionImage.fromByteBuffer(data, frameMetadata);

        // Reaches the detector through the FaceDetectionProcessor subclass, so any other subclass
        // fails here with ClassCastException.
        // Set before the detection starts, since only SuccessListener and FailureListener clear
        // busy again.
        busy.set(true);
        Task task = ((FaceDetectionProcessor) this).detector.detectInImage(image);
        task.addOnSuccessListener(new SuccessListener(this, frameSpec, overlay));
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new FailureListener(this));
    }

}
