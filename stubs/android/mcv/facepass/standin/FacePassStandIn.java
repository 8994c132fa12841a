// Stand-in for the FacePass native engine (libs mcvface-new, facepass, facepassandroid), which
// cannot load on the JVM. FacePassNative and FacePassGroupManageNative hand their reached native
// calls to this plain Java engine. It computes everything from the image it is given:
// - luma: NV21 (type 0) Y plane, 8-bit gray (type 1), RGB triplets (type 2) or ARGB ints,
//   Y = 0.299R + 0.587G + 0.114B;
// - face box: the frame's Otsu threshold parts face from background; face pixels are those on
//   the side of it the frame's border is not mostly on (lit before a darker wall, dark when
//   backlit). The box spans the rows and columns that hold at least a quarter of the most face
//   pixels any row or column holds. A face is present only when the box width reaches the config's
//   faceMinThreshold, the box's mean luma lies within [lowBrightnessThreshold,
//   highBrightnessThreshold] and its deviation within [8, brightnessSTDThreshold];
// - face grid: 16x16 cells over the box; a cell is face when half its pixels are face, and so is
//   every cell between the first and last face cell of its row (eyes, mouth); other cells take
//   the face cells' mean;
// - feature: 256 bytes, the grid's mean luma z-normalised, x40, rounded and clamped to
//   [-127, 127]; similarity: Pearson r of two features, score = round(max(0, r) * 100);
// - pose: from the face cells' dark mass (how much darker than the face a cell is): yaw from its
//   left/right centroid, pitch from its up/down centroid, roll from the tilt between the
//   centroids of its left and right parts above the centroid (the eyes);
// - liveness: 99 x the share of box pixels whose right and lower neighbours differ by less than
//   24 (a live face is lit smoothly; a printed or shown copy adds fine texture).
// Mask, age and gender are not judged: no mask, age 30, gender 0.
// Groups, face tokens and features keep real state per handle and persist under the config's
// fileRootPath, as the engine keeps its database there.
package mcv.facepass.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mcv.facepass.types.FacePassAgeGenderResult;
import mcv.facepass.types.FacePassCompareResult;
import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassDetectionResult;
import mcv.facepass.types.FacePassExtractFeatureResult;
import mcv.facepass.types.FacePassFace;
import mcv.facepass.types.FacePassFeature;
import mcv.facepass.types.FacePassLivenessResult;
import mcv.facepass.types.FacePassPose;
import mcv.facepass.types.FacePassRCAttribute;
import mcv.facepass.types.FacePassRecognitionResult;
import mcv.facepass.types.FacePassTrackOptions;

public final class FacePassStandIn {

    public static final String VERSION = "FacePass stand-in";
    public static final int FEATURE_SIZE = 256;
    private static final int GRID = 16;
    private static final int MESSAGE_MAGIC = 0x46505349; // "FPSI"
    private static final float MIN_DEVIATION = 8f;
    private static final float LIVENESS_SCORE = 99f;
    private static final int SMOOTH_STEP = 24;
    private static final String DB_FILE = "facepass_standin.db";

    private FacePassStandIn() {
    }

    /** Engine state behind one handle. */
    private static final class Handle {
        FacePassConfig config;
        FacePassConfig addFaceConfig;
        long nextTrackId = 1;
        final Map<Long, Integer> trackStates = new HashMap<>();
        File dbFile;
        final LinkedHashMap<String, LinkedHashSet<String>> groups = new LinkedHashMap<>();
        final LinkedHashMap<String, byte[]> faces = new LinkedHashMap<>();
    }

    /** One face found in a frame. */
    private static final class Found {
        int left, top, right, bottom;
        float mean, deviation, yaw, pitch, roll, liveness;
        byte[] feature;
    }

    private static final Map<Long, Handle> handles = new HashMap<>();
    private static long nextHandle = 1;

    // ---------------------------------------------------------------- SDK and handles

    public static synchronized boolean initSDK(int mode) {
        return true;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static synchronized long initHandle(FacePassConfig config) {
        Handle h = new Handle();
        h.config = copy(config);
        h.addFaceConfig = copy(config);
        if (config != null && config.fileRootPath != null && config.fileRootPath.length() > 0) {
            h.dbFile = new File(config.fileRootPath, DB_FILE);
            load(h);
        }
        long id = nextHandle++;
        handles.put(id, h);
        return id;
    }

    public static synchronized void release(long handle) {
        handles.remove(handle);
    }

    public static synchronized void reset(long handle) {
        Handle h = handles.get(handle);
        if (h != null) {
            h.trackStates.clear();
        }
    }

    public static synchronized FacePassConfig getConfig(long handle) {
        Handle h = handles.get(handle);
        return h == null ? null : copy(h.config);
    }

    public static synchronized FacePassConfig getAddFaceConfig(long handle) {
        Handle h = handles.get(handle);
        return h == null ? null : copy(h.addFaceConfig);
    }

    public static synchronized boolean setConfig(long handle, FacePassConfig config) {
        Handle h = handles.get(handle);
        if (h == null || config == null) return false;
        h.config = copy(config);
        return true;
    }

    public static synchronized boolean setAddFaceConfig(long handle, FacePassConfig config) {
        Handle h = handles.get(handle);
        if (h == null || config == null) return false;
        h.addFaceConfig = copy(config);
        return true;
    }

    public static synchronized void setMessage(long handle, long trackId, int state) {
        Handle h = handles.get(handle);
        if (h != null) {
            h.trackStates.put(trackId, state);
        }
    }

    // ---------------------------------------------------------------- detection and features

    public static synchronized FacePassDetectionResult feedFrame(long handle, byte[] image, int width, int height, int rotation, int type) {
        Handle h = handles.get(handle);
        if (h == null) return new FacePassDetectionResult(new FacePassFace[0], null);
        return track(h, find(luma(image, width, height, type), width, height, rotation, h.config));
    }

    public static synchronized FacePassDetectionResult feedFrame(long handle, int[] argb, int width, int height, int rotation) {
        Handle h = handles.get(handle);
        if (h == null) return new FacePassDetectionResult(new FacePassFace[0], null);
        return track(h, find(luma(argb, width, height), width, height, rotation, h.config));
    }

    public static synchronized FacePassExtractFeatureResult extractFeature(long handle, byte[] image, int width, int height, int rotation, int type) {
        Handle h = handles.get(handle);
        return extracted(h == null ? null : find(luma(image, width, height, type), width, height, rotation, h.addFaceConfig));
    }

    public static synchronized FacePassExtractFeatureResult extractFeature(long handle, int[] argb, int width, int height, int rotation) {
        Handle h = handles.get(handle);
        return extracted(h == null ? null : find(luma(argb, width, height), width, height, rotation, h.addFaceConfig));
    }

    public static synchronized FacePassCompareResult compare(long handle, int[] a, int aw, int ah, int ar,
                                                            int[] b, int bw, int bh, int br, boolean decode) {
        Handle h = handles.get(handle);
        if (h == null) return new FacePassCompareResult(0);
        Found fa = find(luma(a, aw, ah), aw, ah, ar, h.config);
        Found fb = find(luma(b, bw, bh), bw, bh, br, h.config);
        if (fa == null || fb == null) return new FacePassCompareResult(0);
        return new FacePassCompareResult(similarity(fa.feature, fb.feature));
    }

    // ---------------------------------------------------------------- message based calls

    public static synchronized FacePassRecognitionResult[] recognize(long handle, String group, byte[] message, FacePassTrackOptions[] options) {
        Handle h = handles.get(handle);
        List<long[]> ids = new ArrayList<>();
        List<byte[]> features = new ArrayList<>();
        if (h == null || !decodeMessage(message, ids, features)) return new FacePassRecognitionResult[0];
        LinkedHashSet<String> members = h.groups.get(group);
        FacePassRecognitionResult[] results = new FacePassRecognitionResult[features.size()];
        for (int i = 0; i < results.length; i++) {
            String bestToken = null;
            int bestScore = 0;
            if (members != null) {
                for (String token : members) {
                    byte[] stored = h.faces.get(token);
                    if (stored == null) continue;
                    int score = similarity(stored, features.get(i));
                    if (bestToken == null || score > bestScore) {
                        bestToken = token;
                        bestScore = score;
                    }
                }
            }
            results[i] = new FacePassRecognitionResult(ids.get(i)[0],
                    bestToken == null ? null : bestToken.getBytes(StandardCharsets.UTF_8),
                    bestScore, h.config.searchThreshold, ids.get(i)[1], h.config.livenessThreshold,
                    noAttributes(), features.get(i), 0, 0, 0, null);
        }
        return results;
    }

    public static synchronized FacePassRecognitionResult[][] recognize(long handle, FacePassFeature[] input, byte[] message, FacePassTrackOptions[] options) {
        Handle h = handles.get(handle);
        List<long[]> ids = new ArrayList<>();
        List<byte[]> features = new ArrayList<>();
        if (h == null || input == null || !decodeMessage(message, ids, features)) return new FacePassRecognitionResult[0][];
        FacePassRecognitionResult[][] results = new FacePassRecognitionResult[input.length][features.size()];
        for (int i = 0; i < input.length; i++) {
            for (int j = 0; j < features.size(); j++) {
                byte[] feature = input[i] == null ? null : input[i].feature;
                results[i][j] = new FacePassRecognitionResult(ids.get(j)[0], null,
                        similarity(feature, features.get(j)), h.config.searchThreshold, ids.get(j)[1],
                        h.config.livenessThreshold, noAttributes(), features.get(j), 0, 0, 0, null);
            }
        }
        return results;
    }

    /** Each face's liveness as its frame gave it (see the top of this file). */
    public static synchronized FacePassLivenessResult[] livenessClassify(long handle, byte[] message, FacePassTrackOptions[] options) {
        List<long[]> ids = new ArrayList<>();
        if (!handles.containsKey(handle) || !decodeMessage(message, ids, new ArrayList<byte[]>())) return new FacePassLivenessResult[0];
        FacePassLivenessResult[] results = new FacePassLivenessResult[ids.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = new FacePassLivenessResult(ids.get(i)[0], 0, ids.get(i)[1]);
        }
        return results;
    }

    public static synchronized FacePassAgeGenderResult[] getAgeGender(long handle, byte[] message) {
        List<long[]> ids = new ArrayList<>();
        if (!handles.containsKey(handle) || !decodeMessage(message, ids, new ArrayList<byte[]>())) return new FacePassAgeGenderResult[0];
        FacePassAgeGenderResult[] results = new FacePassAgeGenderResult[ids.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = new FacePassAgeGenderResult(ids.get(i)[0], 30f, 0);
        }
        return results;
    }

    // ---------------------------------------------------------------- groups and faces

    public static synchronized boolean createLocalGroup(long handle, String group) {
        Handle h = handles.get(handle);
        if (h == null || group == null) return false;
        if (!h.groups.containsKey(group)) {
            h.groups.put(group, new LinkedHashSet<String>());
            save(h);
        }
        return true;
    }

    public static synchronized boolean deleteLocalGroup(long handle, String group) {
        Handle h = handles.get(handle);
        if (h == null) return false;
        LinkedHashSet<String> members = h.groups.remove(group);
        if (members == null) return false;
        for (String token : members) {
            if (!isBound(h, token)) {
                h.faces.remove(token);
            }
        }
        save(h);
        return true;
    }

    public static synchronized String[] getLocalGroups(long handle) {
        Handle h = handles.get(handle);
        if (h == null) return new String[0];
        return h.groups.keySet().toArray(new String[0]);
    }

    public static synchronized int initLocalGroup(long handle, String group) {
        return 0;
    }

    public static synchronized int getLocalGroupFaceNum(long handle, String group) {
        Handle h = handles.get(handle);
        if (h == null) return 0;
        LinkedHashSet<String> members = h.groups.get(group);
        return members == null ? 0 : members.size();
    }

    public static synchronized String insertFeature(long handle, byte[] feature, String token, int[] argb, int width, int height) {
        Handle h = handles.get(handle);
        if (h == null || feature == null) return null;
        if (token == null || token.length() == 0) {
            token = UUID.randomUUID().toString();
        }
        h.faces.put(token, feature.clone());
        save(h);
        return token;
    }

    public static synchronized boolean bindGroup(long handle, String group, byte[] token) {
        Handle h = handles.get(handle);
        if (h == null || token == null) return false;
        String text = new String(token, StandardCharsets.UTF_8);
        LinkedHashSet<String> members = h.groups.get(group);
        if (members == null || !h.faces.containsKey(text)) return false;
        boolean changed = members.add(text);
        if (changed) save(h);
        return changed;
    }

    public static synchronized boolean unBindGroup(long handle, String group, byte[] token) {
        Handle h = handles.get(handle);
        if (h == null || token == null) return false;
        LinkedHashSet<String> members = h.groups.get(group);
        if (members == null) return false;
        boolean changed = members.remove(new String(token, StandardCharsets.UTF_8));
        if (changed) save(h);
        return changed;
    }

    public static synchronized boolean deleteFace(long handle, byte[] token) {
        Handle h = handles.get(handle);
        if (h == null || token == null) return false;
        String text = new String(token, StandardCharsets.UTF_8);
        if (h.faces.remove(text) == null) return false;
        for (LinkedHashSet<String> members : h.groups.values()) {
            members.remove(text);
        }
        save(h);
        return true;
    }

    public static synchronized byte[] getFeatureByFaceToken(long handle, byte[] token) {
        Handle h = handles.get(handle);
        if (h == null || token == null) return null;
        byte[] feature = h.faces.get(new String(token, StandardCharsets.UTF_8));
        return feature == null ? null : feature.clone();
    }

    public static synchronized boolean clearAllGroupsAndFaces(long handle) {
        Handle h = handles.get(handle);
        if (h == null) return false;
        h.groups.clear();
        h.faces.clear();
        save(h);
        return true;
    }

    // ---------------------------------------------------------------- image analysis

    /** Luma of a byte image: type 0 NV21 (Y plane), 1 gray, 2 RGB triplets. Null if too short. */
    static int[] luma(byte[] image, int width, int height, int type) {
        if (image == null || width <= 0 || height <= 0) return null;
        int n = width * height;
        int[] y = new int[n];
        if (type == 2) {
            if (image.length < n * 3) return null;
            for (int i = 0; i < n; i++) {
                y[i] = lumaOf(image[i * 3] & 0xFF, image[i * 3 + 1] & 0xFF, image[i * 3 + 2] & 0xFF);
            }
        } else {
            if (image.length < n) return null;
            for (int i = 0; i < n; i++) {
                y[i] = image[i] & 0xFF;
            }
        }
        return y;
    }

    static int[] luma(int[] argb, int width, int height) {
        if (argb == null || width <= 0 || height <= 0 || argb.length < width * height) return null;
        int n = width * height;
        int[] y = new int[n];
        for (int i = 0; i < n; i++) {
            int c = argb[i];
            y[i] = lumaOf((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
        }
        return y;
    }

    private static int lumaOf(int r, int g, int b) {
        return Math.round(0.299f * r + 0.587f * g + 0.114f * b);
    }

    /** The face in the frame under the config's limits, or null. */
    static Found find(int[] y, int width, int height, int rotation, FacePassConfig cfg) {
        if (y == null || cfg == null) return null;
        int lit = otsu(y);
        if (lit < 0) return null;
        boolean backlit = backlit(y, width, height, lit);
        int[] rows = new int[height], cols = new int[width];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                if (y[r * width + c] > lit != backlit) {
                    rows[r]++;
                    cols[c]++;
                }
            }
        }
        int[] rowSpan = span(rows), colSpan = span(cols);
        int left = colSpan[0], top = rowSpan[0];
        int boxW = colSpan[1] - left + 1, boxH = rowSpan[1] - top + 1;
        if (boxW < GRID || boxH < GRID || boxW < cfg.faceMinThreshold) return null;
        double sum = 0, sumSq = 0;
        int smooth = 0;
        double[] cells = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID], faceCounts = new int[GRID * GRID];
        for (int row = 0; row < boxH; row++) {
            int base = (top + row) * width + left;
            for (int col = 0; col < boxW; col++) {
                int v = y[base + col];
                sum += v;
                sumSq += (double) v * v;
                int cell = row * GRID / boxH * GRID + col * GRID / boxW;
                cells[cell] += v;
                counts[cell]++;
                if (v > lit != backlit) faceCounts[cell]++;
                if (row + 1 < boxH && col + 1 < boxW && Math.abs(v - y[base + col + 1]) < SMOOTH_STEP
                        && Math.abs(v - y[base + width + col]) < SMOOTH_STEP) smooth++;
            }
        }
        double n = (double) boxW * boxH;
        double mean = sum / n;
        double deviation = Math.sqrt(Math.max(0, sumSq / n - mean * mean));
        if (mean < cfg.lowBrightnessThreshold || mean > cfg.highBrightnessThreshold) return null;
        if (deviation < MIN_DEVIATION || deviation > cfg.brightnessSTDThreshold) return null;
        boolean[] face = new boolean[GRID * GRID];
        double faceMean = 0;
        int faceCells = 0;
        for (int r = 0; r < GRID; r++) {
            int first = -1, last = -1;
            for (int c = 0; c < GRID; c++) {
                if (faceCounts[r * GRID + c] * 2 >= counts[r * GRID + c]) {
                    if (first < 0) first = c;
                    last = c;
                }
            }
            for (int c = first; c >= 0 && c <= last; c++) {
                int i = r * GRID + c;
                face[i] = true;
                faceMean += cells[i] / counts[i];
                faceCells++;
            }
        }
        faceMean /= Math.max(faceCells, 1);
        double[] dark = new double[GRID * GRID];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = face[i] ? cells[i] / counts[i] : faceMean;
            dark[i] = Math.max(0, faceMean - cells[i]);
        }
        double[] all = centroid(dark, 0, GRID, 0, GRID);
        int eyesTo = (int) all[2];
        int eyesSplit = (int) Math.round(centroid(dark, 0, eyesTo, 0, GRID)[1]);
        double[] leftEye = centroid(dark, 0, eyesTo, 0, eyesSplit), rightEye = centroid(dark, 0, eyesTo, eyesSplit, GRID);
        Found f = new Found();
        f.left = left;
        f.top = top;
        f.right = left + boxW;
        f.bottom = top + boxH;
        f.mean = (float) mean;
        f.deviation = (float) deviation;
        f.yaw = (float) ((all[1] / GRID - 0.5) * 180);
        f.pitch = (float) ((all[2] / GRID - 0.5) * 90);
        f.roll = (float) Math.toDegrees(Math.atan2((rightEye[2] - leftEye[2]) * boxH, (rightEye[1] - leftEye[1]) * boxW));
        f.liveness = Math.round(LIVENESS_SCORE * smooth / ((boxW - 1) * (double) (boxH - 1)));
        f.feature = toFeature(rotate(cells, rotation));
        return f;
    }

    /** Otsu's threshold of the luma histogram; -1 for a frame of one level. */
    private static int otsu(int[] y) {
        int[] hist = new int[256];
        double total = 0;
        for (int v : y) {
            hist[v]++;
            total += v;
        }
        double below = 0, best = 0;
        int count = 0, threshold = -1;
        for (int t = 0; t < 255; t++) {
            count += hist[t];
            below += (double) t * hist[t];
            int above = y.length - count;
            if (count == 0 || above == 0) continue;
            double diff = below / count - (total - below) / above;
            double between = (double) count * above * diff * diff;
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    /** True when most of the frame's border lies above the threshold: the face is the darker part. */
    private static boolean backlit(int[] y, int width, int height, int lit) {
        int above = 0;
        for (int c = 0; c < width; c++) {
            above += (y[c] > lit ? 1 : 0) + (y[(height - 1) * width + c] > lit ? 1 : 0);
        }
        for (int r = 0; r < height; r++) {
            above += (y[r * width] > lit ? 1 : 0) + (y[r * width + width - 1] > lit ? 1 : 0);
        }
        return above > width + height;
    }

    /** First and last index whose count reaches a quarter of the largest count. */
    private static int[] span(int[] counts) {
        int max = 0;
        for (int v : counts) max = Math.max(max, v);
        int first = 0, last = counts.length - 1;
        while (counts[first] * 4 < max) first++;
        while (counts[last] * 4 < max) last--;
        return new int[]{first, last};
    }

    /** {weight, column, row} centroid of the grid's weights in rows [r0, r1) and columns [c0, c1). */
    private static double[] centroid(double[] w, int r0, int r1, int c0, int c1) {
        double sum = 0, x = 0, y = 0;
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                double v = w[r * GRID + c];
                sum += v;
                x += v * (c + 0.5);
                y += v * (r + 0.5);
            }
        }
        return sum <= 0 ? new double[]{0, (c0 + c1) / 2.0, (r0 + r1) / 2.0} : new double[]{sum, x / sum, y / sum};
    }

    /** Turns the grid clockwise by the frame's rotation so the feature is upright. */
    private static double[] rotate(double[] cells, int rotation) {
        int turns = ((rotation / 90) % 4 + 4) % 4;
        double[] out = cells;
        for (int t = 0; t < turns; t++) {
            double[] next = new double[out.length];
            for (int r = 0; r < GRID; r++) {
                for (int c = 0; c < GRID; c++) {
                    next[r * GRID + c] = out[(GRID - 1 - c) * GRID + r];
                }
            }
            out = next;
        }
        return out;
    }

    private static byte[] toFeature(double[] cells) {
        double mean = 0;
        for (double v : cells) mean += v;
        mean /= cells.length;
        double var = 0;
        for (double v : cells) var += (v - mean) * (v - mean);
        double sd = Math.sqrt(var / cells.length);
        byte[] feature = new byte[FEATURE_SIZE];
        for (int i = 0; i < FEATURE_SIZE; i++) {
            double z = sd < 1e-9 ? 0 : (cells[i] - mean) / sd;
            long q = Math.round(z * 40);
            feature[i] = (byte) Math.max(-127, Math.min(127, q));
        }
        return feature;
    }

    /** round(max(0, Pearson r) * 100); 0 for missing or mismatched features. */
    static int similarity(byte[] a, byte[] b) {
        if (a == null || b == null || a.length == 0 || a.length != b.length) return 0;
        int n = a.length;
        double ma = 0, mb = 0;
        for (int i = 0; i < n; i++) {
            ma += a[i];
            mb += b[i];
        }
        ma /= n;
        mb /= n;
        double sab = 0, saa = 0, sbb = 0;
        for (int i = 0; i < n; i++) {
            double da = a[i] - ma, db = b[i] - mb;
            sab += da * db;
            saa += da * da;
            sbb += db * db;
        }
        if (saa <= 0 || sbb <= 0) return 0;
        double r = sab / Math.sqrt(saa * sbb);
        return (int) Math.round(Math.max(0, r) * 100);
    }

    private static FacePassDetectionResult track(Handle h, Found found) {
        if (found == null) {
            return new FacePassDetectionResult(new FacePassFace[0], null);
        }
        long trackId = h.nextTrackId++;
        h.trackStates.put(trackId, 1);
        FacePassFace face = new FacePassFace(trackId, found.left, found.top, found.right, found.bottom,
                found.yaw, found.pitch, found.roll, 0.1f, 0f, 0, noAttributes());
        return new FacePassDetectionResult(new FacePassFace[]{face},
                encodeMessage(new long[]{trackId}, new float[]{found.liveness}, new byte[][]{found.feature}));
    }

    private static FacePassExtractFeatureResult extracted(Found found) {
        if (found == null) {
            return new FacePassExtractFeatureResult(1, null, 0, 0, 0, 0, 0f, 0f, 0f, 0f, 0f, 0f);
        }
        return new FacePassExtractFeatureResult(0, found.feature.clone(), found.left, found.top, found.right,
                found.bottom, found.yaw, found.pitch, found.roll, 0.1f, found.mean, found.deviation);
    }

    /** Every attribute flag set, every code 0: no hair/beard/hat/respirator/glasses info beyond "none". */
    private static FacePassRCAttribute noAttributes() {
        return new FacePassRCAttribute(0x3F, 0, 0, 0, 0, 0, 0);
    }

    // ---------------------------------------------------------------- message format

    /** magic, count, then per face: trackId, liveness, feature length, feature bytes. */
    private static byte[] encodeMessage(long[] trackIds, float[] liveness, byte[][] features) {
        int size = 8;
        for (byte[] f : features) size += 16 + f.length;
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.putInt(MESSAGE_MAGIC).putInt(trackIds.length);
        for (int i = 0; i < trackIds.length; i++) {
            buf.putLong(trackIds[i]).putFloat(liveness[i]).putInt(features[i].length).put(features[i]);
        }
        return buf.array();
    }

    /** ids gets {trackId, liveness} per face. */
    private static boolean decodeMessage(byte[] message, List<long[]> ids, List<byte[]> features) {
        if (message == null || message.length < 8) return false;
        try {
            ByteBuffer buf = ByteBuffer.wrap(message);
            if (buf.getInt() != MESSAGE_MAGIC) return false;
            int count = buf.getInt();
            for (int i = 0; i < count; i++) {
                long id = buf.getLong();
                long liveness = Math.round(buf.getFloat());
                byte[] f = new byte[buf.getInt()];
                buf.get(f);
                ids.add(new long[]{id, liveness});
                features.add(f);
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static boolean isBound(Handle h, String token) {
        for (LinkedHashSet<String> members : h.groups.values()) {
            if (members.contains(token)) return true;
        }
        return false;
    }

    /** Field-by-field copy, so callers can change what they get without touching the engine. */
    private static FacePassConfig copy(FacePassConfig src) {
        if (src == null) return null;
        FacePassConfig dst = new FacePassConfig();
        for (Field field : FacePassConfig.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            try {
                field.set(dst, field.get(src));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (src.poseThreshold != null) {
            dst.poseThreshold = new FacePassPose(src.poseThreshold.yaw, src.poseThreshold.pitch, src.poseThreshold.roll);
        }
        return dst;
    }

    private static void load(Handle h) {
        if (h.dbFile == null || !h.dbFile.isFile()) return;
        try (DataInputStream in = new DataInputStream(new FileInputStream(h.dbFile))) {
            int groupCount = in.readInt();
            for (int g = 0; g < groupCount; g++) {
                String name = in.readUTF();
                int n = in.readInt();
                LinkedHashSet<String> members = new LinkedHashSet<>();
                for (int i = 0; i < n; i++) members.add(in.readUTF());
                h.groups.put(name, members);
            }
            int faceCount = in.readInt();
            for (int i = 0; i < faceCount; i++) {
                String token = in.readUTF();
                byte[] feature = new byte[in.readInt()];
                in.readFully(feature);
                h.faces.put(token, feature);
            }
        } catch (IOException e) {
            h.groups.clear();
            h.faces.clear();
        }
    }

    private static void save(Handle h) {
        if (h.dbFile == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(h.groups.size());
            for (Map.Entry<String, LinkedHashSet<String>> e : h.groups.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().size());
                for (String token : e.getValue()) out.writeUTF(token);
            }
            out.writeInt(h.faces.size());
            for (Map.Entry<String, byte[]> e : h.faces.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            out.flush();
            File dir = h.dbFile.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            try (FileOutputStream file = new FileOutputStream(h.dbFile)) {
                file.write(bytes.toByteArray());
            }
        } catch (IOException e) {
            // The database stays in memory when the root path cannot be written.
        }
    }
}
