package app.vision.face;

import android.util.Log;

import app.ui.overlay.FrameSpec;
import app.ui.overlay.OverlayView;

import java.io.IOException;
import java.util.List;

/**
 * Owns the detector that processImage uses; call release when finished so the detector is closed.
 */
public class FaceDetectionProcessor extends AbstractFaceProcessor {
    private static final String TAG = "FaceDetectionProcessor";

    public final d.e.b.w.b.f.c_2 detector;

    public FaceDetectionProcessor(){

        d.e.b.w.b.f.d_2 options = new d.e.b.w.b.f.d_2(1, 1, 1, 1, true, 0.1F, null);

        detector = d.e.b.w.b.a_2.a().a(options);
    }

    @Override
    public void onSuccess(Object results, FrameSpec frameSpec, OverlayView overlay){
        List faces = (List) results;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e(TAG, "Face detection failed " + e);
    }


    /**
     * Errors while closing are only logged, so release never throws IOException.
     */
    public void release() {
        try {
            detector.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception thrown while trying to close Face Detector: " + e);
        }
    }
}
