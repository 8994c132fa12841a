/*
 * Holds one detected face's rectangle and pose, built from raw coordinates and angles. It also
 * keeps blur, brightness, deviation and the byte array lData, stored by reference.
 */
package mcv.facepass.types;

public class FacePassDetectFace {
    public FacePassRect rect;
    public FacePassPose pose;
    public float blur;

    public float brightness;
    public float deviation;
    public byte[] lData;

    public FacePassDetectFace(int left,int top,int right,int bottom,float yaw, float pitch, float roll, float blur, float brightness, float deviation,byte[] lData){
        rect = new FacePassRect(left,top,right,bottom);
        pose = new FacePassPose(yaw, pitch, roll);
        this.blur = blur;
        this.brightness = brightness;
        this.deviation = deviation;
        this.lData = lData;
    }
}
