package mcv.facepass.types;

/**
 * Result of feeding one frame: the faces found and the engine message that recognize,
 * livenessClassify and getAgeGender take back.
 */
public class FacePassDetectionResult {
    public FacePassFace[] faceList;
    public byte[] message;

    public FacePassDetectionResult(FacePassFace[] faceList, byte[] message) {
        this.faceList = faceList;
        this.message = message;
    }
}
