/*
 * Drives face clock-in from the front camera. Each preview frame goes to onFrame, which claims the
 * busy flag under previewLock, and then a FaceMatchTask runs detection, liveness, size, angle and
 * identification off the main thread. A match goes to the work code picker or to the result
 * dialog. The busy, syncing and licenseExpired flags together gate scanning. busy is cleared when
 * a frame fails, when a result is shown, in onActivityResult, or by the reset in onResume. On view
 * creation the engine is refilled from stored templates, the licence is checked and syncWithServer
 * starts. Every failure path of the sync ends in restoreTemplates, which also ends the sync on the
 * main thread.
 */
package app.home.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;
import com.ixririx.qfmaster.platformTA.taUtils.ResultDialog;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.FaceFrameOverlay;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.DateTimeHelper;
import com.ixririx.qfmaster.utils.object.Template;
import com.ixririx.qfmaster.utils.object.User;
import com.quanetia.android.graphics.ImageConverter;

import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.api.PayloadEncryptor;
import app.network.ApiServiceFactory;
import app.network.ResultCallback;
import app.syvazo.FaceEngine;
import app.syvazo.IdentifyResult;
import common.LocaleUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.List;


import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Camera clock-in screen of the TA platform (tag "TAHomeFragment" in TAHomeActivity). Preview
 * frames are checked for one live face of the right size and angle, identified by FaceEngine, then
 * passed to the work code picker (work code option on) or straight to the result dialog. It also
 * runs the server sync (settings, users, licence, paged templates) and the offline upload.
 */
public class HomeFaceFragment extends Fragment implements SurfaceHolder.Callback {

    /** Set by the work code picker and the screensaver when they close without a result. */
    public static boolean sFirstRun = false;

    /**
     * Makes the check-and-set of busy in onFrame one step, so only one frame at a time can start a
     * FaceMatchTask.
     */
    public static final Object previewLock = new Object();

    public SharedPreferences prefs;
    public Context appContext;
    public Fragment homeFragment;
    public Handler uiHandler;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public SurfaceView cameraView;
    public FaceFrameOverlay faceFrame;
    public View topView;
    public Camera camera;

    /**
     * Requested preview size in landscape. Frames are rotated 270° before detection, so FaceEngine
     * receives height and width swapped.
     */
    public int previewWidth = 1280;
    public int previewHeight = 720;
    /**
     * Accepted width range for the face rect FaceEngine reports. The lower bound is replaced by
     * loadScanDistance.
     */
    public int minFaceWidth = 65;
    public int maxFaceWidth = 600;
    /**
     * Filled by a post after layout, because getHeight returns 0 before topView is measured.
     */
    public int topViewHeight = 0;

    /** True while a frame is being matched or a result/work code is pending. */
    public boolean busy = false;
    /**
     * Set by syncWithServer and cleared only in the block restoreTemplates posts. While it is set,
     * a second sync is refused and onFrame drops every frame.
     */
    public boolean syncing = false;
    /** Set when the licence expired past its tolerance days: scanning stops (licence check). */
    public boolean licenseExpired = false;
    /** Passed to the result dialog as "show work code"; true only after a work code was picked. */
    public boolean lastResultSuccess = false;
    /**
     * Matched user held while the work code picker is open. onActivityResult ignores replies while
     * it is null.
     */
    public IdentifyResult currentUser;
    /**
     * Copied from the matching task so onActivityResult can pass the same mask status to the
     * result dialog.
     */
    public int currentMaskStatus = 0;
    public FaceMatchTask matchTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context is used for the database helper and the API service, so neither
        // holds the activity.
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings store read throughout: scan distance, work code option, sync cursors, licence
        // dates and login values.
        prefs = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        homeFragment = this;
        // Main-looper handler that restoreTemplates posts to, so its UI work runs on the main
        // thread whichever thread calls it.
        uiHandler = new Handler(Looper.getMainLooper());
        dbHelper = DatabaseHelper.getInstance(appContext);
        database = dbHelper.getWritableDatabase();
        // Needs prefs to be assigned first; loadScanDistance returns without change while prefs is
        // null.
        loadScanDistance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ta_fragment_home_face, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cameraView = view.findViewById(R.id.sv_camera);
        topView = view.findViewById(R.id.v_top);
        FrameLayout overlayContainer = view.findViewById(R.id.fl_face_frame);
        faceFrame = new FaceFrameOverlay(requireContext());
        faceFrame.initPaints();
        faceFrame.setDisplayOrientation(90);
        overlayContainer.addView(faceFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The height is read inside a post, since it is 0 before topView has been laid out.
        topView.post(() -> topViewHeight = topView.getHeight());
        // The camera opens in surfaceCreated once the surface exists, or in onResume if the
        // surface is already valid.
        cameraView.getHolder().addCallback(this);
        // The licence landing hides the settings gear; the licensed home shows it.
        requireActivity().findViewById(R.id.btnSettings).setVisibility(View.VISIBLE);

        // Templates already loaded into the engine before (flag 1) are put back after a restart.
        List<Template> templates = dbHelper.getTemplate(database, 1);
        for (int i = 0; i < templates.size(); i++) {
            // Stored templates are Base64 text written with NO_WRAP and are decoded back to the
            // engine's raw bytes.
            FaceEngine.getInstance().addTemplate(templates.get(i).getUID(), Base64.decode(templates.get(i).getTemplate(), Base64.NO_WRAP));
        }
        // The first check uses the stored expiry. The sync may store a new one, and
        // restoreTemplates runs the check again.
        checkLicense();
        syncWithServer();
    }

    /**
     * Checks the stored licence expiry: within 3 days of it the TA licence banner shows the days
     * left; once expired, the banner says so and, after the tolerance days, scanning stops.
     */
    public void checkLicense() {
        String expiry = prefs.getString("licenseExpiryDate", "");
        // With no stored expiry, or with no activity, the banner is left unchanged and
        // licenseExpired keeps its value.
        if (expiry.isEmpty() || getActivity() == null) {
            return;
        }
        Date expiryDate = DateTimeHelper.getLicenseDateTime(expiry);
        Date today = DateTimeHelper.getCurrentDateTime();
        // An expiry that DateTimeHelper cannot parse, giving null, also leaves everything
        // unchanged.
        if (expiryDate == null || today == null) {
            return;
        }
        TextView banner = getActivity().findViewById(R.id.tv_license_expiry_ta);
        Group bannerGroup = getActivity().findViewById(R.id.group_license_expiry);
        String message = null;
        if (expiryDate.compareTo(today) > 0) {
            // convert truncates toward zero. An expiry 60 hours ahead gives 2 + 1 = 3, so the
            // banner shows 3. An expiry 100 hours ahead gives 4 + 1 = 5, so no banner is shown.
            long days = TimeUnit.DAYS.convert(expiryDate.getTime() - today.getTime(), TimeUnit.MILLISECONDS) + 1;
            licenseExpired = false;
            if (days <= 3) {
                message = getString(R.string.label_licenseexpiring).replace("@number@", Long.toString(days));
            }
        } else {
            // An expiry equal to now also lands here. With 2 tolerance days and an expiry one day
            // ago, the suspend time is still ahead: licenseExpired is false and the expired label
            // shows. Three days ago it is past, so scanning stops and the suspended label shows.
            Calendar suspend = Calendar.getInstance();
            suspend.setTime(expiryDate);
            suspend.add(Calendar.DATE, prefs.getInt("licenseToleranceDays", 0));
            licenseExpired = suspend.getTimeInMillis() <= today.getTime();
            message = getString(licenseExpired ? R.string.label_accsuspended : R.string.label_license_expired_ta);
        }
        if (banner != null && bannerGroup != null) {
            if (message != null) {
                banner.setText(message);
                bannerGroup.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE hides the banner but keeps its layout space.
                bannerGroup.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadScanDistance();
        if (sFirstRun) {
            // The work code picker or screensaver closed without a result: scanning starts over.
            sFirstRun = false;
            currentUser = null;
            lastResultSuccess = false;
            busy = false;
        }
        // Reopens the camera only if the surface already exists; otherwise surfaceCreated will
        // open it.
        if (camera == null && cameraView != null && cameraView.getHolder().getSurface() != null
                && cameraView.getHolder().getSurface().isValid()) {
            openCamera(cameraView.getHolder());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            faceFrame.clearFaces();
            // The preview callback is removed before stopPreview and release, so no frame arrives
            // for a released camera. Nulling the field lets onResume open it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        // Drops any block restoreTemplates posted that has not run yet, so it does not touch a
        // destroyed fragment.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100, with a match still pending, is handled. Any other reply leaves busy
        // and currentUser unchanged.
        if (requestCode != 100 || currentUser == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            // RESULT_OK: a work code was picked; RESULT_CANCELED: skipped (optional work code).
            lastResultSuccess = resultCode == Activity.RESULT_OK;
            // workcodeoption 1 requires a work code. This early return skips the reset below, so
            // currentUser stays set until the next match.
            if (resultCode == Activity.RESULT_CANCELED && prefs.getInt("workcodeoption", 0) == 1) {
                // mandatory work code: no clock-in without one
                busy = false;
                return;
            }
            // The new task is never executed; it only carries the stored mask status to
            // ResultDialogRunner.
            new ResultDialogRunner(new FaceMatchTask(currentMaskStatus)).run();
        }
        // 123: closed by an outside touch; nothing is posted.
        currentUser = null;
        // Clearing busy lets onFrame start matching again.
        busy = false;
    }

    /**
     * These static accessors expose the fragment's database, helper and application context to
     * code outside the class.
     */
    public static SQLiteDatabase getDatabase(HomeFaceFragment fragment) {
        return fragment.database;
    }

    public static DatabaseHelper getDbHelper(HomeFaceFragment fragment) {
        return fragment.dbHelper;
    }

    public static Context getEngineContext(HomeFaceFragment fragment) {
        return fragment.appContext;
    }

    public void loadScanDistance() {
        if (prefs == null) {
            return;
        }
        // scan_distance 0 requires a face at least 180 wide and 1 requires 90. The default 2, or
        // any other value, gives 65.
        switch (prefs.getInt("scan_distance", 2)) {
            case 0:
                minFaceWidth = 180;
                break;
            case 1:
                minFaceWidth = 90;
                break;
            default:
                minFaceWidth = 65;
                break;
        }
    }

    // ---------------------------------------------------------------- camera

    public void openCamera(SurfaceHolder holder) {
        try {
            if (camera == null) {
                camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
            // Camera.open can return null, or throw RuntimeException, which the catch below
            // handles.
            if (camera == null) {
                return;
            }
            // A 90° rotation shows the landscape sensor upright on a portrait screen.
            // CameraFaceListener receives the camera's own face detection results.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setFaceDetectionListener(new CameraFaceListener(this));
            Camera.Parameters parameters = camera.getParameters();
            // NV21 is the format rotateNV21 works on. If the size is not supported, setParameters
            // throws RuntimeException, which is logged below.
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(previewWidth, previewHeight);
            camera.setParameters(parameters);
            camera.setPreviewCallback(new FramePreviewCallback());
            camera.startPreview();
            camera.startFaceDetection();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(holder);
    }

    /**
     * Size changes are ignored because the preview size is fixed in openCamera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Same release order as onPause, so the camera is freed when the surface goes away before
        // a pause.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public class FramePreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            onFrame(data);
        }
    }

    /**
     * Starts matching one NV21 preview frame unless scanning is paused (sync, dialog, work code,
     * screensaver start-up).
     */
    public void onFrame(byte[] nv21) {
        if (nv21 == null) {
            return;
        }
        // busy is tested and set inside the lock, so a second frame arriving in between sees busy
        // and is dropped.
        synchronized (previewLock) {
            if (busy || syncing || licenseExpired || !AppConfig.isEnabled || ResultDialog.getInstance().isDialogOpened()) {
                return;
            }
            busy = true;
        }
        // A new task is created for each frame because an AsyncTask runs only once. The 0 is
        // replaced in doInBackground once a face passes the checks.
        matchTask = new FaceMatchTask(0);
        matchTask.execute(nv21);
    }

    /**
     * Detects, checks and identifies one frame. On a match the user is kept in currentUser and
     * either the work code picker (WorkcodeLauncher) or the result dialog (ResultDialogRunner)
     * runs on the main thread.
     */
    public class FaceMatchTask extends AsyncTask<byte[], Void, IdentifyResult> {
        public final HomeFaceFragment fragment = HomeFaceFragment.this;
        /** Mask status of the matched face, posted with the transaction. */
        public int matchScore;

        public FaceMatchTask(int matchScore) {
            this.matchScore = matchScore;
        }

        @Override
        public IdentifyResult doInBackground(byte[]... frames) {
            // The rotated buffer has the same length as the frame. At 1280×720, NV21 takes 1280 ×
            // 720 × 1.5 = 1,382,400 bytes.
            byte[] rotated = new byte[frames[0].length];
            ImageConverter.rotateNV21(frames[0], rotated, previewWidth, previewHeight, 270, true);
            FaceEngine engine = FaceEngine.getInstance();
            // After a 270° turn the frame is 720 wide and 1280 high, hence height is passed before
            // width.
            if (engine.detectFaceCount(rotated, previewHeight, previewWidth) < 1) {
                return null;
            }
            // Only the first face context is examined, even when several faces are found.
            long[] contexts = engine.getFaceContexts(1);
            if (contexts == null || contexts.length == 0) {
                return null;
            }
            // The screensaver timer is reset as soon as a face is seen, even if a later check
            // rejects it. The reset is posted to the UI thread because this runs on a worker
            // thread.
            if (getActivity() instanceof TAHomeActivity) {
                ((TAHomeActivity) getActivity()).runOnUiThread(() -> ((TAHomeActivity) getActivity()).resetScreensaverTimer());
            }
            // Liveness must be strictly above AppConfig.lowerBound; an equal score is rejected.
            if (engine.getLivenessScore(contexts[0]) <= AppConfig.lowerBound) {
                return null;
            }
            Rect rect = engine.getFaceRect(contexts[0]);
            // Example: with scan_distance 1 the minimum is 90, so an 80-wide face fails, and a
            // 700-wide face fails the 600 maximum.
            if (rect == null || rect.width() < minFaceWidth || rect.width() > maxFaceWidth) {
                return null;
            }
            float[] pose = engine.getFacePose(contexts[0]);
            if (pose == null || !isFaceAngleValid(pose)) {
                return null;
            }
            // From here on, matchScore holds the value isMasked returns, which onPostExecute
            // copies to currentMaskStatus.
            matchScore = engine.isMasked(contexts[0]);
            byte[] template = engine.extractTemplate(contexts[0]);
            if (template == null) {
                return null;
            }
            // A null result from identify is treated as no match in onPostExecute.
            return engine.identify(template);
        }

        @Override
        public void onPostExecute(IdentifyResult result) {
            // Failure or a detached fragment only clears busy, so the next frame can try again.
            if (result == null || getActivity() == null) {
                busy = false;
                return;
            }
            currentUser = result;
            currentMaskStatus = matchScore;
            // Any nonzero workcodeoption opens the picker. onActivityResult then treats 1 as
            // required and other values as optional.
            if (prefs.getInt("workcodeoption", 0) != 0) {
                // busy stays set until onActivityResult
                new WorkcodeLauncher(this).run();
            } else {
                lastResultSuccess = false;
                new ResultDialogRunner(this).run();
                // Without the picker, the match is finished here, so the user is dropped and
                // scanning resumes.
                currentUser = null;
                busy = false;
            }
        }
    }

    /** Face angles within ±15° pass; any angle passes while "any_angle" is on (the default). */
    public boolean isFaceAngleValid(float[] angle) {
        // Checks at most the first three pose values. The first out of range decides. With pose
        // {20, 0, 0} and any_angle false, the result is false. Exactly ±15 passes.
        for (int i = 0; i < 3 && i < angle.length; i++) {
            if (angle[i] > 15 || angle[i] < -15) {
                return prefs.getBoolean("any_angle", true);
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- sync

    /**
     * Fetches settings, licence and users of this device (syncData), stores them, then syncs the
     * templates page by page (TemplateSyncTask) and uploads queued offline transactions.
     */
    public void syncWithServer() {
        // Refuses a second sync while one is running, or before onAttach has set appContext.
        if (syncing || appContext == null) {
            return;
        }
        syncing = true;
        // ReinitSync clears the engine's database once, then resets the flag so later syncs keep
        // their templates.
        if (prefs.getBoolean("ReinitSync", false)) {
            FaceEngine.getInstance().clearDatabase(FaceEngine.getInstance().handle);
            prefs.edit().putBoolean("ReinitSync", false).apply();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("LoginKey", prefs.getString("loginKey", ""));
            json.put("MobileID", prefs.getString("mobileid", ""));
            // The cursor from before this request is saved as checkTime_ta. TemplateSyncTask sends
            // it as CheckTime, alongside the new cursor the reply stores.
            prefs.edit().putString("checkTime_ta", prefs.getString("sync_lastRequestTime_ta", "")).apply();
            json.put("CheckTime", prefs.getString("sync_lastRequestTime_ta", ""));
            // Timestamp is in whole seconds since the epoch.
            json.put("Timestamp", System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Encryption reports through the callback. Only onSuccess sends the request; onError ends
        // the sync at once.
        new PayloadEncryptor(json.toString(), new ResultCallback() {
            @Override
            public void onSuccess(String encrypted) {
                new ApiServiceFactory().createPublicService(appContext).syncData(new EncryptedData(encrypted), "2").enqueue(new Callback<ReturnValue>() {
                    @Override
                    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                        // Only an HTTP success with a body and code 0 counts. Every other reply
                        // falls back to restoreTemplates.
                        if (response.isSuccessful() && response.body() != null && response.body().getCode() == 0) {
                            try {
                                // Errors while storing the reply are printed, and the template
                                // sync still starts.
                                applySyncResult(new Gson().toJsonTree(response.body().getReturnValue()).getAsJsonObject());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            syncTemplates();
                        } else {
                            restoreTemplates();
                        }
                        // Queued offline transactions are uploaded after either outcome of the
                        // data sync, but not when the request itself fails.
                        if (prefs.getString("localTransaction", null) != null) {
                            uploadLocalTransactions(HomeFaceFragment.this);
                        }
                    }

                    @Override
                    public void onFailure(Call<ReturnValue> call, Throwable t) {
                        t.printStackTrace();
                        restoreTemplates();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                restoreTemplates();
            }
        });
    }

    /** Stores the configuration, licence dates and user list of a sync reply. */
    public void applySyncResult(JsonObject result) {
        // The sync cursor is replaced only when the reply carries a non-null value.
        if (result.has("lastRequestTime") && !result.get("lastRequestTime").isJsonNull()) {
            prefs.edit().putString("sync_lastRequestTime_ta", result.get("lastRequestTime").getAsString()).apply();
        }
        JsonObject config = result.has("qfMasterConfigurationObj") ? result.getAsJsonObject("qfMasterConfigurationObj") : null;
        if (config != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (config.has("appType")) editor.putInt("appType", config.get("appType").getAsInt());
            if (config.has("timeFormat")) editor.putInt("timeFormat", config.get("timeFormat").getAsInt());
            if (config.has("dateFormat")) editor.putInt("dateFormat", config.get("dateFormat").getAsInt());
            if (config.has("verificationInterval")) editor.putInt("verification_interval", config.get("verificationInterval").getAsInt());
            if (config.has("scanDistance")) editor.putInt("scan_distance", config.get("scanDistance").getAsInt());
            // the server's three face flags are inverted: 0 means enabled
            if (config.has("fullFaceScan")) editor.putBoolean("full_face_scan", config.get("fullFaceScan").getAsInt() == 0);
            if (config.has("scanFromAnyAngle")) editor.putBoolean("any_angle", config.get("scanFromAnyAngle").getAsInt() == 0);
            if (config.has("faceDetectionFrame")) editor.putBoolean("faceframe", config.get("faceDetectionFrame").getAsInt() == 0);
            if (config.has("workCodeOption")) editor.putInt("workcodeoption", config.get("workCodeOption").getAsInt());
            if (config.has("isDisplayEmployeeID")) editor.putBoolean("isDisplayEmployeeID", config.get("isDisplayEmployeeID").getAsBoolean());
            if (config.has("licenseExpiryDate") && !config.get("licenseExpiryDate").isJsonNull()) editor.putString("licenseExpiryDate", config.get("licenseExpiryDate").getAsString());
            if (config.has("licenseToleranceDays")) editor.putInt("licenseToleranceDays", config.get("licenseToleranceDays").getAsInt());
            if (config.has("language")) {
                int language = config.get("language").getAsInt();
                editor.putInt("language", language);
                // language 1 maps to "ms", 2 to "zh", and any other value to "en".
                editor.putString("languagecode", language == 1 ? "ms" : language == 2 ? "zh" : "en");
            }
            // apply updates the in-memory values at once, so the getString for languagecode below
            // already sees the new code.
            editor.apply();
            // Minutes become milliseconds: 5 gives 5 × 60 × 1000 = 300,000.
            if (config.has("sleepMode")) AppConfig.sessionTimeoutMs = config.get("sleepMode").getAsInt() * 60 * 1000;
            if (config.has("screensaver")) AppConfig.idleTimeoutMs = config.get("screensaver").getAsInt() * 60 * 1000;
            if (getActivity() != null) {
                LocaleUtils.setLocale(getActivity().getResources(), prefs.getString("languagecode", "en"));
            }
            // Reloaded because scan_distance may have just changed.
            loadScanDistance();
        }
        // A missing or non-array userData gives an empty list, and the empty transaction still
        // commits.
        JsonArray users = result.has("userData") && result.get("userData").isJsonArray() ? result.getAsJsonArray("userData") : new JsonArray();
        // All user rows are written in one transaction. An exception in the loop, such as a
        // missing uid or name, skips setTransactionSuccessful, so endTransaction rolls back every
        // row and the exception reaches the caller's catch.
        database.beginTransaction();
        try {
            for (JsonElement element : users) {
                JsonObject obj = element.getAsJsonObject();
                int uid = obj.get("uid").getAsInt();
                String suspend = obj.has("accessSuspendDate") && !obj.get("accessSuspendDate").isJsonNull() ? obj.get("accessSuspendDate").getAsString() : "";
                // Any non-empty suspend date, or isDeleted true, removes the user from both the
                // database and the engine.
                if (!suspend.isEmpty() || (obj.has("isDeleted") && obj.get("isDeleted").getAsBoolean())) {
                    dbHelper.removeUser(database, uid);
                    FaceEngine.getInstance().removeTemplate(uid);
                    continue;
                }
                String name = obj.get("name").getAsString();
                String gender = obj.has("gender") && !obj.get("gender").isJsonNull() ? obj.get("gender").getAsString() : "";
                if (!dbHelper.isUserExist(database, uid)) {
                    // A new user's id falls back to uid, and the company and group ids fall back
                    // to 0. An existing user only has the name refreshed.
                    int userId = obj.has("user_ID") ? obj.get("user_ID").getAsInt() : uid;
                    int companyId = obj.has("company_ID") ? obj.get("company_ID").getAsInt() : 0;
                    int groupId = obj.has("accessGroupID") ? obj.get("accessGroupID").getAsInt() : 0;
                    dbHelper.insertUser(database, new User(userId, name, gender, companyId, groupId, uid));
                } else {
                    dbHelper.updateName(database, name, uid);
                }
                // Gender and photo are always overwritten, with "" when the reply lacks them.
                // Employee id, email and admin flag change only when present.
                dbHelper.updateGender(database, gender, uid);
                dbHelper.updatePhotoURL(database, obj.has("userPhotoFile") && !obj.get("userPhotoFile").isJsonNull() ? obj.get("userPhotoFile").getAsString() : "", uid);
                if (obj.has("employee_ID") && !obj.get("employee_ID").isJsonNull()) dbHelper.updateEmployeeID(database, obj.get("employee_ID").getAsString(), uid);
                if (obj.has("email") && !obj.get("email").isJsonNull()) dbHelper.updateEmail(database, obj.get("email").getAsString(), uid);
                if (obj.has("isAdmin")) dbHelper.updateIsAdmin(database, obj.get("isAdmin").getAsBoolean(), uid);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void syncTemplates() {
        // Starts at offset 0 with pages of 100.
        new TemplateSyncTask().execute(0, 100);
    }

    /**
     * Loads templates not yet in the engine (flag 0) into FaceEngine and ends the sync: scanning
     * and the screensaver are enabled again.
     */
    public void restoreTemplates() {
        if (database != null) {
            List<Template> templates = dbHelper.getTemplate(database, 0);
            for (int i = 0; i < templates.size(); i++) {
                // Only templates the engine accepts get flag 1, so rejected ones are tried again
                // at the next restore.
                if (FaceEngine.getInstance().addTemplate(templates.get(i).getUID(), Base64.decode(templates.get(i).getTemplate(), Base64.NO_WRAP))) {
                    dbHelper.setTemplateAdded(database, templates.get(i).getUID(), 1);
                }
            }
        }
        uiHandler.post(() -> {
            checkLicense();
            syncing = false;
            // Re-enables the gate in onFrame. Together with clearing syncing, this ends the pause
            // the sync caused.
            AppConfig.isEnabled = true;
            prefs.edit().putBoolean("singleSync", false).apply();
            if (getActivity() instanceof TAHomeActivity) {
                ((TAHomeActivity) getActivity()).resetScreensaverTimer();
            }
        });
    }

    /** One template page request: CurrentPage is an offset, PageSize the page length. */
    public class TemplateSyncTask extends AsyncTask<Integer, Void, Object> {
        public final HomeFaceFragment fragment = HomeFaceFragment.this;
        public int currentPage = 0;
        public int pageSize = 0;
        public int pageCount = 0;

        public int getPageCount() {
            return pageCount;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public Object doInBackground(Integer... args) {
            // args[0] is the offset and args[1] the page size, passed in that order by
            // syncTemplates.
            currentPage = args[0];
            pageSize = args[1];
            JSONObject json = new JSONObject();
            try {
                json.put("LoginKey", prefs.getString("loginKey", ""));
                json.put("MobileID", prefs.getString("mobileid", ""));
                json.put("Timestamp", System.currentTimeMillis() / 1000);
                json.put("CurrentPage", currentPage);
                json.put("PageSize", pageSize);
                // CheckTime is the cursor before this sync, LastRequestTime the one it returned
                json.put("CheckTime", prefs.getString("checkTime_ta", ""));
                json.put("LastRequestTime", prefs.getString("sync_lastRequestTime_ta", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The encrypted request and its reply are handled by TemplateSyncer with this task and
            // the page size. doInBackground returns without waiting for them.
            new PayloadEncryptor(json.toString(), new TemplateSyncer(this, pageSize));
            return null;
        }
    }

    /** Uploads the first queued offline transaction; TransactionUploader continues with the rest. */
    public static void uploadLocalTransactions(HomeFaceFragment fragment) {
        String stored = fragment.prefs.getString("localTransaction", "");
        // Nothing is sent when the queue is empty or offline mode is on.
        if (stored == null || stored.isEmpty() || fragment.prefs.getBoolean("isOfflineModeEnable", false)) {
            return;
        }
        try {
            JSONArray transactions = new JSONArray(stored);
            // An empty array resets the stored queue to "".
            if (transactions.length() == 0) {
                fragment.prefs.edit().putString("localTransaction", "").apply();
                return;
            }
            // Only the first transaction is encrypted here. The whole array goes to
            // TransactionUploader for the rest.
            new PayloadEncryptor(transactions.getJSONObject(0).toString(), new TransactionUploader(fragment, transactions));
        } catch (Exception e) {
            // Unparsable stored JSON is only logged, and the stored queue is left as it was.
            Log.e("uploadLocalTransactions", e.toString());
        }
    }
}
