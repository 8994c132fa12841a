// Stand-in for com.google.firebase.ml.vision.face.FirebaseVisionFace (firebase-ml-vision): one face
// found in a frame, with its bounding box.
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public class FirebaseVisionFace {
    private final Rect boundingBox;

    public FirebaseVisionFace(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
