/*
 * Plays a full-screen looping video as a screensaver and closes itself on any user input or on
 * motion seen by the camera. onCreate reads the "platform" intent extra and VmsSettings to choose
 * the video. For "vms" with a custom screensaver enabled and a non-empty link, a video file in the
 * local ScreenSaverVideo folder is played if one is found; otherwise the link is streamed. Every
 * other case plays the bundled raw video. For "access" and "ta", two timers black out the video
 * and then dim the window. onResume opens the camera and detection thread, onPause releases them,
 * and both the motion callback and onUserInteraction close this screen.
 */
package com.ixririx.qfmaster.sharedActivity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.home.workcode.WorkcodeActivity;

import app.home.face.HomeFaceFragment;
import vms.data.VmsSettings;
import app.alerts.CommonUtils;
import app.alerts.AppConfig;
import app.motion.detect.CameraMotionDetector;
import app.motion.detect.MotionCallback;
import common.PrefsUtils;

import java.io.File;

public class ScreenSaverActivity extends AppCompatActivity {

    public static String TAG = ScreenSaverActivity.class.getCanonicalName();

    public VideoView videoView;
    public String platform;
    public SharedPreferences preferences;
    /**
     * Both timers are started only for the "access" and "ta" platforms and are cancelled in
     * onDestroy.
     */
    public CountDownTimer blackScreenTimer, brightnessTimer;
    /**
     * Created in onCreate without a camera; onResume opens the camera and thread and onPause
     * releases them by writing the detector's fields directly.
     */
    public CameraMotionDetector motionDetector;
    public VmsSettings settings;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, because the framework
        // rejects feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only
        // briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(R.layout.activity_screen_saver);
        preferences = getSharedPreferences("system_preference", android.content.Context.MODE_PRIVATE);

        // Stored once here for onCreate, onPause and onResume; onUserInteraction reads the extra
        // from the intent again.
        platform = getIntent().getStringExtra("platform");

        // The timer ticks every 1000 ms, but onTick does nothing, so only onFinish at
        // sessionTimeoutMs has an effect.
        blackScreenTimer = new CountDownTimer(AppConfig.sessionTimeoutMs, 1000) {
            @Override
            public void onFinish() {
                try {
                    // Stops the video and shows the black_screensaver frame in its place; any
                    // exception is swallowed and the screen stays as it was.
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);
                    ((FrameLayout) findViewById(R.id.black_screensaver)).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Ignore errors
                }
            }

            @Override
            public void onTick(long l) {

            }
        };
        // Runs 3000 ms longer than the black-screen timer, so the screen goes black first and dims
        // afterwards. For example, with sessionTimeoutMs = 60000 the video is hidden at 60 s and
        // brightness drops at 63 s.
        brightnessTimer = new CountDownTimer(AppConfig.sessionTimeoutMs + 3000, 1000) {
            @Override
            public void onFinish() {
                try {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();

                    // A screenBrightness of 0 overrides the user's brightness for this window
                    // only, and only while the window is shown.
                    lp.screenBrightness = 0;

                    getWindow().setAttributes(lp);
                } catch (Exception e) {
                    // Ignore errors
                }
            }

            @Override
            public void onTick(long l) {

            }
        };

        settings = VmsSettings.load(this);
        videoView = findViewById(R.id.video_view);

        preferences = getSharedPreferences("system_preference", android.content.Context.MODE_PRIVATE);

        // Looping is set in the prepared listener so that whichever source is chosen below repeats
        // until the screen is dismissed.
        videoView.setOnPreparedListener(mp -> mp.setLooping(true));

        if (platform.equalsIgnoreCase("vms")) {
            // The custom video is used only when the link is non-empty and the setting is enabled;
            // otherwise the bundled video plays.
            if (!TextUtils.isEmpty(settings.customScreenSaverLink) && settings.enableCustomScreenSaver) {

                // A file in this local folder is preferred; every branch that cannot use a file
                // falls back to streaming customScreenSaverLink.
                File screenSaver = new File(PrefsUtils.storagePath(new StringBuilder(), "/Download/QFMasterApp/ScreenSaverVideo"));

                if (screenSaver.exists()) {
                    if (screenSaver.isDirectory()) {
                        String[] list = screenSaver.list();
                        if (list.length > 0) {
                            // Only the first name returned by list() is checked, and File.list
                            // does not guarantee an order. The extension test is case-sensitive,
                            // so "promo.MP4" fails it and the link is streamed.
                            if (list[0].endsWith(".mp4") || list[0].endsWith(".3gp") || list[0].endsWith(".webm")) {
                                Log.d(TAG, PrefsUtils.newBuilder("video path:").append(new File(screenSaver, list[0]).getAbsolutePath()).toString());
                                videoView.setVideoURI(Uri.fromFile(new File(screenSaver, list[0])));
                            } else {
                                videoView.setVideoURI(Uri.parse(settings.customScreenSaverLink));
                            }
                        } else {
                            videoView.setVideoURI(Uri.parse(settings.customScreenSaverLink));
                        }
                    } else {
                        videoView.setVideoURI(Uri.parse(settings.customScreenSaverLink));
                    }
                } else {
                    videoView.setVideoURI(Uri.parse(settings.customScreenSaverLink));
                }
            } else {
                String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.screen_saver_video;
                videoView.setVideoURI(Uri.parse(uriPath));
            }
        } else {
            String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.screen_saver_video;
            videoView.setVideoURI(Uri.parse(uriPath));
        }


        // VideoView begins playback once the chosen source has been prepared.
        videoView.start();

        // Other platforms get no timers and keep playing the video until the screen is dismissed.
        if (null != platform) {
            if (platform.equalsIgnoreCase("access") || platform.equalsIgnoreCase("ta")) {
                blackScreenTimer.start();
                brightnessTimer.start();
            }
        }

        // Binds the detector to the svMotion surface; the camera itself is opened in onResume.
        motionDetector = new CameraMotionDetector(this, (SurfaceView) findViewById(R.id.svMotion));
        motionDetector.callback = new MotionCallback() {
            @Override
            public void onMotionDetected() {
                Log.d("MOTION", "Something moving!");
                if (videoView != null) {
                    videoView.stopPlayback();
                }
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // For "ta", sets sFirstRun, removes the stored isworkcodedialogshow flag and
                // finishes any open WorkcodeActivity with result code 123 before this screen
                // closes. onUserInteraction does the same steps.
                if (platform != null && platform.equalsIgnoreCase("ta")) {
                    HomeFaceFragment.sFirstRun = true;
                    preferences.edit().remove("isworkcodedialogshow").apply();
                    if (WorkcodeActivity.instance != null) {
                        WorkcodeActivity.instance.setResult(123);
                        WorkcodeActivity.instance.finish();
                    }
                }
                finish();
            }

            // Low light is only logged; the screensaver keeps running.
            @Override
            public void onTooDark() {
                Log.d("MOTION", "Too dark!");
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        // isVideoPlay is cleared both here and in onPause.
        PrefsUtils.putBoolean(preferences, "isVideoPlay", false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (motionDetector != null) {
            // && binds tighter than ||, so "access" and "ta" always qualify, while "inb", "vms"
            // and "itt" qualify only when CommonUtils.motionDetectEnabled is set. onResume uses
            // the same condition, so the camera is opened and released in pairs.
            if (platform.equalsIgnoreCase("inb") && CommonUtils.motionDetectEnabled ||
                    platform.equalsIgnoreCase("vms") && CommonUtils.motionDetectEnabled ||
                    platform.equalsIgnoreCase("access") ||
                    platform.equalsIgnoreCase("ta") ||
                    platform.equalsIgnoreCase("itt") && CommonUtils.motionDetectEnabled) {
                // release the camera and stop the detection thread
                CameraMotionDetector detector = motionDetector;
                Camera camera = detector.camera;
                if (camera != null) {
                    // The preview callback is cleared before stopPreview and release, so no
                    // further frames are sent to the detector after this point.
                    camera.setPreviewCallback(null);
                    if (detector.inPreview) {
                        detector.camera.stopPreview();
                    }
                    detector.inPreview = false;
                    detector.camera.release();
                    // Setting camera to null lets onResume open a new camera and tells this block
                    // to skip release when no camera is open.
                    detector.camera = null;
                }
                SurfaceHolder holder = detector.previewHolder;
                if (holder != null) {
                    // Detaching the surface callback pairs with the addCallback made in onResume.
                    holder.removeCallback(detector.surfaceCallback);
                }
                CameraMotionDetector.DetectionThread thread = detector.detectionThread;
                if (thread != null) {
                    // The thread is stopped only through its flag; onPause does not wait for it to
                    // end.
                    thread.isRunning.set(false);
                }
            }
        }
        PrefsUtils.putBoolean(preferences, "isVideoPlay", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (motionDetector != null) {
            if (platform.equalsIgnoreCase("inb") && CommonUtils.motionDetectEnabled ||
                    platform.equalsIgnoreCase("vms") && CommonUtils.motionDetectEnabled ||
                    platform.equalsIgnoreCase("access") ||
                    platform.equalsIgnoreCase("ta") ||
                    platform.equalsIgnoreCase("itt") && CommonUtils.motionDetectEnabled) {
                // open the front camera when there are two, and start the detection thread
                CameraMotionDetector detector = motionDetector;
                // Motion detection is skipped on devices that do not report a camera feature.
                if (detector.context.getPackageManager().hasSystemFeature("android.hardware.camera")) {
                    Log.d("MOTION:", "START");
                    // The motion state is reset at the start of each camera session.
                    detector.motionState.reset();
                    Camera camera = null;
                    try {
                        // Camera id 1 is used when there are two or more cameras; otherwise
                        // Camera.open() picks the first back-facing camera and returns null if
                        // there is none. If opening throws, camera stays null, but the thread and
                        // surface callback are still set up.
                        camera = Camera.getNumberOfCameras() >= 2 ? Camera.open(1) : Camera.open();
                    } catch (Exception e) {
                        // Ignore errors
                    }
                    detector.camera = camera;
                    // A new DetectionThread is created on each resume because a Java Thread cannot
                    // be started twice.
                    detector.detectionThread = detector.new DetectionThread();
                    detector.detectionThread.start();
                    detector.previewHolder = detector.surfaceView.getHolder();
                    detector.previewHolder.addCallback(detector.surfaceCallback);
                    // SURFACE_TYPE_PUSH_BUFFERS is the holder type older Android versions need for
                    // camera preview; newer versions set it automatically.
                    detector.previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView = null;
        preferences = null;
        motionDetector = null;
        // Cancelling the timers stops their onFinish from running after the activity is destroyed.
        blackScreenTimer.cancel();
        brightnessTimer.cancel();
        blackScreenTimer = null;
        brightnessTimer = null;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Log.d(ScreenSaverActivity.class.getSimpleName(), "onUserInteraction");
        if (videoView != null) {
            videoView.stopPlayback();
        }

        // The platform is read from the intent again instead of from the field.
        String platform = getIntent().getStringExtra("platform");
        if (platform != null && platform.equalsIgnoreCase("ta")) {
            HomeFaceFragment.sFirstRun = true;
            preferences.edit().remove("isworkcodedialogshow").apply();
            if (WorkcodeActivity.instance != null) {
                WorkcodeActivity.instance.setResult(123);
                WorkcodeActivity.instance.finish();
            }
        }
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        finish();
    }
}
