package app.syvazo;

import android.content.Context;
import android.graphics.Bitmap;

import com.quanetia.android.biometric.syvazo56.StandardFaceEngine;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mcv.facepass.FacePassHandler;
import mcv.facepass.FacePassNative;
import mcv.facepass.types.FacePassConfig;
import mcv.facepass.types.FacePassPose;

/**
 * Test images and the start of the face engine behind the licence gates.
 *
 * <p>Both licences (ZK and FacePass) always refuse here, as the app's stand-ins must. The face jobs
 * are therefore tested from the state a passed check leaves, built by the test itself: the steps
 * StandardFaceEngine.init takes after FacePassHandler.isAvailable() (model config, handler with its
 * native handle and add-face config, default group, local groups), and ZKSyvaZoService's engine
 * slot filled as its init fills it. Nothing in main code or stubs is switched for this.
 */
public final class FaceTestSupport {
    public static final int W = 720, H = 1280;

    private FaceTestSupport() {
    }

    /** Starts the engine as a passed licence check would leave it and returns it. */
    public static StandardFaceEngine startEngineBehindGate(Context context) throws Exception {
        StandardFaceEngine engine = new StandardFaceEngine();
        if (!(Boolean) call(engine, "initConfig", new Class<?>[]{Context.class}, context)) {
            throw new IllegalStateException("face config not built");
        }
        FacePassHandler.isInitialized = true;
        // What `new FacePassHandler(config)` leaves after its licence check: a handler whose native
        // handle comes from FacePassNative.initHandle(config).
        FacePassHandler handler = (FacePassHandler) unsafe().allocateInstance(FacePassHandler.class);
        handler.nativeHandle = FacePassNative.initHandle(engine.config);
        // The add-face config StandardFaceEngine.initHandler sets.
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
        handler.setAddFaceConfig(addConfig);
        engine.handler = handler;
        call(engine, "createDefaultGroup", new Class<?>[0]);
        call(engine, "initLocalGroups", new Class<?>[0]);
        engine.imageRetryAllowed = true;
        engine.bitmapRetryAllowed = true;
        ZKSyvaZoService.sSyvaZo = engine;
        return engine;
    }

    /** Undoes startEngineBehindGate and the app facade's singleton. */
    public static void stopEngine() {
        ZKSyvaZoService.terminate(0);
        ZKSyvaZoService.sLastErrorMsg.clear();
        FaceEngine.instance = null;
        FacePassHandler.isInitialized = false;
    }

    /** Two people: {face half width, half height, eye offset x, eye offset y, eye radius, mouth offset y, mouth half width}. */
    public static final int[] PERSON_A = {150, 190, 60, -50, 26, 92, 50}, PERSON_B = {165, 185, 42, -75, 20, 60, 28};

    /** Portrait "face A": oval face, two eyes, a mouth, on a darker background (ARGB grey). */
    public static int[] faceA() {
        return face(PERSON_A, 360, 640, 0, 0, 0, 0);
    }

    /** Portrait "face B": another person (wider face, eyes higher and closer, smaller mouth higher up). */
    public static int[] faceB() {
        return face(PERSON_B, 360, 640, 0, 0, 0, 0);
    }

    /**
     * A person's face centred at (cx, cy): a lit oval on a darker background, eyes and mouth moved
     * sideways by turn (a turned head); light is added to every grey, then ±noise (fixed seed), and
     * over the face a 2-pixel checker of ±checker (a printed or shown copy).
     */
    public static int[] face(int[] p, int cx, int cy, int turn, int light, int noise, int checker) {
        java.util.Random random = new java.util.Random(7);
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int g = 100, ex = x - cx - turn, ey = y - cy - p[3];
                double fx = (x - cx) / (double) p[0], fy = (y - cy) / (double) p[1];
                if (fx * fx + fy * fy <= 1) {
                    g = 160;
                    if (sq(ex - p[2]) + sq(ey) <= sq(p[4]) || sq(ex + p[2]) + sq(ey) <= sq(p[4])) g = 55;
                    if (Math.abs(ex) <= p[6] && Math.abs(y - cy - p[5]) <= 12) g = 70;
                    if (checker > 0) g += (x / 2 + y / 2) % 2 == 0 ? checker : -checker;
                }
                g += light + (noise > 0 ? random.nextInt(2 * noise + 1) - noise : 0);
                px[y * W + x] = grey(Math.max(0, Math.min(255, g)));
            }
        }
        return px;
    }

    public static Bitmap bitmap(int[] argb) {
        return Bitmap.createBitmap(argb, W, H, Bitmap.Config.ARGB_8888);
    }

    /** Portrait NV21 frame (720x1280) of the image: Y from the grey level, neutral chroma. */
    public static byte[] nv21(int[] argb) {
        byte[] out = new byte[W * H * 3 / 2];
        for (int i = 0; i < W * H; i++) {
            out[i] = (byte) (argb[i] & 0xFF);
        }
        java.util.Arrays.fill(out, W * H, out.length, (byte) 128);
        return out;
    }

    public static byte[] uniformNv21(int level) {
        byte[] out = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(out, 0, W * H, (byte) level);
        java.util.Arrays.fill(out, W * H, out.length, (byte) 128);
        return out;
    }

    private static int grey(int g) {
        return 0xFF000000 | (g << 16) | (g << 8) | g;
    }

    private static int sq(int v) {
        return v * v;
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static sun.misc.Unsafe unsafe() throws Exception {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (sun.misc.Unsafe) f.get(null);
    }
    /** The landscape NV21 frame the front camera delivers for a portrait face (the screens rotate it 270 + mirror). */
    public static byte[] cameraFrame(int[] portrait) {
        byte[] p = nv21(portrait), m = new byte[p.length], l = new byte[p.length];
        com.quanetia.android.graphics.ImageConverter.rotateNV21(p, m, W, H, 0, true);
        com.quanetia.android.graphics.ImageConverter.rotateNV21(m, l, W, H, 90, false);
        return l;
    }

    /** The front camera's still picture: the test's photo, delivered on the main thread as a device does. */
    @org.robolectric.annotation.Implements(android.hardware.Camera.class)
    public static class PhotoCamera extends org.robolectric.shadows.ShadowCamera {
        public static byte[] jpeg;

        @org.robolectric.annotation.Implementation
        protected void takePicture(android.hardware.Camera.ShutterCallback s, android.hardware.Camera.PictureCallback raw,
                                   android.hardware.Camera.PictureCallback cb) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> cb.onPictureTaken(jpeg, null));
        }
    }

    /** MediaStore images: each inserted image is a file whose path the _data column gives (dataColumn). */
    public static class Media extends android.content.ContentProvider {
        public String dataColumn = "_data";
        public java.io.File file() { return new java.io.File(getContext().getCacheDir(), "photo1.jpg"); }
        public boolean onCreate() { return true; }
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return android.net.Uri.withAppendedPath(uri, "1"); }
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{dataColumn});
            c.addRow(new Object[]{file().getPath()});
            return c;
        }
        public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 1; }
        public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        public String getType(android.net.Uri u) { return "image/jpeg"; }
    }
}
