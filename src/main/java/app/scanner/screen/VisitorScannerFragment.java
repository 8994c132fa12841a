/*
 * Runs a camera-preview QR scanner that drives visitor check-in, entry, check-out and lift access.
 * Camera2 opens a preview on the texture view once its surface exists. Each preview frame is
 * copied to a bitmap and passed to the Firebase barcode detector, and the first hit closes the
 * camera and sends the raw value to the visitor service. The reply is stored in the home
 * activity's helperState, and the configured entry direction then picks a follow-up log request, a
 * result screen, the lift activity or an error dialog. Dialogs from CheckInDialogs get
 * dialogCallback, which calls onResume to restart the camera thread and reopen scanning.
 */
package app.scanner.screen;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;
import com.ixririx.qfmaster.platformVMS.lift.VMSLiftActivity;

import common.PrefsUtils;
import common.LocaleUtils;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import vms.data.AdminSettings;
import vms.data.HelperState;
import vms.data.VmsSession;
import vms.data.VmsSettings;
import app.alerts.CheckInDialogs;
import app.alerts.CommonUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner screen fragment whose state is public fields shared with its listener classes. The
 * static helpers take the fragment as an argument and forward to its instance methods, so callers
 * outside the class can use them.
 */
public class VisitorScannerFragment extends Fragment {

    /**
     * Screen rotation to degrees.
     */
    public static SparseIntArray rotationDegrees = new SparseIntArray();
    /**
     * Log tag, also passed to result fragments and dialogs as the name of the screen they came
     * from.
     */
    public static final String TAG = VisitorScannerFragment.class.getCanonicalName();
    /**
     * Scanner settings loaded in onCreate; entryType, hardwareType, earlyCheckIn and the
     * visitation-hours options are read from here, so they are null until the fragment is created
     * inside an activity.
     */
    public VmsSettings scanSettings;
    public VmsSession userSession;
    /**
     * Hosting activity, cast in onCreate; it holds helperState, which the log requests read, plus
     * the settings and cancel buttons and the screen saver state.
     */
    public VMSHomeActivity homeActivity;
    /**
     * Passed to every CheckInDialogs dialog so that dismissing one reruns onResume, which opens
     * the camera again and clears the scan lock after its delay.
     */
    public CheckInDialogs.DismissCallback dialogCallback = () -> onResume();

    public AdminSettings scanPreferences;
    /**
     * Set by selectCamera to the texture view's own size; configureTransform returns early while
     * it is null, and onOpened uses it as the preview buffer size.
     */
    public Size previewSize;
    public CameraDevice cameraDevice;
    public String cameraId;
    public CaptureRequest previewRequest;
    public CaptureRequest.Builder previewRequestBuilder;
    public TextureView textureView;
    /**
     * Background looper thread for camera callbacks and the delayed scan unlock; onResume replaces
     * it each time and onDestroy stops it.
     */
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public View scannerBar;

    /**
     * Kept so that showGroupCheckInDialog does not open a second copy while one is still showing.
     */
    public AlertDialog groupDialog;
    /**
     * Rebuilt by checkVisitationHours from the settings; each entry holds day, startTime and
     * endTime, with the times already put into the display format, and showGroupCheckInDialog
     * reads it.
     */
    public ArrayList<HashMap<String, String>> timeSlots;
    public ObjectAnimator scanAnimator;
    public FirebaseVisionBarcodeDetector barcodeScanner;
    /**
     * Scan lock: the detector callback clears it on the first barcode so later frames cannot start
     * a second lookup, and onResume sets it again after a delay.
     */
    public Boolean scanAllowed = true;
    /**
     * Result of the last checkVisitationHours run: true when today has no slot or none of today's
     * slots contains the current time.
     */
    public boolean outsideVisitationHours = false;
    public boolean hasVisitationToday = false;
    /**
     * Raw slot maps from the settings, kept after each visitation-hours check.
     */
    public ArrayList<HashMap<String, Object>> visitationList;
    public OkHttpClient httpClient;
    /**
     * Opens the preview once the device is ready. onOpened runs on cameraHandler, because
     * openCamera passes that handler to the camera manager.
     */
    public CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // Stored first so closeCamera can close this device even if building the session fails
            // below.
            VisitorScannerFragment.this.cameraDevice = cameraDevice;

            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();

            // The buffer takes the size chosen by selectCamera, which is the texture view's size,
            // so frames match the view before configureTransform rotates them.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            Surface surface = new Surface(surfaceTexture);

            try {
                // The preview template feeds the texture surface; this builder is kept in a field
                // for the session callback class.
                previewRequestBuilder = VisitorScannerFragment.this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                previewRequestBuilder.addTarget(surface);

                // A null handler delivers session callbacks on the current thread, which here is
                // the camera thread.
                VisitorScannerFragment.this.cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraSessionCallback(VisitorScannerFragment.this), null);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // Closing and clearing the field on disconnect or error lets closeCamera skip a device
            // that is already closed.
            cameraDevice.close();
            VisitorScannerFragment.this.cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int i) {
            cameraDevice.close();
            VisitorScannerFragment.this.cameraDevice = null;
        }

    };
    /**
     * Starts the camera when the surface appears and scans each preview frame as it is drawn.
     */
    public TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

            Log.d(getClass().getSimpleName(), "Surface Available!");

            // selectCamera must run first: it sets cameraId and previewSize, which openCamera and
            // configureTransform use.
            selectCamera();
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // Rebuilds the rotation matrix for the new view size.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // getBitmap copies the current frame on every update, so detection runs for every
            // frame while this check passes.
            if (textureView.getVisibility() == View.VISIBLE && !homeActivity.screenSaverActive) {

                Bitmap b = textureView.getBitmap();
                FirebaseVisionImage inputImage = FirebaseVisionImage.fromBitmap(b);

                // Frames are only handed on while the preview is visible and the home activity
                // reports no screen saver. The callback checks visibility and
                // scanAllowed again, because it may run after the camera has already been closed.
                barcodeScanner.detectInImage(inputImage).addOnSuccessListener(barcodeList -> {
                    if (barcodeList.size() > 0 && textureView.getVisibility() == View.VISIBLE && scanAllowed) {

                        // Cleared before anything else so that detector results still arriving for
                        // later frames are dropped; only onResume's delayed task sets it true
                        // again.
                        scanAllowed = false;

                        CommonUtils.vibrate(getActivity(), 300L);

                        // When a frame holds several codes, only the first detected value is used.
                        String sRef = barcodeList.get(0).getRawValue();

                        // The camera is closed and the preview hidden while the lookup runs, so no
                        // frames reach the detector until onResume reopens the camera.
                        closeCamera();
                        textureView.setVisibility(View.INVISIBLE);
                        scannerBar.setVisibility(View.GONE);
                        homeActivity.resetScreenSaverTimer();
                        // A LIFT hardware type asks the lift service for access data; any other
                        // type runs the check-in, entry or check-out flow.
                        if (scanSettings.hardwareType.equalsIgnoreCase(VmsSettings.AccessType.LIFT.name())) {
                            fetchVisitorLift(sRef);
                        } else {


                            fetchVisitor(sRef);
                        }
                    }
                });

            }
        }
    };

    /**
     * Checks the current time against the configured visitation slots and returns true when it
     * lies outside them. It returns false when visitation hours are disabled, when the slot list
     * is null or empty, or when an exception hits before the final check. As side effects it
     * rebuilds timeSlots and sets hasVisitationToday and outsideVisitationHours. Slot order does
     * not change the result: outsideVisitationHours ends true only when today has slots and none
     * contains the current time.
     */
    public static boolean checkVisitationHours(VisitorScannerFragment scannerFragment) {
        boolean hasVisitProblem = false;
        Locale locale;
        if(scannerFragment.scanSettings.enableVisitationHours) {

        scannerFragment.visitationList = scannerFragment.scanSettings.getVisitationHoursSlots();
        if (scannerFragment.visitationList != null && !scannerFragment.visitationList.isEmpty()) {
            scannerFragment.timeSlots = new ArrayList<>();
            scannerFragment.hasVisitationToday = false;
            scannerFragment.outsideVisitationHours = false;
            // Full English weekday name in upper case, for example MONDAY, so a slot day such as
            // MON matches it through contains below.
            String currentDate = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date()).toUpperCase(Locale.ENGLISH);
            // Slot times are parsed with this same pattern, so they and the current time all land
            // on the same base day and compare by time of day only.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            Date currentTimeDate = null;
            String currentDay = "";
            boolean insideSlot = false;
            try {
                // Formatting and then reparsing drops the date; at 10:30 the result is 10:30:00 on
                // the formatter's base day.
                currentTimeDate = (formatter.parse(formatter.format(Calendar.getInstance().getTime())));


                JSONArray visitationTimes = new JSONArray(scannerFragment.visitationList);

                Date startTimeDate, endTimeDate;
                JSONObject slot;
                for (int i = 0; i < visitationTimes.length(); i++) {
                    locale = null;
                    HashMap<String, String> slotsMap = new HashMap<>();
                    slot = visitationTimes.getJSONObject(i);
                    String day = slot.optString("day");
                    String startTime = slot.optString("startTime");
                    String endTime = slot.optString("endTime");
                    startTimeDate = formatter.parse(startTime);
                    endTimeDate = formatter.parse(endTime);
                    // The display language from the admin settings sets the locale for the
                    // converted times in timeSlots.
                    locale = new Locale(scannerFragment.scanPreferences.language);
                    // Only slots whose times parsed go into timeSlots for the dialog; the day
                    // match below uses every slot.
                    if (startTimeDate != null && endTimeDate != null) {
                        slotsMap.put("day", day);
                        slotsMap.put("startTime", CommonUtils.convertTimeFormat(startTime, scannerFragment.scanPreferences.timeFormat, locale));
                        slotsMap.put("endTime", CommonUtils.convertTimeFormat(endTime, scannerFragment.scanPreferences.timeFormat, locale));
                        scannerFragment.timeSlots.add(slotsMap);
                    }
                    // Any slot for today marks hasVisitationToday, even if it does not contain the
                    // current time.
                    if (currentDate.contains(day)) {
                        scannerFragment.hasVisitationToday = true;
                        // Both bounds are strict: with a 09:00:00 to 17:00:00 slot, 10:30:00 is
                        // inside but exactly 09:00:00 is not.
                        if (currentTimeDate != null && currentTimeDate.before(endTimeDate) && currentTimeDate.after(startTimeDate)) {
                            Log.d(TAG, "checkForVisitationTime: can proceed");
                            insideSlot = true;
                            // currentDay is set only after an earlier non-matching slot for today,
                            // so this clears the flag that slot set; with MON 08:00–09:00 then MON
                            // 10:00–12:00 at 10:30, the first sets the flag and the second clears
                            // it.
                            if (currentDay.equalsIgnoreCase(currentDate)) {
                                scannerFragment.outsideVisitationHours = false;
                            }
                        } else {
                            currentDay = currentDate;
                            // Once a matching slot has been seen, later non-matching slots for the
                            // same day leave the flag false.
                            if (!insideSlot) scannerFragment.outsideVisitationHours = true;

                        }
                    }
                }
                // No slot for today counts as outside visitation hours.
                if (!scannerFragment.hasVisitationToday) {
                    scannerFragment.outsideVisitationHours = true;
                    hasVisitProblem = true;
                }
                if (scannerFragment.outsideVisitationHours) {
                    hasVisitProblem = true;
                } else {
                    hasVisitProblem = false;
                }


            } catch (Exception e) {
                // Errors are logged and swallowed, so a bad slot ends the check with
                // hasVisitProblem still false.
                PrefsUtils.logError(e,new StringBuilder().append("checkVisitationHours: "), VisitorScannerFragment.TAG);
            }
        }



        }

        // The check-in flow in fetchVisitor shows the hours dialog when this is true and posts the
        // check-in when it is false.
        return hasVisitProblem;
    }

    /**
     * Replaces the screen in fragment_container with ResultCheckInFragment showing the given
     * result code; nothing happens when the fragment is detached.
     */
    public static void showResultFragment(VisitorScannerFragment scannerFragment, String dLinkResult) {


        if (scannerFragment.getActivity() != null) {

            FragmentManager fragmentManager = scannerFragment.getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            ResultCheckInFragment resultCheckInFragment = new ResultCheckInFragment(dLinkResult, TAG);
            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            fragmentTransaction.replace(R.id.fragment_container, resultCheckInFragment, null);
            // Added to the back stack so popping it brings back the scanner, whose onResume
            // reopens the camera.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        }


    }

    /**
     * Like showResultFragment, but opens ResultCheckOutFragment with the given message.
     */
    public static void showMessageFragment(VisitorScannerFragment scannerFragment, String s_Msg) {

        if (scannerFragment.getActivity() != null) {

            FragmentManager fragmentManager = scannerFragment.getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            ResultCheckOutFragment visitorDetailFragment = new ResultCheckOutFragment(s_Msg, TAG);
            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            fragmentTransaction.replace(R.id.fragment_container, visitorDetailFragment, null);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        }


    }


    static {
        // Maps each display rotation constant to its angle in degrees, for example ROTATION_90 to
        // 90.
        rotationDegrees.append(Surface.ROTATION_0, 0);
        rotationDegrees.append(Surface.ROTATION_90, 90);
        rotationDegrees.append(Surface.ROTATION_180, 180);
        rotationDegrees.append(Surface.ROTATION_270, 270);
    }

    /**
     * Static forwarder to configureTransform on the given fragment.
     */
    public static void updateTransform(VisitorScannerFragment scannerFragment, int width, int height) {
        scannerFragment.configureTransform(width, height);

    }

    /**
     * Static forwarder to selectCamera on the given fragment.
     */
    public static void selectCameraFor(VisitorScannerFragment scannerFragment) {
        scannerFragment.selectCamera();
    }

    /**
     * Static forwarder to startLiftActivity on the given fragment.
     */
    public static void launchLift(VisitorScannerFragment scannerFragment, String s_Data) {
        scannerFragment.startLiftActivity(s_Data);
    }

    /**
     * Logs a CHECKIN event for the visitation in homeActivity.helperState, so fetchVisitor must
     * have stored that state first. A success status opens the result screen with
     * CHECK_IN_SUCCESS; any other status leaves the screen as it is, with the camera closed.
     */
    public final void postCheckIn() {
        // Each request builds its own client and replaces the httpClient field.
        httpClient = new OkHttpClient();
        HttpUrl.Builder urlBuilder = CommonUtils.createVmsServiceUrl();

        urlBuilder.addQueryParameter("sAction", "addVisitorEntryLogQF");
        urlBuilder.addQueryParameter("iQFMasterId", userSession.masterId);
        // The visitation id and access type are added by PrefsUtils.buildUrl after the action and
        // master id parameters.
        HttpUrl url = PrefsUtils.buildUrl(urlBuilder, "iVisitationId", homeActivity.helperState.visitationId, "sAccessType", "CHECKIN");

        String apiTag = VisitorScannerFragment.class.getSimpleName();
        // The tags map from PrefsUtils goes into the request as its immutable tag map, beside the
        // empty header set, in a bodiless GET.
        LinkedHashMap<Class<?>, Object> linkedHashMap = PrefsUtils.buildParams(apiTag, url.toString());
        Headers.Builder headersBuilder = new Headers.Builder();


        Headers headers = headersBuilder.build();

        Map<Class<?>, Object> parameter = Util.toImmutableMap(linkedHashMap);
        Request builtRequest = new Request(url, "GET", headers, null, parameter);

        //Run API via thread


        Call call = httpClient.newCall(builtRequest);


        // enqueue returns at once; OkHttp runs both callbacks on its own worker thread, not the
        // main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A detached fragment has no activity to show a dialog on, so the failure is
                // dropped.
                if (getActivity() == null) return;
                Spanned noInternet = Html.fromHtml("<b>" + Objects.requireNonNull(getActivity()).getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + getActivity().getResources().getString(R.string.txt_please_check_internet));
                Runnable runnable = () -> CommonUtils.showIconDialog(getActivity(), String.valueOf(noInternet), R.drawable.icn_alert_cone);
                // Timeouts and other I/O failures show the same no-internet dialog, posted to the
                // main thread and only while the fragment is still added.
                if (e instanceof SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else if (e instanceof IOException) {
                    Log.e(TAG, "IO Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else {

                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());

                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                try {
                    String s_Result;

                    // The body string is read once; a reply without a status field throws
                    // JSONException, which is only printed.
                    if (response.body()!=null)
                    {
                        JSONObject jObject = new JSONObject(response.body().string());
                        String s_Status = jObject.getString("status");

                        if (s_Status.equalsIgnoreCase("success")) {

                            s_Result = "CHECK_IN_SUCCESS";
                            showResultFragment(VisitorScannerFragment.this, s_Result);
                        }
                    }



                } catch (JSONException j) {
                    j.printStackTrace();
                }


            }
        });

    }

    /**
     * Same request flow as postCheckIn with access type ENTRY; a success status opens the result
     * screen with ENTRY_SUCCESS.
     */
    public final void postEntry() {
        httpClient = new OkHttpClient();
        HttpUrl.Builder urlBuilder = CommonUtils.createVmsServiceUrl();

        urlBuilder.addQueryParameter("sAction", "addVisitorEntryLogQF");
        urlBuilder.addQueryParameter("iQFMasterId", userSession.masterId);
        // Also reads the visitation id from homeActivity.helperState, so it must follow a
        // successful fetchVisitor.
        HttpUrl url = PrefsUtils.buildUrl(urlBuilder, "iVisitationId", homeActivity.helperState.visitationId, "sAccessType", "ENTRY");

        String apiTag = VisitorScannerFragment.class.getSimpleName();
        LinkedHashMap<Class<?>, Object> linkedHashMap = PrefsUtils.buildParams(apiTag, url.toString());
        Headers.Builder headersBuilder = new Headers.Builder();


        Headers headers = headersBuilder.build();

        Map<Class<?>, Object> parameter = Util.toImmutableMap(linkedHashMap);
        Request builtRequest = new Request(url, "GET", headers, null, parameter);

        //Run API via thread


        Call call = httpClient.newCall(builtRequest);


        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (getActivity() == null) return;
                Spanned noInternet = Html.fromHtml("<b>" + Objects.requireNonNull(getActivity()).getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + getActivity().getResources().getString(R.string.txt_please_check_internet));
                Runnable runnable = () -> CommonUtils.showIconDialog(getActivity(), String.valueOf(noInternet), R.drawable.icn_alert_cone);
                if (e instanceof SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else if (e instanceof IOException) {
                    Log.e(TAG, "IO Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else {

                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());

                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                try {
                    String s_Result;

                    if (response.body()!=null)
                    {
                        JSONObject jObject = new JSONObject(response.body().string());
                        String s_Status = jObject.getString("status");

                        if (s_Status.equalsIgnoreCase("success")) {

                            s_Result = "ENTRY_SUCCESS";
                            showResultFragment(VisitorScannerFragment.this,s_Result);
                        }
                    }



                } catch (JSONException j) {
                    j.printStackTrace();
                }


            }
        });

    }

    /**
     * Looks up the visitor for a scanned QR value and routes the reply. Success data becomes a
     * HelperState stored on the home activity; the entry direction in scanSettings then picks
     * entry, check-out or check-in handling. Each of those asks LocaleUtils for a result code,
     * then posts the log request or shows the matching CheckInDialogs dialog. Error statuses and
     * JSON failures show the invalid-result dialog.
     */
    public final void fetchVisitor(String s_QrCodes) {

        httpClient = new OkHttpClient();
        HttpUrl.Builder urlBuilder = CommonUtils.createVmsServiceUrl();
        urlBuilder.addQueryParameter("sAction", "getVisitorQF");

        // The scanned raw value goes unchanged into the sRef parameter along with the master id.
        HttpUrl url = PrefsUtils.buildUrl(urlBuilder, "iQFMasterId", userSession.masterId, "sRef", s_QrCodes);

        String apiTag = VisitorScannerFragment.class.getSimpleName();
        LinkedHashMap<Class<?>, Object> linkedHashMap = PrefsUtils.buildParams(apiTag, url.toString());
        Headers.Builder headersBuilder = new Headers.Builder();


        Headers headers = headersBuilder.build();

        Map<Class<?>, Object> parameter = Util.toImmutableMap(linkedHashMap);
        Request builtRequest = new Request(url, "GET", headers, null, parameter);

        //Run API via thread


        Call call = httpClient.newCall(builtRequest);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (getActivity() == null) return;
                Spanned noInternet = Html.fromHtml("<b>" + Objects.requireNonNull(getActivity()).getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + getActivity().getResources().getString(R.string.txt_please_check_internet));
                Runnable runnable = () -> CommonUtils.showIconDialog(getActivity(), String.valueOf(noInternet), R.drawable.icn_alert_cone);
                if (e instanceof SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else if (e instanceof IOException) {
                    Log.e(TAG, "IO Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else {

                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());

                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                try {
                    // A null body ends the callback with nothing shown and the camera still
                    // closed.
                    if (response.body() != null) {
                        JSONObject jObject = new JSONObject(response.body().string());
                        String s_Status = jObject.getString("status");

                        if (s_Status.equalsIgnoreCase("success")) {
                            // The data field is itself a JSON string; turning each two-backslash u
                            // sequence into a single-backslash escape lets JSONObject decode those
                            // characters as unicode escapes.
                            JSONObject jsonObject = new JSONObject(jObject.getString("data").replace("\\\\u", "\\u"));
                            String s_VisitorId = jsonObject.getString("visitorId");
                            String s_Visitationid = jsonObject.getString("visitationId");
                            String s_VisitorName = jsonObject.getString("visitorName");
                            String s_HostName = jsonObject.getString("hostName");
                            s_HostName = jsonObject.getString("hostName");
                            String s_OfficeId = jsonObject.getString("officeId");
                            String s_Company = jsonObject.getString("company");
                            String s_Unit = jsonObject.getString("unit");
                            String s_Visittype = jsonObject.getString("visitType");
                            String s_Visitdate = jsonObject.getString("visitDate");
                            String s_Visittime = jsonObject.getString("visitTime");
                            String s_Departdate = jsonObject.getString("departDate");
                            String s_Departtime = jsonObject.getString("departTime");
                            String s_Status1 = jsonObject.getString("status");
                            String s_checkout = jsonObject.getString("checkOut");
                            // A new HelperState is filled from the reply; visitorId, officeId,
                            // visitDate and visitTime are read but only the fields set below are
                            // kept.
                            HelperState helper = new HelperState();

                            helper.visitationId = s_Visitationid;
                            helper.visitorName = s_VisitorName;
                            helper.hostName = s_HostName;
                            helper.company = s_Company;
                            helper.unit = s_Unit;
                            helper.visitType = s_Visittype;
                            helper.checkOut = s_checkout;
                            // The time and date are joined as time, comma, date, the layout
                            // adjustTime parses.
                            String s_VisitTimeDate = s_Visittime + ", " + s_Visitdate;
                            // Stored time is moved earlier by the early check-in minutes; it
                            // becomes null if the text does not parse.
                            helper.visitDateTime = formatVisitDate(VisitorScannerFragment.this, s_VisitTimeDate);

                            Log.d("VisitDate", String.valueOf(helper.visitDateTime));
                            // Depart date and time are joined only when both are non-empty and not
                            // the text null; otherwise departDateTime keeps its default.
                            if (!s_Departdate.isEmpty() && !s_Departdate.equalsIgnoreCase("null") && !s_Departtime.isEmpty() && !s_Departtime.equalsIgnoreCase("null")) {
                                helper.departDateTime = s_Departtime + ", " + s_Departdate;
                            }
                            helper.status = s_Status1;

                            // Stored before any follow-up request, because postCheckIn, postEntry
                            // and postCheckOut read the visitation id from here.
                            homeActivity.helperState = helper;

                            // Any direction other than IN goes to the entry or check-out branches;
                            // a value that matches none of ENTRY_IN, ENTRY_OUT or OUT does nothing
                            // after the state is stored.
                            if (!(scanSettings.entryType.equalsIgnoreCase(VmsSettings.CheckDirection.IN.name()))) {
                                // ENTRY_IN and ENTRY_OUT share one handler: ENTRY_SUCCESS posts
                                // the entry log and each failure code shows its own dialog.
                                if ((scanSettings.entryType.equalsIgnoreCase(VmsSettings.CheckDirection.ENTRY_IN.name())) || (scanSettings.entryType.equalsIgnoreCase(VmsSettings.CheckDirection.ENTRY_OUT.name()))) {
                                    String entryResult = LocaleUtils.getEntryResult(helper);

                                    if (entryResult.equalsIgnoreCase("ENTRY_SUCCESS")) {
                                        postEntry();
                                    } else if (entryResult.equalsIgnoreCase("FAIL_NOT_CHECKED_IN")) {
                                        CheckInDialogs.showNotYetCheckInOnUiThread(getActivity(), dialogCallback);
                                    } else if (entryResult.equalsIgnoreCase("FAIL_ALREADY_CHECKED_OUT")) {
                                        CheckInDialogs.showAlreadyCheckedOutOnUiThread(getActivity(), dialogCallback);
                                    } else {
                                        CheckInDialogs.showInvalidResult(getActivity(), dialogCallback);
                                    }


                                } else if (scanSettings.entryType.equalsIgnoreCase(VmsSettings.CheckDirection.OUT.name())) {
                                    String s_Result = LocaleUtils.getCheckOutResult(helper);

                                    // Check-out and re-check-out successes go the same way;
                                    // postCheckOut later turns the second one into the RECHECKOUT
                                    // access type.
                                    if (s_Result.equalsIgnoreCase("CHECK_OUT_SUCCESS") || s_Result.equalsIgnoreCase("RECHECK_OUT_SUCCESS")) {

                                        // Visits of type MULTIPLE open CheckOutSelectionFragment
                                        // instead of posting straight away.
                                        if (helper.visitType.equalsIgnoreCase("MULTIPLE")) {

                                            if (getActivity() != null) {

                                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                                CheckOutSelectionFragment checkOutSelectionFragment = new CheckOutSelectionFragment(TAG);
                                                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                                                fragmentTransaction.replace(R.id.fragment_container, checkOutSelectionFragment, null);
                                                fragmentTransaction.addToBackStack(null);
                                                fragmentTransaction.commit();

                                            }




                                        } else {
                                            postCheckOut(s_Result);


                                        }

                                    } else if (s_Result.equalsIgnoreCase("FAIL_NOT_CHECKED_IN")) {
                                        CheckInDialogs.showNotYetCheckInOnUiThread(getActivity(), dialogCallback);
                                    } else if (s_Result.equalsIgnoreCase("FAIL_ALREADY_CHECKED_OUT")) {
                                        CheckInDialogs.showAlreadyCheckedOutOnUiThread(getActivity(), dialogCallback);

                                    } else {
                                        CheckInDialogs.showInvalidResult(Objects.requireNonNull(getActivity()), dialogCallback);
                                    }


                                }
                            }
                            else {
                                // IN direction: the check-in result also depends on the early
                                // check-in setting, which the early-time dialog shows too.
                                String s_Result = LocaleUtils.getCheckInResult(helper, scanSettings.earlyCheckIn);
                                if (s_Result.equalsIgnoreCase("CHECK_IN_SUCCESS")) {

                                    // When visitation hours are enabled and the current time is
                                    // outside them, the hours dialog is shown and no check-in is
                                    // posted.
                                    if(scanSettings.enableVisitationHours && checkVisitationHours(VisitorScannerFragment.this))
                                    {
                                        // The dialog builds views, so it is posted to the main
                                        // thread from the OkHttp callback thread.
                                        VisitorScannerFragment.this.homeActivity.runOnUiThread(() -> VisitorScannerFragment.this.showGroupCheckInDialog());

                                    }
                                    else {

                                        postCheckIn();
                                    }

                                } else if (s_Result.equalsIgnoreCase("ENTRY_SUCCESS")) {
                                    // The check-in result can also report ENTRY_SUCCESS, which
                                    // posts an entry log instead of a check-in.
                                    postEntry();

                                } else if (s_Result.equalsIgnoreCase("FAIL_NOT_YET_CHECK_IN_TIME")) {
                                    CheckInDialogs.showEarlyCheckInOnUiThread(getActivity(), dialogCallback, scanSettings.earlyCheckIn);
                                } else {
                                    CheckInDialogs.showInvalidResult(getActivity(), dialogCallback);
                                }
                            }
                        } else {
                            // On an error status the data field holds the service's message, which
                            // is only logged before the generic invalid dialog.
                            String s_Respond = jObject.getString("data");
                            Log.d(getClass().getSimpleName(), s_Respond);
                            CheckInDialogs.showInvalidResult(Objects.requireNonNull(getActivity()), dialogCallback);
                        }


                    }


                } catch (JSONException j) {
                    j.printStackTrace();
                    // A malformed reply shows the invalid dialog when still attached, so
                    // dismissing it restarts scanning.
                    if (getActivity() != null) CheckInDialogs.showInvalidResult(getActivity(), dialogCallback);
                }


            }
        });


    }

    /**
     * Asks the lift service for the scanned value. A success passes the data string to the lift
     * activity; INVALID_HARDWARE and NO_ACCESS each show their own dialog on the main thread; any
     * other error status is only logged and leaves the camera closed.
     */
    public final void fetchVisitorLift(String s_QrCodes) {
        httpClient = new OkHttpClient();
        HttpUrl.Builder urlBuilder = CommonUtils.createVmsServiceUrl();
        urlBuilder.addQueryParameter("sAction", "getVisitorLift");

        HttpUrl url = PrefsUtils.buildUrl(urlBuilder, "iQFMasterId", userSession.masterId, "sRef", s_QrCodes);

        String apiTag = VisitorScannerFragment.class.getSimpleName();
        LinkedHashMap<Class<?>, Object> linkedHashMap = PrefsUtils.buildParams(apiTag, url.toString());
        Headers.Builder headersBuilder = new Headers.Builder();


        Headers headers = headersBuilder.build();


        Map<Class<?>, Object> parameter = Util.toImmutableMap(linkedHashMap);
        Request builtRequest = new Request(url, "GET", headers, null, parameter);

        //Run API via thread


        Call call = httpClient.newCall(builtRequest);

        call.enqueue(new Callback() {
            @SuppressLint("ResourceType")
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                try {
                    if (response.body() != null) {
                        JSONObject jObject = new JSONObject(response.body().string());
                        String s_Status = jObject.getString("status");
                        Log.d(getClass().getSimpleName(), jObject.toString());

                        if (s_Status.equalsIgnoreCase("success")) {

                            // Same unescaping as in fetchVisitor, so the lift activity receives
                            // single-backslash unicode escapes.
                            String s_data = jObject.getString("data").replace("\\\\u", "\\u");

                            launchLift(VisitorScannerFragment.this, s_data);

                        } else {
                            String s_Respond = jObject.getString("data");
                            Log.d(getClass().getSimpleName(), s_Respond);
                            if (s_Respond.equalsIgnoreCase("INVALID_HARDWARE")) {
                                // The context is read on the callback thread and captured, so the
                                // dialog gets a context fixed before the post runs.
                                Context context = getContext();
                                homeActivity.runOnUiThread(() -> showNoEntrySetupDialog(context));

                            } else if (s_Respond.equalsIgnoreCase("NO_ACCESS")) {
                                Context context = getContext();
                                homeActivity.runOnUiThread(() -> showInvalidResultDialog(context));
                            }

                        }

                    }


                } catch (JSONException j) {
                    j.printStackTrace();
                }


            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (getActivity() == null) return;
                Spanned noInternet = Html.fromHtml("<b>" + Objects.requireNonNull(getActivity()).getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + getActivity().getResources().getString(R.string.txt_please_check_internet));
                Runnable runnable = () -> CommonUtils.showIconDialog(getActivity(), String.valueOf(noInternet), R.drawable.icn_alert_cone);
                if (e instanceof SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else if (e instanceof IOException) {
                    Log.e(TAG, "IO Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else {

                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());

                }
            }
        });


    }

    @Override
    public void onDestroy() {


        super.onDestroy();
        // The camera is closed before the thread stops, since the device delivers its callbacks on
        // that thread.
        closeCamera();

        if (cameraThread != null) {

            // quitSafely lets messages already due run first, and join waits for the thread to end
            // before the fields are cleared.
            cameraThread.quitSafely();
            try {
                cameraThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        cameraThread = null;
        cameraHandler = null;


    }

    /**
     * Closing on pause frees the camera for other apps; onResume opens it again.
     */
    @Override
    public void onPause() {

        super.onPause();
        Log.d(TAG, "---------------------VMSScannerFragment ouPause--------------------");
        closeCamera();
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.d(TAG, "---------------------VMSScannerFragment onResume--------------------");
        // A thread left from an earlier resume is told to quit before a new one replaces it.
        if (cameraThread != null) cameraThread.quitSafely();
        cameraThread = new HandlerThread("Camera2VideoImage");
        cameraThread.start();

        // Handler for the new thread; openCamera hands it to the camera manager and the scan
        // unlock below is posted to it.
        cameraHandler = new Handler(cameraThread.getLooper());

        homeActivity.settingsButton.setVisibility(View.VISIBLE);
        textureView.setVisibility(View.VISIBLE);

        // Called here and again in the branch below when the surface exists; the listener path
        // calls it itself when the surface appears.
        selectCamera();

        // With the surface already there, the listener's available callback will not fire again,
        // so the camera is opened directly.
        if (textureView.isAvailable()) {
            selectCamera();
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceListener);
        }
        // Re-enable scanning after a short delay
        cameraHandler.postDelayed(() -> scanAllowed = true, 400L);


    }

    /**
     * Parses a time, comma, date string and returns it moved earlier by earlyCheckIn minutes. With
     * an earlyCheckIn of 15, 09:00:00 becomes 08:45:00 on the same date, and 00:10:00 becomes
     * 23:55:00 on the day before. Returns null when the text does not parse.
     */
    public final String adjustTime(String receivedVisitDate) {

        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss, yyyy-MM-dd", Locale.US);
        try {
            Date currentVisitDate = df.parse(receivedVisitDate);
            long prevTimeAsMillis = currentVisitDate.getTime();
            // Minutes become milliseconds by multiplying by 60 and then 1000.
            currentVisitDate.setTime(prevTimeAsMillis - scanSettings.earlyCheckIn * 60 * 1000);
            return df.format(currentVisitDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Logs a check-out for the visitation in homeActivity.helperState. A RECHECK_OUT_SUCCESS
     * status sends RECHECKOUT; any other value sends CHECKOUT. Success opens
     * ResultCheckOutFragment; failures use the same no-internet handling as the other log
     * requests.
     */
    public final void postCheckOut(String checkOutStatus) {
        String accessType = "CHECKOUT";
        if(checkOutStatus.equalsIgnoreCase("RECHECK_OUT_SUCCESS"))
            accessType = "RECHECKOUT";
        httpClient = new OkHttpClient();
        HttpUrl.Builder urlBuilder = CommonUtils.createVmsServiceUrl();

        urlBuilder.addQueryParameter("sAction", "addVisitorEntryLogQF");
        urlBuilder.addQueryParameter("iQFMasterId", userSession.masterId);
        HttpUrl url = PrefsUtils.buildUrl(urlBuilder, "iVisitationId", homeActivity.helperState.visitationId, "sAccessType", accessType);

        String apiTag = VisitorScannerFragment.class.getSimpleName();

        LinkedHashMap<Class<?>, Object> linkedHashMap = PrefsUtils.buildParams(apiTag, url.toString());
        Headers.Builder headersBuilder = new Headers.Builder();


        Headers headers = headersBuilder.build();

        Map<Class<?>, Object> parameter = Util.toImmutableMap(linkedHashMap);
        Request builtRequest = new Request(url, "GET", headers, null, parameter);

        //Run API via thread


        Call call = httpClient.newCall(builtRequest);


        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (getActivity() == null) return;
                Spanned noInternet = Html.fromHtml("<b>" + Objects.requireNonNull(getActivity()).getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + getActivity().getResources().getString(R.string.txt_please_check_internet));
                Runnable runnable = () -> CommonUtils.showIconDialog(getActivity(), String.valueOf(noInternet), R.drawable.icn_alert_cone);
                if (e instanceof SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else if (e instanceof IOException) {
                    Log.e(TAG, "IO Exception");
                    if (getActivity() != null && isAdded()) getActivity().runOnUiThread(runnable);
                } else {

                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());

                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                try {
                    if (response.body()!=null)
                    {
                        JSONObject jObject = new JSONObject(response.body().string());
                        String s_Status = jObject.getString("status");

                        if (s_Status.equalsIgnoreCase("success")) {

                            // A successful check-out opens ResultCheckOutFragment with the message
                            // "leaving"; other statuses show nothing.
                            showMessageFragment(VisitorScannerFragment.this,"leaving");
                        }
                    }



                } catch (JSONException j) {
                    j.printStackTrace();
                }


            }
        });

    }

    /**
     * Handles the lift activity's result: request code 1 matches startLiftActivity. On RESULT_OK
     * with data, the levelNo extra is passed to LiftResultFragment along with this fragment's tag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or missing data leaves this screen with the camera opened by
        // onResume.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            String s_result = data.getStringExtra("levelNo");
            if (getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                LiftResultFragment liftResultFragment = new LiftResultFragment();
                Bundle args = new Bundle();
                args.putString("levelNo",s_result);
                args.putString("FragmentFrom",TAG);

                liftResultFragment.setArguments(args);
                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                fragmentTransaction.replace(R.id.fragment_container, liftResultFragment, null);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Builds the barcode detector used for preview frames and inflates the scanner layout.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Barcode format flags are OR-ed together into the scanner options
        FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder().setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE | Arrays.stream(new int[0]).reduce(0, ((left, right) -> left | right))).build();
        // The detector is kept in a field for the surface listener and closed in onDestroyView.
        barcodeScanner = FirebaseVision.getInstance().getVisionBarcodeDetector(options);

        // Attached to the container later by the fragment manager, so attachToRoot is false.
        return inflater.inflate(R.layout.fragment_scanner_2, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The detector created in onCreateView is closed together with the view it serves.
        if (barcodeScanner != null) {
            try {
                barcodeScanner.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a camera refusal (request code 1) replaces this screen with VmsHomeFragment, without a
        // back stack entry. A granted camera opens as the screen resumes; location results keep it.
        if (requestCode != 1 || (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) return;
        // Replacing with no back stack entry means Back cannot return to the scanner after a
        // camera refusal.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.fragment_container, new VmsHomeFragment(), null);
        fragmentTransaction.commit();

    }

    /**
     * Finds the preview views, shows the scanner bar and the cancel button, and registers the
     * layout listener once the view exists.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Hides the status and navigation bars, and the sticky immersive flag lets a swipe show
        // them only for a moment.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        textureView = view.findViewById(R.id.textureView);
        Group retryGrp = view.findViewById(R.id.group_camera);
        scannerBar = view.findViewById(R.id.v_scannerBar);
        ProgressBar pb_scan_loading = view.findViewById(R.id.pb_scan_loading);
        httpClient = new OkHttpClient();
        scannerBar.setVisibility(View.VISIBLE);
        homeActivity.cancelButton.setVisibility(View.VISIBLE);
        scanAnimator = null;
        // Registered on the texture view's tree observer, so it runs after layout when the view
        // has its final size.
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(new SlideAnimationLayoutListener(this));

    }

    /**
     * Static forwarder used by fetchVisitor to move the visit time by the early check-in minutes.
     */
    public static String formatVisitDate(VisitorScannerFragment scanner, String visitTime) {
        return scanner.adjustTime(visitTime);
    }

    /**
     * Safe to call repeatedly: the field is cleared so the next call finds nothing to close.
     */
    public final void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Opens the camera chosen by selectCamera when camera permission is held, otherwise asks for
     * it with request code 1. It also asks for fine and coarse location under codes 3 and 2 on
     * each call while they are missing.
     */
    public final void openCamera() {

        CameraManager cameraManager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);

        if (cameraManager != null) {

            try {

                // The transform is set from the current view size before opening, so the first
                // frames show rotated correctly.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                    configureTransform(textureView.getWidth(), textureView.getHeight());
                    cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);
                } else {
                    // The camera is not opened on this path; the permission result decides what
                    // happens next.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);


                }

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                }

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                }


            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Shows the visitation-hours dialog from timeSlots, one row per weekday. A second range for
     * the same day goes into that day's extra row, and a third overwrites the second. A dialog
     * that is already showing is not replaced.
     */
    public void showGroupCheckInDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_common_two_button_recycler, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        // Not cancelable, so only the OK button's listener closes it.
        builder.setCancelable(false);
        Button btnOk = dialogLayout.findViewById(R.id.btn_ok);
        TextView tvMsg = dialogLayout.findViewById(R.id.tv_msg);
        ImageView imgView = dialogLayout.findViewById(R.id.img_icon);
        LinearLayout layout = dialogLayout.findViewById(R.id.layout_root);
        TextView tvMonInvi = dialogLayout.findViewById(R.id.tv_mon_invi);
        TextView tvTuesInvi = dialogLayout.findViewById(R.id.tv_tue_invi);
        TextView tvWedInvi = dialogLayout.findViewById(R.id.tv_wed_invi);
        TextView tvThurInvi = dialogLayout.findViewById(R.id.tv_thur_invi);
        TextView tvFriInvi = dialogLayout.findViewById(R.id.tv_fri_invi);
        TextView tvSatInvi = dialogLayout.findViewById(R.id.tv_sat_invi);
        TextView tvSunInvi = dialogLayout.findViewById(R.id.tv_sun_invi);
        TextView tvMonTimeInvi = dialogLayout.findViewById(R.id.tv_mon_time_invi);
        TextView tvTuesTimeInvi = dialogLayout.findViewById(R.id.tv_tue_time_invi);
        TextView tvWedTimeInvi = dialogLayout.findViewById(R.id.tv_wed_time_invi);
        TextView tvThurTimeInvi = dialogLayout.findViewById(R.id.tv_thur_time_invi);
        TextView tvFriTimeInvi = dialogLayout.findViewById(R.id.tv_fri_time_invi);
        TextView tvSatTimeInvi = dialogLayout.findViewById(R.id.tv_sat_time_invi);
        TextView tvSunTimeInvi = dialogLayout.findViewById(R.id.tv_sun_time_invi);
        TextView tvMonTime = dialogLayout.findViewById(R.id.tv_mon_time);
        TextView tvTuesTime = dialogLayout.findViewById(R.id.tv_tue_time);
        TextView tvWedTime = dialogLayout.findViewById(R.id.tv_wed_time);
        TextView tvThurTime = dialogLayout.findViewById(R.id.tv_thur_time);
        TextView tvFriTime = dialogLayout.findViewById(R.id.tv_fri_time);
        TextView tvSatTime = dialogLayout.findViewById(R.id.tv_sat_time);
        TextView tvSunTime = dialogLayout.findViewById(R.id.tv_sun_time);
        layout.setBackgroundResource(R.drawable.common_dialog);
        btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        try {
            imgView.setImageResource(R.drawable.icn_alert);
            if (timeSlots != null && !timeSlots.isEmpty()) {
                for (int position = 0; position < timeSlots.size(); position++) {
                    String check = timeSlots.get(position).get("day");
                    // Entries with an empty day or the text null are skipped.
                    if (!TextUtils.isEmpty(check) && !check.equalsIgnoreCase("null")) {
                        String startTime = timeSlots.get(position).get("startTime");
                        String endTime = timeSlots.get(position).get("endTime");
                        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                            // The resource text holds [time_1] and [time_2] placeholders, replaced
                            // with the slot's start and end times.
                            String range = Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_time1_range_time2).replace("[time_1]", startTime).replace("[time_2]", endTime);
                            // A day already showing a time range gets the second range in its extra row
                            switch (check) {
                                case "MON":
                                    // The main row counts as filled when it is non-blank and not
                                    // the txt_close_semicolon text; then the range goes into the
                                    // extra row and its label is hidden but keeps its space.
                                    if (!tvMonTime.getText().toString().trim().isEmpty() && !tvMonTime.getText().toString().equals(getActivity().getResources().getString(R.string.txt_close_semicolon))) {
                                        tvMonInvi.setVisibility(View.INVISIBLE);
                                        tvMonTimeInvi.setVisibility(View.VISIBLE);
                                        tvMonTimeInvi.setText(range);
                                    } else tvMonTime.setText(range);
                                    break;
                                case "TUE":
                                    if (!tvTuesTime.getText().toString().trim().isEmpty() && !tvTuesTime.getText().toString().equals(getActivity().getResources().getString(R.string.txt_close_semicolon))) {
                                        tvTuesInvi.setVisibility(View.INVISIBLE);
                                        tvTuesTimeInvi.setVisibility(View.VISIBLE);
                                        tvTuesTimeInvi.setText(range);
                                    } else tvTuesTime.setText(range);
                                    break;
                                case "WED":
                                    if (!tvWedTime.getText().toString().trim().isEmpty() && !tvWedTime.getText().toString().equals(getActivity().getResources().getString(R.string.txt_close_semicolon))) {
                                        tvWedInvi.setVisibility(View.INVISIBLE);
                                        tvWedTimeInvi.setVisibility(View.VISIBLE);
                                        tvWedTimeInvi.setText(range);
                                    } else tvWedTime.setText(range);
                                    break;
                                case "THU":
                                    if (!tvThurTime.getText().toString().trim().isEmpty() && !tvThurTime.getText().toString().equals(getActivity().getResources().getString(R.string.txt_close_semicolon))) {
                                        tvThurInvi.setVisibility(View.INVISIBLE);
                                        tvThurTimeInvi.setVisibility(View.VISIBLE);
                                        tvThurTimeInvi.setText(range);
                                    } else tvThurTime.setText(range);
                                    break;
                                case "FRI":
                                    if (!tvFriTime.getText().toString().trim().isEmpty() && !tvFriTime.getText().toString().equals(getActivity().getResources().getString(R.string.txt_close_semicolon))) {
                                        tvFriInvi.setVisibility(View.INVISIBLE);
                                        tvFriTimeInvi.setVisibility(View.VISIBLE);
                                        tvFriTimeInvi.setText(range);
                                    } else tvFriTime.setText(range);
                                    break;
                                case "SAT":
                                    if (!tvSatTime.getText().toString().trim().isEmpty() && !tvSatTime.getText().toString().equals(getActivity().getResources().getString(R.string.txt_close_semicolon))) {
                                        tvSatInvi.setVisibility(View.INVISIBLE);
                                        tvSatTimeInvi.setVisibility(View.VISIBLE);
                                        tvSatTimeInvi.setText(range);
                                    } else tvSatTime.setText(range);
                                    break;
                                case "SUN":
                                    if (!tvSunTime.getText().toString().trim().isEmpty() && !tvSunTime.getText().toString().equals(getActivity().getResources().getString(R.string.txt_close_semicolon))) {
                                        tvSunInvi.setVisibility(View.INVISIBLE);
                                        tvSunTimeInvi.setVisibility(View.VISIBLE);
                                        tvSunTimeInvi.setText(range);
                                    } else tvSunTime.setText(range);
                                    break;
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            PrefsUtils.logError(ex,new StringBuilder().append("showGroupCheckInDialog: "), TAG);
        }
        // A new dialog is built each time; if the old one is still showing nothing new is shown,
        // but the listener below is still set on the unshown layout.
        if (groupDialog != null) {
            if (!groupDialog.isShowing()) {
                groupDialog = builder.create();
                Objects.requireNonNull(groupDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                groupDialog.show();
            }
        } else {
            groupDialog = builder.create();
            Objects.requireNonNull(groupDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            groupDialog.show();
        }
        // Attached after show; the listener receives the fragment rather than the dialog.
        btnOk.setOnClickListener(new DismissDialogClickListener(this));


    }

    /**
     * Picks the first camera whose lens facing is not BACK and sizes the preview to the texture
     * view. If none matches, cameraId and previewSize keep their earlier values.
     */
    public final void selectCamera() {

        if (getActivity() != null) {
            CameraManager cameraManager = (CameraManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CAMERA_SERVICE);

            if (cameraManager != null) {

                try {

                    for (String curCamId : cameraManager.getCameraIdList()) {

                        CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(curCamId);

                        // A camera with no LENS_FACING value returns null here, and null is not
                        // equal to BACK, so that camera is also picked.
                        if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) {

                            // The preview size follows the texture view size
                            previewSize = new Size(textureView.getWidth(), textureView.getHeight());

                            // The loop returns at the first match, so the camera id list's order
                            // decides between several candidates.
                            cameraId = curCamId;
                            return;
                        }
                    }

                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the texture view matrix for the display rotation. In ROTATION_90 and ROTATION_270 the
     * buffer rectangle is centred on the view, fitted, scaled and turned; ROTATION_180 only turns
     * it half a circle; ROTATION_0 gets the identity matrix.
     */
    public final void configureTransform(int viewWidth, int viewHeight) {

        // Called before selectCamera has run, there is no size to map from, so the current
        // transform stays.
        if (textureView == null || previewSize == null) {
            return;
        }

        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped because the sideways sensor buffer is rotated a quarter
        // turn relative to the view.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {

            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

            // The larger ratio fills the view; for a 1080 by 1920 view with a matching preview
            // size both ratios are 1.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());

            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this turns by minus 90 and plus 90
            // degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);

        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }

        textureView.setTransform(matrix);

    }

    /**
     * Loads settings and session before the view exists, since onViewCreated and onResume use
     * homeActivity at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            scanSettings = VmsSettings.load(getActivity());
            // The host must be the home activity, or this cast throws.
            homeActivity = (VMSHomeActivity) getActivity();
            userSession = VmsSession.loadSession(getActivity());
            scanPreferences = AdminSettings.load(getActivity());

        }
    }

    /**
     * Builds the hardware-not-set-up dialog from the one-button alert layout; OK dismisses it and
     * pops the back stack.
     */
    public void showNoEntrySetupDialog(Context context){

        Dialog notEntrySetupDialog = new Dialog(context);
        if (notEntrySetupDialog.getWindow() != null) {
            notEntrySetupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageView dialogIcon = (ImageView) PrefsUtils.inflateView(notEntrySetupDialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView dialogMsg = notEntrySetupDialog.findViewById(R.id.tv_dialog_message);
        Button dialogButton = notEntrySetupDialog.findViewById(R.id.dialog_button);
        dialogIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1));
        dialogMsg.setText(context.getString(R.string.desc_toast_entrynotsetup));
        dialogButton.setText(context.getString(android.R.string.ok));

        dialogButton.setOnClickListener(v -> {

            notEntrySetupDialog.dismiss();
            // Popping the back stack leaves the scanner instead of reopening the camera.
            homeActivity.getSupportFragmentManager().popBackStack();

        });

        notEntrySetupDialog.show();

    }

    /**
     * Same layout and OK behaviour as showNoEntrySetupDialog, with the invalid-result text.
     */
    public void showInvalidResultDialog(Context context){

        Dialog invalidResultDialog = new Dialog(context);
        if (invalidResultDialog.getWindow() != null) {
            invalidResultDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageView dialogIcon = (ImageView) PrefsUtils.inflateView(invalidResultDialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView dialogMsg = invalidResultDialog.findViewById(R.id.tv_dialog_message);
        Button dialogButton = invalidResultDialog.findViewById(R.id.dialog_button);
        dialogIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1));
        dialogMsg.setText(context.getString(R.string.desc_result_invalid));
        dialogButton.setText(context.getString(android.R.string.ok));

        dialogButton.setOnClickListener(v -> {

            invalidResultDialog.dismiss();
            homeActivity.getSupportFragmentManager().popBackStack();

        });

        invalidResultDialog.show();

    }

    /**
     * Starts the lift activity as a USER with the service data under WS_LEVEL_DATA.
     */
    public final void startLiftActivity(String s_data) {
        Intent liftIntent = new Intent(getActivity(), VMSLiftActivity.class);
        liftIntent.putExtra("startActivityAs", "USER");
        liftIntent.putExtra("WS_LEVEL_DATA", s_data);
        // Request code 1 is the one onActivityResult checks before showing the lift result.
        startActivityForResult(liftIntent,1);
    }
}
