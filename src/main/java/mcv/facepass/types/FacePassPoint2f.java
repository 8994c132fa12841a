/*
 * A mutable pair of float coordinates for one landmark point.
 */
package mcv.facepass.types;

/**
 * One landmark point.
 */
public class FacePassPoint2f {
    public float x;
    public float y;

    public FacePassPoint2f(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
