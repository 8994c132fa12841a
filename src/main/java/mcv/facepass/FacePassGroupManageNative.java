package mcv.facepass;

import mcv.facepass.types.FacePassAddFaceResult;
import mcv.facepass.types.FacePassExtractFeatureResult;
import mcv.facepass.types.FacePassImage;
import mcv.facepass.types.FacePassSyncResult;

/**
 * 功能描述：facePass人脸识别库本地方法调用类
 */
public class FacePassGroupManageNative {
    /**
     * int[] counterpart of the FacePassImage overload below; like the other int[] forms it has no
     * image type argument.
     */
    public static native byte[] extractFeatureWithLData(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3, byte[] paramArrayOfByte);

    public static native boolean bindGroup(long paramLong, String paramString, byte[] paramArrayOfByte);

    public static native boolean unBindGroup(long paramLong, String paramString, byte[] paramArrayOfByte);

    public static native boolean createLocalGroup(long paramLong, String paramString);

    public static native boolean deleteLocalGroup(long paramLong, String paramString);

    public static native boolean deleteFace(long paramLong, byte[] paramArrayOfByte);

    public static native byte[] getFeatureByFaceToken(long paramLong, byte[] paramArrayOfByte);

    public static native boolean clearAllGroupsAndFaces(long paramLong);

    public static native String[] getLocalGroups(long paramLong);

    /**
     * Unpacks image, width, height, rotation and type, in that order, into the byte-array
     * overload; a null image argument throws NullPointerException here.
     */
    public static FacePassAddFaceResult addFace(long paramLong, FacePassImage paramFacePassImage) {
        return addFace(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    public static native FacePassAddFaceResult addFace(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4);

    /**
     * The int[] form takes one int fewer than the byte[] form, because there is no image type
     * argument.
     */
    public static native FacePassAddFaceResult addFace(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3);

    public static FacePassExtractFeatureResult extractFeature(long paramLong, FacePassImage paramFacePassImage) {
        return extractFeature(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    /**
     * Same unpacking as addFace; the trailing byte array is passed through unchanged.
     */
    public static byte[] extractFeatureWithLData(long paramLong, FacePassImage paramFacePassImage, byte[] paramArrayOfByte) {
        return extractFeatureWithLData(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType, paramArrayOfByte);
    }

    public static native byte[] extractFeatureWithLData(long paramLong, byte[] paramArrayOfByte1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte[] paramArrayOfByte2);

    public static native FacePassExtractFeatureResult extractFeature(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4);

    public static native FacePassExtractFeatureResult extractFeature(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3);

    public static native FacePassSyncResult handleSyncResultData(long paramLong, byte[] paramArrayOfByte);

    public static native String getSyncRequestData(long paramLong);

    public static native int getLocalGroupFaceNum(long paramLong, String paramString);
    public static native byte[][] getLocalGroupInfo(long paramLong, String paramString);
    public static native String getFaceImage(long paramLong, byte[] paramArrayOfByte);
    public static native int initLocalGroup(long paramLong, String paramString);
    /**
     * paramArrayOfString is a single String, not an array.
     */
    public static native String insertFeature(long paramLong, byte[] paramArrayOfByte, String paramArrayOfString, int[] paramArrayOfInt, int paramInt1, int paramInt2);
}
