package mcv.facepass.types;

/**
 * Per-face feedback of the add-face detection (only in the addFaceDetect signatures).
 */
public class FacePassAddFaceDetectionResult {
}
