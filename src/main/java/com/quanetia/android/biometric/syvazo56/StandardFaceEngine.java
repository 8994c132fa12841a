/*
 * Wraps a face SDK handler behind the FaceEngine interface: init loads and decodes the models,
 * builds the recognition and add-face configs and creates the default group, and the detection
 * methods feed an image to the handler, then record one FaceInfo per face under a freshly
 * generated face id. Callers read face ids by detection index through getFaceId, then query
 * rectangle, pose, attributes, liveness or the extracted feature; identify and compareFeatures map
 * such a feature back to the SDK track id and reuse the detection message cached for that track.
 * The per-face maps are shared state that cleanFaceContexts prunes at the start of every detection
 * call, and each is trimmed toward 64 entries as faces are added. Template storage calls (add,
 * delete, clear, identify, count) are serialised by a one-permit semaphore, while detection and
 * per-face queries do not take it. init must succeed before any other call, and release clears
 * everything so that init rebuilds both the config and the handler.
 */
package com.quanetia.android.biometric.syvazo56;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import common.PrefsUtils;
import mcv.facepass.FacePassException;
import mcv.facepass.FacePassHandler;
import mcv.facepass.types.FacePassAgeGenderResult;
import mcv.facepass.types.FacePassCompareResult;
import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassDetectionResult;
import mcv.facepass.types.FacePassExtractFeatureResult;
import mcv.facepass.types.FacePassFace;
import mcv.facepass.types.FacePassFeature;
import mcv.facepass.types.FacePassFeatureAppendInfo;
import mcv.facepass.types.FacePassImage;
import mcv.facepass.types.FacePassLivenessResult;
import mcv.facepass.types.FacePassModel;
import mcv.facepass.types.FacePassPose;
import mcv.facepass.types.FacePassRecognitionResult;

public class StandardFaceEngine implements FaceEngine {

    /**
     * buildFaceToken pads the UTF-8 bytes of "group@name" with zero bytes up to this length before
     * Base64 encoding; for example "g@a" is 3 bytes, becomes 18 bytes, and encodes to 24 Base64
     * characters.
     */
    public static final int MIN_TOKEN_BYTES = 18;
    public static final boolean verboseEnabled = false;
    public static final boolean debugEnabled = false;
    /**
     * Sentinel stored in indexToTrackId for a detection slot that has no FaceInfo; getFaceId
     * throws when it reads this value.
     */
    public static final long INVALID_TRACK_ID = -1L;
    /**
     * faceInfos maps generated face ids to the detection snapshot; lastAccessTimes records, per
     * face id, the last time getFaceId or acquireFaceInfo touched it, which cleanFaceContexts uses
     * for its 5-second expiry; indexToTrackId maps each index of the latest detection to its
     * generated face id.
     */
    public ArrayMap<Long, FaceInfo> faceInfos = new ArrayMap<>();
    public ArrayMap<Long, Long> lastAccessTimes = new ArrayMap<>();
    public ArrayMap<Integer, Long> indexToTrackId = new ArrayMap<>();

    /**
     * Both maps are keyed by the SDK track id held in FaceInfo.faceId, not by the generated face
     * id: featureByTrackId holds a copy of the detection message and tokenByTrackId holds the
     * Base64 form of the feature extracted during that detection, which findTrackId searches to
     * map a caller's feature back to its track.
     */
    public ArrayMap<Long, byte[]> featureByTrackId = new ArrayMap<>();
    public ArrayMap<Long, String> tokenByTrackId = new ArrayMap<>();

    /**
     * Source of generated face ids; it is seeded with the wall clock in milliseconds and
     * incremented by nextFaceId.
     */
    public AtomicLong trackIdCounter = new AtomicLong();
    public FacePassConfig config;
    public FacePassHandler handler;

    /**
     * The DEFAULT values match the brightness limits written in initConfig and initHandler; the
     * RELAXED set is applied only while detect or extractTemplate run and is restored in their
     * finally blocks.
     */
    public static final float DEFAULT_LOW_BRIGHTNESS = 40F;
    public static final float DEFAULT_HIGH_BRIGHTNESS = 210F;
    public static final float DEFAULT_BRIGHTNESS_STD = 80F;
    public static final float RELAXED_LOW_BRIGHTNESS = 30F;
    public static final float RELAXED_HIGH_BRIGHTNESS = 240F;
    public static final float RELAXED_BRIGHTNESS_STD = 240F;
    public static final String GROUP_NAME = "zkliveface";

    /**
     * Cache of groups this instance has created, so ensureGroup calls the handler only once per
     * group; clearAll and release empty it.
     */
    public ArrayMap<String, Boolean> createdGroups = new ArrayMap<>();

    /**
     * Each flag grants one repeat of feedFrame after an empty result, imageRetryAllowed for the
     * byte-image paths and bitmapRetryAllowed for the bitmap path; once used the flag stays false
     * until init sets it again.
     */
    public boolean imageRetryAllowed = true, bitmapRetryAllowed = true;

    /**
     * One permit, so template store operations run one at a time; each acquirer records whether it
     * got the permit and releases only in that case.
     */
    public Semaphore lock = new Semaphore(1);


    /**
     * Seeding with the current time makes the first generated face id a large positive number.
     */
    public StandardFaceEngine() {
        trackIdCounter.set(System.currentTimeMillis());
    }

    /**
     * The add-face threshold is only written when the recognition threshold was written or already
     * matched, because && short-circuits on the first false.
     */
    private boolean setFaceMinThresholds(int faceMinThreshold, int addFaceMinThreshold) {
        return setFaceMinThreshold(faceMinThreshold) && setAddFaceMinThreshold(addFaceMinThreshold);
    }

    /**
     * Reads the handler's current config, changes only the minimum face size, validates it and
     * writes it back; an unchanged value returns true without a write, and a value of zero or
     * less, a null config, invalid parameters or an SDK exception all return false.
     */
    private boolean setFaceMinThreshold(int faceMinThreshold) {
        if (faceMinThreshold <= 0) {
            return false;
        }
        try {
            FacePassConfig faceConfig = handler.getConfig();
            if (faceConfig == null) {
                return false;
            }
            if (faceConfig.faceMinThreshold == faceMinThreshold) {
                return true;
            }
            faceConfig.faceMinThreshold = faceMinThreshold;
            if (faceConfig.isInvalidThresholdParams()) {
                return false;
            }
            return handler.setConfig(faceConfig);
        } catch (FacePassException ex) {
            return false;
        }
    }

    /**
     * Same read, validate and write cycle as setFaceMinThreshold, applied to the handler's
     * separate add-face config.
     */
    private boolean setAddFaceMinThreshold(int faceMinThreshold) {
        if (faceMinThreshold <= 0) {
            return false;
        }
        try {
            FacePassConfig faceConfig = handler.getAddFaceConfig();
            if (faceConfig == null) {
                return false;
            }
            if (faceConfig.faceMinThreshold == faceMinThreshold) {
                return true;
            }
            faceConfig.faceMinThreshold = faceMinThreshold;
            if (faceConfig.isInvalidThresholdParams()) {
                return false;
            }
            return handler.setAddFaceConfig(faceConfig);
        } catch (FacePassException ex) {
            return false;
        }
    }

    /**
     * Reads a system property, doubles its integer value and caps the result at 512; an empty or
     * non-numeric value keeps 100. For example "40" gives 80 and "300" gives 600, which is capped
     * to 512; a negative value yields a negative size, which setFaceMinThreshold then rejects.
     */
    private int getFaceMinThreshold() {
        int faceMinThreshold = 100;
        String str = System.getProperty("ZKSyvaZo.0.1005");
        if (!TextUtils.isEmpty(str)) {
            try {
                int size = Integer.parseInt(str);
                faceMinThreshold = size * 2;
            } catch (NumberFormatException e) {
            }
        }
        if (faceMinThreshold > 512) {
            faceMinThreshold = 512;
        }
        return faceMinThreshold;
    }

    /**
     * Turns a detection result into FaceInfo contexts and returns how many were recorded,
     * replacing the index table of the previous detection. The raw and frame paths pass compress
     * as true, which skips faces whose frame error code is 5; the bitmap path passes a bitmap and
     * false.
     */
    private int collectFaces(FacePassDetectionResult detectionResult, Bitmap image,
                             FacePassImage passImage, boolean compress) {
        FacePassFace[] faces = detectionResult.faceList;
        List<FaceInfo> faceInfoList = new ArrayList<>();
        byte[] existingFeature = null;
        for (int index = 0; index < faces.length; index++) {
            if (compress && faces[index].facePassFeedFrameErrorCode == 5) continue;
            FaceInfo faceInfo = new FaceInfo();
            long faceId = faces[index].trackId;
            faceInfo.faceId = faceId;
            faceInfo.left = faces[index].rect.left;
            faceInfo.right = faces[index].rect.right;
            faceInfo.top = faces[index].rect.top;
            faceInfo.bottom = faces[index].rect.bottom;
            // The feature is extracted once per call, from the bitmap when one is given or else
            // from the SDK image, and the same token is stored for every face of this detection.
            if (existingFeature == null && image != null) {
                existingFeature = extractBitmapFeature(image);
                // Only the bitmap path aborts here; on the image path a failed extraction leaves
                // the feature null, so encodeBase64 stores a null token for the track.
                if (existingFeature == null) return 0;
            } else if (existingFeature == null && passImage != null) {
                existingFeature = extractImageFeature(passImage);
            }
            String token = encodeBase64(existingFeature);
            tokenByTrackId.put(faceId, token);

            // The detection message is one array for the whole result; Arrays.copyOf gives each
            // track its own copy so later changes to the result do not reach the cache.
            byte[] newMessage = detectionResult.message;
            if (newMessage != null && newMessage.length != 0) {
                byte[] oldMessage = featureByTrackId.remove(faceId);
                featureByTrackId.put(faceId, Arrays.copyOf(detectionResult.message, detectionResult.message.length));
            } else {
                featureByTrackId.put(faceId, null);
            }
            // score holds the SDK blur value and quality holds the smile value; getFaceAttribute
            // turns score into a 0 to 100 figure and returns quality truncated.
            faceInfo.score = faces[index].blur;
            faceInfo.quality = faces[index].smile;
            if (faces[index].pose != null) {
                faceInfo.roll = faces[index].pose.roll;
                faceInfo.pitch = faces[index].pose.pitch;
                faceInfo.yaw = faces[index].pose.yaw;
            }
            if (faces[index].rcAttr != null) {
                // The attribute enum ordinals are copied as they stand; the gender field is then
                // folded so that ordinals 1 to 4 become 1 and every other ordinal becomes 0.
                faceInfo.age = faces[index].rcAttr.respiratorType.ordinal();
                faceInfo.gender = faces[index].rcAttr.glassesType.ordinal();
                if (faceInfo.gender == 1 || faceInfo.gender == 2 || faceInfo.gender == 3 || faceInfo.gender == 4) {
                    faceInfo.gender = 1;
                } else {
                    faceInfo.gender = 0;
                }
                faceInfo.smileLevel = faces[index].rcAttr.beardType.ordinal();
                faceInfo.mouthState = faces[index].rcAttr.hairType.ordinal();
                faceInfo.occluded = faces[index].rcAttr.skinColorType.ordinal();
                faceInfo.blurLevel = faces[index].rcAttr.hatType.ordinal();
            }
            faceInfoList.add(faceInfo);
        }
        // With no faces kept the index table is emptied, so getFaceId rejects every index until
        // the next successful detection.
        if (faceInfoList.isEmpty()) {
            indexToTrackId.clear();
            return 0;
        }
        FaceInfo[] infos = faceInfoList.toArray(new FaceInfo[0]);
        faceInfoList.clear();
        indexToTrackId.clear();
        // Slots keep their list order, so index i of this detection maps to the i-th kept face;
        // each gets a new id from nextFaceId, and a null slot would map to INVALID_TRACK_ID.
        for (int i = 0; i < infos.length; i++) {
            FaceInfo info = infos[i];
            if (info == null) {
                indexToTrackId.put(i, INVALID_TRACK_ID);
            } else {
                long faceId = nextFaceId();
                this.faceInfos.put(faceId, info);
                this.indexToTrackId.put(i, faceId);
            }
        }
        // Keep at most 64 contexts per map, dropping the oldest key
        if (this.faceInfos.size() > 64) {
            // Sorting ascending and removing keys[0] drops the smallest generated face id, which
            // is the earliest one issued; only one key is removed per call.
            Long[] keys = this.faceInfos.keySet().toArray(new Long[0]);
            Arrays.sort(keys);
            Long key = keys[0];
            lastAccessTimes.remove(key);
            FaceInfo info = this.faceInfos.remove(key);
        }

        if (this.featureByTrackId.size() > 64) {
            // Track ids come from the SDK, so the smallest track id is the one dropped from the
            // message cache.
            Long[] keys = this.featureByTrackId.keySet().toArray(new Long[0]);
            Arrays.sort(keys);
            Long key = keys[0];
            byte[] obsoleteFeature = this.featureByTrackId.remove(key);
        }

        if (this.tokenByTrackId.size() > 64) {
            Long[] keys = this.tokenByTrackId.keySet().toArray(new Long[0]);
            Arrays.sort(keys);
            Long key = keys[0];
            String obsoleteToken = this.tokenByTrackId.remove(key);
        }
        return infos.length;
    }

    /**
     * Reverses buildFaceToken: decodes the Base64 bytes, reads them as UTF-8, trims away the zero
     * padding (trim strips characters at or below a space) and returns the text after the first
     * '@'. For example the token for "grp@alice" decodes to "grp@alice" plus nine zero characters,
     * trims to "grp@alice" and yields "alice"; no '@', or '@' as the last character, gives null.
     */
    private String parseTemplateName(byte[] token) {
        if (token == null || token.length == 0) {
            return null;
        }
        try {
            String tokenStr = new String(Base64.decode(token, Base64.NO_WRAP), "UTF-8").trim();
            if (TextUtils.isEmpty(tokenStr)) {
                return null;
            }
            int pos = tokenStr.indexOf("@");
            if (pos != -1 && pos + 1 < tokenStr.length()) {
                return tokenStr.substring(pos + 1);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Treats a null result or missing detail as failure, state 0 as success and any state other
     * than 0 or 1 as failure; for state 1 the error codes decide.
     */
    private boolean isRecognitionFailed(FacePassRecognitionResult result) {
        if (result == null || result.detail == null) {
            return true;
        }
        switch (result.recognitionState) {
            case 0:
                return false;
            case 1:
                // Failed only when both the search and the liveness report an error
                if (result.searchErrorCode != 1 && result.searchErrorCode != 0
                        && result.livenessErrorCode != 0
                        && result.livenessErrorCode != 2) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Used to turn the Base64 token bytes into the string form that the SDK append info takes;
     * empty or null input gives null.
     */
    private String decodeUtf8(byte[] token) {
        if (token == null || token.length == 0) {
            return null;
        }
        try {
            String tokenStr = new String(token, "UTF-8");
            return tokenStr;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * If incrementing wraps past Long.MAX_VALUE into zero or below, the counter is reseeded from
     * the clock so ids stay positive; the returned value is read after that check.
     */
    private long nextFaceId() {
        if (trackIdCounter.incrementAndGet() <= 0) {
            trackIdCounter.set(System.currentTimeMillis());
        }
        return trackIdCounter.get();
    }


    /**
     * Returns the UTF-8 bytes of the name, or null for a null name or an encoding failure.
     */
    private byte[] encodeUtf8(String templateName) {
        if (templateName == null) {
            return null;
        }
        try {
            return templateName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encodes the feature to Base64 and scans tokenByTrackId from the last index down, returning
     * the key of the first equal token; when several tracks hold the same token, the map's index
     * order decides which one is found. A null or empty feature gives null.
     */
    private Long findTrackId(byte[] feature) {
        String faceToken = encodeBase64(feature);
        if (faceToken == null) {
            return null;
        }
        Long found = null;
        for (int i = tokenByTrackId.size() - 1; i >= 0; --i) {
            if (faceToken.equals(tokenByTrackId.valueAt(i))) {
                found = tokenByTrackId.keyAt(i);
                if (found != null) {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Inverse of encodeBase64 for the tokens kept in tokenByTrackId; a null token gives null.
     */
    private byte[] decodeBase64(String faceToken) {
        if (faceToken == null) {
            return null;
        }
        return Base64.decode(faceToken, Base64.NO_WRAP);
    }

    /**
     * Maps a feature returned by getFaceFeature to its track and returns that track's cached
     * detection message; null when the feature matches no cached token or the stored message is
     * null.
     */
    private byte[] getTrackMessage(byte[] feature) {
        Long trackId = findTrackId(feature);
        if (trackId == null) {
            return null;
        }
        return featureByTrackId.get(trackId);
    }

    /**
     * First drops every face from the latest detection that was not fetched through getFaceId (or
     * otherwise touched) since then, then drops any context idle for more than 5000 ms. The time
     * difference is taken as an absolute value, so a clock that moved backwards also expires
     * entries; for example a face last touched at t is removed by a call at t + 6000. The message
     * and token caches are left for the 64-entry trim in collectFaces.
     */
    private void cleanFaceContexts() {
        int indexSize = indexToTrackId.size();
        if (indexSize > 0) {
            for (int i = 0; i < indexSize; ++i) {
                // An INVALID_TRACK_ID slot is never a key in these maps, so its removal below
                // changes nothing.
                long track = indexToTrackId.valueAt(i);
                if (lastAccessTimes.containsKey(track) && faceInfos.containsKey(track)) {
                    continue;
                }
                FaceInfo info = faceInfos.remove(track);
                lastAccessTimes.remove(track);
            }
            indexToTrackId.clear();
        }
        if (!lastAccessTimes.isEmpty()) {
            long currentTime = System.currentTimeMillis();
            Iterator<Map.Entry<Long, Long>> iterator = lastAccessTimes.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, Long> next = iterator.next();
                Long lastAccessTime = next.getValue();
                if (lastAccessTime != null && Math.abs(lastAccessTime - currentTime) > 5000) {
                    long track = next.getKey();
                    iterator.remove();
                    FaceInfo obsolete = faceInfos.remove(track);
                }
            }
        }
    }

    /**
     * A group missing from the cache is created through the handler; if that throws, the error is
     * only printed and the group stays uncached, so the next call tries again.
     */
    private void ensureGroup(String groupName) {
        if (createdGroups.containsKey(groupName)) {
            return;
        }
        try {
            handler.createLocalGroup(groupName);
            createdGroups.put(groupName, true);
        } catch (FacePassException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the stored face token for a template as Base64 (no line wraps) of "group@name" in
     * UTF-8, zero-padded to MIN_TOKEN_BYTES; a null group or name gives null. addGroupTemplate,
     * deleteGroupTemplate and parseTemplateName all depend on this exact layout.
     */
    private byte[] buildFaceToken(String groupName, String templateName) {
        if (groupName == null || templateName == null) {
            return null;
        }
        String key = PrefsUtils.concat(groupName, "@", templateName);
        byte[] bytes = null;
        try {
            bytes = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
            return null;
        }
        if (bytes.length < MIN_TOKEN_BYTES) {
            bytes = Arrays.copyOf(bytes, MIN_TOKEN_BYTES);
        }
        return Base64.encode(bytes, Base64.NO_WRAP);
    }

    /**
     * Never returns null: an unknown face id throws IllegalArgumentException. Each successful
     * lookup refreshes the access time, which keeps the face alive under the 5-second expiry in
     * cleanFaceContexts.
     */
    private FaceInfo acquireFaceInfo(long faceId) {
        FaceInfo result = faceInfos.get(faceId);
        if (result == null) {
            throw new IllegalArgumentException("Invalid face context");
        }
        lastAccessTimes.put(faceId, System.currentTimeMillis());
        return result;
    }

    /**
     * Null or empty input gives null, so a failed feature extraction stores a null token rather
     * than an empty string.
     */
    private String encodeBase64(byte[] feature) {
        if (feature == null || feature.length == 0) {
            return null;
        }
        return Base64.encodeToString(feature, Base64.NO_WRAP);
    }

    /**
     * Returns false only when the handler throws; on success the default group is also recorded in
     * the cache.
     */
    private boolean createDefaultGroup() {
        boolean result;
        try {
            result = true;
            handler.createLocalGroup(GROUP_NAME);
            createdGroups.put(GROUP_NAME, true);
        } catch (FacePassException ex) {
            return false;
        }
        return result;
    }

    /**
     * Sets the handler's message for this track to 0; the per-face methods call it once they have
     * used the cached message of a track.
     */
    private void releaseMessage(long trackId) {
        handler.setMessage(trackId, 0);
    }

    /**
     * Runs once per config lifetime: a non-null config returns immediately. It removes older model
     * files, then loads nine models, each of which must be present; any missing one returns false
     * and leaves config null, so init reports -103.
     */
    private boolean initConfig(Context context) {
        if (config != null) {
            return true;
        }
        FaceAuthHelper.removeModel(context, "zkliveface.detect.1.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.pose.1.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.blur.1.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.feature.1.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.liveness.1.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.age_gender.1.0.0.bin");

        FaceAuthHelper.removeModel(context, "zkliveface.detect.2.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.detect_rect.2.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.landmark.2.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.mouth.2.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.occlusion.2.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.pose_blur.2.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.feature.2.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.liveness.2.0.0.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.age_gender.2.0.0.bin");

        FaceAuthHelper.removeModel(context, "zkliveface.detect.2.0.1.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.detect_rect.2.0.1.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.landmark.2.0.1.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.mouth.2.0.1.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.occlusion.2.0.1.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.pose_blur.2.0.1.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.feature.2.0.1.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.liveness.2.0.1.bin");
        FaceAuthHelper.removeModel(context, "zkliveface.age_gender.2.0.1.bin");

        FacePassConfig faceConfig = new FacePassConfig();

        faceConfig.poseBlurModel = loadModel(context, "zkliveface.pose_blur.2.0.2.bin",
                "attr.pose_blur.align.av200.190630.bin");
        if (faceConfig.poseBlurModel == null) {
            return false;
        }
        faceConfig.livenessModel = loadModel(context, "zkliveface.liveness.2.0.2.bin", "liveness.CPU.rgb.int8.E.bin");
        if (faceConfig.livenessModel == null) {
            return false;
        }
        faceConfig.searchModel = loadModel(context, "zkliveface.feature.2.0.2.bin", "feat2.arm.H.v1.0_1core.bin");
        if (faceConfig.searchModel == null) {
            return false;
        }
        faceConfig.detectModel = loadModel(context, "zkliveface.detect.2.0.2.bin", "detector.arm.E.bin");
        if (faceConfig.detectModel == null) {
            return false;
        }
        faceConfig.detectRectModel = loadModel(context, "zkliveface.detect_rect.2.0.2.bin", "detector_rect.arm.E.bin");
        if (faceConfig.detectRectModel == null) {
            return false;
        }
        faceConfig.landmarkModel = loadModel(context, "zkliveface.landmark.2.0.2.bin", "pf.lmk.arm.D.bin");
        if (faceConfig.landmarkModel == null) {
            return false;
        }
        faceConfig.ageGenderModel = loadModel(context, "zkliveface.age_gender.2.0.2.bin", "attr.age_gender.surveillance.nnie.av200.0.1.0.190630.bin");
        if (faceConfig.ageGenderModel == null) {
            return false;
        }
        faceConfig.rcAttributeModel = loadModel(context, "zkliveface.rc_attr.2.0.2.bin", "attr.RC.gray.12M.arm.200229.bin");
        if (faceConfig.rcAttributeModel == null) {
            return false;
        }
        faceConfig.occlusionFilterModel = loadModel(context, "zkliveface.occlusion.2.0.2.bin", "occlusion.all_attr_configurable.occ.190816.bin");
        if (faceConfig.occlusionFilterModel == null) {
            return false;
        }

        faceConfig.rcAttributeEnabled = true;
        faceConfig.searchThreshold = 60;
        faceConfig.livenessThreshold = 50;
        faceConfig.livenessEnabled = true;
        faceConfig.rgbIrLivenessEnabled = false;
        faceConfig.ageGenderEnabled = true;

        // The minimum face size comes from a system property (default 100) and the brightness
        // limits equal the DEFAULT constants, which is what restoreFaceMinThreshold and
        // useDefaultBrightness put back after a detection sweep.
        int faceMinThreshold = getFaceMinThreshold();
        faceConfig.faceMinThreshold = faceMinThreshold;
        faceConfig.poseThreshold = new FacePassPose(90f, 90f, 90f);

        faceConfig.blurThreshold = 0.85F;
        faceConfig.lowBrightnessThreshold = 40F;
        faceConfig.highBrightnessThreshold = 210F;
        faceConfig.brightnessSTDThreshold = 80F;
        faceConfig.retryCount = 2;

        faceConfig.occlusionFilterEnabled = false;
        faceConfig.smileEnabled = false;

        // Read from a system property whose absence means false.
        faceConfig.maxFaceEnabled = isMaxFaceEnabled();

        faceConfig.detectMode = 0;
        // The SDK file root is the app's external Downloads directory, so init needs that storage
        // location to be resolvable.
        faceConfig.fileRootPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        config = faceConfig;
        return true;
    }

    /**
     * Reads the asset file, decodes it through FaceAuthHelper and wraps the decoded bytes with the
     * model name the SDK expects.
     */
    private FacePassModel loadModel(Context context, String assetName, String modelName) {
        byte[] models = FaceAuthHelper.readAsset(context, assetName);
        byte[] model = FaceAuthHelper.decodeModel(models);
        return new FacePassModel(model, modelName);
    }

    /**
     * Does nothing once a handler exists. It re-initialises the SDK when it is authorised but not
     * available, builds the handler from config, then installs a separate add-face config with a
     * tighter pose limit, a minimum face size of 100 and max-face enabled. The field is assigned
     * only after those calls succeed, so an exception leaves handler null and init can retry.
     */
    private boolean initHandler(Context context) {
        if (handler != null) {
            return true;
        }
        try {
            boolean result1 = FacePassHandler.isAuthorized();
            boolean result2 = FacePassHandler.isAvailable();
            SyvaZoConfig.debug("isAuthorized:" + result1);
            SyvaZoConfig.debug("isAvailable:" + result2);
            if (result1 && !result2) {
                FacePassHandler.initSDK(context);
            }
            FacePassHandler faceHandler = new FacePassHandler(config);
            FacePassConfig addConfig = new FacePassConfig();
            addConfig.poseThreshold = new FacePassPose(30.0f, 35f, 30f);
            addConfig.rcAttributeEnabled = false;
            addConfig.faceMinThreshold = 100;
            addConfig.blurThreshold = 0.85f;
            addConfig.rgbIrLivenessEnabled = false;
            addConfig.lowBrightnessThreshold = 40f;
            addConfig.highBrightnessThreshold = 210f;
            addConfig.brightnessSTDThreshold = 80f;
            addConfig.maxFaceEnabled = true;
            faceHandler.setAddFaceConfig(addConfig);
            this.handler = faceHandler;
        } catch (FacePassException ex) {
            ex.printStackTrace();
            SyvaZoConfig.error("Initialize face handler throw exception:" + ex.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * The property value is parsed with Boolean.parseBoolean, so anything other than "true"
     * (ignoring case) means false.
     */
    private boolean isMaxFaceEnabled() {
        String value = System.getProperty("ZKSyvaZo.0.2012", String.valueOf(false));
        boolean result = Boolean.parseBoolean(value);
        return result;
    }

    /**
     * Returns 0 on success or an error code for the first failing step, in this order: SDK not
     * available -101, config -103, handler -104, default group -102. The handler gets three
     * attempts 50 ms apart (3, 2, 1 and then the loop breaks at 0); an interrupted sleep is
     * printed and the loop continues. Existing local groups are then initialised and both retry
     * flags re-armed.
     */
    @Override
    public int init(Context context) {
        FacePassHandler.initSDK(context);
        SyvaZoConfig.info("Ver:" + FacePassHandler.getVersion());

        boolean available = FacePassHandler.isAvailable();
        SyvaZoConfig.info("Is available:" + available);
        if (!available) {
            return -101;
        }
        if (!initConfig(context)) {
            SyvaZoConfig.error("Failed to initialize face config!");
            return -103;
        }
        int retryCount = 3;
        while (!initHandler(context)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (--retryCount <= 0) {
                break;
            }
        }
        if (handler == null) {
            SyvaZoConfig.error("Failed to initialize face handler!");
            return -104;
        }
        if (!createDefaultGroup()) {
            SyvaZoConfig.error("Failed to create face container!");
            return -102;
        }
        initLocalGroups();
        imageRetryAllowed = true;
        bitmapRetryAllowed = true;
        return 0;
    }

    /**
     * Detects faces in a bitmap at several scales under relaxed brightness limits and returns the
     * count from the first scale that finds any. After the full-size sweep, widths over 240 try
     * half then quarter width, widths up to 102 try double width, and widths from 103 to 240 get
     * no second scale; a 640-pixel image is tried at 640, 320 and 160. Every scaled copy is
     * recycled, and the finally block restores default brightness and both minimum face sizes even
     * when an exception returns 0.
     */
    @Override
    public int detect(Bitmap image) {
        cleanFaceContexts();
        try {
            useRelaxedBrightness();
            int result = scanBitmap(image);
            if (result > 0) {
                return result;
            }
            int width = image.getWidth();
            if (width > 240) {
                Bitmap resized = ImageUtils.scaleToWidth(image, (int) (width / 2.0f));
                if (resized != null) {
                    result = scanBitmap(resized);
                    if (!resized.isRecycled()) {
                        resized.recycle();
                    }
                    if (result > 0) {
                        return result;
                    }
                }
                resized = ImageUtils.scaleToWidth(image, (int) (width / 4.0f));
                if (resized != null) {
                    result = scanBitmap(resized);
                    if (!resized.isRecycled()) {
                        resized.recycle();
                    }
                    return result > 0 ? result : 0;
                } else {
                    return 0;
                }
            } else if (width <= 102) {
                Bitmap resized = ImageUtils.scaleToWidth(image, (int) (width * 2.0f));
                if (resized != null) {
                    result = scanBitmap(resized);
                    if (!resized.isRecycled()) {
                        resized.recycle();
                    }
                    return result > 0 ? result : 0;
                } else {
                    return 0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            useDefaultBrightness();
            restoreFaceMinThreshold();
        }
        return 0;
    }

    // Tries decreasing, then increasing minimum face sizes derived from the bitmap width
    private int scanBitmap(Bitmap bitmap) {
        // For width 800, lastEdge is 100 and the sizes tried are 400, 300, 200, 100, then 500,
        // 600, 700, 800. For width 100, lastEdge is 12 and the sizes are 48, 36, 24, 12, then 60,
        // 72, 84, 96; the floor of 20 applies only to the first size of each sweep.
        int lastEdge = bitmap.getWidth() / 8;
        int maxEdge = lastEdge * 8;
        int edgeSize = lastEdge * 4;
        if (edgeSize < 20) {
            edgeSize = 20;
        }
        do {
            final int count = detectBitmap(bitmap, edgeSize);
            if (count > 0) {
                return count;
            }
            edgeSize -= lastEdge;
        } while (edgeSize > 0);
        edgeSize = lastEdge * 5;
        if (edgeSize < 20) {
            edgeSize = 20;
        }
        do {
            final int count = detectBitmap(bitmap, edgeSize);
            if (count > 0) {
                return count;
            }
            edgeSize += lastEdge;
        } while (edgeSize <= maxEdge);
        return 0;
    }

    /**
     * Puts back the property-derived recognition size and the add-face size of 100 that
     * initHandler set.
     */
    private void restoreFaceMinThreshold() {
        setFaceMinThresholds(getFaceMinThreshold(), 100);
    }

    /**
     * Both helpers write the same three limits to the recognition config and to the add-face
     * config.
     */
    private void useRelaxedBrightness() {
        setBrightnessThresholds(RELAXED_LOW_BRIGHTNESS, RELAXED_HIGH_BRIGHTNESS, RELAXED_BRIGHTNESS_STD);
    }

    private void useDefaultBrightness() {
        setBrightnessThresholds(DEFAULT_LOW_BRIGHTNESS, DEFAULT_HIGH_BRIGHTNESS, DEFAULT_BRIGHTNESS_STD);
    }

    /**
     * Asks the handler for the groups it already stores and initialises each one; a failure on one
     * group is printed and the loop moves to the next. These groups are not added to
     * createdGroups.
     */
    private void initLocalGroups() {
        String[] groups = null;
        try {
            groups = handler.getLocalGroups();
        } catch (FacePassException e) {
            e.printStackTrace();
        }
        if (groups == null || groups.length == 0) {
            return;
        }
        for (String group : groups) {
            try {
                int initialized = handler.initLocalGroup(group);
                SyvaZoConfig.info("Init group " + group + ":" + initialized);
            } catch (FacePassException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts the bitmap to RGB bytes and feeds it once with both minimum face sizes set to the
     * caller's value; those sizes stay in the configs after return until detect or extractTemplate
     * restores them. An empty result gets one repeat per init, a result without a message releases
     * every track's message and returns 0, and an SDK exception also returns 0.
     */
    @Override
    public int detectFrame(Bitmap bitmap, int faceMinThreshold) {
        cleanFaceContexts();
        try {
            setFaceMinThresholds(faceMinThreshold, faceMinThreshold);
            FacePassImage image = new FacePassImage(ImageUtils.toRgbBytes(bitmap),
                    bitmap.getWidth(), bitmap.getHeight(), 0,
                    2);
            FacePassDetectionResult detectionResult = handler.feedFrame(image);
            if (detectionResult == null
                    || detectionResult.faceList == null
                    || detectionResult.faceList.length == 0) {
                if (!imageRetryAllowed) {
                    return 0;
                }
                imageRetryAllowed = false;
                detectionResult = handler.feedFrame(image);
                if (detectionResult == null
                        || detectionResult.faceList == null
                        || detectionResult.faceList.length == 0) {
                    return 0;
                }
            }
            if (detectionResult.message == null
                    || detectionResult.message.length == 0) {
                releaseMessages(detectionResult.faceList);
                return 0;
            }
            // compress is true here, so faces with frame error code 5 are not recorded; if none
            // are kept, the messages of all detected tracks are released.
            final int result = collectFaces(detectionResult, null, image, true);
            if (result == 0) {
                releaseMessages(detectionResult.faceList);
            }
            return result;
        } catch (FacePassException ex) {
        }
        return 0;
    }

    /**
     * Same flow as detectFrame for caller-supplied image bytes and dimensions, with the same
     * lasting change to both minimum face sizes.
     */
    @Override
    public int detectRaw(byte[] data, int width, int height, int faceMinThreshold) {
        cleanFaceContexts();
        try {
            setFaceMinThresholds(faceMinThreshold, faceMinThreshold);
            FacePassImage image = new FacePassImage(data, width, height, 0, 0);
            FacePassDetectionResult detectionResult = handler.feedFrame(image);
            if (detectionResult == null
                    || detectionResult.faceList == null
                    || detectionResult.faceList.length == 0) {
                if (!imageRetryAllowed) {
                    return 0;
                }
                imageRetryAllowed = false;
                detectionResult = handler.feedFrame(image);
                if (detectionResult == null
                        || detectionResult.faceList == null
                        || detectionResult.faceList.length == 0) {
                    return 0;
                }
            }
            if (detectionResult.message == null
                    || detectionResult.message.length == 0) {
                releaseMessages(detectionResult.faceList);
                return 0;
            }
            final int result = collectFaces(detectionResult, null, image, true);
            if (result == 0) {
                releaseMessages(detectionResult.faceList);
            }
            return result;
        } catch (FacePassException ex) {
        }
        return 0;
    }

    /**
     * Returns 0 at once when the size cannot be applied, for example when it is invalid for the
     * config, which lets scanBitmap move on to its next size. Otherwise it follows the detectFrame
     * flow on the bitmap, with its own one-time retry flag and without the error-code filter.
     */
    private int detectBitmap(Bitmap bitmap, int faceMinThreshold) {
        if (!setFaceMinThresholds(faceMinThreshold, faceMinThreshold)) {
            return 0;
        }
        try {
            FacePassDetectionResult detectionResult = handler.feedFrame(bitmap, 0);
            if (detectionResult == null
                    || detectionResult.faceList == null
                    || detectionResult.faceList.length == 0) {
                if (!bitmapRetryAllowed) {
                    return 0;
                }
                bitmapRetryAllowed = false;
                detectionResult = handler.feedFrame(bitmap, 0);
                if (detectionResult == null
                        || detectionResult.faceList == null
                        || detectionResult.faceList.length == 0) {
                    return 0;
                }
            }
            if (detectionResult.message == null
                    || detectionResult.message.length == 0) {
                releaseMessages(detectionResult.faceList);
                return 0;
            }
            final int result = collectFaces(detectionResult, bitmap, null, false);
            if (result == 0) {
                releaseMessages(detectionResult.faceList);
            }
            return result;
        } catch (FacePassException ex) {
        }
        return 0;
    }

    /**
     * Returns the SDK feature only when the result code is 0 and the data is non-empty; any other
     * outcome, including an SDK exception, gives null.
     */
    private byte[] extractImageFeature(FacePassImage image) {
        if (image == null) {
            return null;
        }
        try {
            FacePassExtractFeatureResult extractResult = handler.extractFeature(image);
            if (extractResult != null && extractResult.result == 0) {
                byte[] featureData = extractResult.featureData;
                if (featureData != null && featureData.length != 0) {
                    return featureData;
                }
            }
        } catch (FacePassException ex) {
        }
        return null;
    }

    /**
     * Bitmap variant with the same rules; collectFaces aborts the bitmap path when this returns
     * null.
     */
    private byte[] extractBitmapFeature(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            FacePassExtractFeatureResult extractResult = handler.extractFeature(bitmap);
            if (extractResult != null && extractResult.result == 0) {
                byte[] featureData = extractResult.featureData;
                if (featureData != null && featureData.length != 0) {
                    return featureData;
                }
            }
        } catch (FacePassException ex) {
        }
        return null;
    }

    /**
     * Builds the rectangle from the stored detection coordinates and refreshes the face's access
     * time; an unknown id throws.
     */
    @Override
    public Rect getFaceRect(long faceId) {
        FaceInfo faceInfo = acquireFaceInfo(faceId);
        if (faceInfo == null) {
            return null;
        }
        return new Rect(faceInfo.left, faceInfo.top, faceInfo.right,
                faceInfo.bottom);
    }

    /**
     * Codes 0 and 1 query the handler with the track's cached detection message and use the result
     * whose track id matches: 0 returns the age truncated, 1 returns 1 when the SDK gender is 0
     * and 0 otherwise. Code 2 returns 100 minus blur times 100, so blur 0.25 gives 75. Codes 4 to
     * 10 return the stored attributes, and any other code, a missing message, no matching result
     * or an exception gives 0.
     */
    @Override
    public int getFaceAttribute(long faceId, int attribute) {
        FaceInfo faceInfo = acquireFaceInfo(faceId);
        if (faceInfo == null) {
            return 0;
        }
        byte[] existingFeature;
        FacePassAgeGenderResult[] ageGenders;
        switch (attribute) {
            case 1:
                existingFeature = featureByTrackId.get(faceInfo.faceId);
                if (existingFeature == null || existingFeature.length == 0) {
                    break;
                }
                try {
                    ageGenders = handler.getAgeGender(existingFeature);
                    if (ageGenders == null || ageGenders.length == 0) {
                        break;
                    }
                    for (FacePassAgeGenderResult result : ageGenders) {
                        if (result.trackId != faceInfo.faceId) {
                            continue;
                        }
                        return result.gender == 0 ? 1 : 0;
                    }
                } catch (Exception e) {
                }
                break;
            case 2:
                return (int) (100f - faceInfo.score * 100f);
            case 4:
                return faceInfo.gender;
            case 6:
                return faceInfo.blurLevel;
            case 7:
                return faceInfo.smileLevel;
            case 8:
                return faceInfo.mouthState;
            case 9:
                return faceInfo.occluded;
            case 10:
                return (int) faceInfo.quality;
            case 5:
                return faceInfo.age;
            case 0:
                existingFeature = featureByTrackId.get(faceInfo.faceId);
                if (existingFeature == null || existingFeature.length == 0) {
                    break;
                }
                try {
                    ageGenders = handler.getAgeGender(existingFeature);
                    if (ageGenders == null || ageGenders.length == 0) {
                        break;
                    }
                    for (FacePassAgeGenderResult result : ageGenders) {
                        if (result.trackId == faceInfo.faceId) {
                            return (int) result.age;
                        }
                    }
                } catch (Exception e) {
                }
                break;
        }
        return 0;
    }

    /**
     * Sets the message of every detected track to 0; used when a detection yields no usable
     * contexts. A null array is ignored.
     */
    private void releaseMessages(FacePassFace[] faces) {
        if (faces == null) {
            return;
        }
        for (FacePassFace face : faces) {
            handler.setMessage(face.trackId, 0);
        }
    }

    /**
     * Updates the recognition config and then the add-face config, skipping a write when all three
     * values already match. A return in the first block (null config, values already equal, or
     * invalid parameters) exits the method, so the add-face config is then left as it was; an
     * exception in the first block falls through to the second.
     */
    private void setBrightnessThresholds(float lowThreshold, float highThreshold,
                                         float brightnessThreshold) {
        try {
            FacePassConfig faceConfig = handler.getConfig();
            if (faceConfig == null) return;
            if (faceConfig.lowBrightnessThreshold == lowThreshold
                    && faceConfig.highBrightnessThreshold == highThreshold
                    && faceConfig.brightnessSTDThreshold == brightnessThreshold) {
                return;
            }
            faceConfig.lowBrightnessThreshold = lowThreshold;
            faceConfig.highBrightnessThreshold = highThreshold;
            faceConfig.brightnessSTDThreshold = brightnessThreshold;
            if (faceConfig.isInvalidThresholdParams()) return;
            handler.setConfig(faceConfig);
        } catch (FacePassException ex) {
        }
        try {
            FacePassConfig faceConfig = handler.getAddFaceConfig();
            if (faceConfig == null) return;
            if (faceConfig.lowBrightnessThreshold == lowThreshold
                    && faceConfig.highBrightnessThreshold == highThreshold
                    && faceConfig.brightnessSTDThreshold == brightnessThreshold) {
                return;
            }
            faceConfig.lowBrightnessThreshold = lowThreshold;
            faceConfig.highBrightnessThreshold = highThreshold;
            faceConfig.brightnessSTDThreshold = brightnessThreshold;
            if (faceConfig.isInvalidThresholdParams()) return;
            handler.setAddFaceConfig(faceConfig);
        } catch (FacePassException ex) {
        }

    }

    /**
     * Clears only the default group.
     */
    @Override
    public boolean clearTemplates() {
        return clearGroupTemplates(GROUP_NAME);
    }

    /**
     * The access time is removed before the lookup, so an unknown id still throws; for a known
     * face the context is dropped and the message of its SDK track is set to 0.
     */
    @Override
    public void releaseFace(long faceId) {
        lastAccessTimes.remove(faceId);
        FaceInfo faceInfo = faceInfos.remove(faceId);
        if (faceInfo == null) {
            throw new IllegalArgumentException("Invalid face context");
        }
        releaseMessage(faceInfo.faceId);
    }

    /**
     * Disables both retries, empties every cache including the group cache, then resets and
     * releases the handler. Nulling handler and config makes the next init reload the models and
     * build a new handler.
     */
    @Override
    public void release() {
        imageRetryAllowed = false;
        bitmapRetryAllowed = false;
        int faceCount = faceInfos.size();
        for (int i = 0; i < faceCount; ++i) {
            FaceInfo faceInfo = faceInfos.valueAt(i);
        }
        int featureCount = featureByTrackId.size();
        for (int i = 0; i < featureCount; ++i) {
            byte[] feature = featureByTrackId.valueAt(i);
        }
        int tokenCount = tokenByTrackId.size();
        for (int i = 0; i < tokenCount; i++) {
            String faceToken = tokenByTrackId.valueAt(i);
        }
        faceInfos.clear();
        lastAccessTimes.clear();
        indexToTrackId.clear();
        featureByTrackId.clear();
        tokenByTrackId.clear();
        createdGroups.clear();
        if (handler != null) {
            handler.reset();
            handler.release();
            handler = null;
        }
        config = null;
    }

    /**
     * Returns the SDK comparison score truncated to an int, or 0 when the result is null or the
     * SDK throws.
     */
    @Override
    public int compare(Bitmap registerImage, Bitmap recognitionImage) {
        try {
            FacePassCompareResult compareResult = handler.compare(registerImage, recognitionImage, false);
            if (compareResult != null) {
                return (int) compareResult.score;
            }
        } catch (FacePassException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Accepted and ignored.
     */
    @Override
    public void setDetectMode(int detectMode) {
    }

    /**
     * Accepted and ignored.
     */
    @Override
    public void setAmendMode(int amendMode, int rotation) {
    }

    /**
     * Stores the template in the default group.
     */
    @Override
    public boolean addTemplate(String templateName, byte[] feature) {
        return addGroupTemplate(GROUP_NAME, templateName, feature);
    }

    /**
     * Under the lock it ensures the group exists, builds the face token and first deletes any face
     * already stored under it, so adding a name twice replaces the earlier template; the result of
     * that delete is not checked. The feature is inserted with the token's Base64 text as its face
     * token and then bound to the group; an empty insert result, an SDK exception or an interrupt
     * returns false.
     */
    @Override
    public boolean addGroupTemplate(String groupName, String templateName, byte[] feature) {
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;

            ensureGroup(groupName);
            byte[] token = buildFaceToken(groupName, templateName);
            if (token == null) {
                return false;
            }
            removeFaceToken(groupName, token);

            try {
                FacePassFeatureAppendInfo info = new FacePassFeatureAppendInfo();
                info.faceToken = decodeUtf8(token);
                String insertedString = handler.insertFeature(feature, info);
                if (TextUtils.isEmpty(insertedString)) {
                    return false;
                }
                return handler.bindGroup(groupName, token);
            } catch (FacePassException ex) {
                SyvaZoConfig.error("Failed to add the template:" + ex.getLocalizedMessage());
            }
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (acquired) {
                lock.release();
            }
        }

    }

    /**
     * Returns true when no face is stored under the token, including when the lookup throws.
     * Otherwise it unbinds the token from the group and deletes the face, and deletion runs only
     * if the unbind succeeded; both must succeed for true, and an exception during either gives
     * false.
     */
    private boolean removeFaceToken(String groupName, byte[] token) {
        try {
            byte[] existingFeature = handler.getFeatureByFaceToken(token);
            if (existingFeature == null) {
                return true;
            }
            if (existingFeature.length == 0) {
                return true;
            }
        } catch (FacePassException ex) {
            return true;
        }
        try {
            boolean unbindResult = handler.unBindGroup(groupName, token);
            boolean result = unbindResult && handler.deleteFace(token);
            SyvaZoConfig.info("Delete template:" + result);
            return result;
        } catch (FacePassException ex) {
        }
        return false;
    }

    @Override
    public boolean deleteTemplate(String templateName) {
        return deleteGroupTemplate(GROUP_NAME, templateName);
    }

    /**
     * Under the lock, rebuilds the token from group and name and removes that face; a missing
     * template counts as success.
     */
    @Override
    public boolean deleteGroupTemplate(String groupName, String templateName) {
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            ensureGroup(groupName);
            byte[] token = buildFaceToken(groupName, templateName);
            if (token == null) {
                return false;
            }
            return removeFaceToken(groupName, token);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (acquired) {
                lock.release();
            }
        }
    }

    /**
     * Under the lock, deletes the whole group and creates it again empty; the group stays in
     * createdGroups. A failed delete is logged and returns false, and SDK exceptions or an
     * interrupt also return false.
     */
    @Override
    public boolean clearGroupTemplates(String groupName) {
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            ensureGroup(groupName);
            if (!handler.deleteLocalGroup(groupName)) {
                SyvaZoConfig.error("Failed to clear templates");
                return false;
            }
            return handler.createLocalGroup(groupName);
        } catch (FacePassException ex) {
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (acquired) {
                lock.release();
            }
        }
    }

    @Override
    public FaceResult[] identify(byte[] feature, int scoreThreshold, int limits) {
        return identifyInGroup(GROUP_NAME, feature, scoreThreshold, limits);
    }

    /**
     * Under the lock, the feature must be one returned by getFaceFeature for a track whose message
     * is still cached, otherwise null. That track's message is searched against the group, and the
     * best result that passes isRecognitionFailed and carries a face token wins; equal scores move
     * to the later result. For scores 70, 82 (failed) and 75 with threshold 72, the result scoring
     * 75 wins, giving label from its token, index 75 and count equal to its liveness score. The
     * track's message is released whatever the outcome.
     */
    @Override
    public FaceResult[] identifyInGroup(String groupName, byte[] feature, int scoreThreshold, int limits) {
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            ensureGroup(groupName);
            byte[] faceToken = getTrackMessage(feature);
            if (faceToken == null || faceToken.length == 0) {
                return null;
            }
            Long trackId = findTrackId(feature);
            try {
                FacePassRecognitionResult[] recognitionResults = handler.recognize(groupName, faceToken);
                if (recognitionResults != null && recognitionResults.length != 0) {
                    float maxScore = 0;
                    int pos = 0;
                    for (int i = 0; i < recognitionResults.length; ++i) {
                        FacePassRecognitionResult temp = recognitionResults[i];
                        if (isRecognitionFailed(temp)) continue;
                        if (temp.faceToken == null) continue;
                        if (temp.detail.searchScore < maxScore) continue;
                        maxScore = temp.detail.searchScore;
                        pos = i;
                    }
                    // When no result qualifies, maxScore stays 0 and pos stays 0, so a threshold
                    // of 0 or less still reaches the first result and its token checks below.
                    if (maxScore < scoreThreshold) {
                        return null;
                    }
                    FacePassRecognitionResult recognitionResult = recognitionResults[pos];
                    if (recognitionResult.faceToken == null) {
                        return null;
                    }
                    String templateName = parseTemplateName(recognitionResult.faceToken);
                    if (TextUtils.isEmpty(templateName)) {
                        return null;
                    }
                    FaceResult identifyResult = new FaceResult();
                    identifyResult.setLabel(templateName);
                    identifyResult.setIndex((int) maxScore);
                    identifyResult.setCount((int) recognitionResult.detail.livenessScore);
                    FaceResult[] identifyResults = new FaceResult[]{identifyResult};
                    return identifyResults;
                }
            } catch (FacePassException ex) {
            } finally {
                if (trackId != null) {
                    releaseMessage(trackId);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                lock.release();
            }
        }
        return null;
    }

    /**
     * Under the lock, returns the handler's face count for the group, creating the group first if
     * it is not cached; SDK exceptions and an interrupt give 0.
     */
    @Override
    public int getGroupTemplateCount(String groupName) {
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            ensureGroup(groupName);
            return handler.getLocalGroupFaceNum(groupName);
        } catch (FacePassException ex) {
            return 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                lock.release();
            }
        }
        return 0;
    }

    @Override
    public int getTemplateCount() {
        return getGroupTemplateCount(GROUP_NAME);
    }

    /**
     * Under the lock, clears all groups and faces in the handler; the group cache is emptied
     * whenever the handler returns, whatever the result.
     */
    @Override
    public boolean clearAll() {
        boolean acquired = false;
        try {
            lock.acquire();
            acquired = true;
            boolean result = handler.clearAllGroupsAndFaces();
            createdGroups.clear();
            return result;
        } catch (FacePassException ex) {
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                lock.release();
            }
        }
        return false;
    }

    /**
     * Always returns null.
     */
    @Override
    public byte[] getFaceData(long faceId) {
        return null;
    }

    /**
     * Returns yaw, pitch and roll in that order, or null when FaceInfo reports an invalid angle;
     * the lookup refreshes the access time and throws for an unknown id.
     */
    @Override
    public float[] getFacePose(long faceId) {
        FaceInfo faceInfo = acquireFaceInfo(faceId);
        if (faceInfo != null && !faceInfo.hasInvalidAngle()) {
            return new float[]{faceInfo.yaw, faceInfo.pitch, faceInfo.roll};
        }
        return null;
    }

    /**
     * Runs the same width-based size sweep as scanBitmap, but changes only the add-face minimum
     * size and extracts a feature straight from the bitmap, returning the first non-empty one. If
     * no size works the result is null. The finally block resets the add-face size to 100 and
     * restores default brightness on every path.
     */
    @Override
    public byte[] extractTemplate(Bitmap image) {
        byte[] result = null;
        try {
            useRelaxedBrightness();
            int lastEdge = image.getWidth() / 8;
            int maxEdge = lastEdge * 8;
            int edgeSize = lastEdge * 4;
            if (edgeSize < 20) {
                edgeSize = 20;
            }
            do {
                setAddFaceMinThreshold(edgeSize);
                result = extractBitmapFeature(image);
                if (result != null && result.length > 0) {
                    return result;
                }
                edgeSize -= lastEdge;
            } while (edgeSize > 0);
            edgeSize = lastEdge * 5;
            if (edgeSize < 20) {
                edgeSize = 20;
            }
            do {
                setAddFaceMinThreshold(edgeSize);
                result = extractBitmapFeature(image);
                if (result != null && result.length > 0) {
                    return result;
                }
                edgeSize += lastEdge;
            } while (edgeSize <= maxEdge);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            setAddFaceMinThreshold(100);
            useDefaultBrightness();
        }
        return result;
    }


    /**
     * Returns the Base64-decoded token stored for the face's track, which is the feature extracted
     * during its detection; this exact array is what identify and compareFeatures later match
     * through findTrackId. The track's message is released first, while the cached copy in
     * featureByTrackId stays.
     */
    @Override
    public byte[] getFaceFeature(long faceId) {
        FaceInfo info = acquireFaceInfo(faceId);
        if (info == null) {
            return null;
        }
        releaseMessage(info.faceId);
        String token = tokenByTrackId.get(info.faceId);
        return decodeBase64(token);
    }

    /**
     * At least one of the two features must map to a cached track message. If compareFeature's
     * track has one, that message is searched against feature; otherwise compareFeature becomes
     * the candidate and feature's message is the probe. The score of the first result is returned
     * truncated, 0 on any failure, and the messages of both tracks are released in the finally
     * block.
     */
    @Override
    public int compareFeatures(byte[] feature, byte[] compareFeature) {
        if (feature == null || compareFeature == null
                || feature.length == 0 || compareFeature.length == 0) {
            return 0;
        }
        FacePassFeature[] features = new FacePassFeature[1];
        byte[] firstToken = getTrackMessage(compareFeature);
        if (firstToken != null && firstToken.length != 0) {
            features[0] = new FacePassFeature(feature);
        } else {
            features[0] = new FacePassFeature(compareFeature);
            firstToken = getTrackMessage(feature);
        }
        if (firstToken == null || firstToken.length == 0) {
            return 0;
        }
        try {
            FacePassRecognitionResult[][] recognitionResults = handler.recognize(features, firstToken);
            if (recognitionResults == null || recognitionResults.length == 0) {
                return 0;
            }
            if (recognitionResults[0].length == 0) {
                return 0;
            }
            FacePassRecognitionResult recognitionResult = recognitionResults[0][0];
            if (isRecognitionFailed(recognitionResult)) {
                return 0;
            }
            return (int) recognitionResult.detail.searchScore;
        } catch (FacePassException ex) {
        } finally {
            Long feature_trackId = findTrackId(feature);
            if (feature_trackId != null) {
                releaseMessage(feature_trackId);
            }
            Long compare_trackId = findTrackId(compareFeature);
            if (compare_trackId != null) {
                releaseMessage(compare_trackId);
            }
        }
        return 0;
    }

    /**
     * Classifies liveness from the track's cached message and takes the result whose track id
     * matches; the score counts only when its liveness state is 0, otherwise 0. The track's
     * message is released once the handler call has been reached, even when it throws.
     */
    @Override
    public int getLiveness(long faceId) {
        FaceInfo info = acquireFaceInfo(faceId);
        if (info == null) {
            return 0;
        }
        int liveness = 0;
        byte[] existingFeature = featureByTrackId.get(info.faceId);
        if (existingFeature == null || existingFeature.length == 0) {
            return 0;
        }
        try {
            FacePassLivenessResult[] livenessResults = handler.livenessClassify(existingFeature);
            if (livenessResults == null || livenessResults.length == 0) {
                return 0;
            }
            FacePassLivenessResult livenessResult = null;
            for (int index = 0; index < livenessResults.length; index++) {
                FacePassLivenessResult candidate = livenessResults[index];
                if (candidate == null) {
                    continue;
                }
                if (candidate.trackId != info.faceId) {
                    continue;
                }
                livenessResult = candidate;
                break;
            }
            if (livenessResult != null && livenessResult.livenessState == 0) {
                liveness = (int) livenessResult.livenessScore;
            } else {
                liveness = 0;
            }
        } catch (FacePassException ex) {
        } finally {
            releaseMessage(info.faceId);
        }
        return liveness;
    }

    /**
     * Maps an index of the latest detection to its face id and stamps the access time; that stamp
     * is what keeps the face through the next cleanFaceContexts. An index at or past the table
     * size, or a slot holding INVALID_TRACK_ID, throws.
     */
    @Override
    public long getFaceId(int faceIndex) {
        if (faceIndex >= indexToTrackId.size()) {
            throw new IllegalArgumentException("Invalid face index");
        }
        Long trackId = (Long) indexToTrackId.get(faceIndex);
        if (trackId == INVALID_TRACK_ID) {
            throw new IllegalArgumentException("The face is null");
        }
        lastAccessTimes.put(trackId, System.currentTimeMillis());
        return trackId;
    }

    /**
     * Decodes the compressed image bytes with BitmapFactory and runs detect on the result; an
     * undecodable buffer gives 0, and the decoded bitmap is recycled after detection.
     */
    @Override
    public int detectEncoded(byte[] bytes, int width, int height, int format) {
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (image == null) {
            return 0;
        }
        try {
            return detect(image);
        } finally {
            image.recycle();
        }
    }
}
