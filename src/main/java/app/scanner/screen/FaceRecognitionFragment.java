/*
 * Shows a full-screen face camera preview with an overlay inside VMSHomeActivity and feeds its
 * frames to a FaceTracker. onCreate stores the host activity. onCreateView binds the preview and
 * overlay, then either clicks the activity's cancel button or builds the detector and starts the
 * camera, and onResume does the build-and-start again. onPause stops the camera and onDestroy
 * releases the detector and the preview.
 */
package app.scanner.screen;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;
import com.ixririx.qfmaster.platformVMS.vmsUtils.facecamera.CameraSourcePreview_vms;
import com.ixririx.qfmaster.platformVMS.vmsUtils.facecamera.GraphicOverlay;

import vms.data.VmsSession;

import d.g.a.f.d.g.FaceTracker;
import d.g.a.f.d.g.tracking.FaceTrackingProcessor;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.Objects;

/**
 * A simple {@link Fragment} subclass.
 */
public class FaceRecognitionFragment extends Fragment implements FaceTracker.FaceListener {

    public static final String TAG = FaceRecognitionFragment.class.getCanonicalName();

    public FaceTracker faceDetector;
    public CameraSourcePreview_vms preview;
    public GraphicOverlay overlay;
    /**
     * Any non-zero value makes onCreateView click the home activity's cancel button instead of
     * starting detection.
     */
    public int pendingHomeClick = 0;
    /**
     * Set in onCreate by casting getActivity(), so the host must be a VMSHomeActivity;
     * onCreateView and onPause read its buttons.
     */
    public VMSHomeActivity homeActivity;

    public FaceRecognitionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_face_recognition, container, false);

        Group errorGroup = view.findViewById(R.id.group_home_errormessage);
        TextView errorTitle = view.findViewById(R.id.tv_errortitle);
        TextView errorMessage = view.findViewById(R.id.tv_errormessage);
        TextView errorBar = view.findViewById(R.id.tv_errorbar);

        preview = view.findViewById(R.id.firePreview);
        overlay = view.findViewById(R.id.fireFaceOverlay);

        preview.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        // These flags hide the status and navigation bars, lay the view out behind them and keep
        // them hidden in sticky immersive mode.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        homeActivity.cancelButton.setVisibility(View.VISIBLE);
        if (pendingHomeClick != 0) {
            homeActivity.cancelButton.performClick();
        } else {
            initFaceDetector();
            startCameraSource();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so homeActivity is set by the time the view code
        // reads its buttons.
        homeActivity = (VMSHomeActivity) getActivity();

        VmsSession.loadSession(Objects.requireNonNull(getActivity()));
        OkHttpClient httpClient = new OkHttpClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The detector is null if it was never built or was dropped after a failed camera start.
        if (faceDetector != null)
            faceDetector.release();
        preview.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        preview.stopCamera();
        homeActivity.settingsButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(FaceRecognitionFragment.class.getSimpleName(), "onResume");
        // This repeats the work done in onCreateView: the detector is kept once built, but the
        // camera start runs again on every resume.
        initFaceDetector();
        startCameraSource();
    }

    @Override
    public void onFaceStatus(int i) {

    }

    @Override
    public void onFaceError(int i) {

    }

    @Override
    public void onDetectorStopped() {

    }


    public final void initFaceDetector() {
        try {
            // Set up the detector pipeline.
            if (faceDetector == null) {
                // The tracker is built only once and kept across resumes, while the frame
                // processor below is replaced with a new one on every call.
                faceDetector = new FaceTracker(Objects.requireNonNull(getActivity()), overlay, this);
                faceDetector.setFacing(1);
            }
            faceDetector.setFrameProcessor(new FaceTrackingProcessor());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Does nothing without a detector. While syncing, the camera starts at once. Otherwise it
     * starts after 1400 ms if the screen is still resumed.
     */
    public final void startCameraSource() {
        if (faceDetector != null) {
            // With VMSHomeActivity.isSyncing set there is neither the delay nor the isResumed
            // check.
            if (VMSHomeActivity.isSyncing) {
                try {
                    if (preview == null) {
                        Log.d("startCameraSource", "resume: Preview is null");
                    }
                    if (overlay == null) {
                        Log.d("startCameraSource", "resume: graphOverlay is null");
                    }
                    // A failed start releases and drops the detector, so the next initFaceDetector
                    // call builds a fresh one.
                    preview.start(faceDetector, overlay);
                } catch (IOException e) {
                    Log.e("startCameraSource", "Unable to start camera source.", e);
                    faceDetector.release();
                    faceDetector = null;
                }
            } else {
                // new Handler() binds to the calling thread's looper, and the lifecycle callbacks
                // that call this run on the main thread. A screen left meanwhile starts the camera
                // from its next onResume instead.
                new Handler().postDelayed(() -> {
                    if (!isResumed()) return;
                    try {
                        if (preview == null) {
                            Log.d("startCameraSource", "resume: Preview is null");
                        }
                        if (overlay == null) {
                            Log.d("startCameraSource", "resume: graphOverlay is null");
                        }
                        preview.start(faceDetector, overlay);
                    } catch (IOException e) {
                        Log.e("startCameraSource", "Unable to start camera source.", e);
                        faceDetector.release();
                        faceDetector = null;
                    }
                }, 1400);
            }
        }
    }
}
