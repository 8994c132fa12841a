/*
 * Static entry points for the face engine: SDK setup, handle configuration, frame feeding,
 * detection, comparison, recognition, liveness and age and gender queries. Every method except
 * setAffinity, getVersion, initSDK and initHandle takes a long first; initHandle produces a long
 * from a FacePassConfig and release accepts one. Wrappers taking FacePassImage unpack its image,
 * width, height, rotation and type into a raw overload, which is either Java-bodied or native.
 * Java-bodied methods forward their arguments unchanged to the FacePassStandIn method of the same
 * name.
 */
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
import mcv.facepass.standin.FacePassStandIn;

/**
 * 功能描述：facePass人脸识别库本地方法调用类
 * The calls the app reaches go to the Java stand-in engine (stubs), since the .so libraries
 * cannot load here; the others stay native and are never called.
 */
public class FacePassNative {
    /**
     * Declared native with no Java body, like every native method here; calling one without its
     * library loaded throws UnsatisfiedLinkError.
     */
    public static native boolean setAffinity(int paramInt);

    public static String getVersion() {
        return FacePassStandIn.getVersion();
    }

    public static void setMessage(long paramLong1, long paramLong2, int paramInt) {
        FacePassStandIn.setMessage(paramLong1, paramLong2, paramInt);
    }

    public static boolean initSDK(int paramInt) {
        return FacePassStandIn.initSDK(paramInt);
    }

    public static long initHandle(FacePassConfig paramFacePassConfig) {
        return FacePassStandIn.initHandle(paramFacePassConfig);
    }

    public static void release(long paramLong) {
        FacePassStandIn.release(paramLong);
    }

    /**
     * Two separate config pairs, setConfig/getConfig and setAddFaceConfig/getAddFaceConfig, each
     * pass a whole FacePassConfig to FacePassStandIn.
     */
    public static boolean setConfig(long paramLong, FacePassConfig paramFacePassConfig) {
        return FacePassStandIn.setConfig(paramLong, paramFacePassConfig);
    }

    public static FacePassConfig getConfig(long paramLong) {
        return FacePassStandIn.getConfig(paramLong);
    }

    public static boolean setAddFaceConfig(long paramLong, FacePassConfig paramFacePassConfig) {
        return FacePassStandIn.setAddFaceConfig(paramLong, paramFacePassConfig);
    }

    public static FacePassConfig getAddFaceConfig(long paramLong) {
        return FacePassStandIn.getAddFaceConfig(paramLong);
    }

    public static FacePassDetectionResult feedFrameRGBIR(long paramLong, FacePassImage paramFacePassImage1, FacePassImage paramFacePassImage2) {
        // Both feedFrameRGBIR overloads are native, so this wrapper needs the native library; the
        // first image's five fields come before the second's.
        return feedFrameRGBIR(paramLong, paramFacePassImage1.image, paramFacePassImage1.width, paramFacePassImage1.height, paramFacePassImage1.facePassImageRotation, paramFacePassImage1.facePassImageType,
                paramFacePassImage2.image, paramFacePassImage2.width, paramFacePassImage2.height, paramFacePassImage2.facePassImageRotation, paramFacePassImage2.facePassImageType);
    }

    public static native FacePassDetectionResult feedFrameRGBIR(long paramLong, byte[] paramArrayOfByte1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte[] paramArrayOfByte2, int paramInt5, int paramInt6, int paramInt7, int paramInt8);

    public static native FacePassDetectionResult feedFrameRGBIR(long paramLong, int[] paramArrayOfInt1, int paramInt1, int paramInt2, int paramInt3, int[] paramArrayOfInt2, int paramInt4, int paramInt5, int paramInt6);

    public static FacePassDetectionResult feedFrame(long paramLong, FacePassImage paramFacePassImage) {
        // Resolves to the Java-bodied byte[] feedFrame below, so this wrapper reaches
        // FacePassStandIn.
        return feedFrame(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    public static FacePassDetectionResult feedFrame(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        return FacePassStandIn.feedFrame(paramLong, paramArrayOfByte, paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public static FacePassDetectionResult feedFrame(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3) {
        return FacePassStandIn.feedFrame(paramLong, paramArrayOfInt, paramInt1, paramInt2, paramInt3);
    }

    public static FacePassDetectFacesResult detectFaces(long paramLong, FacePassImage paramFacePassImage) {
        // Both detectFaces overloads are native, so unlike feedFrame this wrapper does not reach
        // FacePassStandIn.
        return detectFaces(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    public static native FacePassDetectFacesResult detectFaces(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4);

    public static native FacePassDetectFacesResult detectFaces(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3);

    public static FacePassCompareResult compare(long paramLong, FacePassImage paramFacePassImage1, FacePassImage paramFacePassImage2, boolean paramBoolean) {
        // Resolves to the native byte[] compare; only the int[] overload forwards to
        // FacePassStandIn, so comparing byte images needs the native library.
        return compare(paramLong, paramFacePassImage1.image, paramFacePassImage1.width, paramFacePassImage1.height, paramFacePassImage1.facePassImageRotation, paramFacePassImage1.facePassImageType,
                paramFacePassImage2.image, paramFacePassImage2.width, paramFacePassImage2.height, paramFacePassImage2.facePassImageRotation, paramFacePassImage2.facePassImageType, paramBoolean);
    }

    public static native FacePassCompareResult compare(long paramLong, byte[] paramArrayOfByte1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte[] paramArrayOfByte2, int paramInt5, int paramInt6, int paramInt7, int paramInt8, boolean paramBoolean);

    /**
     * Each int[] image carries three int parameters instead of four, and the boolean stays last as
     * in the byte[] form.
     */
    public static FacePassCompareResult compare(long paramLong, int[] paramArrayOfInt1, int paramInt1, int paramInt2, int paramInt3, int[] paramArrayOfInt2, int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean) {
        return FacePassStandIn.compare(paramLong, paramArrayOfInt1, paramInt1, paramInt2, paramInt3, paramArrayOfInt2, paramInt4, paramInt5, paramInt6, paramBoolean);
    }

    public static FacePassSearchResult[] compare1xN(long paramLong, FacePassImage paramFacePassImage, byte[] paramArrayOfByte, String paramString, int paramInt) {
        // Both raw compare1xN overloads are native; the byte array, String and int follow the
        // unpacked image unchanged.
        return compare1xN(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType, paramArrayOfByte, paramString, paramInt);
    }

    public static native FacePassSearchResult[] compare1xN(long paramLong, byte[] paramArrayOfByte1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, byte[] paramArrayOfByte2, String paramString, int paramInt5);

    public static native FacePassSearchResult[] compare1xN(long paramLong, int[] paramArrayOfInt1, int paramInt1, int paramInt2, int paramInt3, byte[] paramArrayOfByte, String paramString, int paramInt4);

    public static void reset(long paramLong) {
        FacePassStandIn.reset(paramLong);
    }

    public static FacePassAddFaceDetectionResult addFaceDetect(long paramLong, FacePassImage paramFacePassImage) {
        // Both addFaceDetect overloads are native, so this wrapper never reaches FacePassStandIn.
        return addFaceDetect(paramLong, paramFacePassImage.image, paramFacePassImage.width, paramFacePassImage.height, paramFacePassImage.facePassImageRotation, paramFacePassImage.facePassImageType);
    }

    public static native FacePassAddFaceDetectionResult addFaceDetect(long paramLong, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4);

    public static native FacePassAddFaceDetectionResult addFaceDetect(long paramLong, int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3);

    /**
     * Both decode methods are native and have no Java-bodied alternative in this class.
     */
    public static native void decodeResponseVirtual(long paramLong1, long paramLong2);

    public static native FacePassRecognitionResult[] decodeResponse(long paramLong, byte[] paramArrayOfByte);

    /**
     * Of the three recognize overloads, this String-keyed one returning a flat array and the
     * FacePassFeature[] one returning a two-dimensional array forward to FacePassStandIn; the
     * overload with an extra int parameter is native.
     */
    public static FacePassRecognitionResult[] recognize(long paramLong, String paramString, byte[] paramArrayOfByte, FacePassTrackOptions[] paramArrayOfFacePassTrackOptions) {
        return FacePassStandIn.recognize(paramLong, paramString, paramArrayOfByte, paramArrayOfFacePassTrackOptions);
    }

    public static native FacePassRecognitionResult[][] recognize(long paramLong, String paramString, byte[] paramArrayOfByte, int paramInt, FacePassTrackOptions[] paramArrayOfFacePassTrackOptions);

    public static FacePassRecognitionResult[][] recognize(long paramLong, FacePassFeature[] paramArrayOfFacePassFeature, byte[] paramArrayOfByte, FacePassTrackOptions[] paramArrayOfFacePassTrackOptions) {
        return FacePassStandIn.recognize(paramLong, paramArrayOfFacePassFeature, paramArrayOfByte, paramArrayOfFacePassTrackOptions);
    }

    /**
     * Forwards to FacePassStandIn and returns its array of per-face results as is.
     */
    public static FacePassLivenessResult[] livenessClassify(long paramLong, byte[] paramArrayOfByte, FacePassTrackOptions[] paramArrayOfFacePassTrackOptions) {
        return FacePassStandIn.livenessClassify(paramLong, paramArrayOfByte, paramArrayOfFacePassTrackOptions);
    }

    /**
     * search, fsyncLocalGroups and setIRConfig are native only; no Java-bodied overload of them
     * exists in this class.
     */
    public static native FacePassSearchResult[] search(long paramLong, byte[] paramArrayOfByte, String paramString, int paramInt);

    public static native void fsyncLocalGroups(long paramLong);

    public static FacePassAgeGenderResult[] getAgeGender(long paramLong, byte[] paramArrayOfByte) {
        return FacePassStandIn.getAgeGender(paramLong, paramArrayOfByte);
    }

    public static native boolean setIRConfig(long paramLong, double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4, double paramDouble5);

}
