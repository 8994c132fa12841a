package mcv.facepass;

import mcv.facepass.types.FacePassAddFaceDetectionResult;
import mcv.facepass.types.FacePassAgeGenderResult;
import mcv.facepass.types.FacePassCompareResult;
import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassDetectFacesResult;
import mcv.facepass.types.FacePassDetectionResult;
import mcv.facepass.types.FacePassFeature;
import mcv.facepass.types.FacePassImage;
import mcv.facepass.types.FacePassLivenessResult;
import mcv.facepass.types.FacePassRecognitionResult;
import mcv.facepass.types.FacePassSearchResult;
import mcv.facepass.types.FacePassTrackOptions;

/**
 * 功能描述：facePass人脸识别库本地方法调用类
 */
public class FacePassNative {
    public static native boolean setAffinity(int paramInt);

    public static native String getVersion();

    public static native void setMessage(long paramLong1, long paramLong2, int paramInt);

    public static native boolean initSDK(int paramInt);

    public static native long initHandle(FacePassConfig paramFacePassConfig);

    public static native void release(long paramLong);

    public static native boolean setConfig(long paramLong, FacePassConfig paramFacePassConfig);

    public static native FacePassConfig getConfig(long paramLong);

    public static native boolean setAddFaceConfig(long paramLong, FacePassConfig paramFacePassConfig);

    public static native FacePassConfig getAddFaceConfig(long paramLong);

    /**
     * The first image fills the first five image arguments and the second image the next five;
     * swapping the parameters swaps the inputs.
     */
    public static FacePassDetectionResult feedFrameRGBIR(long paramLong, FacePassImage paramFacePassImage1, FacePassImage paramFacePassImage2) {
        return feedFrameRGBIR(paramLong, paramFacePassImage1.image, paramFacePassImage1.width, paramFacePassImage1.height, paramFacePassImage1.facePassImageRotation, paramFacePassImage1.facePassImageType,
                paramFacePassImage2.image, paramFacePassImage2.width, paramFacePassImage2.height, paramFacePassImage2.facePassImageRotation, paramFacePassImage2.facePassImageType);
    }

    public static native FacePassDetectionResult feedFrameRGBIR(long paramLong, byte[] paramArrayOfByte1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte[] paramArrayOfByte2, int paramInt5, int paramInt6, int paramInt7, int paramInt8);

    public static native FacePassDetectionResult feedFrameRGBIR(long paramLong, int[] paramArrayOfInt1, int paramInt1, int paramInt2, int paramInt3, int[] paramArrayOfInt2, int paramInt4, int paramInt5, int paramInt6);

    /**
     * Every FacePassImage wrapper passes image, width, height, rotation and type in this order,
     * and the native overload must take them the same way. A null image argument throws
     * NullPointerException before the native call.
     */
    public static FacePassDetectionResult feedFrame(long paramLong, FacePassImage paramFacePassImage) {
        return feedFrame(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    public static native FacePassDetectionResult feedFrame(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4);

    /**
     * The int[] overloads have no image type argument, so they take one int fewer per image than
     * the byte[] forms.
     */
    public static native FacePassDetectionResult feedFrame(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3);

    public static FacePassDetectFacesResult detectFaces(long paramLong, FacePassImage paramFacePassImage) {
        return detectFaces(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    public static native FacePassDetectFacesResult detectFaces(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4);

    public static native FacePassDetectFacesResult detectFaces(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3);

    /**
     * Both images are unpacked as in feedFrameRGBIR; the boolean is forwarded unchanged as the
     * last argument.
     */
    public static FacePassCompareResult compare(long paramLong, FacePassImage paramFacePassImage1, FacePassImage paramFacePassImage2, boolean paramBoolean) {
        return compare(paramLong, paramFacePassImage1.image, paramFacePassImage1.width, paramFacePassImage1.height, paramFacePassImage1.facePassImageRotation, paramFacePassImage1.facePassImageType,
                paramFacePassImage2.image, paramFacePassImage2.width, paramFacePassImage2.height, paramFacePassImage2.facePassImageRotation, paramFacePassImage2.facePassImageType, paramBoolean);
    }

    public static native FacePassCompareResult compare(long paramLong, byte[] paramArrayOfByte1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte[] paramArrayOfByte2, int paramInt5, int paramInt6, int paramInt7, int paramInt8, boolean paramBoolean);

    public static native FacePassCompareResult compare(long paramLong, int[] paramArrayOfInt1, int paramInt1, int paramInt2, int paramInt3, int[] paramArrayOfInt2, int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean);

    /**
     * After the image fields, the byte array, String and int are forwarded unchanged in the same
     * order.
     */
    public static FacePassSearchResult[] compare1xN(long paramLong, FacePassImage paramFacePassImage, byte[] paramArrayOfByte, String paramString, int paramInt) {
        return compare1xN(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType, paramArrayOfByte, paramString, paramInt);
    }

    public static native FacePassSearchResult[] compare1xN(long paramLong, byte[] paramArrayOfByte1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte[] paramArrayOfByte2, String paramString, int paramInt5);

    public static native FacePassSearchResult[] compare1xN(long paramLong, int[] paramArrayOfInt1, int paramInt1, int paramInt2, int paramInt3, byte[] paramArrayOfByte, String paramString, int paramInt4);

    public static native void reset(long paramLong);

    public static FacePassAddFaceDetectionResult addFaceDetect(long paramLong, FacePassImage paramFacePassImage) {
        return addFaceDetect(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    public static native FacePassAddFaceDetectionResult addFaceDetect(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4);

    public static native FacePassAddFaceDetectionResult addFaceDetect(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3);

    public static native void decodeResponseVirtual(long paramLong1, long paramLong2);

    public static native FacePassRecognitionResult[] decodeResponse(long paramLong, byte[] paramArrayOfByte);

    public static native FacePassRecognitionResult[] recognize(long paramLong, String paramString, byte[] paramArrayOfByte, FacePassTrackOptions[] paramArrayOfFacePassTrackOptions);

    /**
     * Unlike the first recognize overload, this one and the FacePassFeature[] overload return a
     * two-dimensional result array.
     */
    public static native FacePassRecognitionResult[][] recognize(long paramLong, String paramString, byte[] paramArrayOfByte, int paramInt, FacePassTrackOptions[] paramArrayOfFacePassTrackOptions);

    public static native FacePassRecognitionResult[][] recognize(long paramLong, FacePassFeature[] paramArrayOfFacePassFeature, byte[] paramArrayOfByte, FacePassTrackOptions[] paramArrayOfFacePassTrackOptions);

    public static native FacePassLivenessResult[] livenessClassify(long paramLong, byte[] paramArrayOfByte, FacePassTrackOptions[] paramArrayOfFacePassTrackOptions);

    public static native FacePassSearchResult[] search(long paramLong, byte[] paramArrayOfByte, String paramString, int paramInt);

    public static native void fsyncLocalGroups(long paramLong);

    public static native FacePassAgeGenderResult[] getAgeGender(long paramLong, byte[] paramArrayOfByte);

    public static native boolean setIRConfig(long paramLong, double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4, double paramDouble5);

    static {
        // Runs at class initialization, before any native method here can be called, even though
        // it sits last in the class. The libraries load in the listed order. If one fails, the
        // later ones are not loaded and the class cannot be used.
        System.loadLibrary("mcvface-new");
        System.loadLibrary("facepass");
        System.loadLibrary("facepassandroid");
    }
}
