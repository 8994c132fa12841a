package mcv.facepass.types;

/**
 * Euler angles of a face in degrees (also used as the pose threshold of a config).
 */
public class FacePassPose {
    public float yaw;
    public float pitch;
    public float roll;

    public FacePassPose(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }
}
