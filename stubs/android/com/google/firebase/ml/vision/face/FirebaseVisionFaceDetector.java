// Stand-in for com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector (firebase-ml-vision):
// finds faces with android.media.FaceDetector on the upright frame and keeps those at least the
// options' minimum size (a fraction of the frame width).
package com.google.firebase.ml.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFaceDetector implements Closeable {
    private static final int MAX_FACES = 5;
    private final FirebaseVisionFaceDetectorOptions options;

    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        List<FirebaseVisionFace> faces = new ArrayList<>();
        Bitmap frame = image.getBitmap();
        if (frame == null) {
            return Tasks.forResult(faces);
        }
        // FaceDetector needs an RGB_565 bitmap of even width.
        int width = frame.getWidth() & ~1;
        Bitmap rgb = Bitmap.createBitmap(width, frame.getHeight(), Bitmap.Config.RGB_565);
        new android.graphics.Canvas(rgb).drawBitmap(frame, 0, 0, null);
        FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(width, rgb.getHeight(), MAX_FACES).findFaces(rgb, found);
        float minSize = options == null ? 0f : options.getMinFaceSize() * width;
        PointF mid = new PointF();
        for (int i = 0; i < count; i++) {
            float eyes = found[i].eyesDistance();
            // A face is about twice as wide as the distance between the eyes.
            if (eyes * 2 < minSize) {
                continue;
            }
            found[i].getMidPoint(mid);
            faces.add(new FirebaseVisionFace(new Rect((int) (mid.x - eyes), (int) (mid.y - eyes),
                    (int) (mid.x + eyes), (int) (mid.y + eyes * 1.5f))));
        }
        return Tasks.forResult(faces);
    }

    @Override
    public void close() throws IOException {
    }
}
