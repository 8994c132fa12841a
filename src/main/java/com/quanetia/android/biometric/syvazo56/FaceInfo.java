package com.quanetia.android.biometric.syvazo56;

import java.io.Serializable;

/**
 * A container for face meta-data.
 */
public final class FaceInfo implements Serializable {

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    public static final long serialVersionUID = 1903423254242L;

    /**
     * Sentinel values: faceId stays -1 and each angle stays -360 until they are filled in.
     */
    public static final long INVALID_ID = -1;

    public static final float INVALID_ANGLE = -360;

    /**
     * The face bounding box, contains the coordinates of the left, top, right and bottom corners of the face image.
     */
    public int left, top, right, bottom;

    /**
     * An identifier for the detected face.
     */
    public long faceId = INVALID_ID;

    /**
     * Detection score of the face.
     */
    public float score;

    /**
     * Quality of the face image.
     */
    public float quality;

    /**
     * Face yaw angle.
     */
    public float yaw = INVALID_ANGLE;

    /**
     * Face pitch angle.
     */
    public float pitch = INVALID_ANGLE;

    /**
     * Face roll angle.
     */
    public float roll = INVALID_ANGLE;

    /**
     * The age of the face.
     */
    public int age;
    /**
     * The gender of the face.
     */
    public int gender;

    /**
     * the face blur level
     */
    public int blurLevel;

    /**
     * the face occlusion state
     */
    public int occluded;

    /**
     * The smile level of the face.
     */
    public int smileLevel;

    /**
     * The state of mouth level of the face.
     */
    public int mouthState;

    /**
     * Check if any of the face angles is still unset
     * @return true, if the face has invalid angles, false otherwise
     */
    public boolean hasInvalidAngle(){
        // Exact float equality works here because the sentinel is stored unchanged. Returns true
        // if any one of the three angles is unset.
        return yaw == INVALID_ANGLE || pitch == INVALID_ANGLE || roll == INVALID_ANGLE;
    }
}
