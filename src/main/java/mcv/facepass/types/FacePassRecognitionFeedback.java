package mcv.facepass.types;

/**
 * Detection feedback attached to a recognition result; the engine gives none (null).
 */
public class FacePassRecognitionFeedback {
}
