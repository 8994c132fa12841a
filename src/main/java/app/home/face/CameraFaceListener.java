/*
 * Forwards each camera face-detection callback to the fragment's overlay, drawing the faces
 * labelled with the "tempName" preference when "faceframe" (default true) and the global enabled
 * flag both hold, and clearing the overlay otherwise.
 */
package app.home.face;

import android.hardware.Camera;

import app.alerts.AppConfig;

public class CameraFaceListener implements Camera.FaceDetectionListener {
    public final HomeFaceFragment fragment;

    public CameraFaceListener(HomeFaceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        if (fragment.prefs.getBoolean("faceframe", true) && AppConfig.isEnabled) {
            fragment.faceFrame.setFacesWithLabel(faces, fragment.prefs.getString("tempName", ""));
        } else {
            fragment.faceFrame.clearFaces();
        }
    }
}
