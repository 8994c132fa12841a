/*
 * Starts the repeating camera preview once a capture session for VisitorScannerFragment is
 * configured. It reads the fragment's cameraDevice and previewRequestBuilder, and stores the built
 * previewRequest back on the fragment.
 */
package app.scanner.screen;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

public class CameraSessionCallback extends CameraCaptureSession.StateCallback {

    public final VisitorScannerFragment fragment;

    public CameraSessionCallback(VisitorScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
        try {
            // With no open cameraDevice on the fragment, no preview request is sent.
            if (fragment.cameraDevice == null) {
                return;
            }

            // Auto focus should be continuous for camera preview.
            fragment.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Finally, we start displaying the camera preview.
            fragment.previewRequest = fragment.previewRequestBuilder.build();
            // A null capture callback means no per-frame results are reported; cameraHandler is
            // the thread such callbacks would be delivered on.
            cameraCaptureSession.setRepeatingRequest(fragment.previewRequest,
                    null, fragment.cameraHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {}
}
