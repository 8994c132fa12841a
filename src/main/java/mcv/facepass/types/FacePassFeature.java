package mcv.facepass.types;

/**
 * A face feature handed to recognize.
 */
public class FacePassFeature {
    public byte[] feature;

    public FacePassFeature(byte[] feature) {
        this.feature = feature;
    }
}
