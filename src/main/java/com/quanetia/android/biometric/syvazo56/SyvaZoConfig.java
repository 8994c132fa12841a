/*
 * Central constants for the face library: model file names grouped by model version, the log tag
 * and version string, a few sizes and flags, and the config and license paths on external storage.
 * The logging helpers send every message under the single LOG_TAG, except debug, which discards
 * its argument whatever DEBUG holds.
 */
package com.quanetia.android.biometric.syvazo56;

import android.os.Environment;
import android.util.Log;

public final class SyvaZoConfig {

    /**
     * Model constants hold bare file names with no directory. The 2.0.1 set is split between the
     * top and bottom of the class; 1.0.0 has separate pose and blur files where later sets use one
     * pose_blur file, and only 2.0.2 has rc_attr while 2.0.0 and 2.0.1 have mouth.
     */
    public static final String FEATURE_MODEL_2_0_1 = "zkliveface.feature.2.0.1.bin";

    public static final String LIVENESS_MODEL_2_0_1 = "zkliveface.liveness.2.0.1.bin";

    public static final String AGE_GENDER_MODEL_2_0_1 = "zkliveface.age_gender.2.0.1.bin";

    public static final String DETECT_MODEL_2_0_2 = "zkliveface.detect.2.0.2.bin";

    public static final String DETECT_RECT_MODEL_2_0_2 = "zkliveface.detect_rect.2.0.2.bin";

    public static final String LANDMARK_MODEL_2_0_2 = "zkliveface.landmark.2.0.2.bin";

    public static final String RC_ATTR_MODEL_2_0_2 = "zkliveface.rc_attr.2.0.2.bin";

    public static final String OCCLUSION_MODEL_2_0_2 = "zkliveface.occlusion.2.0.2.bin";

    public static final String POSE_BLUR_MODEL_2_0_2 = "zkliveface.pose_blur.2.0.2.bin";

    public static final String FEATURE_MODEL_2_0_2 = "zkliveface.feature.2.0.2.bin";

    public static final String LIVENESS_MODEL_2_0_2 = "zkliveface.liveness.2.0.2.bin";

    public static final String AGE_GENDER_MODEL_2_0_2 = "zkliveface.age_gender.2.0.2.bin";

    public static final int INPUT_SIZE = 256;

    public static final String LOG_TAG = "ZKSyvaZo5.6";

    public static final boolean DEBUG = false;

    public static final String FILE_PREFIX = "ZKSyvaZo.";

    public static final String VERSION = "ZKSyvaZo v5.62_004";

    /**
     * Drops the message; DEBUG is not consulted, so flipping it does not enable debug output.
     */
    public static void debug(String tag){
        // no-op
    }

    public static void info(String tag){
        Log.i(LOG_TAG, tag);
    }

    public static void error(String tag){
        Log.e(LOG_TAG, tag);
    }

    public static void logVerbose(String tag){
        Log.v(LOG_TAG, tag);
    }

    /**
     * Not a compile-time constant: external storage is queried once when the class first
     * initializes, and the trailing slash lets file names be appended directly.
     */
    public static final String CONFIG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.config/";

    /**
     * Built from CONFIG_DIR during class initialization, which works only because CONFIG_DIR is
     * declared above it.
     */
    public static final String LICENSE_PATH = CONFIG_DIR + "zkliveface56.lic";

    /**
     * Unlike CONFIG_DIR, these string literals are compile-time constants and are copied into any
     * class that reads them.
     */
    public static final String DETECT_MODEL_1_0_0 = "zkliveface.detect.1.0.0.bin";
    public static final String POSE_MODEL_1_0_0 = "zkliveface.pose.1.0.0.bin";
    public static final String BLUR_MODEL_1_0_0 = "zkliveface.blur.1.0.0.bin";
    public static final String FEATURE_MODEL_1_0_0 = "zkliveface.feature.1.0.0.bin";
    public static final String LIVENESS_MODEL_1_0_0 = "zkliveface.liveness.1.0.0.bin";
    public static final String AGE_GENDER_MODEL_1_0_0 = "zkliveface.age_gender.1.0.0.bin";

    public static final String DETECT_MODEL_2_0_0 = "zkliveface.detect.2.0.0.bin";
    public static final String DETECT_RECT_MODEL_2_0_0 = "zkliveface.detect_rect.2.0.0.bin";
    public static final String LANDMARK_MODEL_2_0_0 = "zkliveface.landmark.2.0.0.bin";
    public static final String MOUTH_MODEL_2_0_0 = "zkliveface.mouth.2.0.0.bin";
    public static final String OCCLUSION_MODEL_2_0_0 = "zkliveface.occlusion.2.0.0.bin";
    public static final String POSE_BLUR_MODEL_2_0_0 = "zkliveface.pose_blur.2.0.0.bin";
    public static final String FEATURE_MODEL_2_0_0 = "zkliveface.feature.2.0.0.bin";

    public static final String LIVENESS_MODEL_2_0_0 = "zkliveface.liveness.2.0.0.bin";
    public static final String AGE_GENDER_MODEL_2_0_0 = "zkliveface.age_gender.2.0.0.bin";

    public static final String DETECT_MODEL_2_0_1 = "zkliveface.detect.2.0.1.bin";
    public static final String DETECT_RECT_MODEL_2_0_1 = "zkliveface.detect_rect.2.0.1.bin";
    public static final String LANDMARK_MODEL_2_0_1 = "zkliveface.landmark.2.0.1.bin";
    public static final String MOUTH_MODEL_2_0_1 = "zkliveface.mouth.2.0.1.bin";
    public static final String OCCLUSION_MODEL_2_0_1 = "zkliveface.occlusion.2.0.1.bin";
    public static final String POSE_BLUR_MODEL_2_0_1 = "zkliveface.pose_blur.2.0.1.bin";
}
