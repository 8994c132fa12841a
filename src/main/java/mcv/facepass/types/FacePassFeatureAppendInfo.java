/*
 * Bundles a face token string with a face bitmap; either one may be absent.
 */
package mcv.facepass.types;

import android.graphics.Bitmap;

public class FacePassFeatureAppendInfo {
    public String faceToken;
    public Bitmap faceImage;

    /**
     * Only this constructor sets the token to an empty string. The single-argument constructors
     * leave the other field null.
     */
    public FacePassFeatureAppendInfo() {
        this.faceToken = "";
        this.faceImage = null;
    }
    public FacePassFeatureAppendInfo(String faceToken) {
        this.faceToken = faceToken;
    }

    public FacePassFeatureAppendInfo(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    public FacePassFeatureAppendInfo(String faceToken, Bitmap faceImage) {
        this.faceToken = faceToken;
        this.faceImage = faceImage;
    }

}
