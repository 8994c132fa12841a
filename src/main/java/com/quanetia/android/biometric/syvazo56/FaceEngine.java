package com.quanetia.android.biometric.syvazo56;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Fields declared in an interface are implicitly public static final.
 */
public interface FaceEngine {

    int PATCH_WIDTH = 64;

    int PATCH_HEIGHT = 64;

    /**
     * In milliseconds.
     */
    int TIMEOUT_MS = 5000;

    /**
     * Initialize the SDK
     */
    int initEngine(Context licPath);

    /**
     * Set The Engine Work Mode
     *
     * @param mode
     */
    void setDetectMode(int mode);

    /**
     * Set The Max Size of the Image
     *
     * @param width
     * @param height
     */
    void setImageSize(int width, int height);

    void release();

    int detectFaceCount(Bitmap mat);

    int detectFaceWithFlags(Bitmap mat, int flags);

    int matchFaces(Bitmap mat1, Bitmap mat2);

    int detectFaceYuv(byte[] img, int width, int height, int flag);

    int queryAttribute(long id, int opt);

    Rect getFaceRect(long id);

    int getFaceState(long id);

    /**
     * Check the liveness of the current face
     */
    int checkLiveness(byte[] bgr_img, int width, int channel, int mode);

    /**
     * SynchronizedFaceEngine throws IllegalArgumentException from this method when its wait is
     * interrupted.
     */
    long getFaceId(int index);

    int matchFeatures(byte[] temp_fv, byte[] img_fv);

    byte[] encodeJpeg(Bitmap bmp);

    boolean loadModelFile(String model);

    boolean copyModelFile(String srcModel, String destModel);

    boolean saveTemplate(String group, String uid, byte[] vector);

    boolean boolRegisterTemplate(String regID, byte[] buffer);

    boolean unloadModel(String cardno);

    boolean isReady();

    boolean isInitialized();

    int countTemplates(String selector);

    FaceResult[] searchFaces(String group, byte[] features, int threshold, int inSoTopN);

    byte[] getFaceThumbnail(long srcIndex);

    int getVersion();

    FaceResult[] detectFacesInRgb(byte srcIndex[], int width, int height);

    byte[] getFaceTemplate(long srcIndex);

    float[] getFeatureVector(long swigFaceIndex);

    void releaseFace(long swigFaceIndex);
}
