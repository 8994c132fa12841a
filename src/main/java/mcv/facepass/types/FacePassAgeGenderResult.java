package mcv.facepass.types;

/**
 * Age and gender of one tracked face.
 */
public class FacePassAgeGenderResult {
    public long trackId;
    public float age;
    public int gender;

    public FacePassAgeGenderResult(long trackId, float age, int gender) {
        this.trackId = trackId;
        this.age = age;
        this.gender = gender;
    }
}
