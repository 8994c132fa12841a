/*
 * Pairs a feature-extraction result code and the feature bytes with the face's rectangle, pose and
 * quality values. The single constructor builds the rectangle and pose from raw numbers.
 */
package mcv.facepass.types;

public class FacePassExtractFeatureResult {
    public int result;
    public byte[] featureData;
    public FacePassRect rect;
    public FacePassPose pose;
    public float blur;

    public float brightness;
    public float deviation;

    public FacePassExtractFeatureResult(int result, byte[] featureData, int left,int top,int right,int bottom,float yaw, float pitch, float roll, float blur, float brightness, float deviation){
        this.result = result;
        this.featureData = featureData;
        rect = new FacePassRect(left,top,right,bottom);
        pose = new FacePassPose(yaw, pitch, roll);
        this.blur = blur;
        this.brightness = brightness;
        this.deviation = deviation;
    }
}
