/*
 * Static entry points for face-group management, each taking a long first argument. Methods that
 * take a FacePassImage unpack its image bytes, width, height, rotation and type and pass them to
 * the raw overload of the same name. Group, face and feature operations with a Java body forward
 * their arguments unchanged to the FacePassStandIn method of the same name and return its result;
 * the rest are declared native.
 */
package mcv.facepass;

import mcv.facepass.types.FacePassAddFaceResult;
import mcv.facepass.types.FacePassExtractFeatureResult;
import mcv.facepass.types.FacePassImage;
import mcv.facepass.types.FacePassSyncResult;
import mcv.facepass.standin.FacePassStandIn;

/**
 * 功能描述：facePass人脸识别库本地方法调用类
 * The calls the app reaches go to the Java stand-in engine (stubs); the others stay native.
 */
public class FacePassGroupManageNative {
    /**
     * Native overload for int[] pixel data; like the other int[] overloads in this class it takes
     * three int parameters after the array instead of the four that follow a byte[] image.
     */
    public static native byte[] extractFeatureWithLData(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3, byte[] paramArrayOfByte);

    public static boolean bindGroup(long paramLong, String paramString, byte[] paramArrayOfByte) {
        return FacePassStandIn.bindGroup(paramLong, paramString, paramArrayOfByte);
    }

    public static boolean unBindGroup(long paramLong, String paramString, byte[] paramArrayOfByte) {
        return FacePassStandIn.unBindGroup(paramLong, paramString, paramArrayOfByte);
    }

    public static boolean createLocalGroup(long paramLong, String paramString) {
        return FacePassStandIn.createLocalGroup(paramLong, paramString);
    }

    public static boolean deleteLocalGroup(long paramLong, String paramString) {
        return FacePassStandIn.deleteLocalGroup(paramLong, paramString);
    }

    public static boolean deleteFace(long paramLong, byte[] paramArrayOfByte) {
        return FacePassStandIn.deleteFace(paramLong, paramArrayOfByte);
    }

    public static byte[] getFeatureByFaceToken(long paramLong, byte[] paramArrayOfByte) {
        return FacePassStandIn.getFeatureByFaceToken(paramLong, paramArrayOfByte);
    }

    public static boolean clearAllGroupsAndFaces(long paramLong) {
        return FacePassStandIn.clearAllGroupsAndFaces(paramLong);
    }

    public static String[] getLocalGroups(long paramLong) {
        return FacePassStandIn.getLocalGroups(paramLong);
    }

    public static FacePassAddFaceResult addFace(long paramLong, FacePassImage paramFacePassImage) {
        // Unlike the extractFeature wrapper, this unpacked call resolves to the native byte[]
        // addFace, because neither addFace overload has a Java body, so it does not reach
        // FacePassStandIn.
        return addFace(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    public static native FacePassAddFaceResult addFace(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4);

    public static native FacePassAddFaceResult addFace(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3);

    public static FacePassExtractFeatureResult extractFeature(long paramLong, FacePassImage paramFacePassImage) {
        // Resolves to the Java-bodied byte[] extractFeature below, so this wrapper does reach
        // FacePassStandIn.
        return extractFeature(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    public static byte[] extractFeatureWithLData(long paramLong, FacePassImage paramFacePassImage, byte[] paramArrayOfByte) {
        // Resolves to the native byte[] overload; the image fields go first in the order bytes,
        // width, height, rotation, type, and the extra byte array goes last.
        return extractFeatureWithLData(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType, paramArrayOfByte);
    }

    public static native byte[] extractFeatureWithLData(long paramLong, byte[] paramArrayOfByte1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte[] paramArrayOfByte2);

    public static FacePassExtractFeatureResult extractFeature(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        return FacePassStandIn.extractFeature(paramLong, paramArrayOfByte, paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public static FacePassExtractFeatureResult extractFeature(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3) {
        return FacePassStandIn.extractFeature(paramLong, paramArrayOfInt, paramInt1, paramInt2, paramInt3);
    }

    /**
     * This method and the native declarations after it have no Java body; calling any native
     * method here without its library loaded throws UnsatisfiedLinkError.
     */
    public static native FacePassSyncResult handleSyncResultData(long paramLong, byte[] paramArrayOfByte);

    public static native String getSyncRequestData(long paramLong);

    public static int getLocalGroupFaceNum(long paramLong, String paramString) {
        return FacePassStandIn.getLocalGroupFaceNum(paramLong, paramString);
    }
    public static native byte[][] getLocalGroupInfo(long paramLong, String paramString);
    public static native String getFaceImage(long paramLong, byte[] paramArrayOfByte);
    /**
     * Returns an int, not a boolean, passed straight through from FacePassStandIn.initLocalGroup.
     */
    public static int initLocalGroup(long paramLong, String paramString) {
        return FacePassStandIn.initLocalGroup(paramLong, paramString);
    }
    /**
     * The third parameter is a single String despite its name; all six arguments reach
     * FacePassStandIn.insertFeature in the same order.
     */
    public static String insertFeature(long paramLong, byte[] paramArrayOfByte, String paramArrayOfString, int[] paramArrayOfInt, int paramInt1, int paramInt2) {
        return FacePassStandIn.insertFeature(paramLong, paramArrayOfByte, paramArrayOfString, paramArrayOfInt, paramInt1, paramInt2);
    }
}
