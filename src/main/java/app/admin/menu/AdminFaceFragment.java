/*
 * Shows a dialog with a live front-camera preview that outlines detected faces and checks frames
 * against enrolled faces until one matches. Once the view exists, the surface callback calls
 * startCamera, which sends face-detection events to the overlay and preview frames to
 * PreviewFrameCallback. That callback hands one frame at a time to a background FaceVerifyTask,
 * guarded by the shared lock and the verifying and verifyTask pair. When the task finds a live,
 * identified face, it passes the result to verifyListener and dismisses the dialog. verifyListener
 * must be set before a match can occur, because onPostExecute calls it without a null check.
 */
package app.admin.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.alerts.AppConfig;
import app.syvazo.FaceEngine;
import app.syvazo.IdentifyResult;

import androidx.fragment.app.DialogFragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.FaceFrameOverlay;
import com.quanetia.android.graphics.ImageConverter;

import java.io.IOException;

public class AdminFaceFragment extends DialogFragment implements SurfaceHolder.Callback {

    public LinearLayout backButton;

    public SurfaceHolder surfaceHolder;
    public SurfaceView cameraView;
    public Camera camera;
    public FaceFrameOverlay faceFrame;
    public SharedPreferences preferences;

    /**
     * Requested preview size in landscape pixels. The task also uses these values as the source
     * width and height when it rotates each NV21 frame, and it passes the swapped pair 720 and
     * 1280 to detection. Changing them means changing that call too.
     */
    public int previewWidth = 1280;
    public int previewHeight = 720;

    /**
     * Static, so every instance of this fragment shares one monitor. It guards only the
     * check-and-start of a verification in the preview callback.
     */
    public static final Object LOCK = new Object();

    public FaceVerifyListener verifyListener;

    /**
     * Set together with verifyTask when a frame is handed off, and cleared together with it in
     * onPostExecute. A new frame is accepted only while both are clear.
     */
    public boolean verifying = false;
    public FaceVerifyTask verifyTask = null;

    /**
     * Runs after startFaceDetection. Boxes labelled with the stored tempName are drawn only while
     * the faceframe preference (default true) and AppConfig.isEnabled are both true. Otherwise the
     * overlay is cleared, so no old boxes stay on screen.
     */
    public Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            boolean faceFrameEnabled = preferences.getBoolean("faceframe", true);

            if (faceFrameEnabled && AppConfig.isEnabled) {
                faceFrame.setFacesWithLabel(faces, preferences.getString("tempName", ""));
            }
            else{
                faceFrame.clearFaces();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        faceFrame = view.findViewById(R.id.faceframe);
        cameraView = (SurfaceView) view.findViewById(R.id.svCamera);
        backButton = view.findViewById(R.id.btnBack);

        surfaceHolder = cameraView.getHolder(); // 得到SurfaceHolder对象
        // The camera is opened only from surfaceCreated, so nothing starts until the preview
        // surface exists.
        surfaceHolder.addCallback(this); // 给SurfaceHolder添加Callback接口

        backButton.setOnClickListener(v -> {
            dismiss();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(AdminFaceFragment.class.getSimpleName(), "onPause");
        if (camera != null) {
            camera.stopPreview();
        } else {
            Log.e(AdminFaceFragment.class.getSimpleName(), "camera null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(AdminFaceFragment.class.getSimpleName(), "onResume");
        // When camera is still null, as before surfaceCreated has run or after surfaceDestroyed
        // released it, only an error is logged.
        if (camera != null) {
            startCamera(surfaceHolder);
        } else {
            Log.e(AdminFaceFragment.class.getSimpleName(), "camera null");
        }
    }

    @Override
    public void onStart() {
        Log.e(AdminFaceFragment.class.getSimpleName(), "onStart");

        super.onStart();
        // With no getDialog() result there is nothing to size, so the layout is left as is.
        if (getDialog() == null){
            return;
        }

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Multiplying before dividing keeps integer precision. On a 1080x1920 display the dialog
        // becomes 972 by 1536 pixels (90% width, 80% height).
        final int dialogWidth = (displayMetrics.widthPixels * 90) / 100;
        final DisplayMetrics displayMetrics1 = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics1);
        final int dialogHeight = (displayMetrics1.heightPixels * 80) / 100;
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_login_face, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so that faceDetectionListener can read it once detection starts.
        preferences = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Removing the preview callback before stopping and releasing keeps new frames from
            // reaching the verifier. Nulling camera lets onPause and onResume see that nothing is
            // open.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the front camera, gives the overlay and the display the same 90 degree rotation, and
     * asks for NV21 frames at previewWidth by previewHeight. It then starts the preview and face
     * detection. Only IOException is caught and printed, and the method returns null in every
     * case.
     */
    public final Void startCamera(SurfaceHolder holder) {
        try {
            faceFrame.initPaints();
            // The overlay uses the same rotation as the camera display so that face boxes line up
            // with the rotated preview.
            faceFrame.setDisplayOrientation(90);
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            camera.setDisplayOrientation(90);
            camera.setFaceDetectionListener(faceDetectionListener);
            camera.setPreviewDisplay(holder);
            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            params.setPreviewSize(previewWidth, previewHeight);
            camera.setParameters(params);
            camera.setPreviewCallback(new PreviewFrameCallback());
            if (camera != null) {
                camera.startPreview();
                camera.startFaceDetection();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs for every preview frame. Frames that arrive while a check is in progress are dropped,
     * not queued.
     */
    public class PreviewFrameCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            synchronized (LOCK) {
                // Only one verification runs at a time
                if (!verifying && verifyTask == null) {
                    verifying = true;
                    verifyTask = new FaceVerifyTask();
                    // A byte[][] is already an Object[], so execute receives it as the argument
                    // array and doInBackground casts it back to take element 0.
                    verifyTask.execute(new byte[][]{bytes});
                }
            }
        }
    }

    /**
     * Raw AsyncTask: the face pipeline runs off the UI thread, and its fields carry the outcome to
     * onPostExecute.
     */
    public class FaceVerifyTask extends AsyncTask {

        public boolean verified = false;
        public byte[] feature;
        public IdentifyResult matchedUser = null;

        @Override
        public Object doInBackground(Object[] objects) {
            byte[] data = ((byte [][])objects)[0];
            feature = new byte[data.length];
            // Rotating by 270 degrees into a buffer of the same length turns a 1280x720 frame into
            // 720x1280. That is why detection is passed 720 then 1280.
            ImageConverter.rotateNV21(data, feature, previewWidth, previewHeight, 270, true);

            int faceCount = FaceEngine.getInstance().detectFaceCount(feature, 720, 1280);

            if (faceCount >= 1) {
                // Only the first face context is examined, even when more than one face is
                // counted.
                long[] faceContexts = FaceEngine.getInstance().getFaceContexts(1);

                // The face moves on only if its liveness score strictly exceeds
                // AppConfig.lowerBound. Otherwise the task ends with verified still false.
                if (FaceEngine.getInstance().getLivenessScore(faceContexts[0]) > AppConfig.lowerBound) {
                    byte[] faceTempalte = FaceEngine.getInstance().extractTemplate(faceContexts[0]);

                    if (faceTempalte != null) {
                        // A null result means no enrolled match, so verified stays false.
                        matchedUser = FaceEngine.getInstance().identify(faceTempalte);

                        if (matchedUser != null) {
                            verified = true;
                        }
                        else
                            Log.e(FaceVerifyTask.class.getSimpleName(), "verify null");
                    } else {
                        Log.e(FaceVerifyTask.class.getSimpleName(), "feature null");
                    }
                }
            }

            // The return value is not used for the outcome; onPostExecute decides from the
            // verified field.
            return false;
        }

        @Override
        public void onPostExecute(Object o) {
            if (verified) {
                Log.e("Admin Face", "VERIFIED");
                verifyListener.onVerified(matchedUser);
                dismiss();
            }

            verifying = false;
            verifyTask = null;

            super.onPostExecute(o);
        }
    }

    /**
     * Receives the identify result for the matched user just before the dialog dismisses itself.
     */
    public interface FaceVerifyListener {
        void onVerified(IdentifyResult user);
    }
}
