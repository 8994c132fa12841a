/*
 * Holds the outcome of adding one face: an error code, a face token and the face rectangle, plus
 * optional pose and quality values.
 */
package mcv.facepass.types;

public class FacePassAddFaceResult {
    /**
     * 整型变量，添加人脸返回的错误码，详见{@link FacePassAddFaceError}
     */
    public int result;
    /**
     * faceToken，{@link FacePassDetectionResult}中对人脸唯一标识数字
     */
    public byte[] faceToken;
    /**
     * {@link FacePassRect}类，人脸位置（左上角为原点）
     */
    public FacePassRect facePassRect;

    public FacePassPose pose;
    public float blur;
    public float brightness;
    public float deviation;

    /**
     * Leaves pose null and blur, brightness and deviation at 0, so callers cannot rely on pose
     * being set.
     */
    public FacePassAddFaceResult(byte[] faceToken, int result, int left, int top, int right, int bottom) {
        this.result = result;
        this.faceToken = faceToken;
        this.facePassRect = new FacePassRect(left, top, right, bottom);
    }
    /**
     * Builds both the rectangle and the pose from raw values; this is the only constructor that
     * fills every field.
     */
    public FacePassAddFaceResult(byte[] faceToken, int result, int left, int top, int right, int
            bottom, float yaw, float pitch, float roll, float blur, float brightness, float deviation) {
        this.result = result;
        this.faceToken = faceToken;
        this.facePassRect = new FacePassRect(left, top, right, bottom);
        this.pose = new FacePassPose(yaw, pitch, roll);
        this.blur = blur;
        this.brightness = brightness;
        this.deviation = deviation;
    }
    /**
     * Keeps the given rectangle object itself rather than building a new one.
     */
    public FacePassAddFaceResult(byte[] faceToken, int result, FacePassRect facePassRect) {
        this.result = result;
        this.faceToken = faceToken;
        this.facePassRect = facePassRect;
    }
}
