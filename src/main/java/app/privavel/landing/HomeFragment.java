/*
 * Runs the home screen of a face-recognition door access device: it drives the front camera,
 * screens each preview frame for a live, well-placed face, identifies it against the templates
 * held in FaceEngine, and keeps the local SQLite data in step with the server. Frames pass from
 * FramePreviewCallback to FrameProcessTask (rotation, face count, liveness) and then to
 * FaceDetectTask (size, framing, angle, identify). All three are gated by the shared flags
 * syncing, isCameraIdle, licenseExpired and screenActive, by previewLock and by the ResultDialog
 * showing state. A sync starts in syncData, which applies configuration, license, door, access
 * groups and users inside one database transaction and then hands off to syncUsers or
 * TemplateSyncTask. onSyncFinished ends a sync, refreshes holidays and reposts syncRunnable five
 * minutes later, while checkLicense switches between the face view, the QR ScannerFragment and a
 * SuspendedFragment.
 */
package app.privavel.landing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;
import com.ixririx.qfmaster.sharedActivity.MobileIDActivity;
import com.ixririx.qfmaster.utils.FaceFrameOverlay;
import com.ixririx.qfmaster.utils.object.AccessGroup;
import com.ixririx.qfmaster.utils.object.AccessTime;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.DateTimeHelper;
import com.ixririx.qfmaster.utils.object.Template;
import com.ixririx.qfmaster.utils.object.User;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;
import com.quanetia.android.graphics.ImageConverter;

import app.network.ApiServiceFactory;
import app.api.PayloadEncryptor;
import app.network.ResultCallback;
import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.syvazo.FaceDetection;
import app.syvazo.FaceEngine;
import app.syvazo.IdentifyResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import magic.hu.imageutil.YUVUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements SurfaceHolder.Callback so the camera opens when the preview surface exists and is
 * released when it goes away; setupViews registers the fragment on cameraHolder. Most views it
 * drives are looked up in the host _face_HomeActivity layout rather than in its own view, so it
 * only works inside that activity.
 */
public class HomeFragment extends Fragment implements SurfaceHolder.Callback {

    // Views
    public FaceFrameOverlay faceFrameOverlay;
    /**
     * updateView, updateView2 and buildingAccessView are recoloured by showLicenseBanner and
     * showSuspendedFragment: dark gray in the normal and hidden states, and a red shade while the
     * tolerance-period banner (type 2) is shown.
     */
    public View updateView2;
    public View updateView;
    public TextView errorTitleText;
    public TextView errorMessageText;
    public TextView infoText;

    public TextView dateText;

    public ImageView settingsButton, syncButton, switchModeButton;
    public ImageView entryImage;

    /**
     * showScannerView hides titleGroup and shows titleAccessGroup; showSuspendedFragment hides
     * titleAccessGroup while the suspended screen is up and restores it when that screen is
     * popped.
     */
    public Group titleGroup;
    public Group licenseExpiryGroup;
    public Group mobileIdGroup;

    public Group titleAccessGroup;
    public View buildingAccessView;
    public TextView expiringDayText;
    public SurfaceView cameraView;
    public SurfaceHolder cameraHolder;
    public Camera camera;

    public Group errorGroup;

    public Context appContext;
    public KAlertDialog initDialog;            // For initializing data (used as progressdialog)
    /**
     * Only syncData creates this dialog, and only when the ReinitSync preference is set, so it
     * stays null until the first forced reinitialisation; onSyncFinished checks for null before
     * using it.
     */
    public KAlertDialog suspendDialog;

    public View topSpacerView;
    /**
     * Height in pixels of the host view view_2, measured after layout in setupViews; isFaceInFrame
     * subtracts it from the usable frame height. It stays 0 until the posted measurement has run.
     */
    public int topSpacerHeight;

    /**
     * Static, so it is shared by every instance and by the nested tasks. It is false while a frame
     * is being processed or an error banner is being held, and true when the pipeline may take the
     * next frame. FramePreviewCallback reads it under previewLock.
     */
    public static boolean isCameraIdle = true;

    /// Face detection
    public int retryCount = 0;
    /**
     * Upper bound on the face box width in pixels of the rotated 720 by 1280 frame, used by
     * isFaceWidthValid. maxFaceYaw and minFaceYaw bound all three pose angles in isFaceAngleValid,
     * not only yaw.
     */
    public int maxFaceWidth = 600;
    public int maxFaceYaw = 15;
    public int minFaceYaw = -15;

    /**
     * Lower bound on the face box width, set by loadScanDistance from the scan_distance
     * preference. A larger minimum means the face must be nearer the camera. The value is 0 until
     * loadScanDistance first runs in onResume.
     */
    public int minFaceWidth;
    public int luminance = 0;
    public int previewWidthDefault = 1280;
    public int previewHeightDefault = 720;

    /**
     * Counts consecutive framing failures in showVerificationResult; the error banner appears on
     * the third one, and a successful identification in FaceDetectTask sets it back to 0.
     * faceInfos and faceIds are filled by one background task and read by the next stage.
     */
    public int failureCount = 0;
    public FaceDetection[] faceInfos;
    public long[] faceIds;
    /**
     * Handle passed to FaceEngine.clearDatabase, ZKSyvaZoService.dbClear and
     * ZKSyvaZoService.terminate; it starts at -1.
     */
    public long deviceHandle = -1L;

    /**
     * Codes passed to showVerificationResult to choose the banner text: 0 and 3 both show the
     * too-far text, 1 the incomplete-face text, 2 the front-angle text. Code 4 shows the
     * deactivated-license text on its first occurrence instead of waiting for the third.
     */
    public int errorCodeFar = 0;
    public int errorCodeIncomplete = 1;
    public int errorCodeAngle = 2;
    public int errorCodeTooFar = 3;

    public int errorCodeDeactivated = 4;

    /**
     * Records whether one of the warning setters has raised the shared error banner, including
     * setTimeNotAutoWarning. The one-second poll changes the banner only when Bluetooth and GPS
     * state differs from this flag, and only while licenseExpired is false and screenActive is
     * true.
     */
    public boolean bluetoothGpsOff = false;
    public boolean licenseExpired = false;
    /**
     * Cleared by onResume while automatic time or time zone is off. It blocks frame processing and
     * the Bluetooth poll, so the time warning stays up until a later onResume finds both settings
     * on again.
     */
    public boolean screenActive = true;

    ///Torch
    public int torchLevel = 0;
    /**
     * torchLevel is 1 while adjustBrightness has turned the front light on, and 0 otherwise.
     * torchBusy is true while a delayed switch-off is pending, so setTorchLevelOff queues at most
     * one.
     */
    public boolean torchBusy = false;

    public SharedPreferences prefs;

    /**
     * syncData uses these two fields for the language index: the stored one and the one just
     * received from the server.
     */
    public int lastLicenseType = 0;
    public int pendingLicenseType = 0;

    /**
     * The current first-stage task. FramePreviewCallback starts a new one only when this is null
     * or not RUNNING, and both task stages reset it to null when they finish.
     */
    public FrameProcessTask frameTask;

    /**
     * Set when showSuspendedFragment is asked to hide the suspended screen while the isVideoPlay
     * preference is true; onResume then pops the back stack and restores the title and buttons.
     */
    public boolean resumeSuspendPending = false;

    /**
     * True from the start of the initial or forced sync until onSyncFinished dismisses the
     * matching progress dialog. While it is true, FramePreviewCallback ignores every frame.
     */
    public boolean syncing = false;

    public DatabaseHelper databaseHelper;
    /**
     * Writable handle opened once in onCreate and shared with other classes through the static
     * getters; syncData wraps its response parsing in a transaction on it.
     */
    public SQLiteDatabase database;

    /**
     * Scratch flag for the syncData user loop: records whether the current user's access group is
     * still among the valid groups.
     */
    public boolean accessGroupMatched;

    /**
     * Receives the local door-deactivated broadcast; registered in onCreate and unregistered in
     * onDestroy.
     */
    public BroadcastReceiver syncReceiver = new DoorReceiver(this);

    /**
     * Carries the delayed start of the first sync and the one-second Bluetooth and GPS poll.
     * syncHandler carries only syncRunnable. onDestroy clears both handlers, and onDetach also
     * clears this one.
     */
    public Handler mainHandler;

    public Handler syncHandler;
    public Runnable syncRunnable;

    // Draws the detected faces on the overlay
    public Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {

            // The camera's own face detection is used only to draw boxes labelled with the
            // tempName preference; recognition runs separately through FaceEngine in the frame
            // tasks. Boxes are cleared while the faceframe preference is off or
            // AppConfig.isEnabled is false, which is the case during a blocking sync.
            if (prefs.getBoolean("faceframe", true) && AppConfig.isEnabled) {
                faceFrameOverlay.setFacesWithLabel(faces, prefs.getString("tempName", ""));
            } else {
                faceFrameOverlay.clearFaces();
            }
        }
    };

    /**
     * Epoch milliseconds until which loginToken is treated as valid; refreshTokenThenSyncHolidays
     * sets it 25 minutes ahead. Because it starts at 0, the first onSyncFinished refreshes the
     * token before fetching holidays.
     */
    public long tokenExpiryTime = 0;

    /**
     * Read from the faceSDKResult preference in onViewCreated, with -1 as the default. Any value
     * other than 0 sends a licenseType 1 device to the QR scanner child fragment instead of
     * registering the device.
     */
    public int faceSdkResult = 0;

    /**
     * Static lock shared by every instance. FramePreviewCallback holds it while it tests the
     * gating flags and starts a FrameProcessTask, so the test and the start happen as one step.
     */
    public static final Object previewLock = new Object();

    /**
     * Inflates the fragment's own layout, which holds the camera SurfaceView, the face overlay,
     * the error banner views and the child container used for ScannerFragment and
     * SuspendedFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout._face_fragment_home, container, false);
    }

    /**
     * Runs after onCreate, so prefs, the database and the handlers already exist. setupViews must
     * come first, because the listener setup, showScannerView and the branches below use the view
     * fields it assigns.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Side buttons
        setupViews(view);

        // Main buttons
        setupClickListeners();

        showScannerView();

        // The default of -1 counts as a failed SDK result in the licenseType 1 branch below.
        faceSdkResult = prefs.getInt("faceSDKResult", -1);

        // Initialize and sync data only when we are coming from Activity Results where
        // initialized is set false for forcing navigate
        if (((_face_HomeActivity) getActivity()).initialized) {
            ((_face_HomeActivity) getActivity()).initialized = false;

            // The activity's initialized flag is reset, so this full start-up runs once each time
            // the activity sets it. Setting syncing and clearing AppConfig.isEnabled stop frame
            // processing and the overlay. They also make this first syncData take the
            // syncTemplates path instead of syncUsers.
            syncing = true;

            initDialog.show();
            AppConfig.isEnabled = false;

            // Hide date view
            dateText.setVisibility(View.INVISIBLE);

            // Waits 5 seconds before touching FaceEngine and the database. If a previous sync time
            // is stored, the templates read with argument 1 are Base64-decoded and loaded into
            // FaceEngine again, so known users are recognised without a download. With no stored
            // time, all tables and the engine are cleared and syncData rebuilds everything.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Log.e("sync_lastRequestTime", prefs.getString("sync_lastRequestTime", ""));

                    if (!prefs.getString("sync_lastRequestTime", "").equalsIgnoreCase("")) {
                        // Re-insert existing user into FaceEngine
                        List<Template> templates = databaseHelper.getTemplate(database, 1);
                        Log.d("USERTEMPLATECOUNT", templates.size() + "");

                        if (!templates.isEmpty()) {
                            for (int i = 0; i < templates.size(); i++) {
                                byte[] temp = Base64.decode(templates.get(i).getTemplate(), Base64.NO_WRAP);
                                FaceEngine.getInstance().addTemplate(templates.get(i).getUID(), temp);
                            }
                        }
                    } else {
                        // Clear old data
                        databaseHelper.clearAllTable(database);
                        FaceEngine.getInstance().clearDatabase(deviceHandle);
                    }

                    // Starts the first sync; onSyncFinished later dismisses initDialog and
                    // schedules syncRunnable.
                    syncData();

                    // Check bluetooth and GPS every second
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The banner is raised or cleared only when the Bluetooth and GPS
                            // state differs from bluetoothGpsOff, so repeated ticks do not repost
                            // the views. An AppConfig.retryCount of 3 selects the reset-Bluetooth
                            // wording instead of the plain Bluetooth and GPS wording; that static
                            // counter is separate from this fragment's retryCount field.
                            if (!CommonUtils.isBluetoothAndGpsEnabled(getActivity())) {
                                if (!bluetoothGpsOff && !licenseExpired && screenActive) {
                                    if (AppConfig.retryCount == 3) {
                                        setResetBluetoothWarning(true);
                                    } else {
                                        setBluetoothGpsWarning(true);
                                    }
                                }
                            } else {
                                if (bluetoothGpsOff && !licenseExpired && screenActive) {
                                    if (AppConfig.retryCount == 3) {
                                        setResetBluetoothWarning(false);
                                    } else {
                                        setBluetoothGpsWarning(false);
                                    }
                                }
                            }
                            // Reposts itself, so the poll keeps running until
                            // removeCallbacksAndMessages clears mainHandler.
                            mainHandler.postDelayed(this, 1000);
                        }
                    }, 1000);


                }
            }, 5000);
        }

        // licenseType 1 allows face mode: with a face SDK result of 0 the device registers its
        // machine id and face mode stays active. Otherwise, and always for licenseType 2,
        // isFaceActivate is cleared and the QR ScannerFragment replaces the camera container's
        // content. fromResult is cleared on every path, including other license types.
        if (prefs.getInt("licenseType", 0) == 1) {
            if (faceSdkResult == 0) {
                prefs.edit().putBoolean("isFaceActivate", true).apply();

                //register device
                registerMachineId();

                prefs.edit().putBoolean("fromResult", false).apply();

            } else {
                prefs.edit().putBoolean("isFaceActivate", false).apply();

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                ScannerFragment scannerFragment = new ScannerFragment();
                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                transaction.replace(R.id.fragment_container_camera, scannerFragment, "scanner");
                transaction.addToBackStack(null);
                transaction.commit();

                prefs.edit().putBoolean("fromResult", false).apply();
            }
        } else if (prefs.getInt("licenseType", 0) == 2) {
            prefs.edit().putBoolean("isFaceActivate", false).apply();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            ScannerFragment scannerFragment = new ScannerFragment();
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            transaction.replace(R.id.fragment_container_camera, scannerFragment, "scanner");
            transaction.addToBackStack(null);
            transaction.commit();

            prefs.edit().putBoolean("fromResult", false).apply();
        } else {
            prefs.edit().putBoolean("fromResult", false).apply();
        }


    }

    /**
     * Keeps the context for later callbacks. onDetach sets it to null, so the auto-time checks and
     * uploadPendingTransactions need the fragment to be attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(getClass().getSimpleName(), "onAttach");
        appContext = context;
    }

    /**
     * Prepares everything onViewCreated depends on: preferences, the storage permission requests,
     * the database, both handlers, the progress dialog, the door receiver and syncRunnable.
     * super.onCreate is called last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "onCreate");

        // Clears FLAG_NOT_TOUCHABLE on the host window, so it accepts touches each time this
        // fragment is created.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        prefs = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);

        // atFragment records which screen is active; the mode switch button changes it to SCANNER.
        // appType is written as 6 on every creation, and getAppTypeChanged compares the server's
        // appType against the stored value.
        prefs.edit().putString("atFragment", "HOME").apply();
        prefs.edit().putInt("appType", 6).apply();

        // Permissions
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        }

        // Database
        databaseHelper = DatabaseHelper.getInstance(getContext());
        // When the stored schema version differs from the open database's version, the stored sync
        // time is cleared, so the next start-up clears all tables and syncs everything again. On a
        // first run the stored default of 0 is what gets compared.
        database = databaseHelper.getWritableDatabase();
        if (prefs.getInt("localdbversion", 0) != database.getVersion()) {
            prefs.edit().putString("sync_lastRequestTime", "").apply();
        }
        prefs.edit().putInt("localdbversion", database.getVersion()).apply();

        // Both handlers are created on the thread running onCreate, the main thread, so their
        // runnables run there and may update views.
        mainHandler = new Handler();

        syncHandler = new Handler();

        // Initialize and set initDialog (pre-existing user) dialog behaviour
        initDialog = new KAlertDialog(getContext(), KAlertDialog.PROGRESS_TYPE);
        // Not cancelable, so it stays up until onSyncFinished dismisses it.
        initDialog.setCancelable(false);
        initDialog.setTitleText(getString(R.string.label_initializing) + "...");

        // Register door-status
        IntentFilter intentFilter = new IntentFilter();
        // Only the door-deactivated action reaches syncReceiver, and only through
        // LocalBroadcastManager, so system-wide broadcasts with the same action are not delivered
        // to it.
        intentFilter.addAction("com.ixririx.qfmaster.RECEIVER_DOOR_DEACTIVATED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver((syncReceiver), intentFilter);

        // Sync runnable
        syncRunnable = new Runnable() {

            // Scheduled five minutes after each finished sync. With a validated network it runs a
            // full syncData. Offline, it counts the miss and re-evaluates the stored license dates
            // with checkLicense, and the onSyncFinished call that follows reposts this runnable.
            // With no expiry date stored, the offline path calls neither of them.
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (CommonUtils.isNetworkValidated(appContext)) {
                    syncData();
                } else {
                    // Offline case
                    retryCount++;

                    // Check license expiry date
                    if (!prefs.getString("licenseExpiryDate", "").equalsIgnoreCase("")) {
                        // checkLicense returns 1 when suspended, deactivated or past the tolerance
                        // period, 2 when expired but still within tolerance, and 3 when valid.
                        // Only result 1 sets licenseExpired, which stops frame processing and the
                        // Bluetooth poll.
                        switch (checkLicense(prefs.getString("licenseExpiryDate", ""), prefs.getInt("licenseToleranceDays", 0), prefs.getString("suspendedDate", ""), prefs.getString("doorDeactivatedDate", ""))) {
                            case 1:
                                licenseExpired = true;
                                onSyncFinished("suspended - offline");
                                break;
                            case 2:
                                licenseExpired = false;
                                onSyncFinished("expired - offline");
                                break;
                            default:
                                licenseExpired = false;
                                onSyncFinished("no expired - offline");
                                break;
                        }
                    }
                }

                // The settings icon tint shows offline misses. Starting from 0, the first three
                // consecutive offline runs keep it gray; the fourth turns it orange and restarts
                // the count at 0. An online run adds no miss, and a code 0 sync response resets
                // the count.
                if (retryCount <= 3) {
                    settingsButton.setImageTintList(ColorStateList.valueOf(Color.parseColor("#aaaaaa")));
                } else {
                    retryCount = 0;
                    settingsButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange)));
                }
            }
        };

        super.onCreate(savedInstanceState);
    }


    /**
     * Clears mainHandler so the poll and the delayed start cannot run against a null context, then
     * releases the camera and terminates the biometric service with deviceHandle.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(getClass().getSimpleName(), "onDetach");
        appContext = null;

        mainHandler.removeCallbacksAndMessages(null);

        if (camera != null) {
            camera.release();
        }
        ZKSyvaZoService.terminate(deviceHandle);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(getClass().getSimpleName(), "onStart");
    }

    /**
     * Requires both automatic time and automatic time zone. If either is off, screenActive is
     * cleared, which stops frame processing, and the time warning stays until a later resume finds
     * both on.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(getClass().getSimpleName(), "onResume");

        if (isAutoTimeZoneEnabled() && isAutoTimeEnabled()) {
            if (!screenActive) {
                screenActive = true;
                setTimeNotAutoWarning(false);
            }
        } else {
            screenActive = false;
            setTimeNotAutoWarning(true);
        }

        // Reopens the preview only while a Camera object is still held. After surfaceDestroyed has
        // released it and set it to null, surfaceCreated opens it instead.
        if (camera != null) {
            openCamera(cameraHolder);
        } else {
            Log.e(getClass().getSimpleName(), "camera null");
        }

        // The mode switch button is offered only for licenseType 1, and only while the license has
        // not been marked expired.
        if (licenseExpired || prefs.getInt("licenseType", 0) != 1) {
            switchModeButton.setVisibility(View.INVISIBLE);
        } else {
            switchModeButton.setVisibility(View.VISIBLE);
        }

        // Completes a hide of the suspended screen that showSuspendedFragment deferred while a
        // video was playing.
        if (resumeSuspendPending) {
            getChildFragmentManager().popBackStack();
            titleAccessGroup.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            if (prefs.getInt("licenseType", 0) == 1) {
                switchModeButton.setVisibility(View.VISIBLE);
            } else {
                switchModeButton.setVisibility(View.INVISIBLE);
            }
            resumeSuspendPending = false;
        }

        prefs.getInt("verification_interval", 0);

        // Reloads minFaceWidth from scan_distance, which the latest sync may have changed.
        loadScanDistance();
    }

    /**
     * Stops the preview but keeps the camera open, and clears the drawn faces so no stale boxes
     * remain when the fragment comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e(getClass().getSimpleName(), "onPause");
        if (camera != null) {
            faceFrameOverlay.clearFaces();
            camera.stopPreview();
        } else {
            Log.e(getClass().getSimpleName(), "camera null");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(getClass().getSimpleName(), "onStop");
    }

    /**
     * Cancels everything pending on both handlers, including the Bluetooth poll and the
     * five-minute syncRunnable, then releases the camera and unregisters the receiver registered
     * in onCreate.
     */
    @Override
    public void onDestroy() {

        Log.e(getClass().getSimpleName(), "onDestroy");

        mainHandler.removeCallbacksAndMessages(null);

        syncHandler.removeCallbacksAndMessages(null);

        if (camera != null) {
            camera.release();
        }

        AlertDialog dialog = ResultDialog.getInstance().alertDialog;

        if (dialog != null) {
            dialog.isShowing();
        }

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncReceiver);

        super.onDestroy();
    }

    /**
     * Asks for camera permission, with request code 1, only when no camera is open and the
     * permission is denied. It returns null because its return type is Void.
     */
    public final Void requestCameraPermission() {
        if (camera == null) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{Manifest.permission.CAMERA},
                        1
                );
            }
        }
        return null;
    }

    /**
     * Opens the front camera, shows its preview rotated 90 degrees on the given surface, and
     * attaches both the overlay face listener and FramePreviewCallback. The preview is fixed at
     * previewWidthDefault by previewHeightDefault in NV21, the size the frame tasks assume when
     * they rotate frames and read luminance. Only IOException is caught here.
     */
    public final Void openCamera(SurfaceHolder holder) {
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            final int angle = 90;
            camera.setDisplayOrientation(angle);
            camera.setPreviewDisplay(holder);

            camera.setFaceDetectionListener(faceDetectionListener);

            final Camera.Parameters parameters = camera.getParameters();

            // Picks the supported FPS range nearest 20 frames per second; see chooseFpsRange for
            // the scoring.
            int[] fpsRange = chooseFpsRange(camera, (float) 20);

            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(previewWidthDefault, previewHeightDefault);

            camera.setParameters(parameters);

            // Frames start reaching FramePreviewCallback once startPreview runs below.
            camera.setPreviewCallback(new FramePreviewCallback());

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
     * Fetches this year's holidays with the stored loginToken. On response code 0 it drops the
     * holiday table and refills it with the returned list; any other code only logs, and a failed
     * call leaves the table as it was.
     */
    public final void syncHolidays() {
        // Holiday
        final String token = prefs.getString("loginToken", null);

        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy");
        String currentYear = formatDate.format(new Date());

        new ApiServiceFactory().createApi(getActivity().getApplicationContext()).getHolidays(currentYear, token).enqueue(
                new Callback<ReturnValue>() {
                    @Override
                    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().getCode() == 0) {
                                Gson gson = new Gson();
                                String plainString = gson.toJson(response.body().getReturnValue());
                                JsonArray Jarray = gson.fromJson(plainString, JsonArray.class);
                                Log.e("getHolidayList", plainString);
                                // Delete existing data and recreate table
                                databaseHelper.dropAndCreateTable_holiday(database);
                                // Each entry must carry id, name, date, divisionid and
                                // countrycode; entries are inserted in the order the server
                                // returns them.
                                for (int i = 0; i < Jarray.size(); i++) {
                                    JsonObject tmpObj = Jarray.get(i).getAsJsonObject();
                                    tmpObj.get("date").getAsString();
                                    databaseHelper.insertHoliday(database, tmpObj.get("id").getAsInt(), tmpObj.get("name").getAsString(),
                                            tmpObj.get("date").getAsString(), tmpObj.get("divisionid").getAsInt(),
                                            tmpObj.get("countrycode").getAsString());
                                }

                            } else {
                                Log.d("getHolidayList", "" + response.body().getCode());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ReturnValue> call, Throwable t) {
                        Log.d("getHolidayList", t.getMessage());
                    }
                }
        );
    }

    /**
     * Gets a fresh loginToken by posting the encrypted mobile id and login key through
     * getUserList, records the token as valid for 25 minutes, then calls syncHolidays. A null body
     * or any failure ends silently and leaves tokenExpiryTime unchanged, so the next
     * onSyncFinished tries the refresh again.
     */
    public void refreshTokenThenSyncHolidays() {
        String username = "";
        String password = "";
        username = prefs.getString("mobileid", "");
        password = prefs.getString("loginKey", "");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Username", username);
            jsonObject.put("Password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String dataJSON = jsonObject.toString();
        final ResultCallback encryptCallback = new ResultCallback() {
            @Override
            public void onSuccess(String encryptedData) {
                new ApiServiceFactory().createApi(getContext()).getUserList(new EncryptedData(encryptedData)).enqueue(
                        new Callback<ReturnValue>() {
                            @Override
                            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {

                                if (response.body() == null) {
                                    return;
                                }

                                Gson gson = new Gson();
                                String jSON = gson.toJson(response.body().getReturnValue());

                                JsonObject resultObj = gson.fromJson(jSON, JsonObject.class);
                                prefs.edit().putString("loginToken", resultObj.get("token").getAsString()).apply();

                                // Token is valid for 25 mins from now
                                Calendar expiryCal = Calendar.getInstance();
                                // 25 * 60000 = 1,500,000 ms, so after a refresh at 10:00
                                // onSyncFinished reuses the token until 10:25.
                                long expiredTime = expiryCal.getTimeInMillis() + (25 * 60000);
                                tokenExpiryTime = expiredTime;

                                // Sync holiday after refresh token
                                syncHolidays();
                            }

                            @Override
                            public void onFailure(Call<ReturnValue> call, Throwable t) {
                            }
                        }
                );
            }

            @Override
            public void onFailure(Exception e) {
            }
        };

        // PayloadEncryptor is given the JSON and the callback; the network request starts from the
        // callback's onSuccess.
        new PayloadEncryptor(dataJSON, encryptCallback);
    }

    public void setupClickListeners() {

        // A long press on the door info text shows the device's mobile id in the activity's date
        // text. The listener returns false, so the long press is not reported as consumed.
        infoText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((_face_HomeActivity) getActivity()).dateText.setText(CommonUtils.getMobileId(getContext()));
                return false;
            }
        });
        // Switches to the QR scanner child fragment. An empty door text means no door has been
        // synced yet, so the switch is refused with an error dialog; Bluetooth and GPS must also
        // be on. commitAllowingStateLoss lets the switch go through even after state has been
        // saved.
        switchModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is refused while no door is set up (empty door text). It also needs
                // Bluetooth and GPS.
                if (!infoText.getText().toString().equalsIgnoreCase("")) {
                    if (CommonUtils.isBluetoothAndGpsEnabled(getActivity())) {
                        prefs.edit().putString("atFragment", "SCANNER").apply();
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        ScannerFragment scannerFragment = new ScannerFragment();
                        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                        transaction.replace(R.id.fragment_container_camera, scannerFragment, "scanner");
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    } else {
                        new KAlertDialog(getActivity(), KAlertDialog.WARNING_TYPE).setTitleText(getActivity().getString(R.string.label_error))
                                .setContentText(getActivity().getString(R.string.dialog_bluetooth_gps_is_not_turned_on)).show();
                    }
                } else {
                    new KAlertDialog(getActivity(), KAlertDialog.WARNING_TYPE).setTitleText(getActivity().getString(R.string.label_error))
                            .setContentText(getActivity().getString(R.string.desc_toast_entrynotsetup)).show();
                }
            }
        });
    }

    /**
     * Looks up views in both the fragment's view and the host activity's layout, so the activity
     * layout must contain every id used with getActivity(). It also hooks the camera surface to
     * this fragment and requests camera permission last.
     */
    public void setupViews(final View view) {
        // Immersive full screen
        view.setSystemUiVisibility(3846);
        // Keeps the immersive flags: whenever the system reports that fullscreen was left, the
        // same flag value is applied again.
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    view.setSystemUiVisibility(3846);
                }
            }
        });

        ImageView resetButton = (ImageView) getActivity().findViewById(R.id.btn_reset);
        faceFrameOverlay = (FaceFrameOverlay) view.findViewById(R.id.faceframe);
        // The overlay is given the same 90 degree rotation that openCamera sets on the camera, so
        // boxes from the camera's face detection line up with the rotated preview.
        faceFrameOverlay.initPaints();
        faceFrameOverlay.setDisplayOrientation(90);
        ImageView updateImage = (ImageView) getActivity().findViewById(R.id.ivUpdate);
        buildingAccessView = getActivity().findViewById(R.id.view_building_access);
        updateView = getActivity().findViewById(R.id.view_update);
        updateView2 = getActivity().findViewById(R.id.view_update2);
        entryImage = (ImageView) ((_face_HomeActivity) getActivity()).findViewById(R.id.ivEntry);
        dateText = (TextView) ((_face_HomeActivity) getActivity()).findViewById(R.id.tv_date);
        switchModeButton = (ImageView) ((_face_HomeActivity) getActivity()).findViewById(R.id.ivSwitchMode);
        TextView statusText = (TextView) ((_face_HomeActivity) getActivity()).findViewById(R.id.tv_status);
        errorGroup = (Group) view.findViewById(R.id.group_home_errormessage);
        titleGroup = (Group) getActivity().findViewById(R.id.group_hometitle);
        titleAccessGroup = (Group) getActivity().findViewById(R.id.group_hometitle_access);
        licenseExpiryGroup = (Group) getActivity().findViewById(R.id.group_license_expiry);
        mobileIdGroup = (Group) getActivity().findViewById(R.id.group_mobileID);
        errorTitleText = (TextView) view.findViewById(R.id.tv_errortitle);
        view.findViewById(R.id.view_error_message);
        errorMessageText = (TextView) view.findViewById(R.id.tv_errormessage);
        infoText = (TextView) getActivity().findViewById(R.id.tvInfo);
        settingsButton = (ImageView) getActivity().findViewById(R.id.btnSettings);
        syncButton = (ImageView) getActivity().findViewById(R.id.ivSync);
        SpinKitView landingSpinner = (SpinKitView) getActivity().findViewById(R.id.sp_landing);
        cameraView = (SurfaceView) view.findViewById(R.id.svCamera);
        TextView errorBarText = (TextView) view.findViewById(R.id.tv_errorbar);
        expiringDayText = (TextView) getActivity().findViewById(R.id.tv_expiringday);
        // Registering this fragment as the holder callback makes surfaceCreated open the camera
        // once the surface exists.
        cameraHolder = cameraView.getHolder();
        cameraHolder.addCallback(this);
        topSpacerView = getActivity().findViewById(R.id.view_2);
        // The height is read in a posted runnable because the view has no size before layout;
        // until it runs, topSpacerHeight stays 0.
        topSpacerView.post(new Runnable() {
            @Override
            public void run() {
                topSpacerHeight = topSpacerView.getHeight();
            }
        });
        requestCameraPermission();
    }

    ///USERS
    public void registerMachineId() {

        // Registers the device with the server. If no deviceid is stored, one is derived first.
        // Without authorisation, the hardware id is read, the device fingerprint is written to a
        // file named after it in a folder on external storage, and deviceid is stored only if the
        // fingerprint call returned 0. With authorisation, the hardware id is stored when its call
        // returns 0. The register request then always sends LoginKey, MobileID and MachineID.
        if (prefs.getString("deviceid", "").equalsIgnoreCase("")) {

            if (!ZKSyvaZoService.isAuthorized()) {
                // Machine Id to distinguish devices
                byte[] buffer = new byte[256];
                // The length arrays pass the capacity in and the written byte count out, so new
                // String uses only length[0] bytes of the 256-byte buffer; the fingerprint buffer
                // below follows the same pattern with 32768 bytes.
                int[] length = new int[]{256};
                int ret = ZKSyvaZoService.getHardwareId(buffer, length);
                if (ret != 0) {
                    Log.e("getMachineID1", "" + ret);
                }
                String machineId = new String(buffer, 0, length[0]);

                byte[] buffer2 = new byte[32768];
                int[] length2 = new int[]{32768};
                int ret2 = ZKSyvaZoService.getDeviceFingerprint(buffer2, length2);
                if (ret2 != 0) {
                    Log.e("getMachineID2", "" + ret2);
                } else {

                    String deviceFingerprint = new String(buffer2, 0, length2[0]);

                    // The folder is created when missing, and the file is written only if that
                    // creation succeeded or the folder already existed. A write error is printed
                    // and does not stop registration.
                    String uri = Environment.getExternalStorageDirectory() + "/QF Master/" + machineId + ".txt";
                    File folder = new File(Environment.getExternalStorageDirectory(), "QF Master");
                    boolean success = true;
                    if (!folder.exists()) {
                        success = folder.mkdirs();
                    }
                    if (success) {
                        try {
                            FileOutputStream outputStream = new FileOutputStream(uri);
                            outputStream.write(deviceFingerprint.getBytes());
                            outputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String path = machineId;
                    Log.d("deviceid", path);
                    prefs.edit().putString("deviceid", path).apply();
                }
            } else {
                byte[] buffer = new byte[256];
                int[] length = new int[]{256};
                int ret = ZKSyvaZoService.getHardwareId(buffer, length);
                if (ret == 0) {
                    String hardwareId = new String(buffer, 0, length[0]);
                    prefs.edit().putString("deviceid", hardwareId).apply();
                    Log.e(HomeFragment.class.getSimpleName(), "getHardwareId - " + hardwareId);
                }
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LoginKey", prefs.getString("loginKey", ""));
            jsonObject.put("MobileID", prefs.getString("mobileid", ""));
            jsonObject.put("MachineID", prefs.getString("deviceid", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String dataJSON = jsonObject.toString();

        // On success the encrypted payload goes to the register call. The response is only logged
        // and failures are printed, so registration changes no other state in this fragment.
        final ResultCallback encryptCallback = new ResultCallback() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(String encryptedData) {

                new ApiServiceFactory().createApi(getContext()).register(new EncryptedData(encryptedData)).enqueue(
                        new Callback<ReturnValue>() {
                            @SuppressLint("ResourceType")
                            @Override
                            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {

                                if (response.isSuccessful() && response.body() != null) {
                                    Log.d("updateMachineID", "done");
                                }
                            }

                            @Override
                            public void onFailure(Call<ReturnValue> call, Throwable t) {

                                t.printStackTrace();

                            }
                        }
                );
            }
        };

        // Encrypts the JSON inline with PayloadEncryptor.KEY, using AES in CBC mode with a fresh
        // random 16-byte IV. The result passed to the callback is the IV followed by the
        // ciphertext, Base64-encoded without line breaks. Any exception from the cipher goes to
        // the callback's onFailure instead.
        try {
            byte[] ivBytes = new byte[16];

            SecureRandom sr = new SecureRandom();
            sr.nextBytes(ivBytes);

            // NoPadding makes the cipher accept only whole 16-byte blocks, so NUL characters are
            // appended until the byte count is a multiple of 16. For example, a 37-byte JSON gets
            // 11 NULs and becomes 48 bytes, three blocks.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(PayloadEncryptor.KEY.getBytes(StandardCharsets.UTF_8),
                            "AES"), new IvParameterSpec(ivBytes));

            // Add potential padding for Multiple of 16 bytes
            while (dataJSON.getBytes().length % 16 != 0) {
                dataJSON += "\0";
            }

            byte[] encryptedJSON = cipher.doFinal(dataJSON.getBytes(StandardCharsets.UTF_8));

            byte[] fullContent = new byte[ivBytes.length + encryptedJSON.length];

            // Copies the IV into the first 16 bytes and the ciphertext after it; a 48-byte
            // ciphertext gives a 64-byte fullContent.
            for (int x = 0; x < fullContent.length; ++x) {
                fullContent[x] = x < ivBytes.length ? ivBytes[x] : encryptedJSON[x - ivBytes.length];
            }

            encryptCallback.onSuccess(Base64.encodeToString(fullContent, Base64.NO_WRAP));

        } catch (Exception e) {
            encryptCallback.onFailure(e);
        }
    }

    /**
     * Fetches the full user list and stores the users whose access group is in groupId; syncData
     * passes the groups that were new in the current sync. It does nothing while
     * AppConfig.isEnabled is false, for an empty list, or when offline is true. The chain runs:
     * encrypted credentials return a fresh loginToken, getUser with the mobile id and that token
     * returns the list, then syncTemplates continues the sync.
     */
    public void syncUsers(ArrayList<Integer> groupId, boolean offline) {

        if (!AppConfig.isEnabled) {
            return;
        }

        if (groupId.isEmpty()) {
            return;
        }

        String username = "";
        String password = "";
        username = prefs.getString("mobileid", "");
        password = prefs.getString("loginKey", "");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Username", username);
            jsonObject.put("Password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!offline) {
            String dataJSON = jsonObject.toString();
            final ResultCallback encryptCallback = new ResultCallback() {
                @Override
                public void onSuccess(String encryptedData) {
                    Log.e("qfmasterSync_encrytedJSON", encryptedData);
                    new ApiServiceFactory().createApi(getContext()).getUserList(new EncryptedData(encryptedData)).enqueue(
                            new Callback<ReturnValue>() {
                                @Override
                                public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                                    Log.e("qfmasterSync", response.code() + "");
                                    if (response.isSuccessful() && response.body() != null) {
                                        if (response.body().getCode() == 0) {
                                            try {
                                                Gson gson = new Gson();
                                                String jSON = gson.toJson(response.body().getReturnValue());

                                                JsonObject resultObj = gson.fromJson(jSON, JsonObject.class);
                                                // The token is stored before getUser reads it back
                                                // from prefs, so these two steps must stay in this
                                                // order.
                                                prefs.edit().putString("loginToken", resultObj.get("token").getAsString()).apply();

                                                String username = "";
                                                String password = "";
                                                username = prefs.getString("mobileid", null);
                                                password = prefs.getString("loginToken", null);

                                                final String mobileIdPref = username;
                                                final String loginTokenPref = password;


                                                new ApiServiceFactory().createApi(getActivity().getApplicationContext()).getUser(
                                                        mobileIdPref,
                                                        loginTokenPref, "2").enqueue(
                                                        new Callback<ReturnValue>() {
                                                            @Override
                                                            public void onResponse(Call<ReturnValue> call2, Response<ReturnValue> response2) {
                                                                Log.e("aaa", mobileIdPref);
                                                                Log.e("getUserList", response2.code() + "");
                                                                if (response2.isSuccessful() && response2.body() != null) {
                                                                    if (response2.body().getCode() == 0) {
                                                                        try {

                                                                            // Get User List
                                                                            Gson gson = new Gson();
                                                                            String plainString = gson.toJson(response2.body().getReturnValue());
                                                                            Log.d("getUserList", plainString);
                                                                            // Each user is compared against every entry of
                                                                            // groupId. If a group id appears twice in groupId,
                                                                            // the user is written twice, and the second pass
                                                                            // takes the update branch.
                                                                            JsonArray userList = gson.fromJson(plainString, JsonArray.class);

                                                                            for (int i = 0; i < userList.size(); i++) {
                                                                                final JsonObject obj = userList.get(i).getAsJsonObject();
                                                                                final JsonElement accessGroupIDProxy = obj.get("accessGroupID");
                                                                                final JsonElement photoFile = obj.get("userPhotoFile");
                                                                                final JsonElement accessQRCode = obj.get("accessQRCode");
                                                                                final JsonElement gender = obj.get("gender");
                                                                                final int accessGroupID = obj.get("accessGroupID").getAsInt();
                                                                                obj.get("accessSuspendDate").getAsString();

                                                                                if (accessGroupIDProxy != null) {
                                                                                    for (int x : groupId) {

                                                                                        if (accessGroupID == x) {
                                                                                            Log.d("User[" + i + "]", obj.get("name").getAsString() + " " + obj.get("uid").getAsInt() + " - " + obj.get("accessGroupID").getAsInt());

                                                                                            // Check if user exist
                                                                                            if (!databaseHelper.isUserExist(database, obj.get("uid").getAsInt())) {
                                                                                                // A new uid gets a full User row followed by QR
                                                                                                // code, photo URL, gender, email, admin flag,
                                                                                                // division ids and employee id; a missing QR code,
                                                                                                // photo or gender is stored as an empty string.
                                                                                                String name = obj.get("name").getAsString();
                                                                                                String userGender = obj.get("gender").getAsString();
                                                                                                int userID = obj.get("user_ID").getAsInt();
                                                                                                int id = obj.get("uid").getAsInt();
                                                                                                int groupID = obj.get("accessGroupID").getAsInt();
                                                                                                int companyID = obj.get("company_ID").getAsInt();

                                                                                                User user = new User(userID, name, userGender, companyID, groupID, id);
                                                                                                databaseHelper.insertUser(database, user);

                                                                                                // Set accessqrcode
                                                                                                if (accessQRCode != null) {
                                                                                                    String qrCode = obj.get("accessQRCode").getAsString();
                                                                                                    databaseHelper.setAccessQRCode(database, obj.get("uid").getAsInt(), qrCode);
                                                                                                } else {
                                                                                                    databaseHelper.setAccessQRCode(database, obj.get("uid").getAsInt(), "");
                                                                                                }

                                                                                                if (photoFile != null) {
                                                                                                    // Insert photo URL to db
                                                                                                    databaseHelper.updatePhotoURL(database, obj.get("userPhotoFile").getAsString(), obj.get("uid").getAsInt());
                                                                                                } else {
                                                                                                    databaseHelper.updatePhotoURL(database, "", obj.get("uid").getAsInt());
                                                                                                }

                                                                                                if (gender != null) {
                                                                                                    databaseHelper.updateGender(database, obj.get("gender").getAsString(), obj.get("uid").getAsInt());
                                                                                                } else {
                                                                                                    databaseHelper.updateGender(database, "", obj.get("uid").getAsInt());
                                                                                                }

                                                                                                databaseHelper.updateEmail(database, obj.get("email").getAsString(), obj.get("uid").getAsInt());

                                                                                                databaseHelper.updateIsAdmin(database, obj.get("isAdmin").getAsBoolean(), obj.get("uid").getAsInt());
                                                                                                databaseHelper.updateDivisionIDs(database, obj.get("hierarchyDivisionIDs").getAsString(), obj.get("uid").getAsInt());

                                                                                                databaseHelper.updateEmployeeID(database, obj.get("employee_ID").getAsString(), obj.get("uid").getAsInt());
                                                                                            } else {
                                                                                                // For an existing uid the access group, name and the
                                                                                                // optional fields are overwritten, while user_ID and
                                                                                                // company_ID keep the values stored when the row was
                                                                                                // inserted.
                                                                                                databaseHelper.getAccessGroupID(database, obj.get("uid").getAsInt());

                                                                                                // Update user data
                                                                                                databaseHelper.setAccessGroupByUID(database, accessGroupID, obj.get("uid").getAsInt());    // update Access groups
                                                                                                databaseHelper.updateName(database, obj.get("name").getAsString(), obj.get("uid").getAsInt());

                                                                                                if (accessQRCode != null) {
                                                                                                    String qrCode = obj.get("accessQRCode").getAsString();
                                                                                                    databaseHelper.setAccessQRCode(database, obj.get("uid").getAsInt(), qrCode);
                                                                                                } else {
                                                                                                    databaseHelper.setAccessQRCode(database, obj.get("uid").getAsInt(), "");
                                                                                                }

                                                                                                if (photoFile != null) {
                                                                                                    // Insert photo URL to db
                                                                                                    databaseHelper.updatePhotoURL(database, obj.get("userPhotoFile").getAsString(), obj.get("uid").getAsInt());
                                                                                                } else {
                                                                                                    databaseHelper.updatePhotoURL(database, "", obj.get("uid").getAsInt());
                                                                                                }

                                                                                                if (gender != null) {
                                                                                                    databaseHelper.updateGender(database, obj.get("gender").getAsString(), obj.get("uid").getAsInt());
                                                                                                } else {
                                                                                                    databaseHelper.updateGender(database, "", obj.get("uid").getAsInt());
                                                                                                }

                                                                                                databaseHelper.updateEmail(database, obj.get("email").getAsString(), obj.get("uid").getAsInt());

                                                                                                databaseHelper.updateIsAdmin(database, obj.get("isAdmin").getAsBoolean(), obj.get("uid").getAsInt());
                                                                                                databaseHelper.updateDivisionIDs(database, obj.get("hierarchyDivisionIDs").getAsString(), obj.get("uid").getAsInt());

                                                                                                databaseHelper.updateEmployeeID(database, obj.get("employee_ID").getAsString(), obj.get("uid").getAsInt());
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }

                                                                            // Continue to get template
                                                                            syncTemplates();

                                                                            // syncTemplates continues the sync in
                                                                            // TemplateSyncTask; the scan distance is reloaded
                                                                            // because syncData may have stored a new one.
                                                                            loadScanDistance();

                                                                        } catch (JsonParseException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    } else {
                                                                        Log.d("RESPONSEERROR: ", "" + response2.body().getCode());
                                                                        Log.d("RESPONSEERROR: ", response2.body().getMessage());
                                                                    }
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailure(Call<ReturnValue> call2, Throwable t) {
                                                                t.printStackTrace();
                                                            }
                                                        }
                                                );
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ReturnValue> call, Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                    );
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            };

            try {
                byte[] ivBytes = new byte[16];

                SecureRandom sr = new SecureRandom();
                sr.nextBytes(ivBytes);

                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(PayloadEncryptor.KEY.getBytes(StandardCharsets.UTF_8),
                                "AES"), new IvParameterSpec(ivBytes));

                // Add potential padding for Multiple of 16 bytes
                while (dataJSON.getBytes().length % 16 != 0) {
                    dataJSON += "\0";
                }

                byte[] encryptedJSON = cipher.doFinal(dataJSON.getBytes(StandardCharsets.UTF_8));

                byte[] fullContent = new byte[ivBytes.length + encryptedJSON.length];

                for (int x = 0; x < fullContent.length; ++x) {
                    fullContent[x] = x < ivBytes.length ? ivBytes[x] : encryptedJSON[x - ivBytes.length];
                }

                encryptCallback.onSuccess(Base64.encodeToString(fullContent, Base64.NO_WRAP));

            } catch (Exception e) {
                encryptCallback.onFailure(e);
            }
        }

    }

    /**
     * Asks the server for the templates of users the database lists as having none, then
     * reconciles each reply with the local table and FaceEngine. Every exit ends in
     * onSyncFinished: no such users, a failed encryption, a non-zero code, a failed response or a
     * network failure.
     */
    public void restoreTemplates() {
        ArrayList<Integer> uidList = databaseHelper.getNoTemplateUsers(database);
        if (uidList.isEmpty()) {
            onSyncFinished("restoreTemplate - no template restore");
            return;
        }
        Log.d("restore template", uidList.size() + "");

        String username = prefs.getString("mobileid", "");
        String password = prefs.getString("loginKey", "");
        // The timestamp is in seconds since the epoch, as in the other encrypted requests.
        long timestamp = System.currentTimeMillis() / 1000;

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < (uidList.size()); i++) {
            try {
                jsonArray.put(i, uidList.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            jsonObject.put("LoginKey", password);
            jsonObject.put("MobileID", username);
            jsonObject.put("Timestamp", timestamp);
            jsonObject.put("_UID", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String dataJSON = jsonObject.toString();

        final ResultCallback encryptCallback = new ResultCallback() {
            @Override
            public void onSuccess(String encryptedData) {

                Log.d("restoreTemplate_encrytedJSON", encryptedData);

                // The request carries the uid array under _UID, together with the login key, the
                // mobile id and the timestamp.
                new ApiServiceFactory().createApi(getContext()).restoreTemplates(
                        new EncryptedData(encryptedData), "3").enqueue(
                        new Callback<ReturnValue>() {

                            @Override
                            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {

                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().getCode() == 0) {
                                        try {
                                            // Process template order by asc
                                            Gson gson = new Gson();
                                            String plainString = gson.toJson(response.body().getReturnValue());
                                            Log.e("restoreTemplate", plainString);
                                            JsonArray userList = gson.fromJson(plainString, JsonArray.class);

                                            // For each returned uid that exists locally:
                                            // deletedTemplate true removes the template from
                                            // FaceEngine and stores the marker "-".
                                            // deletedTemplate false with a local "-" stores the
                                            // new template. false with a different non-"-"
                                            // template replaces it and removes the old one from
                                            // FaceEngine. Otherwise nothing changes. A missing
                                            // deletedTemplate field also stores "-". Every change
                                            // resets the added flag to 0 so the loop below loads
                                            // it.
                                            for (int i = 0; i < userList.size(); i++) {
                                                JsonObject jsonObject = userList.get(i).getAsJsonObject();
                                                // Check if template exist in db
                                                if (databaseHelper.isUserExist(database, jsonObject.get("uid").getAsInt())) {

                                                    if (jsonObject.get("deletedTemplate") != null) {

                                                        // Check if deleted
                                                        if (jsonObject.get("deletedTemplate").getAsBoolean()) {
                                                            Log.d("restoreTemplate", jsonObject.get("uid").getAsInt() + " template deleted");
                                                            FaceEngine.getInstance().removeTemplate(jsonObject.get("uid").getAsInt());
                                                            databaseHelper.updateTemplate(database, "-", jsonObject.get("uid").getAsInt());
                                                            databaseHelper.setTemplateAdded(database, jsonObject.get("uid").getAsInt(), 0);
                                                        } else {
                                                            // Check if template is same or not
                                                            if (databaseHelper.getTemplateByUID(database, jsonObject.get("uid").getAsInt()).equalsIgnoreCase("-")) {
                                                                Log.d("restoreTemplate", jsonObject.get("uid").getAsInt() + " previously no template");
                                                                databaseHelper.updateTemplate(database, jsonObject.get("template").getAsString(), jsonObject.get("uid").getAsInt());
                                                                databaseHelper.setTemplateAdded(database, jsonObject.get("uid").getAsInt(), 0);
                                                            } else if (!jsonObject.get("template").getAsString().equalsIgnoreCase("-")
                                                                    && !databaseHelper.getTemplateByUID(database, jsonObject.get("uid").getAsInt()).equalsIgnoreCase(jsonObject.get("template").getAsString())) {
                                                                Log.d("restoreTemplate", jsonObject.get("uid").getAsInt() + " has new template");
                                                                // Remove old template from FaceEngine and store the new one
                                                                FaceEngine.getInstance().removeTemplate(jsonObject.get("uid").getAsInt());
                                                                databaseHelper.updateTemplate(database, jsonObject.get("template").getAsString(), jsonObject.get("uid").getAsInt());
                                                                databaseHelper.setTemplateAdded(database, jsonObject.get("uid").getAsInt(), 0);
                                                            } else {
                                                                Log.d("restoreTemplate", jsonObject.get("uid").getAsInt() + " same template");
                                                            }
                                                        }

                                                    } else {
                                                        Log.d("restoreTemplate", jsonObject.get("uid").getAsInt() + " no template");
                                                        // No template, either previously have or not
                                                        databaseHelper.updateTemplate(database, "-", jsonObject.get("uid").getAsInt());
                                                        databaseHelper.setTemplateAdded(database, jsonObject.get("uid").getAsInt(), 0);
                                                    }

                                                } else {
                                                    Log.d("restoreTemplate", jsonObject.get("uid").getAsInt() + " not existing user");
                                                }
                                            }

                                            // Add templates not yet in FaceEngine
                                            List<Template> templates = databaseHelper.getTemplate(database, 0);
                                            // Loads every template whose added flag is 0 into
                                            // FaceEngine and sets the flag to 1 only when
                                            // addTemplate reports success, so a rejected template
                                            // stays flagged 0.
                                            for (int k = 0; k < templates.size(); k++) {
                                                byte[] temp = Base64.decode(templates.get(k).getTemplate(), Base64.NO_WRAP);
                                                if (FaceEngine.getInstance().addTemplate(templates.get(k).getUID(), temp)) {
                                                    databaseHelper.setTemplateAdded(database, templates.get(k).getUID(), 1);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // Runs in finally, so a parse error still ends the
                                            // sync.
                                            onSyncFinished("restoreTemplate - normal");
                                        }
                                    } else {
                                        onSyncFinished("restore template - " + response.body().getMessage());
                                    }
                                } else {
                                    onSyncFinished("restore template - response failure");
                                }
                            }

                            @Override
                            public void onFailure(Call<ReturnValue> call, Throwable t) {
                                t.printStackTrace();
                                onSyncFinished("restore template - onFailure");
                            }
                        });

            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                onSyncFinished("restore template - onErrorHandled");
            }
        };

        new PayloadEncryptor(dataJSON, encryptCallback);
    }

    /**
     * Maps scan_distance to the minimum face width: 0 gives 180 px, 1 gives 90 px and the default
     * 2 gives 65 px. A face box 100 px wide passes at distance 1 or 2 but is rejected as too far
     * at 0. Any other value leaves minFaceWidth as it was.
     */
    public void loadScanDistance() {
        int distance = prefs.getInt("scan_distance", 2);
        switch (distance) {
            case 0:
                minFaceWidth = 180;
                break;
            case 1:
                minFaceWidth = 90;
                break;
            case 2:
                minFaceWidth = 65;
                break;
        }
    }

    /**
     * Starts the template download at page 0 with 100 templates per page.
     */
    public void syncTemplates() {
        new TemplateSyncTask().execute(0, 100);
    }

    /**
     * Static accessors that let other classes reach the fragment's database, helper and engine
     * handle.
     */
    public static SQLiteDatabase getDatabase(HomeFragment f) { return f.database; }

    public static DatabaseHelper getDatabaseHelper(HomeFragment f) { return f.databaseHelper; }

    public static long getEngineContext(HomeFragment f) { return f.deviceHandle; }

    /**
     * Builds one page request for templates on a background thread and hands the encrypted payload
     * to TemplateSyncCallback, together with this task and the page size. The request carries
     * CheckTime, the sync time saved before syncData's request, and LastRequestTime, the time
     * returned by that request.
     */
    public class TemplateSyncTask extends AsyncTask<Integer, String, Object> {

        /**
         * Direct reference to the outer fragment for TemplateSyncCallback; the static helpers let
         * that class read and set progressCount.
         */
        public final HomeFragment homeFragment = HomeFragment.this;

        public static void setProgressCount(TemplateSyncTask t, int n) { t.progressCount = n; }

        public static int getProgressCount(TemplateSyncTask t) { return t.progressCount; }

        public String errorMessage;

        public int progressCount = 0;
        public int currentPage = 0;
        public int pageSize = 0;

        @Override
        public Object doInBackground(Integer... args) {
            publishProgress("Sleeping...");

            try {
                // errorMessage is reset on each run and returned. It stays empty unless building
                // the request throws, and then holds the exception message.
                errorMessage = "";

                String username = prefs.getString("mobileid", "");
                String password = prefs.getString("loginKey", "");

                long timestamp = System.currentTimeMillis() / 1000;
                int page = args[0];
                int pagesize = args[1];

                this.currentPage = page;
                this.pageSize = pagesize;

                Log.e("syncTemplate checkTime", prefs.getString("checkTime", "") + "_");
                Log.e("syncTemplate lastRequestTime", prefs.getString("sync_lastRequestTime", ""));

                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("LoginKey", password);
                    jsonObject.put("MobileID", username);
                    jsonObject.put("Timestamp", timestamp);
                    jsonObject.put("CurrentPage", page);
                    jsonObject.put("PageSize", pagesize);
                    // checkTime was written by syncData just before its own request and holds the
                    // previous sync time; sync_lastRequestTime holds the time returned by the
                    // latest successful sync response.
                    jsonObject.put("CheckTime", prefs.getString("checkTime", ""));
                    jsonObject.put("LastRequestTime", prefs.getString("sync_lastRequestTime", ""));
                } catch (Exception e) {
                    Log.d("syncTemplate_jsonObject_put_error", e.toString());
                }

                String dataJSON = jsonObject.toString();

                // Encryption runs synchronously on this background thread, and
                // TemplateSyncCallback is called directly with the result; the same NUL padding
                // and IV-first layout as in registerMachineId apply.
                final TemplateSyncCallback encryptCallback = new TemplateSyncCallback(this, pagesize);

                try {
                    byte[] ivBytes = new byte[16];

                    SecureRandom sr = new SecureRandom();
                    sr.nextBytes(ivBytes);

                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE,
                            new SecretKeySpec(PayloadEncryptor.KEY.getBytes(StandardCharsets.UTF_8),
                                    "AES"), new IvParameterSpec(ivBytes));

                    // Add potential padding for Multiple of 16 bytes
                    while (dataJSON.getBytes().length % 16 != 0) {
                        dataJSON += "\0";
                    }

                    byte[] encryptedJSON = cipher.doFinal(dataJSON.getBytes(StandardCharsets.UTF_8));

                    byte[] fullContent = new byte[ivBytes.length + encryptedJSON.length];

                    for (int x = 0; x < fullContent.length; ++x) {
                        fullContent[x] = x < ivBytes.length ? ivBytes[x] : encryptedJSON[x - ivBytes.length];
                    }

                    encryptCallback.onSuccess(Base64.encodeToString(fullContent, Base64.NO_WRAP));

                } catch (Exception e) {
                    encryptCallback.onFailure(e);
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
            return errorMessage;
        }
    }

    /**
     * angle holds yaw, roll and pitch in that order, as FaceDetectTask reads them, and each must
     * lie between -15 and 15 degrees. A pose of 10, -3, 20 fails on pitch, yet the method still
     * returns true while any_angle is true. any_angle defaults to true, and syncData sets it to
     * true when the server's scanFromAnyAngle is 0.
     */
    public final boolean isFaceAngleValid(float[] angle) {
        if ((angle[1] <= maxFaceYaw && angle[1] >= minFaceYaw) && (angle[0] <= maxFaceYaw && angle[0] >= minFaceYaw) &&
                (angle[2] <= maxFaceYaw && angle[2] >= minFaceYaw)) {
            return true;
        }

        return prefs.getBoolean("any_angle", true);

    }

    /**
     * Opens the camera each time the preview surface is created, including on return after
     * surfaceDestroyed has released it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Removes the preview callback before stopping, so no more frames reach FramePreviewCallback.
     * It then releases the camera and sets the field to null, so onResume and onPause skip it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The width is right minus left in the rotated frame, and it passes when it lies between
     * minFaceWidth and maxFaceWidth inclusive. At scan distance 2 a width of 65 passes and 601
     * fails.
     */
    public final boolean isFaceWidthValid(Rect r) {
        return ((r.right - r.left <= maxFaceWidth) && (r.right - r.left >= minFaceWidth));

    }

    /**
     * Shows the camera view and the access title, enables the settings button, sets the switch
     * button to the QR icon and hides the mobile id group.
     */
    public void showScannerView() {
        cameraView.setVisibility(View.VISIBLE);
        titleGroup.setVisibility(View.INVISIBLE);
        titleAccessGroup.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setEnabled(true);
        switchModeButton.setImageResource(R.drawable.icn_switch_qr);
        mobileIdGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks the supported preview FPS range whose two ends are together nearest the target. Ranges
     * are in thousandths, so 20 fps becomes 20000: a range of 15000 to 30000 scores 5000 + 10000 =
     * 15000, while 20000 to 20000 scores 0 and wins. On a tie the earlier range stays, because
     * only a strictly smaller score replaces it.
     */
    public static int[] chooseFpsRange(Camera camera, float desiredPreviewFps) {
        // The camera API uses integers scaled by a factor of 1000 instead of floating-point frame
        // rates.
        int desiredFpsScaled = (int) (desiredPreviewFps * 1000);

        // Selects the range whose bounds are closest to the desired FPS
        int[] selectedFpsRange = null;
        int minDiff = Integer.MAX_VALUE;
        List<int[]> ranges = camera.getParameters().getSupportedPreviewFpsRange();

        for (int i = 0; i < ranges.size(); i++) {
            Log.e("FPS", Arrays.toString(ranges.get(i)));
        }

        for (int[] range : ranges) {
            int deltaMin = desiredFpsScaled - range[0];
            int deltaMax = desiredFpsScaled - range[1];
            int diff = Math.abs(deltaMin) + Math.abs(deltaMax);
            if (diff < minDiff) {
                selectedFpsRange = range;
                minDiff = diff;
            }
        }
        return selectedFpsRange;
    }

    /**
     * Entry point of recognition. A FrameProcessTask is started for a preview frame only when no
     * sync is running, the camera is idle, the license is not expired, automatic time is on, no
     * result dialog is showing, Bluetooth and GPS are on, and no earlier frame task is running.
     * All other frames are dropped.
     */
    public class FramePreviewCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] imageData, Camera camera) {
            // A null buffer is skipped without touching the gate flags.
            if (imageData == null) {
                return;
            }

            synchronized (previewLock) {

                if (!syncing && isCameraIdle && !licenseExpired && screenActive) {
                    if (!ResultDialog.getInstance().isShowing()) {
                        if (CommonUtils.isBluetoothAndGpsEnabled(getContext())) {
                            if (frameTask == null || frameTask.getStatus() != AsyncTask.Status.RUNNING) {
                                // isCameraIdle is cleared inside the lock before the task starts,
                                // so later frames fail the idle test even before onPreExecute
                                // runs.
                                isCameraIdle = false;
                                frameTask = new FrameProcessTask();
                                frameTask.execute(imageData);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * First stage: rotates the frame, counts faces with FaceEngine and checks liveness, then
     * either starts FaceDetectTask or returns the camera to idle. rotatedData is kept for the next
     * stage, and frameHasFace records a first face whose liveness score is above
     * AppConfig.lowerBound.
     */
    public class FrameProcessTask extends AsyncTask<byte[], Void, Object> {

        public byte[] rotatedData;
        public boolean frameHasFace = false;

        @Override
        public void onPreExecute() {
            isCameraIdle = false;
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(byte[]... args) {
            rotatedData = new byte[args[0].length];
            // Rotating by 270 turns the 1280 by 720 frame upright, so FaceEngine is called with
            // width 720 and height 1280, the two defaults swapped.
            ImageConverter.rotateNV21(args[0], rotatedData, previewWidthDefault, previewHeightDefault, 270, true);
            int number = FaceEngine.getInstance().detectFaceCount(rotatedData, previewHeightDefault, previewWidthDefault);

            // Face contexts go into the shared faceIds field, which FaceDetectTask reads from
            // index 0. FaceDetectTask runs only when a face was counted.
            faceIds = FaceEngine.getInstance().getFaceContexts(1);

            if (number >= 1) {
                // Reset screensaver timer
                ((_face_HomeActivity) getActivity()).resetScreenSaverTimer();

                // Only on the one device model named in this check, the luminance of the raw frame
                // is measured and may switch the front light on.
                if (Build.MODEL.equalsIgnoreCase("horus")) {
                    luminance = YUVUtils.getYUV420SPLuminance(args[0], 1280, 720);
                    adjustBrightness(luminance);
                }

                // Liveness is read for the first face only; a score equal to lowerBound does not
                // count as a face.
                int spoofScore = FaceEngine.getInstance().getLivenessScore(faceIds[0]);
                if (spoofScore > AppConfig.lowerBound) {
                    frameHasFace = true;
                }

                // adjustBrightness has just set torchLevel to 1 if it turned the light on, so the
                // same frame schedules the switch-off 5000 ms later; torchBusy stops later frames
                // from scheduling another.
                if (torchLevel == 1) {
                    setTorchLevelOff(5000);
                }
            }

            return false;
        }

        /**
         * Starts FaceDetectTask only if a live face was found and nothing has made the camera idle
         * since; otherwise it frees the pipeline for the next frame. This task is FINISHED by now,
         * so while FaceDetectTask runs, new frames are held back by isCameraIdle, not by the
         * status check.
         */
        @Override
        public void onPostExecute(Object object) {
            if (frameHasFace && !isCameraIdle) {
                new FaceDetectTask().execute(rotatedData);
            } else {
                frameTask = null;
                isCameraIdle = true;
            }
            super.onPostExecute(object);
        }
    }

    /**
     * Second stage: checks the first face's size, position and angle; when all pass, onPostExecute
     * extracts its template and identifies it on the main thread. A failed check calls
     * showVerificationResult with the matching code, but only while no result dialog is showing;
     * the showing flag is set first, so one failure is reported at a time.
     */
    public class FaceDetectTask extends AsyncTask<byte[], Void, Object> {

        public boolean faceMatched = false;
        public int resultCode = 0;

        @Override
        public Object doInBackground(byte[]... args) {

            float[] flatPose = FaceEngine.getInstance().getFacePose(faceIds[0]);

            // The mask check's result is kept as resultCode and passed to the result dialog with
            // the identification.
            resultCode = FaceEngine.getInstance().isMasked(faceIds[0]);

            if (flatPose != null) {

                float yaw = flatPose[0];
                float roll = flatPose[1];
                float pitch = flatPose[2];

                // A FaceDetection is built for every context, but only index 0 is checked below.
                faceInfos = new FaceDetection[faceIds.length];

                for (int i = 0; i < faceIds.length; i++) {
                    Rect rt = FaceEngine.getInstance().getFaceRect(faceIds[i]);
                    FaceDetection faceInfo = new FaceDetection();
                    faceInfo.bounds = rt;
                    faceInfo.id = faceIds[i];
                    faceInfos[i] = faceInfo;
                }

                // The checks run in the order width, framing, angle, and the first failure decides
                // the code: 3 for too far, 1 for incomplete, 2 for angle.
                if (isFaceWidthValid(faceInfos[0].bounds)) {
                    if (isFaceInFrame(faceInfos[0].bounds)) {           // Check if face in frame
                        if (isFaceAngleValid(flatPose)) {    // Check if angle okay
                            faceMatched = true;
                        } else if (!ResultDialog.getInstance().isShowing()) {
                            ResultDialog.getInstance().setShowing(true);
                            showVerificationResult(errorCodeAngle);
                            faceMatched = false;
                        }
                    } else if (!ResultDialog.getInstance().isShowing()) {
                        ResultDialog.getInstance().setShowing(true);
                        showVerificationResult(errorCodeIncomplete);
                        faceMatched = false;
                    }
                } else {
                    if (!ResultDialog.getInstance().isShowing()) {
                        ResultDialog.getInstance().setShowing(true);
                        showVerificationResult(errorCodeTooFar);
                        faceMatched = false;
                    }
                }
            }
            return false;
        }

        /**
         * Runs on the main thread. If the template cannot be extracted or identify returns null,
         * it ends silently. A match resets failureCount and shows the result dialog with 2, the
         * person id parsed as an integer and resultCode. In every case the pipeline is released
         * afterwards, and a showing dialog then keeps new frames out.
         */
        @Override
        public void onPostExecute(Object result) {
            if (faceMatched && !isCameraIdle) {
                if (!ResultDialog.getInstance().isShowing()) {
                    // Proceed with recognition
                    byte[] template = FaceEngine.getInstance().extractTemplate(faceIds[0]);
                    if (template != null) {
                        IdentifyResult idResult = FaceEngine.getInstance().identify(template);
                        isCameraIdle = false;
                        if (idResult != null) {
                            if (!ResultDialog.getInstance().isShowing()) {
                                failureCount = 0;
                                ResultDialog.getInstance().show(getActivity(), getContext(), 2, Integer.parseInt(idResult.personId), resultCode);
                            }
                        }
                    }
                }
            }

            frameTask = null;
            isCameraIdle = true;

            super.onPostExecute(result);
        }

    }

    /**
     * Switches the front light off, only on the one device model named in the check. A level of 0
     * does it at once; any other level is a delay in milliseconds, posted from the UI thread
     * because callers include background tasks without a Looper. While a delayed switch-off is
     * pending, further calls return at once.
     */
    public synchronized void setTorchLevelOff(final int level) {
        if (!Build.MODEL.equalsIgnoreCase("horus")) {
            return;
        }

        if (torchBusy) {
            return;
        }

        Log.e("offTorch", "offTorch");
        if (level == 0) {
            Intent n = new Intent("waterworld.intent.action.CHANGE_FRONT_LIGHT");
            n.putExtra("light_level", 0);
            getActivity().sendBroadcast(n);
            torchLevel = 0;
            torchBusy = false;
        } else {
            torchBusy = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent n = new Intent("waterworld.intent.action.CHANGE_FRONT_LIGHT");
                            n.putExtra("light_level", 0);
                            getActivity().sendBroadcast(n);
                            torchLevel = 0;
                            torchBusy = false;
                        }
                    }, level);
                }
            });
        }
    }

    /**
     * Raises or clears the shared error banner with the Bluetooth and GPS message. Each view
     * change is posted to the view's own queue, so it may be called from any thread.
     * bluetoothGpsOff changes at once, so the poll sees the new state on its next tick.
     */
    public void setBluetoothGpsWarning(final boolean show) {
        if (show) {
            bluetoothGpsOff = true;
            errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.VISIBLE);
                }
            });
            errorMessageText.post(new Runnable() {
                @Override
                public void run() {
                    errorMessageText.setText(getResources().getString(R.string.dialog_bluetooth_gps_is_not_turned_on));
                }
            });
            errorTitleText.post(new Runnable() {
                @Override
                public void run() {
                    errorTitleText.setTextColor(getResources().getColor(R.color.offline));
                    errorTitleText.setText(getResources().getString(R.string.label_nobluetoothgps));
                }
            });

        } else {
            bluetoothGpsOff = false;
            errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Sends the front-light broadcast with the given level, only on the one matched model; the
     * caller keeps track of torchLevel.
     */
    public synchronized void setTorchLevel(int level) {
        if (!Build.MODEL.equalsIgnoreCase("horus")) {
            return;
        }

        Log.e("onTorch", "onTorch");
        Intent n = new Intent("waterworld.intent.action.CHANGE_FRONT_LIGHT");
        n.putExtra("light_level", level);
        getActivity().sendBroadcast(n);
    }

    /**
     * Same banner handling as setBluetoothGpsWarning, with the reset-Bluetooth text; the poll
     * chooses it when AppConfig.retryCount is 3.
     */
    public void setResetBluetoothWarning(final boolean show) {
        if (show) {
            bluetoothGpsOff = true;
            errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.VISIBLE);
                }
            });
            errorMessageText.post(new Runnable() {
                @Override
                public void run() {
                    errorMessageText.setText(getResources().getString(R.string.dialog_reset_bluetooth));
                }
            });
            errorTitleText.post(new Runnable() {
                @Override
                public void run() {
                    errorTitleText.setTextColor(getResources().getColor(R.color.offline));
                    errorTitleText.setText(getResources().getString(R.string.label_resetbluetooth));
                }
            });

        } else {
            bluetoothGpsOff = false;
            errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Turns the front light to level 5 when the frame's luminance is outside 110 to 160 and the
     * light is not already on. A luminance of 90 or 170 turns it on; 130 leaves it alone. Once it
     * is on, FrameProcessTask schedules it off after 5 seconds.
     */
    public final synchronized void adjustBrightness(int level) {
        if (!(level >= 110 && level <= 160)) {
            Log.e("brightness", "" + level);
            if (torchLevel == 0) {
                setTorchLevel(5);
                torchLevel = 1;
            }
        }
    }

    /**
     * Uses the same banner and the same bluetoothGpsOff flag as the Bluetooth warnings. Because
     * onResume also clears screenActive when it shows this warning, the Bluetooth poll leaves the
     * banner alone until onResume hides it.
     */
    public void setTimeNotAutoWarning(final boolean show) {
        if (show) {
            bluetoothGpsOff = true;
            errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.VISIBLE);
                }
            });
            errorMessageText.post(new Runnable() {
                @Override
                public void run() {
                    errorMessageText.setText(getResources().getString(R.string.desc_timeNotAutoMessage));
                }
            });
            errorTitleText.post(new Runnable() {
                @Override
                public void run() {
                    errorTitleText.setTextColor(getResources().getColor(R.color.offline));
                    errorTitleText.setText(getResources().getString(R.string.desc_timeNotAutoTitle));
                }
            });

        } else {
            bluetoothGpsOff = false;
            errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.GONE);
                }
            });
        }
    }

    // Shows the verification error after three failures (at once for a deactivated license)
    public synchronized void showVerificationResult(int errorCode) {
        // FaceDetectTask calls this from its background thread after marking the result dialog as
        // showing. The first and second failures only release the camera and the dialog flag. The
        // third resets the count, posts the banner and keeps the camera busy for 1250 ms before
        // clearing both. Code 4 jumps straight to the third-failure path.
        failureCount++;
        isCameraIdle = false;
        if (errorCode == 4) {
            failureCount = 3;
        }
        if (failureCount == 3) {
            failureCount = 0;
            errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.VISIBLE);
                }
            });
            if (errorCode == errorCodeDeactivated) {
                errorMessageText.post(new Runnable() {
                    @Override
                    public void run() {
                        errorMessageText.setText(getResources().getString(R.string.desc_license_deactivated));
                    }
                });
                errorTitleText.post(new Runnable() {
                    @Override
                    public void run() {
                        errorTitleText.setTextColor(getResources().getColor(R.color.red));
                        errorTitleText.setText(getString(R.string.label_deavtivated));
                    }
                });
            } else {
                errorTitleText.post(new Runnable() {
                    @Override
                    public void run() {
                        errorTitleText.setTextColor(getResources().getColor(R.color.orange));
                        errorTitleText.setText(getString(R.string.dialog_verification_failed));
                    }
                });
                if (errorCode == errorCodeTooFar) {
                    errorMessageText.post(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageText.setText(getResources().getString(R.string.error_toofar));
                        }
                    });
                } else if (errorCode == errorCodeIncomplete) {
                    errorMessageText.post(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageText.setText(getResources().getString(R.string.error_incompleteface));
                        }
                    });
                } else if (errorCode == errorCodeAngle) {
                    errorMessageText.post(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageText.setText(getResources().getString(R.string.error_frontangle));
                        }
                    });
                } else if (errorCode == errorCodeFar) {
                    errorMessageText.post(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageText.setText(getResources().getString(R.string.error_toofar));
                        }
                    });
                }
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The countdown is started on the UI thread because CountDownTimer needs a
                    // Looper; only onFinish, 1.25 s later, does any work.
                    new CountDownTimer(1250L, 1000L) {
                        @SuppressLint("ResourceType")
                        @Override
                        public void onFinish() {
                            ResultDialog.getInstance().setShowing(false);
                            isCameraIdle = true;
                            errorGroup.post(new Runnable() {
                                @Override
                                public void run() {
                                    errorGroup.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                }
            });
        } else {
            // With fewer than three failures the camera and the dialog flag are released at once,
            // so the next frame is tried.
            isCameraIdle = true;
            ResultDialog.getInstance().setShowing(false);
        }
    }

    /**
     * Ends a sync from any of its exits. If a progress dialog is up, the sync gate is lifted, the
     * date shown, AppConfig.isEnabled restored and the screensaver timer reset. It then fetches
     * holidays, refreshing the token first once tokenExpiryTime has passed. Finally it reposts
     * syncRunnable for 300000 ms, five minutes, unless the singleSync preference asked for one run
     * only, in which case it clears that preference.
     */
    public void onSyncFinished(String from) {
        syncButton.setVisibility(View.INVISIBLE);

        if (initDialog.isShowing()) {
            syncing = false;
            dateText.setVisibility(View.VISIBLE);
            AppConfig.isEnabled = true;
            initDialog.dismissWithAnimation();

            // Reset screensaver timer
            if (appContext instanceof _face_HomeActivity) {
                ((_face_HomeActivity) appContext).resetScreenSaverTimer();
            }
        }

        if (suspendDialog != null) {
            if (suspendDialog.isShowing()) {
                suspendDialog.dismissWithAnimation();

                syncing = false;
                dateText.setVisibility(View.VISIBLE);
                AppConfig.isEnabled = true;
                initDialog.dismissWithAnimation();

                // Reset screensaver timer
                if (appContext instanceof _face_HomeActivity) {
                    ((_face_HomeActivity) appContext).resetScreenSaverTimer();
                }
            }
        }

        if (Calendar.getInstance().getTimeInMillis() < tokenExpiryTime) {
            Log.e("Token", "can update holiday");
            syncHolidays();
        } else {
            Log.e("Token", "refresh token to update holiday");
            refreshTokenThenSyncHolidays();
        }

        // Check method call
        if (prefs.getBoolean("singleSync", false)) {
            // Cancel schedule
            Log.d("SCHEDULESYNC", "cancel schedule");
            prefs.edit().putBoolean("singleSync", false).apply();
        } else {
            // Continue schedule
            Log.d("SCHEDULESYNC", getClass().getSimpleName() + ": " + from);
            // Removing first keeps at most one syncRunnable queued, even if onSyncFinished runs
            // twice for one sync.
            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 300000);
        }
    }

    /**
     * Starts a full sync. With the ReinitSync preference set, it first blocks recognition, cancels
     * the screensaver, clears FaceEngine and shows suspendDialog, which onSyncFinished later
     * dismisses. The response is parsed inside one database transaction: app type, settings,
     * license, door and device, access groups and times, then users. The success path continues in
     * syncUsers or syncTemplates, while errors and the license results 1 and 2 call
     * onSyncFinished.
     */
    public void syncData() {

        if (prefs.getBoolean("ReinitSync", false)) {

            syncing = true;
            AppConfig.isEnabled = false;
            // Cancel screensaver timer
            if (appContext instanceof _face_HomeActivity) {
                ((_face_HomeActivity) appContext).cancelScreenSaverTimer();
            }
            FaceEngine.getInstance().clearDatabase(deviceHandle);

            syncHandler.removeCallbacks(syncRunnable);

            prefs.edit().putBoolean("ReinitSync", false).apply();

            suspendDialog = new KAlertDialog(getContext(), KAlertDialog.PROGRESS_TYPE);
            suspendDialog.setCancelable(false);
            suspendDialog.setTitleText(getString(R.string.label_initializing) + "...");

            suspendDialog.show();
        }

        try {
            syncButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String username = "";
        String password = "";
        username = prefs.getString("mobileid", "");
        password = prefs.getString("loginKey", "");
        String requestTime = prefs.getString("sync_lastRequestTime", "");
        // Saved before the request, so TemplateSyncTask can still send this value after
        // sync_lastRequestTime has been replaced by the response.
        prefs.edit().putString("checkTime", requestTime).apply();
        Log.e("syncAPI checkTime", requestTime + "_");
        long timestamp = System.currentTimeMillis() / 1000;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LoginKey", password);
            jsonObject.put("MobileID", username);
            jsonObject.put("CheckTime", requestTime);
            jsonObject.put("Timestamp", timestamp);
        } catch (Exception e) {
            e.printStackTrace();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        syncButton.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        String dataJSON = jsonObject.toString();

        final ResultCallback encryptCallback = new ResultCallback() {

            @Override
            public void onSuccess(String encryptedData) {

                Log.d("synceAPI_encrytedJSON", encryptedData);
                new ApiServiceFactory().createApi(getContext()).syncData(new EncryptedData(encryptedData), "2").enqueue(new Callback<ReturnValue>() {

                            @Override
                            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {

                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().getCode() == 0) {
                                        // A code 0 response resets the offline miss counter used
                                        // by syncRunnable.
                                        retryCount = 0;

                                        parseSync:
                                        try {
                                            // Begin transaction
                                            database.beginTransaction();
                                            Gson gson = new Gson();

                                            String plainString = gson.toJson(response.body().getReturnValue());
                                            JsonObject resultObj = gson.fromJson(plainString, JsonObject.class);

                                            // The reads below expect qfMasterConfigurationObj,
                                            // doorDevice and their fields to be present; a missing
                                            // one throws into the catch below, which ends the sync
                                            // through onSyncFinished.
                                            JsonObject qfObj = resultObj.getAsJsonObject("qfMasterConfigurationObj");

                                            // Check appType
                                            int appType = qfObj.get("appType").getAsInt();

                                            // A changed appType leaves the labelled block at once,
                                            // and the new sync time is not stored. By then
                                            // getAppTypeChanged has already cleared the sync times
                                            // and may have restarted the app. Only when the type
                                            // is unchanged is the returned lastRequestTime stored
                                            // for the next CheckTime.
                                            if (getAppTypeChanged(appType)) {
                                                break parseSync;
                                            } else {
                                                prefs.edit().putString("sync_lastRequestTime", resultObj.get("lastRequestTime").getAsString()).apply();
                                                Log.d("syncAPI lastRequestTime return", resultObj.get("lastRequestTime").getAsString() + "");
                                            }

                                            int newLicenseType = qfObj.get("licenseType").getAsInt();

                                            // applyLicenseType compares against the stored
                                            // licenseType before it is overwritten further down,
                                            // so it sees the change.
                                            applyLicenseType(newLicenseType);

                                            prefs.edit().putBoolean("isDisplayEmployeeID", false).apply();
                                            prefs.edit().putInt("timeFormat", qfObj.get("timeFormat").getAsInt()).apply();
                                            prefs.edit().putInt("dateFormat", qfObj.get("dateFormat").getAsInt()).apply();
                                            prefs.edit().putInt("verification_interval", qfObj.get("verificationInterval").getAsInt()).apply();

                                            // Language index 0, 1 and 2 map to en, ms and zh, and
                                            // anything else to en. The locale is applied only when
                                            // the index differs from the stored one.
                                            lastLicenseType = prefs.getInt("language", 0);
                                            pendingLicenseType = qfObj.get("language").getAsInt();

                                            if (lastLicenseType != pendingLicenseType) {
                                                prefs.edit().putInt("language", pendingLicenseType).apply();
                                                lastLicenseType = pendingLicenseType;

                                                switch (pendingLicenseType) {
                                                    case 0:
                                                        //English
                                                        prefs.edit().putString("languagecode", "en").apply();
                                                        break;
                                                    case 1:
                                                        //Bahasa Melayu
                                                        prefs.edit().putString("languagecode", "ms").apply();
                                                        break;

                                                    case 2:
                                                        //Chinese
                                                        prefs.edit().putString("languagecode", "zh").apply();
                                                        break;
                                                    default:
                                                        prefs.edit().putString("languagecode", "en").apply();
                                                        break;
                                                }
                                                common.LocaleUtils.setLocale(getActivity().getResources(), prefs.getString("languagecode", "en"));
                                            }

                                            int scan_distance = qfObj.get("scanDistance").getAsInt();
                                            prefs.edit().putInt("scan_distance", scan_distance).apply();

                                            // The server flags are inverted: a value of 0 turns
                                            // full_face_scan, any_angle and faceframe on, and any
                                            // other value turns them off.
                                            final int isFullFaceScan = qfObj.get("fullFaceScan").getAsInt();
                                            if (isFullFaceScan == 0) {
                                                prefs.edit().putBoolean("full_face_scan", true).apply();
                                            } else {
                                                prefs.edit().putBoolean("full_face_scan", false).apply();
                                            }

                                            final int isAnyAngle = qfObj.get("scanFromAnyAngle").getAsInt();
                                            if (isAnyAngle == 0) {
                                                prefs.edit().putBoolean("any_angle", true).apply();
                                            } else {
                                                prefs.edit().putBoolean("any_angle", false).apply();
                                            }

                                            final int isFaceframe = qfObj.get("faceDetectionFrame").getAsInt();
                                            if (isFaceframe == 0) {
                                                prefs.edit().putBoolean("faceframe", true).apply();
                                            } else {
                                                prefs.edit().putBoolean("faceframe", false).apply();
                                            }

                                            // Apply to global variable
                                            AppConfig.upperBound = AppConfig.lowerBound = qfObj.get("threshold").getAsInt();
                                            // Server values are in minutes: 5 becomes 5 * 60 *
                                            // 1000 = 300000 ms. The single threshold on the line
                                            // above is copied into both upperBound and lowerBound,
                                            // and FrameProcessTask compares liveness with
                                            // lowerBound.
                                            AppConfig.sessionTimeoutMs = qfObj.get("sleepMode").getAsInt() * 60 * 1000;   // Mins to milliseconds
                                            AppConfig.idleTimeoutMs = qfObj.get("screensaver").getAsInt() * 60 * 1000;     // Mins to milliseconds


                                            // Set license expiry date
                                            String suspendDate = resultObj.get("suspendedDate").getAsString();
                                            String expiryDate = qfObj.get("licenseExpiryDate").getAsString();
                                            int toleranceDays = qfObj.get("licenseToleranceDays").getAsInt();

                                            // doorDeactivatedDate is optional and stays an empty
                                            // string when absent, which checkLicense reads as not
                                            // deactivated.
                                            JsonObject doorObj = resultObj.getAsJsonObject("doorDevice");
                                            String deactivateDate = "";
                                            // Optional field
                                            if (doorObj.get("doorDeactivatedDate") != null) {

                                                deactivateDate = doorObj.get("doorDeactivatedDate").getAsString();
                                            }
                                            prefs.edit().putInt("licenseType", qfObj.get("licenseType").getAsInt()).apply();
                                            prefs.edit().putString("licenseExpiryDate", expiryDate).apply();
                                            prefs.edit().putInt("licenseToleranceDays", toleranceDays).apply();
                                            prefs.edit().putString("suspendedDate", suspendDate).apply();
                                            prefs.edit().putString("doorDeactivatedDate", deactivateDate).apply();
                                            Log.d("syncAPI licenseExpiryDate", expiryDate);
                                            Log.d("syncAPI doorDeactivatedDate", deactivateDate + " ");
                                            // Results 1 and 2 end the sync here without touching
                                            // users or groups; the return still passes through
                                            // finally, so the transaction is ended. Only result 3,
                                            // a valid license, goes on to door and user
                                            // processing.
                                            switch (checkLicense(expiryDate, toleranceDays, suspendDate, deactivateDate)) {
                                                case 1:
                                                    licenseExpired = true;
                                                    onSyncFinished("suspended");
                                                    return;
                                                case 2:
                                                    licenseExpired = false;
                                                    onSyncFinished("expired");
                                                    return;
                                                default:

                                                    licenseExpired = false;

                                                    JsonArray userList = resultObj.getAsJsonArray("userData");
                                                    JsonArray groupID = resultObj.getAsJsonArray("accessGroupSchedule");

                                                    // inOutMode 0 clears the entry icon, 1 and 2 show
                                                    // the check-in and check-out icons, and other values
                                                    // leave the icon as it was.
                                                    if (doorObj.get("inOutMode").getAsInt() == 0) {
                                                        prefs.edit().putString("entryType_access", null);
                                                        entryImage.setImageResource(0);
                                                    } else if (doorObj.get("inOutMode").getAsInt() == 1) {
                                                        entryImage.setImageResource(R.drawable.icn_access_checkin_120);
                                                    } else if (doorObj.get("inOutMode").getAsInt() == 2) {
                                                        entryImage.setImageResource(R.drawable.icn_access_checkout_120);
                                                    }

                                                    try {
                                                        String newbuildingname = doorObj.get("buildingName").getAsString();
                                                        String newdoorname = doorObj.get("doorName").getAsString();

                                                        int doorOfflineAccess = doorObj.get("doorOfflineAccess").getAsInt();
                                                        Log.e("doorOfflineAccess", doorOfflineAccess + "");

                                                        // A door name change only triggers a resync once the
                                                        // door text is non-empty. The first sync
                                                        // just stores the names below.
                                                        if (((_face_HomeActivity) getActivity()) != null) {
                                                            // The door text is empty until a first sync names
                                                            // the door, so the first sync only stores the names.
                                                            // After that, a changed door name clears the stored
                                                            // sync time and the door text, then restarts
                                                            // syncData from scratch and returns from this
                                                            // response.
                                                            if (!infoText.getText().toString().equalsIgnoreCase("")) {
                                                                if (!newdoorname.equalsIgnoreCase(prefs.getString("doorName", ""))) {
                                                                    Log.d("syncAPI doorName", "changed");
                                                                    prefs.edit().putString("doorName", newdoorname).apply();
                                                                    prefs.edit().putString("sync_lastRequestTime", "").apply();

                                                                    infoText.setText("");
                                                                    entryImage.setImageResource(0);

                                                                    syncData(); // force sync again
                                                                    return;
                                                                } else {
                                                                    Log.d("syncAPI doorName", "same");
                                                                }
                                                            }
                                                        }

                                                        // Set new buildingname, doorname
                                                        prefs.edit().putString("buildingName", newbuildingname).apply();
                                                        prefs.edit().putString("doorName", newdoorname).apply();
                                                        prefs.edit().putInt("doorOfflineAccess", doorOfflineAccess).apply();
                                                        infoText.setText(newbuildingname + "/ " + newdoorname);

                                                    } catch (Exception e) {
                                                        // If the building or door fields cannot be read, the
                                                        // door text is blanked and, when the face database
                                                        // clear returns 0, the local database is reset.
                                                        e.printStackTrace();
                                                        infoText.setText("");

                                                        // Clear face database and local data
                                                        if (ZKSyvaZoService.dbClear(deviceHandle) == 0) {
                                                            Log.d("CLEARDB", "SUCCESS");
                                                            databaseHelper.reset(database);
                                                        }
                                                    }

                                                    // Save new device settings
                                                    int typeEntry = doorObj.get("deviceType").getAsInt();
                                                    String modeEntry = doorObj.get("macAddress").getAsString();
                                                    int inoutMode = doorObj.get("inOutMode").getAsInt();
                                                    String serialNo = doorObj.get("serialNo").getAsString();
                                                    int doorID = doorObj.get("doorID").getAsInt();

                                                    Log.d("syncAPI doorDevice","type: "+typeEntry+" , mac: "+modeEntry+" , serialno: "+serialNo+" , doorID: "+doorID);
                                                    // opentype is cleared before the switch, so only
                                                    // deviceType 2 leaves it set, together with the MAC
                                                    // address, mode, serial number and door id.
                                                    prefs.edit().putString("opentype", null).apply();

                                                    switch (typeEntry) {
                                                        case 2:
                                                            prefs.edit().putString("opentype", "ble2").apply();
                                                            prefs.edit().putString("BLE2_macAddress", modeEntry).apply();
                                                            prefs.edit().putInt("inOutMode", inoutMode).apply();
                                                            prefs.edit().putString("serialNo", serialNo).apply();
                                                            prefs.edit().putInt("doorID", doorID).apply();

                                                            break;
                                                        default:
                                                            break;
                                                    }


                                                    // accessGroupArrLatest collects every group in this
                                                    // response; pendingGroupUID holds only those not yet
                                                    // in the database, which syncUsers later fills with
                                                    // users. Access times are rebuilt on each sync by
                                                    // dropping and recreating their table.
                                                    ArrayList<Integer> accessGroupArrLatest = new ArrayList<>();
                                                    ArrayList<Integer> pendingGroupUID = new ArrayList<>();
                                                    databaseHelper.dropAndCreateTable_accesstime(database);

                                                    Log.d("syncAPI userData", userList.size() + "");

                                                    // Example: groups 5 and 7 arrive and 5 is already
                                                    // stored. Group 5 is updated, 7 is inserted and
                                                    // queued as pending, and both get their day-of-week
                                                    // time rows inserted.
                                                    for (int i = 0; i < groupID.size(); i++) {
                                                        JsonObject groupidObj = groupID.get(i).getAsJsonObject();
                                                        int group_id = groupidObj.get("accessGroupID").getAsInt();
                                                        int timeID = groupidObj.get("accessTimeID").getAsInt();

                                                        accessGroupArrLatest.add(group_id);     // Store access groups

                                                        AccessGroup accessGroup = new AccessGroup(i, group_id, timeID);

                                                        // New data or update data
                                                        if (!databaseHelper.isGroupExist(database, group_id)) {
                                                            Log.d("syncAPI accessgroupID", group_id + " not exist");

                                                            // Add new group now
                                                            databaseHelper.insertGroup(database, accessGroup);

                                                            pendingGroupUID.add(group_id);    // Add pending group so can filter user
                                                        } else {
                                                            Log.d("syncAPI accessgroupID", group_id + " exist");
                                                            databaseHelper.updateGroup(database, accessGroup);
                                                        }

                                                        // Each group must carry an accessTimeDetails array;
                                                        // each element gives one dayOfWeek with start and
                                                        // end time strings, inserted as received.
                                                        JsonArray accessTimeDetails = groupidObj.get("accessTimeDetails").getAsJsonArray();
                                                        for (int a = 0; a < accessTimeDetails.size(); a++) {
                                                            JsonObject accessTimeDetailsObj = accessTimeDetails.get(a).getAsJsonObject();
                                                            int dayOfWeek = accessTimeDetailsObj.get("dayOfWeek").getAsInt();
                                                            String startTime = accessTimeDetailsObj.get("startTime").getAsString();
                                                            String endTime = accessTimeDetailsObj.get("endTime").getAsString();

                                                            // Now insert access timedetails
                                                            AccessTime accessTime = new AccessTime(group_id, dayOfWeek, startTime, endTime);
                                                            Log.d("syncAPI accessTime", group_id + " " + dayOfWeek + " " + startTime + " " + endTime);
                                                            databaseHelper.insertTimeDetails(database, accessTime);
                                                        }
                                                    }

                                                    // Remove invalid access group & users
                                                    ArrayList<Integer> oldAccessGroup = databaseHelper.checkValidAccessGroup(database);
                                                    ArrayList<Integer> toBeRemovedGroup = new ArrayList<>();
                                                    // Any stored group missing from the latest list is
                                                    // deleted, along with its users, whose templates are
                                                    // also removed from FaceEngine. With groups 5, 7 and
                                                    // 9 stored and 5 and 7 received, group 9 and its
                                                    // users go.
                                                    for (int z = 0; z < oldAccessGroup.size(); z++) {
                                                        if (!accessGroupArrLatest.contains(oldAccessGroup.get(z))) {
                                                            Log.e("toBeRemovedGroup", oldAccessGroup.get(z) + "");

                                                            // Safely Remove from db
                                                            databaseHelper.removeAccessGroupID(database, oldAccessGroup.get(z));

                                                            // Add to tobeRemoveUsers from Templates
                                                            toBeRemovedGroup.add(oldAccessGroup.get(z));
                                                        }
                                                    }

                                                    if (!toBeRemovedGroup.isEmpty()) {
                                                        // Get user and remove user from db
                                                        ArrayList<Integer> removedUID = databaseHelper.removeInvalidUser(database, toBeRemovedGroup);
                                                        for (int uid : removedUID) {
                                                            Log.e("uidToRemove", uid + "");
                                                            // Remove users from FaceEngine
                                                            FaceEngine.getInstance().removeTemplate(uid);
                                                        }
                                                    }
                                                    oldAccessGroup.clear();
                                                    // End remove invalid

                                                    // Perform user operations
                                                    final ArrayList<Integer> groupIds = databaseHelper.checkValidAccessGroup(database);

                                                    // groupIds is read again after the removals, so it
                                                    // holds only the surviving groups. A user with group
                                                    // 0 or a non-empty suspend date is removed from the
                                                    // database and FaceEngine. A user in a valid group
                                                    // is inserted or updated. A user whose group is not
                                                    // valid is removed.
                                                    for (int i = 0; i < userList.size(); i++) {
                                                        final JsonObject obj = userList.get(i).getAsJsonObject();
                                                        final JsonElement accessGroupIDProxy = obj.get("accessGroupID");
                                                        final JsonElement photoFile = obj.get("userPhotoFile");
                                                        final JsonElement accessQRCode = obj.get("accessQRCode");
                                                        final JsonElement gender = obj.get("gender");
                                                        final int accessGroupID = obj.get("accessGroupID").getAsInt();
                                                        final String date = obj.get("accessSuspendDate").getAsString();

                                                        // Check if access group is not null
                                                        if (accessGroupIDProxy != null) {

                                                            // ACCESS GROUP null or suspension not empty, meaning user no longer have access
                                                            if (accessGroupID == 0 || !date.equals("")) {
                                                                databaseHelper.removeUser(database, obj.get("uid").getAsInt());
                                                                FaceEngine.getInstance().removeTemplate(obj.get("uid").getAsInt());
                                                                continue;
                                                            }

                                                            // Check if user has valid access group
                                                            accessGroupMatched = false;

                                                            for (int x : groupIds) {
                                                                if (accessGroupID == x) {
                                                                    // Found valid user
                                                                    accessGroupMatched = true;

                                                                    // Insert and update write the same optional fields;
                                                                    // only a new uid gets a User row with user_ID and
                                                                    // company_ID.
                                                                    if (!databaseHelper.isUserExist(database, obj.get("uid").getAsInt())) {
                                                                        // Not existing user
                                                                        Log.d("syncAPI New User", obj.get("name").getAsString() + " " + obj.get("uid").getAsInt() + " - " + obj.get("accessGroupID").getAsInt());
                                                                        String name = obj.get("name").getAsString();
                                                                        String userGender = obj.get("gender").getAsString();
                                                                        int userID = obj.get("user_ID").getAsInt();
                                                                        int id = obj.get("uid").getAsInt();
                                                                        int groupId = obj.get("accessGroupID").getAsInt();
                                                                        int companyID = obj.get("company_ID").getAsInt();

                                                                        User user = new User(userID, name, userGender, companyID, groupId, id);
                                                                        databaseHelper.insertUser(database, user);

                                                                        // Set accessqrcode
                                                                        if (accessQRCode != null) {
                                                                            String qrCode = obj.get("accessQRCode").getAsString();
                                                                            databaseHelper.setAccessQRCode(database, obj.get("uid").getAsInt(), qrCode);
                                                                        } else {
                                                                            databaseHelper.setAccessQRCode(database, obj.get("uid").getAsInt(), "");
                                                                        }

                                                                        if (photoFile != null) {

                                                                            // Insert photo URL to db
                                                                            databaseHelper.updatePhotoURL(database, obj.get("userPhotoFile").getAsString(), obj.get("uid").getAsInt());
                                                                        } else {
                                                                            databaseHelper.updatePhotoURL(database, "", obj.get("uid").getAsInt());
                                                                        }

                                                                        if (gender != null) {
                                                                            databaseHelper.updateGender(database, obj.get("gender").getAsString(), obj.get("uid").getAsInt());
                                                                        } else {
                                                                            databaseHelper.updateGender(database, "", obj.get("uid").getAsInt());
                                                                        }

                                                                        databaseHelper.updateEmail(database, obj.get("email").getAsString(), obj.get("uid").getAsInt());

                                                                        databaseHelper.updateIsAdmin(database, obj.get("isAdmin").getAsBoolean(), obj.get("uid").getAsInt());
                                                                        databaseHelper.updateDivisionIDs(database, obj.get("hierarchyDivisionIDs").getAsString(), obj.get("uid").getAsInt());

                                                                        databaseHelper.updateEmployeeID(database, obj.get("employee_ID").getAsString(), obj.get("uid").getAsInt());
                                                                    } else {
                                                                        Log.d("syncAPI Existing User", obj.get("name").getAsString() + " " + obj.get("uid").getAsInt() + " - " + obj.get("accessGroupID").getAsInt());
                                                                        databaseHelper.getAccessGroupID(database, obj.get("uid").getAsInt());

                                                                        // Update user data
                                                                        databaseHelper.setAccessGroupByUID(database, accessGroupID, obj.get("uid").getAsInt());    // update Access groups
                                                                        databaseHelper.updateName(database, obj.get("name").getAsString(), obj.get("uid").getAsInt());

                                                                        if (accessQRCode != null) {
                                                                            String qrCode = obj.get("accessQRCode").getAsString();
                                                                            databaseHelper.setAccessQRCode(database, obj.get("uid").getAsInt(), qrCode);
                                                                        } else {
                                                                            databaseHelper.setAccessQRCode(database, obj.get("uid").getAsInt(), "");
                                                                        }

                                                                        if (photoFile != null) {
                                                                            // Insert photo URL to db
                                                                            databaseHelper.updatePhotoURL(database, obj.get("userPhotoFile").getAsString(), obj.get("uid").getAsInt());
                                                                        } else {
                                                                            databaseHelper.updatePhotoURL(database, "", obj.get("uid").getAsInt());
                                                                        }
                                                                        if (gender != null) {
                                                                            databaseHelper.updateGender(database, obj.get("gender").getAsString(), obj.get("uid").getAsInt());
                                                                        } else {
                                                                            databaseHelper.updateGender(database, "", obj.get("uid").getAsInt());
                                                                        }
                                                                        databaseHelper.updateEmail(database, obj.get("email").getAsString(), obj.get("uid").getAsInt());

                                                                        databaseHelper.updateIsAdmin(database, obj.get("isAdmin").getAsBoolean(), obj.get("uid").getAsInt());
                                                                        databaseHelper.updateDivisionIDs(database, obj.get("hierarchyDivisionIDs").getAsString(), obj.get("uid").getAsInt());

                                                                        databaseHelper.updateEmployeeID(database, obj.get("employee_ID").getAsString(), obj.get("uid").getAsInt());
                                                                    }
                                                                }
                                                            }

                                                            if (!accessGroupMatched) {
                                                                Log.e("InvalidAccessGroup", obj.get("name").getAsString() + "");
                                                                databaseHelper.removeUser(database, obj.get("uid").getAsInt());
                                                                FaceEngine.getInstance().removeTemplate(obj.get("uid").getAsInt());
                                                            }
                                                        }
                                                    }
                                                    // End of users

                                                    // Only sync new user if there is data
                                                    if (AppConfig.isEnabled && !pendingGroupUID.isEmpty()) {
                                                        // New groups fetch their members through syncUsers,
                                                        // which then calls syncTemplates itself. During a
                                                        // start-up or forced sync AppConfig.isEnabled is
                                                        // false, so the direct syncTemplates path runs
                                                        // instead.
                                                        syncUsers(pendingGroupUID, false);
                                                    } else {
                                                        syncTemplates();

                                                        loadScanDistance();
                                                    }

                                                    break;
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();

                                            onSyncFinished("response exception");
                                        } finally {
                                            // finally marks the transaction successful and ends it
                                            // on every exit from the try, including the early
                                            // returns and the labelled break, so all changes made
                                            // up to that point are kept.
                                            database.setTransactionSuccessful();
                                            database.endTransaction();
                                        }

                                    } else {
                                        // when there is failure
                                        onSyncFinished("response not success");
                                    }

                                    // Handle local transaction
                                    if (CommonUtils.isNetworkValidated(getActivity())) {
                                        // Pending transactions are uploaded after any successful
                                        // response with a body, whatever its code, as long as the
                                        // network is validated; the early returns for license
                                        // results 1 and 2 and for a door rename skip this step.
                                        if (prefs.getString("localTransaction", null) != null) {
                                            uploadPendingTransactions();
                                        }
                                    }

                                } else {
                                    // when no response
                                    onSyncFinished("response not success 2");
                                }
                            }

                            @Override
                            public void onFailure(Call<ReturnValue> call, final Throwable t) {
                                t.printStackTrace();

                                // A network failure ends the sync, so the five-minute schedule
                                // continues.
                                onSyncFinished("onFailure");
                            }
                        }
                );

            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                onSyncFinished("onErrorHandled");
            }
        };

        try {
            // Same inline encryption as in registerMachineId; the encrypted login key, mobile id,
            // check time and timestamp go to the syncData call through the callback.
            byte[] ivBytes = new byte[16];

            SecureRandom sr = new SecureRandom();
            sr.nextBytes(ivBytes);

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(PayloadEncryptor.KEY.getBytes(StandardCharsets.UTF_8),
                            "AES"), new IvParameterSpec(ivBytes));

            // Add potential padding for Multiple of 16 bytes
            while (dataJSON.getBytes().length % 16 != 0) {
                dataJSON += "\0";
            }

            byte[] encryptedJSON = cipher.doFinal(dataJSON.getBytes(StandardCharsets.UTF_8));

            byte[] fullContent = new byte[ivBytes.length + encryptedJSON.length];

            for (int x = 0; x < fullContent.length; ++x) {
                fullContent[x] = x < ivBytes.length ? ivBytes[x] : encryptedJSON[x - ivBytes.length];
            }

            encryptCallback.onSuccess(Base64.encodeToString(fullContent, Base64.NO_WRAP));

        } catch (Exception e) {
            encryptCallback.onFailure(e);
        }
    }

    /**
     * checkLicense method
     * 1. Check suspended date
     * 2. Check door deactivated date
     * 3. Check license expiry date
     * 4. Check tolerance date
     */
    public int checkLicense(String licenseExpiryDate, int licenseToleranceDays, String suspendedDate, String deactivatedDate) {

        // Check suspended date (Highest priority)
        if (!suspendedDate.equalsIgnoreCase("")) {
            // Got date then go to suspended, expired = true
            showSuspendedFragment(true, 1);
            // An account suspension returns 1 with the suspended screen in mode 1; a deactivated
            // door, below, returns 1 in mode 2. Both take precedence over any expiry date.
            return 1;
        }

        // Check door deactivated date
        if (!deactivatedDate.equalsIgnoreCase("")) {
            // Got date then go to suspended, expired = true
            showSuspendedFragment(true, 2);
            return 1;
        }

        // Before the expiry moment the license is valid and the result is 3. The remaining time is
        // truncated to whole days, so 3 days 20 hours counts as 3 and shows the expiring banner,
        // while 4 days hides it. Any suspended screen is removed.
        if (DateTimeHelper.getLicenseDateTime(licenseExpiryDate).compareTo(DateTimeHelper.getCurrentDateTime()) > 0) {
            // Check if license Expiring
            long diffDays = DateTimeHelper.getLicenseDateTime(licenseExpiryDate).getTime() - DateTimeHelper.getCurrentDateTime().getTime();
            long diffDaysInDays = TimeUnit.DAYS.convert(diffDays, TimeUnit.MILLISECONDS);

            if (diffDaysInDays <= 3) {
                // Show expires soon
                showLicenseBanner(1, diffDaysInDays, 0);
            } else {
                showLicenseBanner(-1, 0, 0);
            }

            showSuspendedFragment(false, 0);
            return 3;
        }

        // Past expiry, the tolerance period ends licenseToleranceDays after the expiry. With 7
        // tolerance days and an expiry 2 days ago, the end is 5 days away; 5 is within 1 to 7, so
        // the result is 2 and the suspended-access banner shows 5. Once less than one whole day
        // remains, the result is 1.
        Calendar licenseCalendar = Calendar.getInstance();
        licenseCalendar.setTime(DateTimeHelper.getLicenseDateTime(licenseExpiryDate));
        licenseCalendar.add(Calendar.DATE, licenseToleranceDays);

        long diffDays = licenseCalendar.getTimeInMillis() - DateTimeHelper.getCurrentDateTime().getTime();
        long diffDaysInDays = TimeUnit.DAYS.convert(diffDays, TimeUnit.MILLISECONDS);

        if (!(diffDaysInDays > licenseToleranceDays) && !(diffDaysInDays <= 0)) {
            showLicenseBanner(2, diffDaysInDays, 0);
            return 2;
        }

        // Grace days are over
        showLicenseBanner(-2, 0, 0);
        showSuspendedFragment(true, 1);
        return 1;
    }

    /**
     * Returns true when the server's app type differs from the stored one, and a first value is
     * stored without a change. A change stores the new type, sets isquit and clears both sync
     * times. If every table then clears, FaceEngine is cleared and the app restarts at
     * MobileIDActivity in a new task before the process is killed. If clearing fails, the caller
     * still gets true.
     */
    public boolean getAppTypeChanged(int newAppType) {

        if (!prefs.contains("appType")) {
            prefs.edit().putInt("appType", newAppType).apply();
        } else {
            if (prefs.getInt("appType", 0) != newAppType) {
                prefs.edit().putInt("appType", newAppType).apply();

                prefs.edit().putBoolean("isquit", true).apply();
                prefs.edit().putString("sync_lastRequestTime", "").apply();
                prefs.edit().putString("sync_lastRequestTime_ta", "").apply();

                // apply updates the in-memory preferences at once, so this read sees the empty
                // value just written and the clearing step follows.
                if (prefs.getString("sync_lastRequestTime", "").equalsIgnoreCase("")) {
                    // Clear database
                    if (databaseHelper.clearAllTable(database)) {
                        // Clear device handle
                        FaceEngine.getInstance().clearDatabase(deviceHandle);

                        // Restart application
                        Intent intent = new Intent(getActivity().getApplicationContext(), MobileIDActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        getActivity().finish();
                        getActivity().startActivity(intent);

                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(10);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reacts to a license type change by setting the mode switch button and the QR scanner child
     * fragment. With no stored type, getInt returns 0, so only the outer 0 case applies: 1 shows
     * the button, while 2 hides it and adds the scanner. On a change away from 1 the button is
     * hidden and the scanner added; away from 2 the button is shown. With no change, type 2 only
     * makes sure the scanner exists. Each add first looks up the scanner tag.
     */
    public void applyLicenseType(int pendingType) {
        int lastLicenseType = prefs.getInt("licenseType", 0);
        if (!prefs.contains("licenseType")) {
            prefs.edit().putInt("licenseType", pendingType).apply();

            switch (lastLicenseType) {
                case 0:
                    switch (pendingType) {
                        case 1:
                            // Show switch mode button
                            switchModeButton.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            // Hide switch mode
                            prefs.edit().putBoolean("isFaceActivate", false).apply();

                            switchModeButton.setVisibility(View.INVISIBLE);

                            if ((ScannerFragment) getChildFragmentManager().findFragmentByTag("scanner") == null) {
                                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                                ScannerFragment scannerFragment = new ScannerFragment();
                                transaction.replace(R.id.fragment_container_camera, scannerFragment, "scanner");
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                            break;
                    }
                    break;
                case 1:
                    switchModeButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    prefs.edit().putBoolean("isFaceActivate", false).apply();

                    switchModeButton.setVisibility(View.INVISIBLE);

                    if ((ScannerFragment) getChildFragmentManager().findFragmentByTag("scanner") == null) {
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        ScannerFragment scannerFragment = new ScannerFragment();
                        transaction.replace(R.id.fragment_container_camera, scannerFragment, "scanner");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    break;
            }
        } else {
            if (lastLicenseType != pendingType) {
                // Put pending to lastLicenseType
                switch (lastLicenseType) {
                    case 0:
                        switch (pendingType) {
                            case 1:
                                // Show switch mode button
                                switchModeButton.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                // Hide switch mode
                                prefs.edit().putBoolean("isFaceActivate", false).apply();

                                switchModeButton.setVisibility(View.INVISIBLE);

                                if ((ScannerFragment) getChildFragmentManager().findFragmentByTag("scanner") == null) {
                                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                                    ScannerFragment scannerFragment = new ScannerFragment();
                                    transaction.replace(R.id.fragment_container_camera, scannerFragment, "scanner");
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                                break;
                        }

                        break;
                    case 1:
                        prefs.edit().putBoolean("isFaceActivate", false).apply();

                        // Hide switch mode button
                        switchModeButton.setVisibility(View.INVISIBLE);

                        if ((ScannerFragment) getChildFragmentManager().findFragmentByTag("scanner") == null) {
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            ScannerFragment scannerFragment = new ScannerFragment();
                            transaction.replace(R.id.fragment_container_camera, scannerFragment, "scanner");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                        break;
                    case 2:
                        //QR only
                        switchModeButton.setVisibility(View.VISIBLE);
                        break;
                }

                // Store into prefs
                prefs.edit().putInt("licenseType", pendingType).apply();
            } else {
                // No changes
                switch (pendingType) {
                    case 2:
                        if ((ScannerFragment) getChildFragmentManager().findFragmentByTag("scanner") == null) {
                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            ScannerFragment scannerFragment = new ScannerFragment();
                            transaction.replace(R.id.fragment_container_camera, scannerFragment, "scanner");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                        break;
                }
            }
        }
    }

    /**
     * A face box is in frame when it lies fully within 0 to 720 horizontally and 0 to 1280 minus
     * topSpacerHeight vertically in the rotated frame; with a 100 px spacer the bottom may reach
     * 1180. While full_face_scan is off, every box passes.
     */
    public final boolean isFaceInFrame(Rect faceBounds) {
        return ((faceBounds.left >= 0 && faceBounds.top >= 0
                && faceBounds.right <= previewHeightDefault
                && faceBounds.bottom <= previewWidthDefault - topSpacerHeight)
                || (!prefs.getBoolean("full_face_scan", false)));
    }

    public void showLicenseBanner(int showType, long diffDate, int gone) {

        if (showType == -1 || showType == -2) {
            licenseExpiryGroup.setVisibility(View.INVISIBLE);
            updateView2.setVisibility(View.INVISIBLE);
            buildingAccessView.setBackgroundColor(getResources().getColor(R.color.darkgray));
            updateView.setBackgroundColor(getResources().getColor(R.color.darkgray));
        }

        if (showType == 1) {
            // Access expiring
            String content = getString(R.string.label_licenseexpiring).replace("@number@", Long.toString(diffDate));
            expiringDayText.setText(content);

            licenseExpiryGroup.setVisibility(gone);
            updateView2.setVisibility(View.INVISIBLE);
            buildingAccessView.setBackgroundColor(getResources().getColor(R.color.darkgray));
            updateView.setBackgroundColor(getResources().getColor(R.color.darkgray));
        } else if (showType == 2) {
            setBluetoothGpsWarning(false);
            expiringDayText.setText(getString(R.string.label_accsuspended));

            licenseExpiryGroup.setVisibility(View.VISIBLE);
            updateView2.setVisibility(View.VISIBLE);
            buildingAccessView.setBackgroundColor(getResources().getColor(com.kinda.alert.R.color.red_btn_bg_pressed_color));
            updateView.setBackgroundColor(getResources().getColor(com.kinda.alert.R.color.red_btn_bg_pressed_color));
        }

    }

    /**
     * When show is true, it adds the suspended screen with a mode argument, or replaces it with
     * new arguments if one exists and is visible. It also hides the title, settings and switch
     * controls and the license banner. When show is false, it does nothing if no suspended screen
     * exists and defers to onResume while a video plays. Otherwise it pops the back stack and
     * restores the controls, showing the switch only for licenseType 1.
     */
    public void showSuspendedFragment(boolean show, int type) {

        SuspendedFragment suspendedFragment = (SuspendedFragment) getChildFragmentManager().findFragmentByTag("suspended");

        if (show) {
            titleAccessGroup.setVisibility(View.INVISIBLE);
            // Hide switch mode
            settingsButton.setVisibility(View.INVISIBLE);
            switchModeButton.setVisibility(View.INVISIBLE);
            if (suspendedFragment == null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                SuspendedFragment suspendedFragment2 = new SuspendedFragment();
                Bundle args = new Bundle();
                args.putInt("mode", type);
                suspendedFragment2.setArguments(args);
                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                transaction.add(R.id.fragment_container_camera, suspendedFragment2, "suspended");
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (!suspendedFragment.isHidden()) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                Bundle args = new Bundle();
                args.putInt("mode", type);
                suspendedFragment.setArguments(args);
                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                transaction.replace(R.id.fragment_container_camera, suspendedFragment, "suspended");
                transaction.addToBackStack(null);
                transaction.commit();
            }

            //Hide View
            licenseExpiryGroup.setVisibility(View.INVISIBLE);
            updateView2.setVisibility(View.INVISIBLE);
            buildingAccessView.setBackgroundColor(getResources().getColor(R.color.darkgray));
            updateView.setBackgroundColor(getResources().getColor(R.color.darkgray));
        } else {
            if (suspendedFragment == null) {
                return;
            }

            if (prefs.getBoolean("isVideoPlay", false)) {
                resumeSuspendPending = true;
            } else {
                getChildFragmentManager().popBackStack();

                titleAccessGroup.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);

                if (prefs.getInt("licenseType", 0) == 1) {
                    switchModeButton.setVisibility(View.VISIBLE);
                } else {
                    switchModeButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Reads the global setting through appContext, so the fragment must be attached; a missing
     * setting counts as off.
     */
    public boolean isAutoTimeZoneEnabled() {
        boolean autoTimeZone = false;

        try {
            autoTimeZone = android.provider.Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) > 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return autoTimeZone;
    }

    public boolean isAutoTimeEnabled() {

        boolean autoTime = false;

        try {
            autoTime = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.AUTO_TIME) > 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return autoTime;
    }

    /**
     * Uploads the queued transactions, stored in localTransaction as a JSON array string, one at a
     * time from the front. The first entry's TimeStamp is set to the current second before it is
     * sent encrypted. On a code 0 response the entry is dropped and the rest are stored and sent
     * next, ending with an empty string. A non-success response leaves the queue as stored, and a
     * null or empty queue returns at once.
     */
    public final synchronized void uploadPendingTransactions() {

        String uploadData = prefs.getString("localTransaction", null);

        if (uploadData != null) {

            if (uploadData.equals("")) {
                return;
            }

            try {

                // A malformed stored string throws JSONException and stays in the preference
                // unchanged.
                final JSONArray jsonArray = new JSONArray(uploadData);
                final JSONObject transData = jsonArray.getJSONObject(0);

                // Refresh time to now
                transData.put("TimeStamp", System.currentTimeMillis() / 1000);

                Log.e("PostAllTransOnline Encryption: ", transData.toString());

                // Encrypt
                new PayloadEncryptor(transData.toString(), new ResultCallback() {
                    @Override
                    public void onSuccess(String encryptedJSON) {

                        Log.d("PostAllTransOnline encrypted", encryptedJSON);

                        ApiServiceFactory apiService = new ApiServiceFactory();
                        Call<ReturnValue> call = apiService.createApi(appContext).postTransaction(new EncryptedData(encryptedJSON));


                        Log.e("Request Retrofit: ", Calendar.getInstance().getTime().toString());
                        call.enqueue(new Callback<ReturnValue>() {
                            @Override
                            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {

                                try {

                                    // Success needs HTTP 200, a body and code 0; the entry is
                                    // removed from the in-memory array before the array is stored.
                                    if (response.isSuccessful() && response.code() == 200 && response.body() != null && response.body().getCode() == 0) {
                                        jsonArray.remove(0);
                                        Log.e("Transaction Success: ", Calendar.getInstance().getTime().toString());


                                        if (jsonArray.length() == 0) {
                                            prefs.edit().putString("localTransaction", "").apply();
                                        } else {
                                            prefs.edit().putString("localTransaction", jsonArray.toString()).apply();
                                            uploadPendingTransactions();
                                        }
                                    } else {
                                        Log.e("Transaction Failure: ", Calendar.getInstance().getTime().toString());
                                    }
                                } catch (Exception e) {
                                    Log.e("Transaction Failure: ", Calendar.getInstance().getTime().toString());
                                }
                            }

                            @Override
                            public void onFailure(Call<ReturnValue> call, Throwable t) {

                                // After a network failure nothing has been removed, so the same
                                // array is stored again and its first entry is sent once more.
                                Log.e("Transaction Failure: ", Calendar.getInstance().getTime().toString());

                                if (jsonArray.length() == 0) {
                                    prefs.edit().putString("localTransaction", "").apply();
                                } else {
                                    prefs.edit().putString("localTransaction", jsonArray.toString()).apply();
                                    uploadPendingTransactions();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {

                        Log.e("Encrypt Failed ", e.toString());

                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
