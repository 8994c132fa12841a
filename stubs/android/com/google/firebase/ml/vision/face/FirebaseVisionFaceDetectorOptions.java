// Stand-in for com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions
// (firebase-ml-vision). This stand-in's detector honours the minimum face size; the modes are kept.
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {
    public static final int FAST = 1;
    public static final int ACCURATE = 2;
    public static final int NO_LANDMARKS = 1;
    public static final int ALL_LANDMARKS = 2;
    public static final int NO_CLASSIFICATIONS = 1;
    public static final int ALL_CLASSIFICATIONS = 2;
    public static final int NO_CONTOURS = 1;
    public static final int ALL_CONTOURS = 2;

    private final int performanceMode;
    private final int landmarkMode;
    private final int classificationMode;
    private final int contourMode;
    private final boolean trackingEnabled;
    private final float minFaceSize;

    FirebaseVisionFaceDetectorOptions(Builder b) {
        this.performanceMode = b.performanceMode;
        this.landmarkMode = b.landmarkMode;
        this.classificationMode = b.classificationMode;
        this.contourMode = b.contourMode;
        this.trackingEnabled = b.trackingEnabled;
        this.minFaceSize = b.minFaceSize;
    }

    public int getPerformanceMode() {
        return performanceMode;
    }

    public int getLandmarkMode() {
        return landmarkMode;
    }

    public int getClassificationMode() {
        return classificationMode;
    }

    public int getContourMode() {
        return contourMode;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public float getMinFaceSize() {
        return minFaceSize;
    }

    public static class Builder {
        private int performanceMode = FAST;
        private int landmarkMode = NO_LANDMARKS;
        private int classificationMode = NO_CLASSIFICATIONS;
        private int contourMode = NO_CONTOURS;
        private boolean trackingEnabled;
        private float minFaceSize = 0.1f;

        /**
         * Kept only: this stub's detector reads just the minimum face size, so this mode and the
         * landmark, classification, contour and tracking settings change nothing, whereas the
         * library's detector uses them to trade speed for accuracy and to report landmarks,
         * classifications, contours and tracking ids.
         */
        public Builder setPerformanceMode(int mode) {
            performanceMode = mode;
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            landmarkMode = mode;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            classificationMode = mode;
            return this;
        }

        public Builder setContourMode(int mode) {
            contourMode = mode;
            return this;
        }

        public Builder enableTracking() {
            trackingEnabled = true;
            return this;
        }

        public Builder setMinFaceSize(float size) {
            minFaceSize = size;
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions(this);
        }
    }
}
