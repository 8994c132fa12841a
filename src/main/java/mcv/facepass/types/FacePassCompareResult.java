package mcv.facepass.types;

/**
 * Similarity of two faces, 0 to 100.
 */
public class FacePassCompareResult {
    public float score;

    public FacePassCompareResult(float score) {
        this.score = score;
    }
}
