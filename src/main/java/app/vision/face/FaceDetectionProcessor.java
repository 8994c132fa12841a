/*
 * Face detector reached by AbstractFaceProcessor.processImage, which casts to this class to use
 * detector and runs detectInImage on each frame it does not skip. The constructor builds the
 * detector once from fixed options, with tracking enabled and a minimum face size of 0.1.
 * SuccessListener and FailureListener call onSuccess and onFailure after clearing busy. release
 * closes the detector and logs any IOException instead of rethrowing it.
 */
package app.vision.face;

import android.util.Log;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import app.ui.overlay.FrameSpec;
import app.ui.overlay.OverlayView;

import java.io.IOException;
import java.util.List;

public class FaceDetectionProcessor extends AbstractFaceProcessor {
    private static final String TAG = "FaceDetectionProcessor";

    public final FirebaseVisionFaceDetector detector;

    public FaceDetectionProcessor(){

        FirebaseVisionFaceDetectorOptions options = new FirebaseVisionFaceDetectorOptions.Builder().setLandmarkMode(1).setContourMode(1).setClassificationMode(1).setPerformanceMode(1).enableTracking().setMinFaceSize(0.1F).build();

        detector = FirebaseVision.getInstance().getVisionFaceDetector(options);
    }

    @Override
    public void onSuccess(Object results, FrameSpec frameSpec, OverlayView overlay){
        List faces = (List) results;
    }

    @Override
    public void onFailure(Exception e) {
        Log.e(TAG, "Face detection failed " + e);
    }


    public void release() {
        try {
            detector.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception thrown while trying to close Face Detector: " + e);
        }
    }
}
