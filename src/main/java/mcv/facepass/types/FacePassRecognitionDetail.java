/*
 * Pairs a face's search score and liveness score with the thresholds each was judged against, plus
 * an optional FacePassRCAttribute.
 */
package mcv.facepass.types;

public class FacePassRecognitionDetail {
    public float searchScore;
    public float searchThreshold;
    public float livenessScore;
    public float livenessThreshold;
    public FacePassRCAttribute rcAttr;

    public FacePassRecognitionDetail(float searchScore, float searchThreshold, float livenessScore, float livenessThreshold) {
        this.searchScore = searchScore;
        this.searchThreshold = searchThreshold;
        this.livenessScore = livenessScore;
        this.livenessThreshold = livenessThreshold;
        // With this constructor rcAttr stays null, so readers must check for null before using it.
        this.rcAttr = null;
    }
    public FacePassRecognitionDetail(float searchScore, float searchThreshold, float livenessScore, float livenessThreshold, FacePassRCAttribute rcAttr) {
        this.searchScore = searchScore;
        this.searchThreshold = searchThreshold;
        this.livenessScore = livenessScore;
        this.livenessThreshold = livenessThreshold;
        // The attribute object is stored by reference and is shared with whoever passed it in.
        this.rcAttr = rcAttr;
    }
}
