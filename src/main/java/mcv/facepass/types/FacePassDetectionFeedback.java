/*
 * Reports per-frame detection state for one tracked face: score, box, landmarks, pose, quality
 * measures, smile, the step where detection last failed, and the track state. Both constructors
 * fill every field. The first builds the nested rect, landmark map and pose from raw values; the
 * second takes ready-made objects.
 */
package mcv.facepass.types;

public class FacePassDetectionFeedback {
    /**
     * trackId，每一个单独跟踪的人脸ID
     */
    public long trackId;
    /**
     * 浮点型变量，检测分数
     */
    public float score;
    /**
     * Rect类，人脸框位置信息
     */
    public FacePassRect rect;
    /**
     * Landmark类，记录了人脸关键点的信息
     */
    public FacePassLandmarkMap landmark;
    /**
     * pose类，人脸的欧拉角
     */
    public FacePassPose pose;
    /**
     * 浮点型变量，人脸模糊度
     */
    public float blur;
    /**
     * 浮点型变量，人脸灰度平均值
     */
    public float brightness;
    /**
     * 浮点型变量，人脸灰度均方差
     */
    public float deviation;
    /**
     * 浮点型变量，人脸的微笑值
     */
    public float smile;
    /**
     * 整型变量，记录上一次人脸检测失败的检测节点{@link FacePassDetectFailStep}
     */
    public int detectFailStep;
    /**
     * 整型变量，人脸跟踪状态{@link TrackState}
     */
    public int trackState;

    /**
     * The index and point arrays go straight to FacePassLandmarkMap together with landmarkNum and
     * landmarkScore. This constructor performs no checks of its own on any argument.
     */
    public FacePassDetectionFeedback(long trackId, float score, int left, int top, int right, int bottom, int[] index, FacePassPoint2f[] landmarkPointF, int landmarkNum, float landmarkScore, float yaw, float pitch, float roll, float blur, float brightness, float deviation, float smile, int detectFailStep, int trackState) {
        this.trackId = trackId;
        this.score = score;
        this.rect = new FacePassRect(left, top, right, bottom);
        this.landmark = new FacePassLandmarkMap(index, landmarkPointF, landmarkNum, landmarkScore);
        this.pose = new FacePassPose(yaw, pitch, roll);
        this.blur = blur;
        this.brightness = brightness;
        this.deviation = deviation;
        this.smile = smile;
        this.detectFailStep = detectFailStep;
        this.trackState = trackState;
    }

    /**
     * Stores the given rect, landmark map and pose objects themselves, sharing them with the
     * caller rather than copying.
     */
    public FacePassDetectionFeedback(long trackId, float score, FacePassRect facePassRect, FacePassLandmarkMap facePassLandmarkMap , FacePassPose facePassPose, float blur, float brightness, float deviation, float smile, int detectFailStep, int trackState) {
        this.trackId = trackId;
        this.score = score;
        this.rect = facePassRect;
        this.landmark = facePassLandmarkMap;
        this.pose = facePassPose;
        this.blur = blur;
        this.brightness = brightness;
        this.deviation = deviation;
        this.smile = smile;
        this.detectFailStep = detectFailStep;
        this.trackState = trackState;
    }
}
