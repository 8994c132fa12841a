/*
 * Checked exception for FacePass failures, built from a message, a cause, or both.
 */
package mcv.facepass;

/**
 * 功能描述：FacePass异常类
 */
public class FacePassException extends Exception {

    public FacePassException(String message) {
        super(message);
    }

    public FacePassException(String message, Throwable cause) {
        super(message, cause);
    }

    public FacePassException(Throwable cause) {
        super(cause);
    }
}
