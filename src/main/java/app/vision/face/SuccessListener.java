/*
 * Holds the frame spec and overlay of the frame being processed. On success it clears the
 * processor's busy flag before passing the results with them to onSuccess, so processImage accepts
 * the next frame.
 */
package app.vision.face;

import app.ui.overlay.FrameSpec;
import app.ui.overlay.OverlayView;

import com.google.android.gms.tasks.OnSuccessListener;

public class SuccessListener implements OnSuccessListener {

    public final AbstractFaceProcessor processor;
    public final FrameSpec metadata;
    public final OverlayView overlay;

    public SuccessListener(AbstractFaceProcessor processor, FrameSpec metadata, OverlayView overlay) {
        this.processor = processor;
        this.metadata = metadata;
        this.overlay = overlay;
    }

    @Override
    public void onSuccess(Object results) {
        processor.busy.set(false);
        processor.onSuccess(results, metadata, overlay);
    }
}
