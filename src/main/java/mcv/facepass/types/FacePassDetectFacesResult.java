package mcv.facepass.types;

/**
 * Faces found by a plain detection (only in the detectFaces signatures).
 */
public class FacePassDetectFacesResult {
}
