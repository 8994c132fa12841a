/*
 * Wraps one raw frame with its size, rotation and type, and rejects bad parameters by throwing
 * FacePassException. Every constructor runs the same three checks in the same order: size and null
 * first, then rotation, then type. All checks run before any field is assigned. The accepted
 * values come from the rot and tp tables.
 */
package mcv.facepass.types;

import mcv.facepass.FacePassException;

public class FacePassImage {

    // allowed rotations in degrees
    public static final int rot[] = {
        0,
        90,
        180,
        270,
    };

    // allowed image types
    public static final int tp[] = {
        0,
        1,
        2,
    };

    private boolean checkRotation(int rotation){
        for (int i = 0; i < rot.length; i++) {
            if (rot[i] == rotation) {
                return true;
            }
        }
        return false;
    }

    private boolean checkType(int type) {
        for (int i = 0; i < tp.length; i++) {
            if (tp[i] == type) {
                return true;
            }
        }
        return false;
    }

    public FacePassImage(byte[] image, int width, int height, int facePassImageRotation, int facePassImageType) throws FacePassException {
        // A zero or negative dimension, or a null buffer, fails here. The buffer's length is not
        // compared with width and height.
        if (width <= 0 || height <= 0 || image == null) {
            throw new FacePassException("invalid image params");
        }
        if (!checkRotation(facePassImageRotation)) {
            throw new FacePassException("invalid facePassImageRotation");
        }
        if (!checkType(facePassImageType)) {
            throw new FacePassException("invalid facePassImageType");
        }

        // The caller's array is stored, not copied, so later changes to it show up in this image.
        this.image = image;
        this.width = width;
        this.height = height;
        this.facePassImageRotation = facePassImageRotation;
        this.facePassImageType = facePassImageType;
        // Without a tracking id, the image gets track id 0 and no rc attribute.
        this.trackId = 0;
        this.rcAttr = null;
    }

    public FacePassImage(byte[] image, int width, int height, int facePassImageRotation, int facePassImageType, long trackId) throws FacePassException {
        if (width <= 0 || height <= 0 || image == null) {
            throw new FacePassException("invalid image params");
        }
        if (!checkRotation(facePassImageRotation)) {
            throw new FacePassException("invalid facePassImageRotation");
        }
        if (!checkType(facePassImageType)) {
            throw new FacePassException("invalid facePassImageType");
        }
        this.image = image;
        this.width = width;
        this.height = height;
        this.facePassImageRotation = facePassImageRotation;
        this.facePassImageType = facePassImageType;
        this.trackId = trackId;
        this.rcAttr = null;
    }

    public FacePassImage(byte[] image, int width, int height, int facePassImageRotation, int facePassImageType, long trackId, FacePassRCAttribute attr) throws FacePassException {
        if (width <= 0 || height <= 0 || image == null) {
            throw new FacePassException("invalid image params");
        }
        if (!checkRotation(facePassImageRotation)) {
            throw new FacePassException("invalid facePassImageRotation");
        }
        if (!checkType(facePassImageType)) {
            throw new FacePassException("invalid facePassImageType");
        }
        this.image = image;
        this.width = width;
        this.height = height;
        this.facePassImageRotation = facePassImageRotation;
        this.facePassImageType = facePassImageType;
        this.trackId = trackId;
        this.rcAttr = attr;
    }

    /**
     * byte数组，单帧图片
     */
    public byte[] image;
    /**
     * 整型变量，图片宽度
     */
    public int width;
    /**
     * 整型变量，图片高度
     */
    public int height;
    /**
     * 整型变量，图片方向
     */
    public int facePassImageRotation;
    /**
     * 整型变量，图片类型
     */
    public int facePassImageType;

    public long trackId;

    public FacePassRCAttribute rcAttr;
}
