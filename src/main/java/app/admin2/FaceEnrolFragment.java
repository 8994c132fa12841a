/*
 * Runs the face-enrolment screen for one user: it shows their stored details, streams camera
 * preview frames through the face engine, and on request captures a photo and builds enrolment
 * templates from it. The camera delivers preview frames into a one-slot queue, and a background
 * thread takes each frame, rotates it and runs detection and liveness scoring. That thread
 * publishes the face count in shared preferences, which the button handlers read, and a take-photo
 * request sets a volatile flag that the thread acts on. On submit the resized photo is saved to
 * the media store, uploaded to Amazon S3, and once that upload completes the templates, liveness
 * score and photo URL are sent to the server over OkHttp. A success reply replaces the user's
 * template in the local database and in the face engine.
 */
package app.admin2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentTransaction;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.tabs.TabLayout;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.UserEnrollDetails;
import com.quanetia.android.graphics.ImageConverter;

import common.PrefsUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import common.LocaleUtils;
import app.itt.data.SessionSettings;
import app.itt.data.TemplateDbHelper;
import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.syvazo.FaceEngine;
import app.syvazo.IdentifyResult;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for face enrollment.
 */
public class FaceEnrolFragment extends Fragment implements SurfaceHolder.Callback {
    public static String TAG = FaceEnrolFragment.class.getCanonicalName();
    public TextView nameText, userIdText, userIdLabel;
    public ImageView profileImage, credentialIcon, qrIcon, previewImage;
    public Group accessDetailGroup, enrolFaceGroup;
    public SpinKitView spinner;
    public Button enrolButton, takePhotoButton, submitButton, retryButton;
    public SurfaceView cameraView;
    public SurfaceHolder surfaceHolder;
    public SharedPreferences prefs;
    public Camera camera;
    public SessionSettings settings;
    public TemplateDbHelper dbHelper;
    public String userName;
    public String userId;
    public String profileId;
    public boolean hasFace, mastStatus;
    public KAlertDialog progressDialog;
    /**
     * Camera preview and picture are both set to this size, and the detection thread uses the same
     * values to rotate frames, so all three must agree; an NV21 frame of this size is 1280*720*3/2
     * = 1,382,400 bytes.
     */
    public int previewWidth = 1280;
    public int previewHeight = 720;
    /**
     * Capacity one with offer() means that while one frame waits for detection, newer frames are
     * dropped rather than queued, so detection never falls behind the camera by more than one
     * frame.
     */
    public ArrayBlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<>(1);

    public FaceEnrolFragment() {
        // Required empty public constructor
    }

    /**
     * Takes the user shown on the screen, whether they already have a face credential, and the
     * mask flag that tints the QR icon.
     */
    public FaceEnrolFragment(String name, String userId, String profileId, boolean hasFace, boolean maskStatus) {
        this.userName = name;
        this.userId = userId;
        this.profileId = profileId;
        this.hasFace = hasFace;
        this.mastStatus = maskStatus;
        // Kept in the arguments too, which onCreate reads back when the system recreates this fragment.
        Bundle args = new Bundle();
        args.putString("userName", name);
        args.putString("userId", userId);
        args.putString("profileId", profileId);
        args.putBoolean("hasFace", hasFace);
        args.putBoolean("maskStatus", maskStatus);
        setArguments(args);
    }

    /**
     * Camera callbacks arrive on the thread that opened the camera, here the UI thread in
     * surfaceCreated, so this only hands the frame to the detection thread and never blocks.
     */
    public class PreviewFrameListener implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] frameData, Camera camera) {
            frameQueue.offer(frameData);
        }
    }

    /**
     * Prepares a looper on its own thread and records it so onDestroyView can quit it; it also
     * starts the detection thread, then blocks in loop() until quit.
     */
    public class CameraLooperThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            cameraLooper = Looper.myLooper();
            faceDetectThread = new FaceDetectThread();
            faceDetectThread.start();
            Looper.loop();
        }
    }

    /**
     * Loops until interrupted: take() blocks for the next frame and throws InterruptedException
     * when onDestroyView interrupts the thread, which ends the loop; any other exception from a
     * single frame is logged and the loop goes on to the next frame.
     */
    public class FaceDetectThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    byte[] raw = frameQueue.take();
                    // Rotate the NV21 preview frame before detection
                    byte[] rotated = new byte[raw.length];
                    // Rotating by 270 with mirroring turns the 1280x720 landscape frame into a
                    // 720x1280 portrait one, the same orientation as the captured photo.
                    ImageConverter.rotateNV21(raw, rotated, previewWidth, previewHeight, 270, true);
                    // Width and height are passed swapped because of the rotation: the rotated
                    // buffer is previewHeight (720) wide and previewWidth (1280) tall.
                    int faceCount = FaceEngine.getInstance().detectFaceCount(rotated, previewHeight, previewWidth);
                    Log.d(TAG, "detectFaceCount:" + faceCount);
                    massFaceTracker(faceCount, rotated);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    Log.d("ENRROL", e.getMessage());
                    e.printStackTrace();
                }

            }
        }
    }

    // populate views after user is identified
    public void showEnrolledState() {
        // Loads the photo URL for this user from the local template table and fills the name, ID
        // and credential icons, then switches the layout into capture mode with only the
        // take-photo button visible.
        Cursor c;
        String url = "";
        // userId must parse as an int; a non-numeric ID throws NumberFormatException here before
        // any view is touched.
        int id = Integer.parseInt(userId);

        SQLiteOpenHelper dbhelper = dbHelper;
        SQLiteDatabase database = dbhelper.getWritableDatabase();
        c = database.rawQuery("Select user_photo_url from UserTemplate where user_id = " + id, null);
        // url stays the empty string when the user has no row, and the Glide load below is then
        // skipped, leaving the layout's own image.
        if (c != null && database.isOpen() && c.moveToFirst()) {
            url = c.getString(c.getColumnIndex("user_photo_url"));

            c.close();
        } else {
            c.close();
        }

        String finalUrl = url;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Glide is started from a main-looper post, so the image load is always issued on the UI
        // thread whatever thread calls this method.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finalUrl != null && !finalUrl.equalsIgnoreCase("")) {
                    ((RequestBuilder) Glide.with(getContext())
                            .load(finalUrl)
                            .placeholder(R.drawable.default_photo_male_user))
                            .into(profileImage);
                }
            }
        });

        nameText.setText(userName);
        // The credential icon reflects the hasFace flag passed in, and the QR icon is tinted green
        // only when mastStatus is true.
        if (!hasFace) {
            credentialIcon.setImageResource(R.drawable.icn_noface);
        } else {
            credentialIcon.setImageResource(R.drawable.icn_hasface);
        }
        if (mastStatus) {
            qrIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.mediumgreen), PorterDuff.Mode.MULTIPLY);
        } else {
            qrIcon.clearColorFilter();
        }

        // Initial capture state: the enrol group is shown, the access details are hidden, and only
        // the take-photo button is offered until a picture has been taken.
        enrolFaceGroup.setVisibility(View.VISIBLE);
        accessDetailGroup.setVisibility(View.GONE);
        enrolButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        takePhotoButton.setVisibility(View.VISIBLE);

        // showing label and corrsponding user id
        userIdLabel.setText(getActivity().getText(R.string.label_record_user_id));
        userIdText.setText(String.valueOf(userId));
    }

    /**
     * Holds at most the latest capture: the picture callbacks clear it before adding, so index 0
     * is what submit and the upload listener read.
     */
    public ArrayList<UserEnrollDetails> enrollDetails = new ArrayList<>();
    /**
     * Set on the UI thread by the take-photo button and read on the detection thread, hence
     * volatile; it is cleared once a template has been extracted and checked.
     */
    public volatile boolean captureRequested = false;
    /**
     * Both are written on the looper thread and read in onDestroyView on the UI thread, so they
     * are volatile; either stays null if the view is destroyed before the thread has set it.
     */
    private volatile FaceDetectThread faceDetectThread;
    private volatile Looper cameraLooper;
    /**
     * Transfer ID of the upload started by this screen; the upload listener ignores state changes
     * for any other ID, and -1 means no upload has been started.
     */
    private int currentUploadId = -1;

    // detect if the camera detects any face or not
    private void massFaceTracker(int faceCount, byte[] frameData) {
        // Runs on the detection thread for every frame, so a capture happens on the first frame
        // after the take-photo request that has a face and a liveness score above the bound.
        if (faceCount > 0) {
            // The count saved here is what the take-photo and submit handlers check, so they see
            // the result of the most recently processed frame.
            prefs.edit().putInt("detectedface", faceCount).apply();

            // Only the first face context is used when several faces are detected.
            long faceContext = FaceEngine.getInstance().getFaceContexts(faceCount)[0];

            // Stored in the field so that submitFaceCredential later sends the liveness score of
            // the frame that was captured.
            templateScore = FaceEngine.getInstance().getLivenessScore(faceContext);
            // Both conditions must hold; if the template extraction below returns null,
            // captureRequested stays set and the next qualifying frame tries again.
            if (templateScore > AppConfig.lowerBound && captureRequested) {
                byte[] zkTemplate = FaceEngine.getInstance().extractTemplate(faceContext);

                if (zkTemplate != null){
                    Log.d("ENROLLMENT", "TEMPLATE NOT NULL");

                    // check for duplicate face record before allowing the enrollment
                    Log.d("ENROLLMENT", "CHECKING DUPLICATE FACE");
                    IdentifyResult result;
                    result = FaceEngine.getInstance().identifyTemplate(zkTemplate);
                    // Cleared before the picture is taken, so further frames cannot start a second
                    // capture while this one is being processed.
                    captureRequested = false;

                    // A non-null result means the engine already holds a matching template; it is
                    // accepted only when its person ID equals this user's ID (ignoring case), so a
                    // user may re-enrol their own face.
                    if (result != null) {     // face already exists in the engine's database
                            Log.d(TAG, "zkVerifyResultId:" + result.personId + " userid:" + userId);

                        //allow the user to enroll if the identified user id is the same as the current user ID
                        if (result.personId.equalsIgnoreCase(userId)) {

                            // takePicture stops the preview, which is why the failure dialog's
                            // callback and the retry button restart it.
                            camera.takePicture(null, null, new Camera.PictureCallback() {
                                @Override
                                public void onPictureTaken(byte[] data, Camera camera) {
                                    // Runs on the UI thread, since the camera was opened there,
                                    // which is why views are updated directly in this block.
                                    try {
                                        Log.d("ENROLLMENT", "IMAGE TAKEN, NOT NULL");
                                        final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        Matrix matrix = new Matrix();
                                        // preScale is applied before postRotate, so the photo is
                                        // mirrored horizontally and then turned 90 degrees; a
                                        // 1280x720 picture comes out 720x1280.
                                        matrix.postRotate(90);
                                        matrix.preScale(-1f, 1f);

                                        // Scaling to the bitmap's own width and height keeps the
                                        // size unchanged.
                                        Bitmap scaled = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), true);
                                        Bitmap rotatedBitmap = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
                                        // Two templates are kept: the one from the live preview
                                        // frame and this one from the still photo; both are
                                        // Base64-encoded without line breaks so they can go into a
                                        // URL query.
                                        byte[] webTemplate = FaceEngine.getInstance().extractFromBitmap(rotatedBitmap);
                                        String zkLive = Base64.encodeToString(zkTemplate, Base64.NO_WRAP);
                                        String webLive = Base64.encodeToString(webTemplate, Base64.NO_WRAP);
                                        Log.d("ENROLLMENT", "TEMPLATE ENCODED");

                                        // Mask detection is taken from the preview-frame face
                                        // context, not from the photo.
                                        UserEnrollDetails user = new UserEnrollDetails(Integer.parseInt(userId), userName, zkTemplate, zkLive, webLive, rotatedBitmap);
                                        user.setMastStatus(FaceEngine.getInstance().isMasked(faceContext));


                                        // Clearing first keeps exactly one capture in the list,
                                        // which the submit handler and the upload listener read at
                                        // index 0.
                                        enrollDetails.clear();
                                        enrollDetails.add(user);
                                        previewImage.setImageBitmap(rotatedBitmap);
                                        previewImage.setVisibility(View.VISIBLE);
                                        spinner.setVisibility(View.GONE);
                                        takePhotoButton.setVisibility(View.GONE);
                                        submitButton.setVisibility(View.VISIBLE);
                                        retryButton.setVisibility(View.VISIBLE);
                                        // Re-enables touch in case a button handler blocked the
                                        // window.
                                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                    } catch (Exception e) {

                                        // Any failure while decoding, rotating or extracting shows
                                        // the failure dialog, whose callback restarts the stopped
                                        // preview.
                                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        spinner.setVisibility(View.GONE);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CommonUtils.showResultDialog(getActivity(), enrolFailCallback, getResources().getString(R.string.txt_face_enrolment_failed), getResources().getString(R.string.txt_face_enrolment_failed_note));
                                            }
                                        });
                                    }
                                }
                            });
                        }else{      // face used by another user id

                            // Another user ID owns this face, so no picture is taken; the message
                            // names the current user by replacing @NAME@ in the string resource.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    spinner.setVisibility(View.GONE);
                                    CommonUtils.showResultDialog(getActivity(), enrolFailCallback, getResources().getString(R.string.txt_face_enrolment_failed),
                                            getResources().getString(R.string.msg_enroll_fail_duplicate).replace("@NAME@", userName));
                                }
                            });
                        }
                    } else {
                        // no record identified in the db, thus the logged in face is not identified as duplicate

                        camera.takePicture(null, null, new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data, Camera camera) {
                                // No match in the engine, so the capture is processed exactly as
                                // in the same-user branch above.
                                try {
                                    Log.d("ENROLLMENT", "IMAGE TAKEN, NOT NULL");
                                    final Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(90);
                                    matrix.preScale(-1f, 1f);

                                    Bitmap scaled = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), true);
                                    Bitmap rotatedBitmap = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
                                    byte[] webTemplate = FaceEngine.getInstance().extractFromBitmap(rotatedBitmap);
                                    String zkLive = Base64.encodeToString(zkTemplate, Base64.NO_WRAP);
                                    String webLive = Base64.encodeToString(webTemplate, Base64.NO_WRAP);
                                    Log.d("ENROLLMENT", "TEMPLATE ENCODED");

                                    UserEnrollDetails user = new UserEnrollDetails(Integer.parseInt(userId), userName, zkTemplate, zkLive, webLive, rotatedBitmap);
                                    user.setMastStatus(FaceEngine.getInstance().isMasked(faceContext));
                                    enrollDetails.clear();
                                    enrollDetails.add(user);
                                    previewImage.setImageBitmap(rotatedBitmap);
                                    previewImage.setVisibility(View.VISIBLE);
                                    spinner.setVisibility(View.GONE);
                                    takePhotoButton.setVisibility(View.GONE);
                                    submitButton.setVisibility(View.VISIBLE);
                                    retryButton.setVisibility(View.VISIBLE);
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


                                } catch (Exception e) {
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    spinner.setVisibility(View.GONE);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommonUtils.showResultDialog(getActivity(), enrolFailCallback, getResources().getString(R.string.txt_face_enrolment_failed),
                                                    getResources().getString(R.string.txt_face_enrolment_failed_note));
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // no face is found
            prefs.edit().putInt("detectedface", 0).apply();
            // With the saved count back at zero, the take-photo and submit buttons refuse to
            // proceed until a later frame finds a face again.
            Log.d("detected face", "" + faceCount);
        }

    }   // end mass face tracker



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // prefs is already set here because onCreate runs before onCreateView.
        PrefsUtils.put(prefs, "admin_atFragment", "USERENROL_face");
        return inflater.inflate(R.layout._face_fragment_user, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments override the constructor fields, so values survive when the system
        // recreates the fragment through the empty constructor.
        if (getArguments() != null) {
            userName = getArguments().getString("userName");
            userId = getArguments().getString("userId");
            profileId = getArguments().getString("profileId");
            hasFace = getArguments().getBoolean("hasFace");
            mastStatus = getArguments().getBoolean("maskStatus");
        }

        settings = SessionSettings.load(getContext());
        prefs = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        // Stored in faceContextId; -1 when the preference has never been written.
        faceContextId = prefs.getLong("facecontext", -1L);
        dbHelper = new TemplateDbHelper(getContext());

        progressDialog = new KAlertDialog(getContext(), KAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("Processing");
        progressDialog.showCancelButton(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views must be bound before showEnrolledState fills them, and the detection thread is
        // started last so frames are processed only once the views and listeners exist.
        bindViews(view);
        showEnrolledState();
        bindButtonListeners();
        new CameraLooperThread().start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Interrupting makes the blocked take() throw, which ends the detection loop; quitting the
        // looper lets the looper thread return from loop().
        if (faceDetectThread != null) {
            faceDetectThread.interrupt();
        }
        if (cameraLooper != null) {
            cameraLooper.quit();
        }
    }

    /**
     * Liveness score of the captured frame, sent as iTemplateScore.
     */
    public int templateScore;
    /**
     * Set by uploadPhotoToS3 to the uploaded object's location and sent as sTemplateUrl, so the
     * upload must be started before submitFaceCredential runs.
     */
    public String templateUrl;
    public OkHttpClient httpClient;
    public long faceContextId = -1;
    public TransferUtility transferUtility;
    public List<TransferObserver> transferObservers;
    /**
     * Name given to the uploaded photo: mobile ID, user ID and a GMT timestamp, followed by the
     * saved file's extension.
     */
    public String photoFileName = "";


    /**
     * Attached both to the upload started here and to any earlier upload not yet finished; only
     * onStateChanged checks the transfer ID.
     */
    public class UploadListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            Log.e("UPLOADLISTENER", "Error during upload: " + id, e);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            hideProgress(FaceEnrolFragment.this);
            showEnrollFailure();

        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
            Log.d("UPLOADLISTENER", current + " / " + total);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            // Events from other transfers that share this listener type are ignored, so only the
            // upload started by this screen can trigger the server call.
            if (id != currentUploadId) {
                return;
            }
            if (newState == TransferState.COMPLETED) {
                Log.d(TAG, "live:" + enrollDetails.get(0).getEncodedLiveTemplate() + "photo" + enrollDetails.get(0).getEncodedPhotoTemplate());
                // The server call is made only after the photo has finished uploading, so
                // templateUrl already points at the stored photo.
                submitFaceCredential(enrollDetails.get(0).getEncodedLiveTemplate(), enrollDetails.get(0).getEncodedPhotoTemplate(), enrollDetails.get(0).getRotatedBitmap(), enrollDetails.get(0).getMastStatus());

            } else if (newState == TransferState.PAUSED || newState == TransferState.FAILED || newState == TransferState.CANCELED || newState == TransferState.PENDING_NETWORK_DISCONNECT) {
                // Paused, failed, cancelled and waiting-for-network all end this attempt with the
                // failure dialog; other states such as in-progress are ignored.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                hideProgress(FaceEnrolFragment.this);
                showEnrollFailure();
            }
        }
    }

    /**
     * On confirmation marks that a sync is pending and the user's template as added, pops this
     * screen and adds a fresh user list; commitAllowingStateLoss lets the transaction go through
     * even after state has been saved.
     */
    public CommonUtils.Callback enrolSuccessCallback = new CommonUtils.Callback() {
        @Override
        public void onConfirm() {
            PrefsUtils.put(prefs, "pendingSync", true);
            dbHelper.setTemplateAdded(userId, 1);
            getActivity().getSupportFragmentManager().popBackStack();
            UserListFragment userListFragment = new UserListFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            ft.add(R.id.fragment_container, userListFragment, null);
            ft.commitAllowingStateLoss();
        }
    };

    /**
     * Restarts the preview that takePicture stopped, so the user can try again.
     */
    public CommonUtils.Callback enrolFailCallback = new CommonUtils.Callback() {

        @Override
        public void onConfirm() {
            camera.startPreview();
        }
    };

    /**
     * Always shows the network-error message, whatever the failure, with no callback attached.
     */
    public final void showEnrollFailure() {
        CommonUtils.showResultDialog(getActivity(), null, getResources().getString(R.string.txt_face_enrolment_failed),
                getResources().getString(R.string.dialog_network_error_message));
    }

    /**
     * Requires the photo and both encoded templates; if any is null it unblocks the screen and
     * shows the failure dialog without contacting the server.
     */
    public void submitFaceCredential(String zkLiveTemp, String webLiveTemp, Bitmap facepic, int mastStatus) {

        // check if the face recognition engine captures an image correctly and returns it.
        if (facepic != null && zkLiveTemp != null && webLiveTemp != null) {
            // Every parameter goes into the query string of the service URL; note that the live
            // template is sent under iTemplateId.
            httpClient = new OkHttpClient();

            HttpUrl.Builder builder = CommonUtils.createServiceUrl();
            builder.addQueryParameter("sAction", "updtUserFaceCredential");
            builder.addQueryParameter("iQFSettingId", settings.qfSettingId);
            builder.addQueryParameter("iProfileId", profileId);
            builder.addQueryParameter("bFaceEnrolled", "Y");
            builder.addQueryParameter("iTemplateId", zkLiveTemp);

            // mastStatus is an int from the engine; only 1 maps to Y, every other value to N.
            if (mastStatus == 1) {
                builder.addQueryParameter("bIsMaskOn", "Y");
            } else {
                builder.addQueryParameter("bIsMaskOn", "N");
            }

            builder.addQueryParameter("iTemplateScore", String.valueOf(templateScore));
            builder.addQueryParameter("sTemplateUrl", templateUrl);

            HttpUrl url = builder.build();
            Log.d(FaceEnrolFragment.class.getSimpleName(), url.toString());

            LinkedHashMap tags = new LinkedHashMap<>();
            Headers.Builder headersBuilder = new Headers.Builder();
            Headers headers = headersBuilder.build();
            Map immutableTags = Util.toImmutableMap(tags);

            Request request = new Request.Builder().url(url).headers(headers).build();

            Call call = httpClient.newCall(request);
            // OkHttp calls these methods on its own background thread, so UI changes are posted
            // with runOnUiThread.
            Callback responseCallback = new Callback() {

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.body() != null) {
                            JSONObject jsonResponse = new JSONObject(response.body().string());
                            // The reply must be JSON with a message field; a missing field or
                            // non-JSON body raises JSONException and ends in the failure dialog.
                            String message = jsonResponse.getString("message");

                            if (message.equalsIgnoreCase("success")) {
                                // The local database is updated first, then the engine template is
                                // removed and re-added, so the engine holds one template for this
                                // user built from the new capture.
                                dbHelper.updateTemplate(zkLiveTemp, userId);

                                FaceEngine.getInstance().removeTemplate(Integer.parseInt(userId));
                                FaceEngine.getInstance().addTemplate(Integer.parseInt(userId), enrollDetails.get(0).getFeature());


                                // The success dialog's callback then saves the flags and returns
                                // to the user list.
                                dismissProgressDialog();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE); // enable screen touch
                                        CommonUtils.showResultDialog(getActivity(), enrolSuccessCallback, getResources().getString(R.string.txt_new_face_enrolled), getResources().getString(R.string.txt_face_success_enrolled_note));

                                    }
                                });

                            } else {
                                // Any reply other than success, including an empty body, unblocks
                                // the screen and shows the failure dialog.
                                getActivity().runOnUiThread(() -> getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
                                hideProgress(FaceEnrolFragment.this);
                                showEnrollFailure();
                            }
                        } else {
                            getActivity().runOnUiThread(() -> getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
                            hideProgress(FaceEnrolFragment.this);
                            showEnrollFailure();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        getActivity().runOnUiThread(() -> getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
                        hideProgress(FaceEnrolFragment.this);
                        showEnrollFailure();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // The message is built before checking that the fragment is attached, using
                    // the activity's resources.
                    final Spanned spanned = Html.fromHtml(new StringBuilder()
                            .append("<b>")
                            .append(requireActivity().getResources().getString(R.string.txt_no_internet_connection))
                            .append("</b><br/><br/>")
                            .append(getActivity().getResources().getString(R.string.txt_please_check_internet))
                            .toString());

                    Runnable runnable = () -> {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        hideProgress(FaceEnrolFragment.this);
                        CommonUtils.showIconDialog(getActivity(), String.valueOf(spanned), R.drawable.icn_alert_cone);
                    };
                    if (e instanceof SocketTimeoutException) {
                        Log.e(TAG, "Timeout Exception");
                        // Timeouts and other I/O errors show the same no-internet dialog, and only
                        // while the fragment is still attached to its activity.
                        if (getActivity() != null && isAdded()) {
                            getActivity().runOnUiThread(runnable);
                        }
                    } else if (e instanceof IOException) {
                        Log.e(TAG, "IO Exception");
                        if (getActivity() != null && isAdded()) {
                            getActivity().runOnUiThread(runnable);
                        }
                    } else {
                        // Other exception
                        getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
                    }
                }
            };

            // Asynchronous: this returns at once, and the progress dialog stays up until a
            // callback dismisses it.
            call.enqueue(responseCallback);
        } else {
            // This path runs on the thread that called the method, here the upload listener's.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            dismissProgressDialog();
            showEnrollFailure();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opens camera ID 1; if this or any later step throws, the exception is only logged
            // and the screen stays without a running preview.
            camera = Camera.open(1);
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            // NV21 at previewWidth x previewHeight is the format and size the detection thread's
            // rotation assumes.
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPictureSize(previewWidth, previewHeight);
            camera.setParameters(parameters);
            // A new listener per surface creation feeds every preview frame into frameQueue.
            camera.setPreviewCallback(new PreviewFrameListener());
            camera.startPreview();

        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is removed before stopping so no frame reaches the queue after release;
            // camera is set to null so requestCameraPermission can tell that no camera is open.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Asks for the camera permission only when no camera is open and permission is denied, with
     * request code 1; the result is not handled here, and the method always returns null.
     */
    public final Void requestCameraPermission() {
        if (camera == null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
        }
        return null;
    }

    public final void dismissProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Static helper used from the listener and HTTP callbacks; it only forwards to
     * dismissProgressDialog.
     */
    public static void hideProgress(FaceEnrolFragment fragment) {
        fragment.dismissProgressDialog();
    }

    public void bindViews(View view) {
        // immersive full-screen mode, restored whenever the system bars come back
        view.setSystemUiVisibility(5894);
        // Whenever the fullscreen bit is cleared, the listener sets the view's system UI flags
        // again.
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    view.setSystemUiVisibility(3846);
                }
            }
        });
        spinner = (SpinKitView) view.findViewById(R.id.spin_kit);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        userIdText = (TextView) view.findViewById(R.id.tv_userid);
        userIdLabel = (TextView) view.findViewById(R.id.label_userid);
        credentialIcon = (ImageView) view.findViewById(R.id.ivCredential);
        qrIcon = (ImageView) view.findViewById(R.id.ivCredential_qr);
        // The pager and tab dots are looked up but kept only in locals.
        ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
        TabLayout tabDots = (TabLayout) view.findViewById(R.id.tabDots);
        enrolButton = (Button) view.findViewById(R.id.btn_enrol);
        takePhotoButton = (Button) view.findViewById(R.id.btn_takePicture);
        accessDetailGroup = (Group) view.findViewById(R.id.group_accessdetail);
        enrolFaceGroup = (Group) view.findViewById(R.id.group_enrolface);
        cameraView = (SurfaceView) view.findViewById(R.id.sv_camera);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        retryButton = (Button) view.findViewById(R.id.btn_retry);
        profileImage = (ImageView) view.findViewById(R.id.iv_profilepic);
        previewImage = (ImageView) view.findViewById(R.id.iv_preview);
        surfaceHolder = cameraView.getHolder();
        // Registering this fragment as the holder callback is what opens the camera in
        // surfaceCreated once the surface exists.
        surfaceHolder.addCallback(this);
        requestCameraPermission();
    }

    public void bindButtonListeners() {
        // face enrolment
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Touch is blocked for the whole window at the start and must be cleared on every
                // exit path, including the failure dialogs and the upload and HTTP callbacks.
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // Relies on the most recent frame having seen a face; submit is only shown after a
                // picture is taken, so enrollDetails holds the capture read at index 0.
                if (prefs.getInt("detectedface", 0) > 0) {
                    Boolean createNew = false;
                    boolean userFound = false;

                    UserEnrollDetails userEnrollFinal = enrollDetails.get(0);

                    SQLiteOpenHelper dbhelper = dbHelper;
                    String idd = userId;
                    SQLiteDatabase database = dbhelper.getWritableDatabase();
                    // Walks every row of UserTemplate comparing user_id as text, ignoring case,
                    // with this user's ID; on the first match it closes the cursor and stops.
                    Cursor c = database.query("UserTemplate", null, null, null, null, null, null);
                    if (c != null && database.isOpen()) {

                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            Boolean castboo = c.getString(c.getColumnIndex("user_id")).equalsIgnoreCase(idd);
                            if (castboo) {
                                userFound = true;
                                // A stored template of "-", "" or "null" counts as none, so
                                // createNew stays false and enrolment proceeds directly; any other
                                // value sets createNew and leads to the replace confirmation.
                                Boolean calcb = (c.getString(c.getColumnIndex("user_template")).equalsIgnoreCase("-") || c.getString(c.getColumnIndex("user_template")).equalsIgnoreCase("") || c.getString(c.getColumnIndex("user_template")).equalsIgnoreCase("null"));
                                if (calcb) {
                                    Log.d("TEMPLATE NOT FOUND", "NO TEMPLATE REPLACEMENT");
                                    c.close();

                                    break;
                                } else {
                                    Log.d("TEMPLATE FOUND", "REPLACING TEMPLATE");
                                    createNew = true;
                                    c.close();

                                    break;
                                }
                            } else {
                                c.moveToNext();
                            }
                        }

                    }
                    // When no row matched, the loop ran past the end and the cursor is closed here
                    // instead.
                    if (!userFound) {
                        c.close();
                        Log.d("TEMPLATE NOT FOUND", "PROCEED TO ADD TEMPLATE");
                    }

                    // if the user already has a template
                    if(createNew){
                        // The user already has a template, so a confirmation dialog is shown and
                        // touch is restored right away while it waits; OK starts the same
                        // save-and-upload as a first enrolment, and Cancel acts as a retry.
                        String message = getResources().getString(R.string.msg_enroll_face_duplicate).replace("@NAME@", userName);
                        new KAlertDialog(getContext(), KAlertDialog.CUSTOM_IMAGE_TYPE)
                                .setTitleText(getResources().getString(R.string.dialog_title_templateexisted))
                                .setConfirmText(getResources().getString(R.string.ok))
                                .setCancelText(getResources().getString(R.string.btnCancel))
                                .setContentText(message)
                                .setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(KAlertDialog sDialog) {
                                        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        progressDialog.show();

                                        try {
                                            /* Save the bitmap image with resized */
                                            Uri resized_image_uri = saveResizedBitmap(enrollDetails.get(0).getRotatedBitmap(), 1080);
                                            // Resolves the MediaStore content URI to a file path;
                                            // null here makes uploadPhotoToS3 fail straight away.
                                            String photoPath = getFilePathFromUri(getActivity(), resized_image_uri);

                                            /* Renaming for unique file name */
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                                            // The timestamp uses GMT, so the file name does not
                                            // depend on the device time zone.
                                            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                                            String fileName = CommonUtils.getMobileId(getContext()) + "_" + userId + "_" + sdf.format(new Date());
                                            // For example, with mobile ID M, user 42 and a saved
                                            // path ending in photo.jpg, the name becomes M_42_
                                            // followed by the timestamp and .jpg; with no path
                                            // there is no extension.
                                            fileName += photoPath != null ? photoPath.substring(photoPath.lastIndexOf(".")) : "";

                                            /* Upload to AWS */
                                            photoFileName = fileName;
                                            Log.e("photoFileName", photoFileName);
                                            // The rest of the flow continues in the upload
                                            // listener once the transfer completes.
                                            uploadPhotoToS3(photoPath, photoFileName);
                                        } catch (URISyntaxException e) {
                                            e.printStackTrace();
                                        }

                                        sDialog.dismissWithAnimation();

                                    }
                                })
                                .setCancelClickListener(new KAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(KAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        // Cancelling also resets the screen through the retry
                                        // handler, back to taking a new photo.
                                        retryButton.performClick();
                                    }
                                })
                                .show();
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }else{
                        // No existing template, so saving and uploading start at once with the
                        // progress dialog shown.
                        progressDialog.show();
                        try {
                            /* Save the bitmap image with resized */
                            Uri resized_image_uri = saveResizedBitmap(enrollDetails.get(0).getRotatedBitmap(), 1080);
                            String photoPath = getFilePathFromUri(getActivity(), resized_image_uri);

                            /* Renaming for unique file name */
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                            String fileName = CommonUtils.getMobileId(getContext()) + "_" + userId + "_" + sdf.format(new Date());
                            fileName += photoPath != null ? photoPath.substring(photoPath.lastIndexOf(".")) : "";

                            /* Upload to AWS */
                            photoFileName = fileName;
                            Log.e("photoFileName", photoFileName);
                            uploadPhotoToS3(photoPath, photoFileName);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    String enrollFail = getResources().getString(R.string.msg_enroll_fail).replace("@NAME@", userName);
                    CommonUtils.showResultDialog(getActivity(), null, getResources().getString(R.string.txt_face_enrolment_failed),
                            getResources().getString(R.string.txt_face_enrolment_failed_note));
                }
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // Only arms the capture; the detection thread takes the picture on the next frame
                // that has a face with enough liveness, and shows the preview then.
                if (prefs.getInt("detectedface", 0) > 0) {

                    spinner.setVisibility(View.VISIBLE);
                    captureRequested = true;
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    String enrollFail = getResources().getString(R.string.msg_enroll_fail).replace("@NAME@", userName);
                    new KAlertDialog(getContext(), KAlertDialog.ERROR_TYPE)
                            .setTitleText(getResources().getString(R.string.dialog_title_nofacedetected))
                            .setContentText(enrollFail)
                            .setConfirmText(getResources().getString(R.string.ok))
                            .show();
                }
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview image is visible only after a picture has been taken, which stopped
                // the camera preview, so only then is the preview restarted.
                if (previewImage.getVisibility() == View.VISIBLE) {
                    previewImage.setVisibility(View.INVISIBLE);
                    camera.startPreview();
                }
                takePhotoButton.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);


            }
        });
    }


    /* Upload selected & resized image to AWS */
    public final void uploadPhotoToS3(String filePath, String fileName) {
        // A null path ends the attempt at once with the failure dialog.
        if (filePath == null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            dismissProgressDialog();
            showEnrollFailure();

            Log.e("uploadPhotoToAWS1", "filePath null");
            return;
        }

        try {
            transferUtility = LocaleUtils.getTransferUtility(getContext());
            // Any upload still in progress from before gets a listener, whose state changes are
            // ignored because their IDs differ from currentUploadId.
            transferObservers = transferUtility.getTransfersWithType(TransferType.UPLOAD);

            for (TransferObserver observer : transferObservers) {
                if (!TransferState.COMPLETED.equals(observer.getState()) && !TransferState.FAILED.equals(observer.getState()) && !TransferState.CANCELED.equals(observer.getState())) {
                    observer.setTransferListener(new UploadListener());
                }
            }

        } catch (Exception e) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            dismissProgressDialog();
            showEnrollFailure();

            Log.e("uploadPhotoToAWS2", e.getMessage());
            return;
        }

        TransferObserver observer;
        File file = new File(filePath);
        try {
            // One of two buckets is chosen by CommonUtils.useFilesBucket(); in both, the object
            // key is accessmobile/qfmaster/<userId>/<fileName> and it is uploaded with public-read
            // access.
            if (CommonUtils.useFilesBucket()) {
                observer = transferUtility.upload("bucket-one.example"/*bucket*/, "accessmobile/qfmaster/" + userId + "/" + fileName, file, CannedAccessControlList.PublicRead);
                transferObservers.add(observer);
                // The ID is recorded before the listener is attached so that the listener's ID
                // check accepts this transfer's events.
                currentUploadId = observer.getId();
                observer.setTransferListener(new UploadListener());
                // This string, without a scheme, is what submitFaceCredential sends as
                // sTemplateUrl.
                templateUrl = "bucket-one.example.s3.amazonaws.com/accessmobile/qfmaster/" + userId + "/" + fileName;
                Log.d(TAG, "url:bucket-one.example.s3.amazonaws.com/accessmobile/qfmaster/" + userId + "/" + fileName);
            } else {
                observer = transferUtility.upload("bucket-two.example"/*bucket*/, "accessmobile/qfmaster/" + userId + "/" + fileName, file, CannedAccessControlList.PublicRead);
                transferObservers.add(observer);
                currentUploadId = observer.getId();
                observer.setTransferListener(new UploadListener());
                templateUrl = "bucket-two.example.s3.amazonaws.com/accessmobile/qfmaster/" + userId + "/" + fileName;
                Log.d(TAG, "url:bucket-two.example.s3.amazonaws.com/accessmobile/qfmaster/" + userId + "/" + fileName);
            }

        } catch (Exception e) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            dismissProgressDialog();

            Log.d("uploadPhotoToAWS3", e.getMessage());
        }
    }

    /**
     * Scales the bitmap so that its longer side is at most maxSize, keeping the aspect ratio, then
     * inserts it into the MediaStore and returns the content URI it gets back.
     */
    public Uri saveResizedBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Log.e("Ori WH", width + "/" + height);

        // Example with maxSize 1080: a 1280x720 bitmap has ratio 1.777, so it becomes 1080 by
        // (int)(1080/1.777) = 607; a 720x1280 one has ratio 0.5625 and becomes 607x1080.
        if (width > maxSize || height > maxSize) {
            float ratio = (float) width / (float) height;
            if (ratio > 1.0f) {
                width = maxSize;
                height = (int) (width / ratio);
            } else {
                height = maxSize;
                width = (int) (height * ratio);
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This JPEG encoding at quality 100 goes only into the in-memory stream; the MediaStore
        // insert below encodes the bitmap itself.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        Log.e("RESIZED WH", bitmap.getWidth() + "/" + bitmap.getHeight());

        // Makes sure the Pictures folder exists; mkdir creates only the last folder, not missing
        // parent folders.
        File mediaStorageDir = new File(PrefsUtils.buildPath(new StringBuilder(), "/Pictures"));
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        // The image title is made unique with the current time in milliseconds.
        String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "Title_" + System.currentTimeMillis(), null);
        return Uri.parse(path);
    }

    /**
     * Turns a content, document or file URI into a filesystem path, or returns null when the path
     * cannot be found.
     */
    @SuppressLint("NewApi")
    public String getFilePathFromUri(Context context, Uri uri) throws URISyntaxException {
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            // External-storage document IDs look like "primary:DCIM/x.jpg"; the part after the
            // colon is appended to the external storage root, giving the root plus /DCIM/x.jpg.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                final String id = DocumentsContract.getDocumentId(uri);
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                // A media document ID such as "image:57" selects the images collection and row _id
                // 57; an unknown type leaves the document URI itself to be queried.
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        // The URI from saveResizedBitmap is a plain MediaStore content URI, so it comes here and
        // its DATA column gives the path.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                // A failed query or a missing DATA column throws, which is logged, and the method
                // falls through to return null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                Log.d("getPath_exception", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File URIs already carry the path.
            return uri.getPath();
        }
        // Reached for other schemes, for a content query that finds no row, or after a query
        // error.
        return null;
    }

}
