package mcv.facepass.types;

/**
 * Outcome of applying a cloud sync answer (only in the handleSyncResultData signature).
 */
public class FacePassSyncResult {
}
