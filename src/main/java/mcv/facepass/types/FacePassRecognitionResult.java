/*
 * Bundles one recognition outcome for a tracked face: track id, face token, feature bytes, state,
 * separate search and liveness error codes and feedback. The four score and threshold floats and
 * the attribute object are not kept as fields but packed into a FacePassRecognitionDetail, so
 * callers read scores through detail.
 */
package mcv.facepass.types;

public class FacePassRecognitionResult {
    public long trackId;
    public byte[] faceToken;

    public FacePassRecognitionDetail detail;
    public byte[] featureData;
    public int recognitionState;

    public int searchErrorCode;
    public int livenessErrorCode;
    public FacePassRecognitionFeedback feedback;

    /**
     * The faceToken and featureData arrays are assigned directly, so later changes to the caller's
     * arrays show through this object.
     */
    public FacePassRecognitionResult(long trackId, byte[] faceToken,
                                     float minianceBasedSearchScore,
                                     float minianceBasedSearchThreshold,
                                     float minianceBasedLivenessScore,
                                     float minianceBasedLivenessThreshold,
                                     FacePassRCAttribute rcAttr,
                                     byte[] featureData,
                                     int recognitionState,
                                     int searchErrorCode,
                                     int livenessErrorCode,
                                     FacePassRecognitionFeedback feedback) {
        this.trackId = trackId;
        this.faceToken = faceToken;

        // Each result builds its own detail object; rcAttr may be null and is passed through
        // unchanged.
        this.detail = new FacePassRecognitionDetail(minianceBasedSearchScore, minianceBasedSearchThreshold,
                minianceBasedLivenessScore, minianceBasedLivenessThreshold, rcAttr);

        this.featureData = featureData;
        this.recognitionState = recognitionState;
        this.searchErrorCode = searchErrorCode;
        this.livenessErrorCode = livenessErrorCode;

        this.feedback = feedback;

    }
}
