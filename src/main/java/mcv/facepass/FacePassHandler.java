/*
 * Wraps a native face engine behind one Java handler: static methods authorize through
 * FacePassAuth and initialize the engine once per process, and the constructor then obtains a
 * native handle that each instance method passes to FacePassNative or FacePassGroupManageNative.
 * Instance methods check the handle, rotation, null input and a 50-pixel minimum size in Java,
 * copy Bitmap pixels into ARGB int arrays, and leave the rest to native code. Local face groups
 * can be kept in step with a server by a SyncThread that reads this handler's sync flags and
 * interval. Callers must authorize and initialize before construction, and release() zeroes the
 * handle so later calls fail.
 */
package mcv.facepass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.regex.Pattern;

import mcv.facepass.auth.FacePassAuth;
import mcv.facepass.types.FacePassAddFaceDetectionResult;
import mcv.facepass.types.FacePassAddFaceResult;
import mcv.facepass.types.FacePassAgeGenderResult;
import mcv.facepass.types.FacePassCompareResult;
import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassDetectFacesResult;
import mcv.facepass.types.FacePassDetectionResult;
import mcv.facepass.types.FacePassExtractFeatureResult;
import mcv.facepass.types.FacePassFeature;
import mcv.facepass.types.FacePassFeatureAppendInfo;
import mcv.facepass.types.FacePassImage;
import mcv.facepass.types.FacePassLivenessResult;
import mcv.facepass.types.FacePassRecognitionResult;
import mcv.facepass.types.FacePassSearchResult;
import mcv.facepass.types.FacePassSyncResult;
import mcv.facepass.types.FacePassTrackOptions;

/**
 * Most instance methods throw FacePassException when nativeHandle is 0; fsyncLocalGroups, release,
 * reset and setMessage only log and return instead, and disableAutoSync does not look at the
 * handle at all.
 */
public class FacePassHandler {
    /**
     * SyncThread logs under the same literal string, so both classes share one log tag.
     */
    public static final String DEBUG_TAG = "FacePassHandler";

    /**
     * Record whether the SDK has been initialized.
     * If initialized would not repeat initializing
     */
    public static boolean isInitialized;
    /**
     * Description: Enumerate the types of sdk startup modes
     * MODE_ONLINE: Start the online mode
     * MODE_OFFLINE: Start offline mode
     */
    public enum FacePassSDKMode {
        /**
         * MODE_ONLINE makes initSDK pass 0 to the native init and MODE_OFFLINE passes 1; the
         * one-argument initSDK also passes 1.
         */
        MODE_ONLINE,
        MODE_OFFLINE
    }

    /**
     * For native handle of c
     */
    public long nativeHandle;

    /**
     * The auto-sync timer interval
     */
    public long intervalMSec;
    /**
     * Record if the thread have started running
     */
    public boolean enableAutoSyncSent = false;
    /**
     * The Flag of auto-sync timer
     */
    public boolean enableAutoSyncFlag = false;

    /**
     * Validates config first, then requires isAvailable(), so getAuth must have succeeded and
     * initSDK must have run before any handler is built; otherwise this throws and no native
     * handle is requested. The value from FacePassNative.initHandle is stored as is, and if it is
     * 0, every later instance method throws.
     */
    public FacePassHandler(FacePassConfig config) throws FacePassException {
        if(config == null || config.isInvalidParams()) throw new FacePassException("config is invalid!");
        if(!isAvailable()) throw new FacePassException("need initSDK first or auth");
        nativeHandle = FacePassNative.initHandle(config);
    }

    /**
     * 开启线程，定时向服务器请求做同步
     */
    private void enableAutoSyncThread(String host) {
        (new SyncThread(this,host)).start();
    }

    /**
     * Online shortcut: the same as the four-argument getAuth with isOnline set to true.
     */
    static public void getAuth(String appId, String appSecret, String url) {
        getAuth(appId, appSecret, url, true);
    }

    /**
     * Returns at once when FacePassAuth already reports authorization, so repeat calls send no new
     * request. Otherwise the outcome reaches only the callback, which just logs it. Callers learn
     * whether it worked from isAuthorized() or isAvailable(), not from this method.
     */
    static public void getAuth(String app_id, String app_secret, String url, boolean isOnline) {
        if(FacePassAuth.getAuthStatus()) {
            Log.d(DEBUG_TAG, "already authorized");
            return;
        }
        FacePassAuth.getAuth(url, app_id, app_secret, new FacePassAuth.GetAuthResultCallback() {

        @Override
            public void onGetAuthResult(boolean b) {
                if(b) {
                    Log.d(DEBUG_TAG, "auth success");
                } else {
                    Log.e(DEBUG_TAG, "auth request fail");
                }
            }
        }, isOnline);
    }

    /**
     * static method：Get version number of the SDK.
     */
    static public String getVersion() {
        return FacePassNative.getVersion();
    }

    /**
     * Passes 1 to FacePassNative.initSDK, the same value the two-argument form uses for
     * MODE_OFFLINE. A call after a success does nothing. A failed call only logs and leaves
     * isInitialized false, so it can be tried again.
     */
    static public void initSDK(Context ctx) {
        if(!isInitialized) {
            if(FacePassNative.initSDK(1)) {
                Log.d(DEBUG_TAG, "initSDK success");
                isInitialized = true;
            } else {
                Log.e(DEBUG_TAG, "initSDK failed!");
            }
        }
    }

    /**
     * static method：Initialize the SDK in the given mode.
     * Does nothing if the SDK is already initialized.
     */
    static public void initSDK(Context ctx, FacePassSDKMode mode) {
        if(!isInitialized) {
            // MODE_ONLINE gives 0, and any other value gives 1, including MODE_OFFLINE and a null
            // mode.
            boolean flag = mode == FacePassSDKMode.MODE_ONLINE ?
                    FacePassNative.initSDK(0) : FacePassNative.initSDK(1);
            if(flag) {
                Log.d(DEBUG_TAG, "initSDK success");
                isInitialized = true;
            } else {
                Log.e(DEBUG_TAG, "initSDK failed!");
            }
        }
    }

    /**
     * static method：Query the current authorization status.
     */
    static public boolean isAuthorized() {
        return FacePassAuth.getAuthStatus();
    }

    /**
     * static method：A handler can be created once the authorization status
     * has been obtained and initialization has been performed.
     */
    static public boolean isAvailable() {
        // Both conditions must hold. For example, after a successful initSDK but before the auth
        // callback reports success, this is false and the constructor throws.
        return FacePassAuth.getAuthStatus() && isInitialized;
    }

    /**
     * Set the CPU affinity of the native engine
     */
    static public void setAffinity(int cpuCoreIndex) {
        // The index goes to native code without a range check, and the outcome is only logged, so
        // the caller receives no result.
        if(FacePassNative.setAffinity(cpuCoreIndex)) {
            Log.d(DEBUG_TAG, "set affinity success");
        } else {
            Log.e(DEBUG_TAG, "set affinity failed");
        }
    }

    /**
     * Add the face in the image.
     * Exception will throw when the incoming image is too small or the handle is null.
     */
    public FacePassAddFaceResult addFace(Bitmap sourceImage) throws FacePassException{
        // Checks run in this order: handle, null image, then size. The first one that fails
        // decides the exception message.
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(sourceImage == null) throw new FacePassException("input BMPImage is null!");
        int s_w = sourceImage.getWidth();
        int s_h = sourceImage.getHeight();
        // Both sides must be at least 50 pixels: 50x50 passes, while 49x300 is rejected.
        if(s_w < 50 || s_h < 50)throw new FacePassException("input BMPImage is small!");
        // The bitmap is copied as one ARGB int per pixel in row-major order, so a 640x480 image
        // gives 307200 ints. Offset 0 with stride s_w packs the rows with no gaps, which matches
        // the width and height passed alongside to native code.
        int[] argb = new int[s_w * s_h];
        sourceImage.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        // Rotation 0 is passed, so this overload behaves like addFace(sourceImage, 0).
        return FacePassGroupManageNative.addFace(nativeHandle, argb, s_w, s_h, 0);
    }

    /**
     * Same as addFace(Bitmap) plus a rotation. The rotation is checked before the null and size
     * checks, so a null bitmap with rotation 45 reports the rotation error.
     */
    public FacePassAddFaceResult addFace(Bitmap sourceImage, int rotate) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // Only the four right angles are accepted; any other value, such as -90 or 360, is logged
        // and rejected.
        if(rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270){
            Log.e(DEBUG_TAG,"unsupported rotation = "+rotate);
            throw new FacePassException("unsupported rotation!");
        }
        if(sourceImage == null) throw new FacePassException("input BMPImage is null!");
        int s_w = sourceImage.getWidth();
        int s_h = sourceImage.getHeight();
        if(s_w < 50 || s_h < 50)throw new FacePassException("input BMPImage is small!");
        int[] argb = new int[s_w * s_h];
        sourceImage.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        return FacePassGroupManageNative.addFace(nativeHandle, argb, s_w, s_h, rotate);
    }

    /**
     * A FacePassImage goes to native code as it is. Only its width and height fields are checked
     * in Java, against the same 50-pixel minimum, and this overload has no rotation argument.
     */
    public FacePassAddFaceResult addFace(FacePassImage facePassImage) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(facePassImage == null) throw new FacePassException("input image is null!");
        if(facePassImage.width < 50 || facePassImage.height < 50)throw new FacePassException("input image is small!");
        return FacePassGroupManageNative.addFace(nativeHandle, facePassImage);
    }

    /**
     * Detect the face to be added.
     * Exception will throw when the incoming image is too small or the handle is null.
     */
    public FacePassAddFaceDetectionResult addFaceDetect(Bitmap sourceImage, int rotate) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270){
            Log.e(DEBUG_TAG,"unsupported rotation = "+rotate);
            throw new FacePassException("unsupported rotation!");
        }
        if(sourceImage == null) throw new FacePassException("input BMPImage is null!");
        int s_w = sourceImage.getWidth();
        int s_h = sourceImage.getHeight();
        if(s_w < 50 || s_h < 50)
            throw new FacePassException("input BMPImage is small!");
        int[] argb = new int[s_w * s_h];
        sourceImage.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        // Same validation and pixel copy as addFace(Bitmap, int), but the call goes to
        // FacePassNative rather than FacePassGroupManageNative, and it returns a
        // FacePassAddFaceDetectionResult.
        return FacePassNative.addFaceDetect(nativeHandle, argb, s_w, s_h, rotate);
    }

    public FacePassAddFaceDetectionResult addFaceDetect(FacePassImage facePassImage) throws FacePassException {
        // Same checks as addFace(FacePassImage), in the same order.
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(facePassImage == null) throw new FacePassException("input image is null");
        if(facePassImage.width < 50 || facePassImage.height < 50)
            throw new FacePassException("input image is small!");
        return FacePassNative.addFaceDetect(nativeHandle,facePassImage);
    }

    /**
     * Bind FaceToken to group.
     */
    public boolean bindGroup(String groupName, byte[] faceToken) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // TextUtils.isEmpty rejects both null and empty names. The token must be non-null and at
        // least one byte long, and the native boolean is returned unchanged.
        if(TextUtils.isEmpty(groupName)) throw new FacePassException("groupName is empty!");
        if(faceToken == null || faceToken.length == 0) throw new FacePassException("faceToken is null!");
        return FacePassGroupManageNative.bindGroup(nativeHandle, groupName, faceToken);
    }

    /**
     * Delete all local groups and all faces in local groups.
     */
    public boolean clearAllGroupsAndFaces() throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        return FacePassGroupManageNative.clearAllGroupsAndFaces(nativeHandle);
    }

    /**
     * 提供两张bitmap的人脸比对功能
     * Compare the faces of two pictures.
     * Exceptions will be thrown if the image is too small or the handle is empty.
     */
    public FacePassCompareResult compare(Bitmap bmpimage, int rotate, Bitmap otherBitmap, int otherRotate, boolean need_decoode) throws FacePassException{
        // One test covers both rotations: either value outside 0, 90, 180 and 270 rejects the
        // call, and the log shows both values.
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270 ||
            otherRotate != 0 && otherRotate != 90 && otherRotate != 180 && otherRotate != 270){
            Log.e(DEBUG_TAG,"unsupported rotation1 = "+rotate+" rotation2 = "+otherRotate);
            throw new FacePassException("unsupported rotation!");
        }
        if(bmpimage == null||otherBitmap==null) throw new FacePassException("input BMPImage is null!");
        int s_w = bmpimage.getWidth();
        int s_h = bmpimage.getHeight();
        int d_w = otherBitmap.getWidth();
        int d_h = otherBitmap.getHeight();
        // All four sides must reach 50. For example, a 640x480 first image with a 40x400 second
        // image is rejected.
        if(s_w < 50 || s_h < 50||d_w < 50|| d_h < 50)
            throw new FacePassException("input BMPImage is small!");
        // argb holds the first image and dep the second, each packed row by row. The two sizes may
        // differ, because each image is passed with its own width and height.
        int[] argb = new int[s_w * s_h];
        int[] dep = new int[d_w * d_h];
        bmpimage.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        otherBitmap.getPixels(dep, 0, d_w, 0, 0, d_w, d_h);
        // need_decoode is passed through untouched, and the native result is returned as is.
        return FacePassNative.compare(nativeHandle, argb, s_w, s_h, rotate, dep, d_w, d_h, otherRotate, need_decoode);
    }


    public FacePassCompareResult compare(Bitmap bmpimage, Bitmap otherBitmap, boolean need_decoode) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(bmpimage == null||otherBitmap==null) throw new FacePassException("input BMPImage is null!");
        int s_w = bmpimage.getWidth();
        int s_h = bmpimage.getHeight();
        int d_w = otherBitmap.getWidth();
        int d_h = otherBitmap.getHeight();
        if(s_w < 50 || s_h < 50||d_w < 50|| d_h < 50)
            throw new FacePassException("input BMPImage is small!");
        int[] argb = new int[s_w * s_h];
        int[] dep = new int[d_w * d_h];
        bmpimage.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        otherBitmap.getPixels(dep, 0, d_w, 0, 0, d_w, d_h);
        // Both rotations are fixed at 0, so this matches the rotating overload called with 0 and
        // 0.
        return FacePassNative.compare(nativeHandle, argb, s_w, s_h, 0, dep, d_w, d_h, 0, need_decoode);
    }

    /**
     * For FacePassImage input, only null and the 50-pixel minimum are checked; both images go to
     * native code as they are.
     */
    public FacePassCompareResult compare(FacePassImage facePassImage, FacePassImage otherImage, boolean need_decoode) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(facePassImage == null|| otherImage ==null) throw new FacePassException("input image is null!");
        if(facePassImage.width < 50 || facePassImage.height < 50||otherImage.width < 50|| otherImage.height < 50)
            throw new FacePassException("input image is small!");
        return FacePassNative.compare(nativeHandle, facePassImage,otherImage, need_decoode);
    }

    /**
     *   ps: Intercepting an image, perform a 1:n search in the groupName group
     *   and return the result of the search.
     *   Exception will throw when the incoming image is too small or the handle is null.
     */
    public FacePassSearchResult[] compare1xN(Bitmap srcImg, int rotate, byte[] lData, String groupName, int topk) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270){
            Log.e(DEBUG_TAG,"unsupported rotation = "+rotate);
            throw new FacePassException("unsupported rotation!");
        }
        if(srcImg == null)throw new FacePassException("input BMPImage is null!");
        // lData and groupName must be non-null, but an empty groupName passes here, unlike
        // bindGroup and createLocalGroup, which use TextUtils.isEmpty.
        if(lData == null)throw new FacePassException("input lData is null!");
        if(groupName == null)throw new FacePassException("input groupName is null!");
        // Zero and negative values are rejected, so 1 is the smallest topk accepted.
        if(topk <= 0)throw new FacePassException("input topK is zero or negative number!");
        int s_w = srcImg.getWidth();
        int s_h = srcImg.getHeight();
        if(s_w < 50 || s_h < 50)throw new FacePassException("input BMPImage is small!");
        int[] argb = new int[s_w * s_h];
        srcImg.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        // The native array is returned as is; its length is not compared with topk here.
        return FacePassNative.compare1xN(nativeHandle, argb, s_w, s_h, rotate, lData, groupName, topk);
    }

    public FacePassSearchResult[] compare1xN(FacePassImage facePassImage, byte[] lData, String groupName, int topk) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(facePassImage == null)throw new FacePassException("input BMPImage is null!");
        if(lData == null)throw new FacePassException("input lData is null!");
        if(groupName == null)throw new FacePassException("input groupName is null!");
        if(topk <= 0)throw new FacePassException("input topK is zero or negative number!");
        // Here the size check comes after the lData, groupName and topk checks, so one bad input
        // can report a different message than the Bitmap overload would.
        if(facePassImage.width < 50 || facePassImage.height < 50)throw new FacePassException("input image is small!");
        return FacePassNative.compare1xN(nativeHandle, facePassImage, lData, groupName, topk);
    }

    /**
     * Create a local group
     */
    public boolean createLocalGroup(String groupName) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(TextUtils.isEmpty(groupName)) throw new FacePassException("group name is null");
        // matches() requires the whole name to fit, so the name must be 4 to 16 characters drawn
        // from ASCII letters, digits, underscore and hyphen. For example, "cam_01" passes, while
        // "abc" fails as too short and "front door" fails because of the space.
        final Pattern pattern = Pattern.compile("^[a-zA-Z0-9_-]{4,16}");
        if(!pattern.matcher(groupName).matches()) throw new FacePassException("group name format invalid");
        return FacePassGroupManageNative.createLocalGroup(nativeHandle, groupName);
    }

    /**
     *  decode the responses and return a result array
     */
    public FacePassRecognitionResult[] decodeResponse(byte[] response) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // Only null is rejected; an empty array is passed on to native code.
        if(response == null) throw new FacePassException("input message is null!");
        return FacePassNative.decodeResponse(nativeHandle, response);
    }

    /**
     * Takes a long rather than bytes and returns nothing. Only the handle is checked before the
     * value goes to native code.
     */
    public void decodeResponseVirtual(long response) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        FacePassNative.decodeResponseVirtual(nativeHandle, response);
    }

    /**
     *  Delete the face by its face_token.
     */
    public boolean deleteFace(byte[] faceToken) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // An empty token array is rejected as well as null.
        if(faceToken == null || faceToken.length == 0) throw new FacePassException("faceToken is null!");
        return FacePassGroupManageNative.deleteFace(nativeHandle, faceToken);
    }

    /**
     * Delete local groups based on group names
     */
    public boolean deleteLocalGroup(String groupName) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // Unlike createLocalGroup, no name pattern is applied here, so any non-empty name reaches
        // native code.
        if(TextUtils.isEmpty(groupName)) throw new FacePassException("group name is null");
        return FacePassGroupManageNative.deleteLocalGroup(nativeHandle, groupName);
    }

    /**
     * Face detection.
     * Exception will throw when the incoming image is too small or the handle is null.
     */
    public FacePassDetectFacesResult detectFaces(Bitmap sourceImage, int rotate) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270){
            Log.e(DEBUG_TAG,"unsupported rotation = "+rotate);
            throw new FacePassException("unsupported rotation!");
        }
        if(sourceImage == null) throw new FacePassException("input BMPImage is null!");
        int s_w = sourceImage.getWidth();
        int s_h = sourceImage.getHeight();
        if(s_w < 50 || s_h < 50)throw new FacePassException("input BMPImage is small!");
        int[] argb = new int[s_w * s_h];
        sourceImage.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        // Same validation order and pixel copy as feedFrame(Bitmap, int); only the native entry
        // point and the result type differ.
        return FacePassNative.detectFaces(nativeHandle, argb, s_w, s_h, rotate);
    }

    public FacePassDetectFacesResult detectFaces(FacePassImage facePassImage) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(facePassImage == null) throw new FacePassException("input image is null!");
        if(facePassImage.width < 50 || facePassImage.height < 50)throw new FacePassException("input image is small!");
        return FacePassNative.detectFaces(nativeHandle, facePassImage);
    }

    /**
     * Turn off auto synchronization
     */
    public void disableAutoSync() {
        // No handle check and no waiting. If the running SyncThread is mid-pass, it finishes the
        // current request and sleep before it sees the cleared flag.
        enableAutoSyncFlag = false;
        enableAutoSyncSent = false;
    }

    /**
     * Start periodic sync with the host when syncMode is 0 and seconds is positive.
     */
    public void enableAutoSync(int syncMode, int seconds, String host) throws FacePassException {
        // Only syncMode 0 starts syncing; any other mode returns silently with no state change. A
        // seconds value of 0 or below also does nothing and leaves an existing thread running.
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(syncMode != 0) return;
        if(seconds > 0){
            enableAutoSyncFlag = true;
            // The 1000L literal makes the product a long, so large second counts do not overflow
            // int: 30 gives 30000 ms.
            intervalMSec = seconds * 1000L;
            // While a thread already runs, a call only updates the flag and interval, which that
            // thread picks up on its next pass. The host from the first call stays in use, because
            // the thread keeps its own copy.
            if(!enableAutoSyncSent) {
                enableAutoSyncThread(host);
                enableAutoSyncSent = true;
            }
        }
    }

    /**
     * Extract the feature of the face in the bitmap, rotated by the given degree.
     */
    public FacePassExtractFeatureResult extractFeature(Bitmap srcImg) throws FacePassException {
        // This overload takes no rotation and always passes 0 to native code.
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(srcImg == null)throw new FacePassException("input BMPImage is null!");
        int s_w = srcImg.getWidth();
        int s_h = srcImg.getHeight();
        if(s_w < 50 || s_h < 50)throw new FacePassException("input BMPImage is small!");
        int[] argb = new int[s_w * s_h];
        srcImg.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        return FacePassGroupManageNative.extractFeature(nativeHandle, argb, s_w, s_h, 0);
    }

    public FacePassExtractFeatureResult extractFeature(Bitmap srcImg, int rotate) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270){
            Log.e(DEBUG_TAG,"unsupported rotation = "+rotate);
            throw new FacePassException("unsupported rotation!");
        }
        if(srcImg == null)throw new FacePassException("input BMPImage is null!");
        int s_w = srcImg.getWidth();
        int s_h = srcImg.getHeight();
        if(s_w < 50 || s_h < 50)throw new FacePassException("input BMPImage is small!");
        int[] argb = new int[s_w * s_h];
        srcImg.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        // Same as the overload above, except that the caller's validated rotation is forwarded
        // instead of 0.
        return FacePassGroupManageNative.extractFeature(nativeHandle, argb, s_w, s_h, rotate);
    }

    public FacePassExtractFeatureResult extractFeature(FacePassImage facePassImage) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(facePassImage == null)throw new FacePassException("input image is null!");
        if(facePassImage.width < 50 || facePassImage.height < 50)throw new FacePassException("input image is small!");
        // FacePassImage input gets only the null and 50-pixel checks before it goes to native
        // code.
        return FacePassGroupManageNative.extractFeature(nativeHandle, facePassImage);
    }

    /**
     * Extract the feature of the face in the image using the given lData.
     */
    public byte[] extractFeatureWithLData(Bitmap srcImg, int rotate, byte[] lData) throws FacePassException {
        // Returns the raw feature bytes from native code rather than a result object. lData must
        // be non-null and is passed on unchanged.
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270){
            Log.e(DEBUG_TAG,"unsupported rotation = "+rotate);
            throw new FacePassException("unsupported rotation!");
        }
        if(srcImg == null)throw new FacePassException("input BMPImage is null!");
        if(lData == null)throw new FacePassException("input lData is null!");
        int s_w = srcImg.getWidth();
        int s_h = srcImg.getHeight();
        if(s_w < 50 || s_h < 50)throw new FacePassException("input BMPImage is small!");
        int[] argb = new int[s_w * s_h];
        srcImg.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        return FacePassGroupManageNative.extractFeatureWithLData(nativeHandle, argb, s_w, s_h, rotate, lData);
    }

    public byte[] extractFeatureWithLData(Bitmap srcImg, byte[] lData) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(srcImg == null)throw new FacePassException("input BMPImage is null!");
        if(lData == null)throw new FacePassException("input lData is null!");
        int s_w = srcImg.getWidth();
        int s_h = srcImg.getHeight();
        if(s_w < 50 || s_h < 50)throw new FacePassException("input BMPImage is small!");
        int[] argb = new int[s_w * s_h];
        srcImg.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        // This overload uses rotation 0.
        return FacePassGroupManageNative.extractFeatureWithLData(nativeHandle, argb, s_w, s_h, 0, lData);
    }

    public byte[] extractFeatureWithLData(FacePassImage facePassImage, byte[] lData) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(facePassImage == null)throw new FacePassException("input image is null!");
        if(lData == null)throw new FacePassException("input lData is null!");
        if(facePassImage.width < 50 || facePassImage.height < 50)throw new FacePassException("input image is small!");
        // The FacePassImage form checks null input, null lData and size, in that order.
        return FacePassGroupManageNative.extractFeatureWithLData(nativeHandle, facePassImage, lData);
    }

    /**
     * The image is transmitted into the SDK for face detection.
     * Exception will throw when the incoming image is too small or the handle is null.
     */
    public FacePassDetectionResult feedFrame(Bitmap sourceImage, int rotate) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if (rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270) {
            Log.e(DEBUG_TAG, "unsupported rotation = " + rotate);
            throw new FacePassException("unsupported rotation!");
        }
        if (sourceImage == null){
            throw new FacePassException("input BMPImage is null!");
        }
        int s_w = sourceImage.getWidth();
        int s_h = sourceImage.getHeight();
        if (s_w < 50 || s_h < 50) {
            throw new FacePassException("input BMPImage is small!");
        }
        // Each call allocates a fresh width*height int array, so a 1280x720 frame copies 921600
        // ints per call.
        int[] argb = new int[s_w * s_h];
        sourceImage.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
        return FacePassNative.feedFrame(nativeHandle, argb, s_w, s_h, rotate);
    }

    public FacePassDetectionResult feedFrame(FacePassImage facePassImage) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(facePassImage == null) throw new FacePassException("input image is null!");
        if(facePassImage.width < 50 || facePassImage.height < 50)throw new FacePassException("input image is small!");
        // Only the image's own width and height fields are checked; no rotation is given for this
        // overload.
        return FacePassNative.feedFrame(nativeHandle, facePassImage);
    }

    /**
     * RGBIR Two - way image transmission for face detection
     * Exception will throw when the incoming image is too small or the handle is null.
     */
    public FacePassDetectionResult feedFrameRGBIR(Bitmap nirbitmap, int rotatenir, Bitmap irbitmap,
                                                  int rotateir) throws FacePassException {
        if (nativeHandle == 0) {
            throw new FacePassException("nativeHandle is null!");
        }
        // Either rotation outside the four right angles rejects the pair. The log labels the first
        // value RGB and the second IR.
        if ((rotatenir != 0 && rotatenir != 90
                && rotatenir != 180
                && rotatenir != 270) || (rotateir != 0
                && rotateir != 90 && rotateir != 180
                && rotateir != 270)) {
            Log.e(DEBUG_TAG, "unsupported rotationRGB = " + rotatenir + " rotationIR = " + rotateir);
            throw new FacePassException("unsupported rotation!");
        }
        if ((nirbitmap == null) || (irbitmap == null))
            throw new FacePassException("input BMPImage is null!");

        int s_w = nirbitmap.getWidth();
        int s_h = nirbitmap.getHeight();
        int d_w = irbitmap.getWidth();
        int d_h = irbitmap.getHeight();
        // Each of the four sides must be at least 50. For example, a 640x480 first frame with a
        // 640x40 second frame is rejected because d_h is 40.
        if ((s_w < 50 || s_h < 50)
                || (d_h < 50 || d_w < 50))
            throw new FacePassException("input BMPImage is small!");
        // The frames are copied into separate arrays and may differ in size, since each goes to
        // native code with its own width, height and rotation.
        int[] nir_argb = new int[s_w * s_h];
        int[] ir_argb = new int[d_w * d_h];
        nirbitmap.getPixels(nir_argb, 0, s_w, 0, 0, s_w, s_h);
        irbitmap.getPixels(ir_argb, 0, d_w, 0, 0, d_w, d_h);
        return FacePassNative.feedFrameRGBIR(nativeHandle, nir_argb, s_w, s_h, rotatenir, ir_argb, d_w,
                d_h, rotateir);
    }

    public FacePassDetectionResult feedFrameRGBIR(FacePassImage nirImage,
                                                  FacePassImage irImage) throws FacePassException {
        if (nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if ((nirImage == null) || (irImage == null)) throw new FacePassException("input image is null!");
        if ((nirImage.width < 50 || nirImage.height < 50)
                || (irImage.width < 50 || irImage.height < 50))
            throw new FacePassException("input image is small!");
        // Both images must be non-null and at least 50x50; no rotation is passed in this form.
        return FacePassNative.feedFrameRGBIR(nativeHandle, nirImage, irImage);
    }

    public void fsyncLocalGroups(){
        // Logs and returns instead of throwing when the handle is 0, so a caller gets no failure
        // signal.
        if(nativeHandle == 0){
            Log.e(DEBUG_TAG, "nativeHandle is null!");
            return;
        }
        FacePassNative.fsyncLocalGroups(nativeHandle);
    }

    /**
     * 获取addface配置项
     */
    public FacePassConfig getAddFaceConfig() throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // Returns whatever FacePassConfig native code builds; setAddFaceConfig is the matching
        // writer.
        return FacePassNative.getAddFaceConfig(nativeHandle);
    }

    /**
     *  Parse the message and return the age and gender results
     */
    public FacePassAgeGenderResult[] getAgeGender(byte[] response) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // Only null is rejected; any other bytes go to native code for parsing.
        if(response == null) throw new FacePassException("input message is null!");
        return FacePassNative.getAgeGender(nativeHandle, response);
    }

    /**
     * 获取配置项
     */
    public FacePassConfig getConfig() throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // Reads the handler's configuration from native code; setConfig is the matching writer.
        return FacePassNative.getConfig(nativeHandle);
    }

    /**
     * get face's image based on the FaceToken
     * if path is empty or the file does not exist, throw the exception.
     */
    public Bitmap getFaceImage(byte[] faceToken) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(faceToken == null || faceToken.length == 0) throw new FacePassException("faceToken is null!");
        String path = FacePassGroupManageNative.getFaceImage(nativeHandle, faceToken);
        // The native path is checked twice: a null or empty string and a path with no file behind
        // it both raise the same exception.
        if(TextUtils.isEmpty(path))throw new FacePassException("Face Image is not exist!");
        File file = new File(path);
        if(!file.exists()) throw new FacePassException("Face Image is not exist!");
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, so a null Bitmap
        // can still come back even though the file exists.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Return path to the face image of the FaceToken.
     */
    public String getFaceImagePath(byte[] faceToken)throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(faceToken == null || faceToken.length == 0) throw new FacePassException("faceToken is null!");
        // Returns the native path without the emptiness and file-existence checks that
        // getFaceImage applies, so the caller receives whatever native code gives.
        return FacePassGroupManageNative.getFaceImage(nativeHandle, faceToken);
    }

    /**
     * Get the feature of face according to the face_token of the face
     */
    public byte[] getFeatureByFaceToken(byte[] faceToken)throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(faceToken == null || faceToken.length == 0) throw new FacePassException("faceToken is null!");
        // The token checks match getFaceImage; the feature bytes come straight from native code.
        return FacePassGroupManageNative.getFeatureByFaceToken(nativeHandle,faceToken);
    }

    /**
     * Get the number of faces in a local group
     */
    public int getLocalGroupFaceNum(String groupName) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(TextUtils.isEmpty(groupName)) throw new FacePassException("groupName is empty!");
        return FacePassGroupManageNative.getLocalGroupFaceNum(nativeHandle, groupName);
    }

    /**
     * Get the info of a local group.
     */
    public byte[][] getLocalGroupInfo(String groupName) throws FacePassException {
        // Returns an array of byte arrays straight from native code; this layer does not interpret
        // them.
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(TextUtils.isEmpty(groupName)) throw new FacePassException("groupName is empty!");
        return FacePassGroupManageNative.getLocalGroupInfo(nativeHandle, groupName);
    }

    /**
     * 获取本地组名
     */
    public String[] getLocalGroups() throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        return FacePassGroupManageNative.getLocalGroups(nativeHandle);
    }

    /**
     * 获取将要传给云控服务器的同步信息
     */
    public String getSyncRequestData() throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // SyncThread makes this same native call on each pass and posts the returned string to the
        // server.
        return FacePassGroupManageNative.getSyncRequestData(nativeHandle);
    }

    /**
     * 处理云控服务器返回的同步信息
     */
    public FacePassSyncResult handleSyncResultData(byte[] syncResultData) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // SyncThread passes the server reply here, so this handle check also guards automatic
        // sync. Null is rejected, but an empty array is passed on.
        if(syncResultData == null)throw new FacePassException("input syncResultData is null");
        return FacePassGroupManageNative.handleSyncResultData(nativeHandle, syncResultData);
    }

    /**
     * Initialize a local group
     */
    public int initLocalGroup(String groupName) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(TextUtils.isEmpty(groupName)) throw new FacePassException("group name is null");
        // The same name rule as createLocalGroup: 4 to 16 characters from letters, digits,
        // underscore and hyphen, matched against the whole name. Unlike createLocalGroup, this
        // returns the native int rather than a boolean.
        final Pattern pattern = Pattern.compile("^[a-zA-Z0-9_-]{4,16}");
        if(!pattern.matcher(groupName).matches()) throw new FacePassException("group name format invalid");
        return FacePassGroupManageNative.initLocalGroup(nativeHandle, groupName);
    }

    /**
     *ps:The featureData must be 256, 512 or 2048 bytes long.
     */
    public String insertFeature(byte[] featureData, FacePassFeatureAppendInfo info) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(featureData == null)throw new FacePassException("input featureData is null");
        // The length must be exactly 256, 512 or 2048 bytes; for example, a 1024-byte array is
        // rejected.
        if(featureData.length != 256 && featureData.length != 512 &&
                featureData.length != 2048)throw new FacePassException("featureData size is no support");
        // These defaults are sent when info is null: the token stays an empty string, no pixel
        // array is sent and both sizes are 0.
        String faceToken = "";
        Bitmap faceImage = null;
        int[] argb = null;
        int s_w = 0;
        int s_h = 0;
        if(info != null) {
            // info.faceToken is forwarded as is, with no null or emptiness check.
            faceToken = info.faceToken;
            faceImage = info.faceImage;
            // The face image is optional even when info is given. It skips the 50-pixel minimum
            // used elsewhere, so an image of any size, even 1x1, is copied and sent.
            if(faceImage != null) {
                s_w = faceImage.getWidth();
                s_h = faceImage.getHeight();
                argb = new int[s_w * s_h];
                faceImage.getPixels(argb, 0, s_w, 0, 0, s_w, s_h);
            }
        }
        return FacePassGroupManageNative.insertFeature(nativeHandle, featureData, faceToken, argb, s_w, s_h);
    }

    /**
     * 返回人脸活体结果
     */
    public FacePassLivenessResult[] livenessClassify(byte[] trackOptionsB) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(trackOptionsB == null) throw new FacePassException("input message is null!");
        // This overload passes null for the custom track options; the other overload forwards the
        // caller's array, which may itself be null.
        return FacePassNative.livenessClassify(nativeHandle, trackOptionsB, null);
    }

    public FacePassLivenessResult[] livenessClassify(byte[] trackOptionsB, FacePassTrackOptions[] customdeFacePassTrackOptions) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(trackOptionsB == null) throw new FacePassException("input message is null!");
        return FacePassNative.livenessClassify(nativeHandle, trackOptionsB, customdeFacePassTrackOptions);
    }

    public FacePassRecognitionResult[] recognize(String groupName, byte[] trackOptionsB) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(trackOptionsB == null) throw new FacePassException("input message is null!");
        // groupName is not checked, so a null or empty name reaches native code; only
        // trackOptionsB must be non-null. This form returns a flat array.
        return FacePassNative.recognize(nativeHandle, groupName, trackOptionsB, null);
    }

    public FacePassRecognitionResult[] recognize(String groupName, byte[] trackOptionsB, FacePassTrackOptions[] customdeFacePassTrackOptions) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(trackOptionsB == null) throw new FacePassException("input message is null!");
        return FacePassNative.recognize(nativeHandle, groupName, trackOptionsB, customdeFacePassTrackOptions);
    }

    public FacePassRecognitionResult[][] recognize(String groupName, byte[] trackOptionsB, int topK) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(trackOptionsB == null) throw new FacePassException("input message is null!");
        if(topK <= 0) throw new FacePassException("topK should be greater than zero !");
        // With topK, native code returns a two-dimensional array. topK must be 1 or more, and it
        // is checked after trackOptionsB.
        return FacePassNative.recognize(nativeHandle, groupName, trackOptionsB, topK, null);
    }

    public FacePassRecognitionResult[][] recognize(String groupName, byte[] trackOptionsB, int topK, FacePassTrackOptions[] customdeFacePassTrackOptions) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(trackOptionsB == null) throw new FacePassException("input message is null!");
        if(topK <= 0) throw new FacePassException("topK should be greater than zero !");
        return FacePassNative.recognize(nativeHandle, groupName, trackOptionsB, topK, customdeFacePassTrackOptions);
    }

    public FacePassRecognitionResult[][] recognize(FacePassFeature[] inputFF, byte[] trackOptionsB) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(trackOptionsB == null) throw new FacePassException("input message is null!");
        if(inputFF == null)throw new FacePassException("input FacePassFeature is null!");
        // Feature-array form with no group name. trackOptionsB is checked before inputFF, and both
        // must be non-null.
        return FacePassNative.recognize(nativeHandle, inputFF, trackOptionsB, null);
    }

    public FacePassRecognitionResult[][] recognize(FacePassFeature[] inputFF, byte[] trackOptionsB, FacePassTrackOptions[] customdeFacePassTrackOptions) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(trackOptionsB == null) throw new FacePassException("input message is null!");
        if(inputFF == null)throw new FacePassException("input FacePassFeature is null!");
        return FacePassNative.recognize(nativeHandle, inputFF, trackOptionsB, customdeFacePassTrackOptions);
    }

    /**
     * Release handle resources
     */
    public void release() {
        // A second call finds 0 and only logs. Zeroing the field after the native release makes
        // every later instance method throw and stops SyncThread at its next check.
        if(nativeHandle == 0){
            Log.e(DEBUG_TAG, "nativeHandle is null!");
            return;
        }
        FacePassNative.release(nativeHandle);
        nativeHandle = 0;
    }

    /**
     * Reset the native handler state
     */
    public void reset(){
        if(nativeHandle == 0){
            Log.e(DEBUG_TAG, "nativeHandle is null!");
            return;
        }
        // Unlike release, this leaves nativeHandle as is, so the handler can still be called
        // afterwards.
        FacePassNative.reset(nativeHandle);
    }

    /**
     * Search the groupName group for the featureData and return the topK results.
     */
    public FacePassSearchResult[] search(byte[] featureData, String groupName, int topK) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(featureData == null)throw new FacePassException("input featureData is null");
        if(groupName == null)throw new FacePassException("input groupName is null!");
        // topK must be at least 1 and groupName non-null, though it may be empty. Any non-null
        // featureData length is passed on here, without the size rule insertFeature applies.
        if(topK <= 0)throw new FacePassException("input topK is zero or negative number!");
        return FacePassNative.search(nativeHandle, featureData, groupName, topK);
    }

    /**
     * Set the configuration item for the addFace.
     * Throws if the threshold parameters are invalid.
     */
    public boolean setAddFaceConfig(FacePassConfig config) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // Uses isInvalidThresholdParams, which is a different check from the isInvalidParams the
        // constructor applies.
        if(config == null || config.isInvalidThresholdParams())throw new FacePassException("config is invalid!");
        return FacePassNative.setAddFaceConfig(nativeHandle, config);
    }

    /**
     * Set the configuration of the handler.
     * Throws if the threshold parameters are invalid.
     */
    public boolean setConfig(FacePassConfig config) throws FacePassException {
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(config == null || config.isInvalidThresholdParams())throw new FacePassException("config is invalid!");
        return FacePassNative.setConfig(nativeHandle, config);
    }

    /**
     * Set the IR configuration thresholds.
     */
    public boolean setIRConfig(double rgbLowLightThresholdWidth, double rgbLowLightThresholdHeight,
        double irLowLightThresholdWidth, double irLowLightThresholdHeight,
        double eyeThres) throws FacePassException {
        if (nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        // The five doubles go to native code with no range checks in Java.
        return FacePassNative.setIRConfig(nativeHandle, rgbLowLightThresholdWidth,
                        rgbLowLightThresholdHeight,
                        irLowLightThresholdWidth,
                        irLowLightThresholdHeight, eyeThres);
    }

    /**
     * Set the tracking status mark for person of the tracking id.
     */
    public void setMessage(long trackId, int trackStatus) {
        if(nativeHandle == 0){
            Log.e(DEBUG_TAG, "nativeHandle is null!");
            return;
        }
        // Only track states 0, 1 and 2 are forwarded; others, such as 3, are logged and dropped.
        // Both this case and the null-handle case return silently, with no exception.
        if(trackStatus != 0 &&
                trackStatus != 1 &&
                trackStatus != 2) {
            Log.e(DEBUG_TAG,"unsupported trackIdState = "+trackStatus);
            return;
        }
        FacePassNative.setMessage(nativeHandle, trackId, trackStatus);
    }

    /**
     * unbind groupName form FaceToken.
     */
    public boolean unBindGroup(String groupName, byte[] faceToken) throws FacePassException{
        if(nativeHandle == 0) throw new FacePassException("nativeHandle is null!");
        if(TextUtils.isEmpty(groupName)) throw new FacePassException("groupName is empty!");
        if(faceToken == null || faceToken.length == 0) throw new FacePassException("faceToken is null!");
        // Same checks as bindGroup, in the same order.
        return FacePassGroupManageNative.unBindGroup(nativeHandle, groupName, faceToken);
    }

}
