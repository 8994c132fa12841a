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
    int init(Context licPath);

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
    void setAmendMode(int width, int height);

    void release();

    int detect(Bitmap mat);

    int detectFrame(Bitmap mat, int flags);

    int compare(Bitmap mat1, Bitmap mat2);

    int detectEncoded(byte[] img, int width, int height, int flag);

    int getFaceAttribute(long id, int opt);

    Rect getFaceRect(long id);

    int getLiveness(long id);

    /**
     * Detect the faces of an NV21 frame; the last argument is the minimum face size
     */
    int detectRaw(byte[] bgr_img, int width, int channel, int mode);

    /**
     * SynchronizedFaceEngine throws IllegalArgumentException from this method when its wait is
     * interrupted.
     */
    long getFaceId(int index);

    int compareFeatures(byte[] temp_fv, byte[] img_fv);

    byte[] extractTemplate(Bitmap bmp);

    boolean deleteTemplate(String model);

    boolean deleteGroupTemplate(String srcModel, String destModel);

    boolean addGroupTemplate(String group, String uid, byte[] vector);

    boolean addTemplate(String regID, byte[] buffer);

    boolean clearGroupTemplates(String cardno);

    boolean clearAll();

    boolean clearTemplates();

    int getGroupTemplateCount(String selector);

    FaceResult[] identifyInGroup(String group, byte[] features, int threshold, int inSoTopN);

    byte[] getFaceData(long srcIndex);

    int getTemplateCount();

    FaceResult[] identify(byte srcIndex[], int width, int height);

    byte[] getFaceFeature(long srcIndex);

    float[] getFacePose(long swigFaceIndex);

    void releaseFace(long swigFaceIndex);
}
