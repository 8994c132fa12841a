/*
 * Clears the processor's busy flag before passing the failure to its onFailure, so later frames
 * can start detection even if that handler throws.
 */
package app.vision.face;

import com.google.android.gms.tasks.OnFailureListener;

public class FailureListener implements OnFailureListener {

    public final AbstractFaceProcessor processor;


    public FailureListener(AbstractFaceProcessor faceDetectionProcessor) {
        this.processor = faceDetectionProcessor;
    }

    @Override
    public void onFailure(Exception e) {
        processor.busy.set(false);
        processor.onFailure(e);
    }
}
