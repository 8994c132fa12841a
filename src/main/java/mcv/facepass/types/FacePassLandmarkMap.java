package mcv.facepass.types;

/**
 * Landmarks of a face: point indexes, points, how many there are and the landmark score.
 */
public class FacePassLandmarkMap {
    public int[] index;
    public FacePassPoint2f[] landmarkPointF;
    public int landmarkNum;
    public float landmarkScore;

    public FacePassLandmarkMap(int[] index, FacePassPoint2f[] landmarkPointF, int landmarkNum, float landmarkScore) {
        this.index = index;
        this.landmarkPointF = landmarkPointF;
        this.landmarkNum = landmarkNum;
        this.landmarkScore = landmarkScore;
    }
}
