package mcv.facepass.types;

/**
 * Liveness of one tracked face: state 0 means judged, with its score 0 to 100.
 */
public class FacePassLivenessResult {
    public long trackId;
    public int livenessState;
    public float livenessScore;

    public FacePassLivenessResult(long trackId, int livenessState, float livenessScore) {
        this.trackId = trackId;
        this.livenessState = livenessState;
        this.livenessScore = livenessScore;
    }
}
