/*
 * Wraps a native face SDK behind a lazily created singleton that holds one engine handle. init
 * fills that handle and the database and detection calls pass it, so init or initEngine must
 * succeed first. The flow is to detect faces in a bitmap or NV21 frame, fetch per-face contexts,
 * then use a context to get a 256-byte template, a liveness value, a pose or a rectangle.
 * Templates are added to, removed from or identified against the database, keyed by an integer id
 * turned into a string. Most native calls run under both the instance monitor and the static lock,
 * so those locked methods never run concurrently with one another.
 */
package app.syvazo;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import app.alerts.AppConfig;

public class FaceEngine {
    public static FaceEngine instance = null;
    /**
     * Zero until init succeeds; native calls receive this value.
     */
    public long handle = 0;
    /**
     * Static, so locked sections are serialized across instances as well.
     */
    public static final Object lock = new Object();

    public static FaceEngine getInstance(){
        if(instance==null){
            instance = new FaceEngine();
        }
        return instance;
    }

    /**
     * Ids are stored as their decimal string, and a native return of 0 means success.
     */
    public boolean removeTemplate(int id){
        //remove from memory
        int res = ZKSyvaZoService.dbDel(handle, String.valueOf(id));
        if(res == 0){
            Log.d("ZK Remove", String.valueOf(id));
            return true;
        }
        return false;
    }

    public boolean addTemplate(int id, byte[] template){
        int ret =ZKSyvaZoService.dbAdd(handle, String.valueOf(id), template);
        if(ret == 0) {
            int photoCount[] = new int[1];
            // The count is fetched only for the log line.
            ZKSyvaZoService.dbCount(handle, photoCount);
            Log.d("ZK Add", String.valueOf(id) + " Total: "+ String.valueOf(photoCount[0])+" ret:"+ret);
            return true;
        }
        Log.d("ZK Add","FAILED "+ ret);
        return false;
    }

    public int initEngine(){
        // Initializes the shared instance's handle and maps success to 0 and failure to 1.
        boolean result = getInstance().init();

        if (result) {
            return 0;
        } else {
            return 1;
        }
    };

    public synchronized IdentifyResult identify(byte[] template){
        IdentifyResult result = null;
        synchronized (lock) {
            byte[] regTemp = new byte[256];
            int[] score = new int[1];
            // Only one candidate slot is requested. The match comes back in regTemp as text.
            int[] maxCount = {1};
            int ret = ZKSyvaZoService.dbIdentify(handle, template, regTemp, score, maxCount, AppConfig.upperBound, 100);
            if (ret == 0) {
                String id = new String(regTemp).split("\t")[0].trim();
                String similarity = new String(regTemp).trim();
                result = new IdentifyResult(similarity, score[0]);
                Log.d("ZK Identify", "ID: " + id);
            } else {
                Log.d("ZK Identify", "ERROR: " + ret + ", score: +" + score[0]);
            }
        }

        return result;
    }
    
    public int clearDatabase(long handle) {
        return ZKSyvaZoService.dbClear(handle);
    }

    public int isMasked(long handle){
        int[] maskStatus = new int[1];

        ZKSyvaZoService.getFaceICaoFeature(handle, 5, maskStatus);

        // Statuses 1 to 4 give 1. Statuses 5, 6 or any other value, including the untouched 0 when
        // the call fails, give 0.
        int mask = 0;
        switch (maskStatus[0]) {
            case 1:
            case 2:
            case 3:
            case 4:
                mask = 1;
                break;
            case 5:
            case 6:
                mask = 0;
        }
        Log.d("isMarkOn", "mask:" + mask);
        return  mask;
    }


    public byte[] extractFromBitmap(Bitmap bitmap){
        byte[] template = null;

        int[] num = new int[1];
        int res = ZKSyvaZoService.detectFacesFromBitmap(handle, bitmap, num);
        // Only the first face's context is used, and a template is extracted only if that context
        // was obtained. When no face is found or the context fetch fails, null is returned.
        if(res == 0 && num[0] > 0){
            long[] faceIDs = new long[num[0]];
            long[] ids = getFaceContexts(1);
            if(ids[0] != -1) template = extractTemplate(ids[0]);
        }

        return template;
    }

    public synchronized byte[] extractTemplate(long faceContext){
        byte[] template = null;
        synchronized (lock) {
            // The buffer is fixed at 256 bytes and its size is passed in tempLen. Any nonzero
            // result returns null.
            template = new byte[256];
            int[] tempLen = new int[1];
            tempLen[0] = 256;
            int extractTmpResult = ZKSyvaZoService.extractTemplate(faceContext, template, tempLen, tempLen);

            if (extractTmpResult == 0) {
                Log.d("extractTemplate", "success");
            } else {
                Log.d("extractTemplate", "failed - " + extractTmpResult);
                template = null;
            }
        }

        return template;
    }

    public boolean init(){

        int result = 0;
        // The SDK writes the new handle into a one-element array. handle changes only on success,
        // so a failed init keeps the previous value.
        long[] hHandle = new long[1];
        result = ZKSyvaZoService.init(hHandle);

        if (result == 0) {
            handle = hHandle[0];


            Log.d("ZK Init", "initFaceSDK: initAlgorithm success,handle=" + handle);

            return true;
        } else {
            Log.d("ZK Init", "initFaceSDK: initAlgorithm failed, " + result);
        }
        return false;

    }

    /**
     * Returns one entry for each index from 0 to num-1, with -1 where a context could not be
     * fetched, so callers must check for -1.
     */
    public synchronized long[] getFaceContexts(int num){

        long[] faceContexts = null;

        synchronized (lock) {
            //Get a batch of processing context of all faces
            faceContexts = new long[num];
            for (int i = 0; i < faceContexts.length; i++) {
                long[] hFace = new long[1];
                int getFaceContextResult = ZKSyvaZoService.getFaceContext(handle, i, hFace);
                if (getFaceContextResult == 0) {
                    faceContexts[i] = hFace[0];
                } else {
                    faceContexts[i] = -1;
                }
            }
        }
        return faceContexts;
    }

    public synchronized int detectFaceCount(byte Nv21[], int width, int height){

        int[] faceCount = new int[1];
        synchronized (lock) {
            int result = ZKSyvaZoService.detectFacesFromNV21(handle,
                    Nv21,
                    width, height,
                    faceCount);

            // A detection error is reported as zero faces, the same as an empty frame.
            if (result != 0) return 0;
        }
        return faceCount[0];
    }

    /**
     * Returns -1 on failure; otherwise returns the SDK's liveness value unchanged.
     */
    public synchronized int getLivenessScore(long faceContext){

        int livenessScore = -1;
        synchronized (lock) {
            //Note: Should use the processing context of the face to get its liveness
            int[] livenessResult = new int[1];
            int getLivenessResult = ZKSyvaZoService.getLiveness(faceContext, livenessResult);
            if (getLivenessResult == 0) {
                livenessScore = livenessResult[0];
            } else {

                Log.e("getLivenessScore", "failed");
                livenessScore = -1;
            }
        }
        return livenessScore;
    }

    /**
     * Returns pitch, roll and yaw in that order, or null if the SDK call fails.
     */
    public synchronized float[] getFacePose(long faceContext){
        float[] positions = new float[3];
        synchronized (lock) {
            //Note: Should use the processing context of the face to get its pose
            float[] pitchPosition = new float[1];
            float[]  rollPosition = new float[1];
            float[]  yawPosition = new float[1];

            int getFacePoseResult = ZKSyvaZoService.getFacePose(faceContext, pitchPosition, rollPosition, yawPosition);
            if (getFacePoseResult == 0) {
                positions[0] = pitchPosition[0];
                positions[1] = rollPosition[0];
                positions[2] = yawPosition[0];
            } else {

                positions = null;
            }
        }
        return positions;
    }

    public synchronized Rect getFaceRect(long faceContext){

        Rect rect = null;
        synchronized (lock) {
            int[] rectArray = new int[8];
            int result = ZKSyvaZoService.getFaceRect(faceContext, rectArray, rectArray.length);
            if (result == 0) {
                // Entries 0 and 1 become left and top, and entries 4 and 5 become right and
                // bottom; the other four are ignored.
                rect = new Rect(rectArray[0], rectArray[1], rectArray[4], rectArray[5]);
            }
        }
        return rect;
    }

    /**
     * Returns the id taken from the part of regTemp before the first tab, with the score passed
     * along, or null on a nonzero result.
     */
    public synchronized IdentifyResult identifyTemplate(byte[] template){
        IdentifyResult result = null;
        synchronized (lock) {
            byte[] regTemp = new byte[256];
            int[] score = new int[1];
            int[] maxCount = {1};
            int ret = ZKSyvaZoService.dbIdentify(handle, template, regTemp, score, maxCount, AppConfig.upperBound, 100);
            if (ret == 0) {
                String id = new String(regTemp).split("\t")[0].trim();
                int idScore = score[0];
                result = new IdentifyResult(id, idScore);
                Log.d("ZK Identify", "ID: " + id +"Score"+ idScore);

            } else {
                Log.d("ZK Identify", "ERROR: " + ret + ", score: +" + score[0]);
            }
        }

        return result;
    }
}
