package app.vision.face;

import d.e.a.b.o.d_2;

/**
 * Failure callback for one detection request.
 */
public class FailureListener implements d_2 {

    public final AbstractFaceProcessor processor;


    public FailureListener(AbstractFaceProcessor faceDetectionProcessor) {
        this.processor = faceDetectionProcessor;
    }

    @Override
    public void a(Exception e) {
        // Clears busy before delegating, so the next frame is accepted even if onFailure throws.
        processor.busy.set(false);
        processor.onFailure(e);
    }
}
