/*
 * Runs the administrator sign-in screen, which accepts either a typed username and password or a
 * face match, and opens the admin menu when sign-in succeeds. Every attempt first downloads a
 * version-info document with OkHttp and stores its min, max and obsolete codes in the
 * "system_preference" SharedPreferences. Only after that does it send an AES-encrypted JSON
 * request through the Retrofit ApiService, because checkVersionAllowed reads those stored codes.
 * When the "ischeckvaliduser" flag is set, checkValidUser3 replaces the login request and finishes
 * the activity on success. In offline mode, a good login either uploads queued "localTransaction"
 * entries on a one-second poll or sends a status log when the queue is empty.
 */
package admin.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.admin.menu.AdminFaceFragment;
import app.network.ApiService;
import app.network.ApiServiceFactory;
import app.network.ResultCallback;
import app.api.PayloadEncryptor;
import com.ixririx.qfmaster.utils.MyFirebaseMessagingService;
import app.alerts.CommonUtils;
import app.syvazo.IdentifyResult;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.object.StatusLog;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;



import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing FaceVerifyListener lets AdminFaceFragment hand its match result back through
 * onVerified. The fields are public so that the static helpers here and the listener classes,
 * which are all given this fragment, can read and change the views and state directly.
 */
public class AdminLoginFragment extends Fragment implements AdminFaceFragment.FaceVerifyListener {
    public EditText usernameInput, passwordInput;
    public Button loginButton;
    public TextView errorBar;
    public TextView titleText, loginInfoText, faceLoginButton;
    public SpinKitView progressBar;
    public SharedPreferences prefs;
    public KAlertDialog uploadDialog, successDialog, updatingDialog;
    public ImageView resetButton;

    /**
     * Written by checkVersionAllowed on every call and returned as its result. It starts each call
     * as true and becomes false only when the fixed value 50 is below the stored minimum code or
     * appears in the obsolete list.
     */
    public boolean loginAllowed;

    public int uploadIndex = 1;
    /**
     * Guards the one-second upload poll. While it is true, ticks skip starting another upload. A
     * tick sets it true just before encrypting an entry, and sets it back to false when the queue
     * preference is empty or its JSON cannot be parsed.
     */
    public boolean uploadInProgress = false;
    /**
     * Created in onCreate with no looper argument, so it posts to the thread that created the
     * fragment. The offline upload poll is scheduled on it, and removeCallbacksAndMessages(null)
     * on it cancels every pending tick.
     */
    public Handler handler;
    /**
     * Filled from "companyid" in the login response. isCompanyIDSame compares it with the local
     * database before the menu may open. It stays 0 until a login response is parsed.
     */
    public int companyId = 0;
    public int pendingCount = 0;
    /**
     * Both handles are assigned in onCreateView. onVerified, refreshLoginViews and the success
     * paths use them, so none of those may run before the view is created.
     */
    public DatabaseHelper databaseHelper;
    public SQLiteDatabase database;

    /**
     * Identity saved as "updateBy" after a successful login. For a password login it is the typed
     * username. For a face login it is the email looked up from the matched person id in
     * onVerified.
     */
    public String adminEmail = null;
    public int retryCount = 0;

    public AdminLoginFragment() {
        // Required empty public constructor.
    }

    /** The menu page opened after a successful login (the Access admin login returns its own). */
    public Fragment createMenuFragment() {
        // Both success paths call this: the success dialog's confirm button and the online branch
        // of the login response. They therefore always navigate to the same page.
        return new AdminMenuFragment();
    }

    /**
     * The fragment lifecycle calls this after onCreate has set prefs and onCreateView has opened
     * the database. refreshLoginViews needs both, so moving that call earlier would dereference
     * null fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Together these flags hide the status and navigation bars and lay the view out under
        // them. With the sticky immersive flag, a swipe shows the bars only briefly.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        view.setSystemUiVisibility(flags);

        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the system reports the fullscreen bit cleared, for example (visibility
                // & FLAG_FULLSCREEN) == 0, the same flags are applied again so the bars go back to
                // hidden.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    view.setSystemUiVisibility(flags);
                }
            }
        });

        loginButton = view.findViewById(R.id.btnLogin);  //Login Button
        usernameInput = view.findViewById(R.id.et_username);
        passwordInput = view.findViewById(R.id.et_password);
        progressBar = view.findViewById(R.id.pb_login);           //Progress Bar
        errorBar = view.findViewById(R.id.tv_errorbar);

        titleText = view.findViewById(R.id.tv_title);
        loginInfoText = view.findViewById(R.id.tvLoginInfo);
        faceLoginButton = view.findViewById(R.id.tvLoginFace);

        // Looked up on the host activity rather than this fragment's inflated view, so the button
        // belongs to the activity layout. refreshLoginViews changes its visibility.
        resetButton = requireActivity().findViewById(R.id.btn_reset);

        resetButton.setOnClickListener(click -> {
        });

        faceLoginButton.setOnClickListener(click -> {
            // Shown as a dialog through the child fragment manager under the tag "adminloginface".
            // Registering this fragment as verifyListener routes the match to onVerified.
            AdminFaceFragment faceFragment = new AdminFaceFragment();
            faceFragment.verifyListener = this;
            faceFragment.show(getChildFragmentManager(), "adminloginface");
        });

        loginButton.setOnClickListener(new LoginClickListener(this));
        passwordInput.addTextChangedListener(new ClearErrorTextWatcher(this));
        usernameInput.addTextChangedListener(new ResetErrorTextWatcher(this));

        // Runs before the dialogs below are built. In face mode it may call performClick on the
        // face button, so the face dialog can open as soon as the view appears.
        refreshLoginViews();

        uploadDialog = new KAlertDialog(requireContext(), KAlertDialog.PROGRESS_TYPE);
        uploadDialog.setTitleText(getResources().getString(R.string.label_uploading));

        // Shown only on the offline path after a login with nothing queued. It cannot be cancelled
        // by back or by an outside touch, so one of its two buttons must close it. Confirm
        // continues to the menu and cancel finishes the activity.
        successDialog = new KAlertDialog(requireContext(), KAlertDialog.SUCCESS_TYPE);
        successDialog.setCancelable(false);
        successDialog.showCancelButton(true);
        successDialog.setTitleText(requireActivity().getString(R.string.label_success));
        successDialog.setCancelText(requireActivity().getString(R.string.btnCancel));
        successDialog.setConfirmText(requireActivity().getString(R.string.ok));
        successDialog.setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(KAlertDialog sDialog) {
                // When the version is blocked, checkVersionAllowed has already restored the inputs
                // and may have shown its own update dialog. This dialog then stays open and
                // nothing else happens.
                if (checkVersionAllowed(AdminLoginFragment.this)) {
                    // The company returned by the server must match the one stored locally. On a
                    // mismatch the same dialog is turned into an error instead of opening a new
                    // one, and the inputs are unlocked again.
                    if (databaseHelper.isCompanyIDSame(database, companyId)) {
                        sDialog.dismissWithAnimation();

                        // Replaces the login page inside fragment_container and adds the
                        // transaction to the back stack, so pressing back returns to this login
                        // page. The four fade animations cover both entering and popping.
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        Fragment fragment = createMenuFragment();
                        fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                        fragmentTransaction.replace(R.id.fragment_container, fragment, null);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        loginButton.setEnabled(true);
                        passwordInput.setEnabled(true);
                        usernameInput.setEnabled(true);
                        passwordInput.setFocusableInTouchMode(true);
                        usernameInput.setFocusableInTouchMode(true);
                        faceLoginButton.setEnabled(true);

                        progressBar.setVisibility(View.GONE);
                        // Clearing FLAG_NOT_TOUCHABLE lets the window accept touches again in case
                        // it was blocked while the request ran. This is repeated on every failure
                        // exit in the class.
                        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        sDialog.setTitleText(requireActivity().getString(R.string.label_error))
                                .setContentText(requireActivity().getString(R.string.dialog_login_error_admin))
                                .changeAlertType(KAlertDialog.ERROR_TYPE);
                    }
                }
            }
        });
        // Cancelling the success dialog closes the whole host activity rather than only this page.
        successDialog.setCancelClickListener(new KAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(KAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                requireActivity().finish();
            }
        });


    }

    @Override
    public void onVerified(IdentifyResult result) {
        if (result != null) {
            Log.e(AdminLoginFragment.class.getSimpleName(), "Verified: " + result.personId);

            adminEmail = databaseHelper.getAdminEmail(database, Integer.parseInt(result.personId));

            if (adminEmail.equalsIgnoreCase("")) {
                KAlertDialog errorDialog = new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE);
                errorDialog.setTitleText(getString(R.string.label_error));
                errorDialog.setContentText(getString(R.string.label_accessdeny));
                errorDialog.show();
            } else {
                progressBar.setVisibility(View.VISIBLE);

                // Passing true makes the version callback call loginWithCredentials(adminEmail,
                // "", true), which sends the looked-up email with an empty password and flags the
                // request as a face scan.
                fetchAppVersion(true);
            }
        }
    }

    /**
     * The title is chosen in three steps. It starts with the access text. Check-valid-user mode
     * replaces it. Offline mode is tested last, so its title wins over both. For example, with
     * ischeckvaliduser and isOfflineModeEnable both true, the offline title shows while the face
     * button stays hidden and the reset button stays visible.
     */
    public void refreshLoginViews() {
        titleText.setText(R.string.desc_adminsetting_access);

        if (prefs.getBoolean("ischeckvaliduser", false)) {
            // The activity's back button is hidden so the user cannot leave while this check is
            // pending. Only finishing the activity or the reset button ends this mode.
            requireActivity().findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);

            titleText.setText(R.string.desc_adminsetting_checkvaliduser);
            loginInfoText.setText(CommonUtils.getMobileId(requireContext()) + " | Example App");
            loginInfoText.setVisibility(View.VISIBLE);
            faceLoginButton.setVisibility(View.INVISIBLE);

            // Reset btn Enable
            resetButton.setVisibility(View.VISIBLE);
            // bringToFront raises the reset button above the fragment container views that share
            // its parent, so it can still be tapped.
            resetButton.bringToFront();
        } else {
            if (prefs.getBoolean("isFaceActivate", false)) {
                // The face button is offered only when face login is enabled and an admin face is
                // stored. In that case performClick opens the face dialog straight away, without
                // waiting for a tap.
                if (databaseHelper.isAdminFaceExist(database)) {
                    faceLoginButton.setVisibility(View.VISIBLE);
                    faceLoginButton.performClick();
                } else {
                    faceLoginButton.setVisibility(View.INVISIBLE);
                }
            } else {
                faceLoginButton.setVisibility(View.INVISIBLE);
            }
        }

        if (prefs.getBoolean("isOfflineModeEnable", false)) {
            titleText.setText(R.string.desc_adminlogin_offlinemode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        prefs.edit().putString("admin_atFragment", "LOGIN").apply();

        // getInstance returns the shared helper. The writable database handle is kept in a field
        // for the lookups and company checks made later.
        databaseHelper = DatabaseHelper.getInstance(requireContext());
        database = databaseHelper.getWritableDatabase();

        // The progress dialog is set up without a cancel button and ignores touches outside it, so
        // only code can dismiss it.
        updatingDialog = new KAlertDialog(requireActivity(), KAlertDialog.PROGRESS_TYPE);
        updatingDialog.setTitleText(requireActivity().getString(R.string.label_updating));
        updatingDialog.setContentText(requireActivity().getString(R.string.dialog_downloadupdate));
        updatingDialog.showCancelButton(false);
        updatingDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.fragment_fragment_admin_login, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every preference key in this class lives in the private "system_preference" file. The
        // same file is read by the static helpers through fragment.prefs.
        prefs = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        handler = new Handler();
    }

    public final void loginWithCredentials(String username, String pass, boolean faceScan) {
        // Only a password login overwrites adminEmail. A face login keeps the email that
        // onVerified looked up, and the username argument is that same value.
        if (!faceScan) {
            adminEmail = username;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Username", username);
            jsonObject.put("Password", pass);
            jsonObject.put("MobileType", "2");
            jsonObject.put("MobileOS", Build.VERSION.RELEASE);
            jsonObject.put("MobileModel", Build.MODEL);
            jsonObject.put("MobileAppVer", "2.4.0");
            jsonObject.put("MobilePushID", MyFirebaseMessagingService.getFcmToken(requireContext()));
            jsonObject.put("MobileID", prefs.getString("mobileid", "null"));
            // Seconds since the epoch, using integer division that drops the millisecond part. For
            // example, 12345 ms becomes 12.
            jsonObject.put("iat", System.currentTimeMillis() / 1000L);
            jsonObject.put("IsFaceScan", faceScan);
        } catch (Exception ex) {
            Log.d("login_ta()_jsonObject_put_error", ex.toString());
        }

        String value = jsonObject.toString();
        // Encryption at the end of this method calls the callback synchronously, on the caller's
        // thread. onError shows a network error, while onSuccess sends the encrypted text to the
        // login endpoint.
        ResultCallback callback = new ResultCallback() {

            @Override
            public void onError(Exception e) {
                loginButton.setEnabled(true);
                passwordInput.setEnabled(true);
                usernameInput.setEnabled(true);
                passwordInput.setFocusableInTouchMode(true);
                usernameInput.setFocusableInTouchMode(true);
                faceLoginButton.setEnabled(true);

                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Log.d("LOGINERROR", e.toString());
                progressBar.setVisibility(View.GONE);

                KAlertDialog errorDialog = new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE);
                errorDialog.setTitleText(getResources().getString(R.string.label_error));
                errorDialog.setContentText(getResources().getString(R.string.dialog_network_error_message));
                errorDialog.show();
            }

            @Override
            public void onSuccess(String encrypted) {
                ApiService service = new ApiServiceFactory().createAuthService(requireContext());

                Log.e("aaad", encrypted);
                EncryptedData body = new EncryptedData(encrypted);

                // Retrofit on Android delivers these callbacks on the main thread, so the view
                // calls inside them need no thread switch.
                service.loginTa(body).enqueue(new retrofit2.Callback<ReturnValue>() {
                    @Override
                    public void onFailure(retrofit2.Call<ReturnValue> call, Throwable ex) {
                        loginButton.setEnabled(true);
                        passwordInput.setEnabled(true);
                        usernameInput.setEnabled(true);
                        passwordInput.setFocusableInTouchMode(true);
                        usernameInput.setFocusableInTouchMode(true);
                        faceLoginButton.setEnabled(true);

                        progressBar.setVisibility(View.GONE);
                        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        KAlertDialog errorDialog = new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE);
                        errorDialog.setTitleText(getResources().getString(R.string.label_error));
                        errorDialog.setContentText(getResources().getString(R.string.dialog_network_error_message));
                        errorDialog.setConfirmText(getResources().getString(R.string.ok));
                        errorDialog.show();
                    }

                    @SuppressLint("ResourceType")
                    @Override
                    public void onResponse(retrofit2.Call<ReturnValue> call, retrofit2.Response<ReturnValue> response) {
                        // Touch input is restored first, whatever the outcome, because every
                        // branch below either leaves the page or re-enables the form.
                        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        // An HTTP error status or an empty body both lead to the generic login
                        // error. Server-side rejections are handled separately, through the result
                        // code below.
                        if (!(response.isSuccessful() && response.body() != null)) {
                            loginButton.setEnabled(true);
                            passwordInput.setEnabled(true);
                            usernameInput.setEnabled(true);
                            passwordInput.setFocusableInTouchMode(true);
                            usernameInput.setFocusableInTouchMode(true);
                            faceLoginButton.setEnabled(true);

                            progressBar.setVisibility(View.GONE);
                            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                            KAlertDialog errorDialog = new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE);
                            errorDialog.setTitleText(getResources().getString(R.string.label_error));
                            errorDialog.setConfirmText(getResources().getString(R.string.ok));
                            errorDialog.setContentText(getResources().getString(R.string.error_login));
                            errorDialog.show();
                        } else {
                            // A code of 0 means the login was accepted. Any other code logs the
                            // code and message and shows the login error dialog.
                            if (response.body().getCode() == 0) {
                                Gson gson = new Gson();
                                Log.d("login_ta", "login response received");

                                // simpan updateBy kat sini
                                prefs.edit().putString("updateBy", adminEmail).apply();
                                Log.e("updateBy", "login - " + prefs.getString("updateBy", ""));

                                try {
                                    // returnValue is serialized back to JSON and then parsed as a
                                    // JsonObject to read its fields. If "token", "companyid" or
                                    // "datetime_user" is missing, get returns null. The resulting
                                    // exception is caught below, and the inputs are unlocked
                                    // without a dialog.
                                    JsonObject obj = gson.fromJson(
                                            gson.toJson(response.body().getReturnValue()),
                                            JsonObject.class
                                    );

                                    String token = obj.get("token").getAsString();
                                    companyId = obj.get("companyid").getAsInt();
                                    String datetime_user = obj.get("datetime_user").getAsString();

                                    // The stored token is what sendStatusLog later sends as its
                                    // authorization value.
                                    prefs.edit().putString("loginToken", token).apply();
                                    prefs.edit().putString("datetime_user", datetime_user).apply();

                                    Log.d("TOKEN", "token received");

                                    // In offline mode a successful login leads to one of two
                                    // outcomes. If transactions are queued, they are uploaded one
                                    // by one. If not, a status log is sent and offline mode is
                                    // switched off before the success dialog appears.
                                    if (prefs.getBoolean("isOfflineModeEnable", false)) {
                                        if (!prefs.getString("localTransaction", "").equalsIgnoreCase("")) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            // The count is taken once from the stored array. For
                                            // example, three queued entries with uploadIndex 1
                                            // produce "1" and "3" in the uploading message.
                                            JSONArray jsonArray = new JSONArray(prefs.getString("localTransaction", ""));
                                            pendingCount = jsonArray.length();

                                            uploadDialog.show();
                                            // The first tick runs after 1000 ms, and every tick
                                            // reposts itself with another 1000 ms delay. The poll
                                            // continues until the handler's callbacks are removed,
                                            // and ticks that find an upload in progress do nothing
                                            // but reschedule.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!uploadInProgress) {
                                                        uploadDialog.setContentText(
                                                                getString(R.string.dialog_uploading)
                                                                        .replace("@number@", Integer.toString(uploadIndex))
                                                                        .replace("@number2@", Integer.toString(pendingCount))
                                                        );

                                                        // The queue is read from the preference again on
                                                        // every tick, not from the array above. Each tick
                                                        // therefore acts on whatever the preference holds at
                                                        // that moment, and an empty value just clears the
                                                        // in-progress flag.
                                                        String clockinfo = prefs.getString("localTransaction", "");
                                                        if (clockinfo != null && !clockinfo.equals("")) {
                                                            uploadInProgress = true;

                                                            try {
                                                                JSONArray jsonArray = new JSONArray(clockinfo);
                                                                Log.e("Offline Mode Off", "pending tranction: " + jsonArray.length());

                                                                // Only the first queued entry is sent per tick. Its
                                                                // "TimeStamp" is overwritten with the current time
                                                                // in seconds before it is serialized.
                                                                jsonArray.getJSONObject(0).put("TimeStamp", System.currentTimeMillis() / 1000L);

                                                                Log.e("jsonObjectLength", jsonArray.getJSONObject(0).length() + "");

                                                                Log.e("postAllTransactionWhenOnline", jsonArray.getJSONObject(0).toString());
                                                                String value1 = jsonArray.getJSONObject(0).toString();

                                                                // The uploader receives the fragment and the whole
                                                                // array. The encryption result, or any exception it
                                                                // raises, is passed to the uploader's onSuccess or
                                                                // onError, in the same way the login request uses
                                                                // its callback.
                                                                OfflineTransactionUploader uploader = new OfflineTransactionUploader(AdminLoginFragment.this, jsonArray);
                                                                try {
                                                                    // This uses the same envelope as the login request:
                                                                    // a fresh random 16-byte IV, AES in CBC mode with
                                                                    // the zero-padding loop, and then the IV followed by
                                                                    // the ciphertext, Base64-encoded on one line.
                                                                    byte[] iv = new byte[16];
                                                                    new SecureRandom().nextBytes(iv);
                                                                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                                                                    cipher.init(Cipher.ENCRYPT_MODE,
                                                                            new SecretKeySpec(PayloadEncryptor.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                                                                            new IvParameterSpec(iv));
                                                                    // Zero-pad to the AES block size, the cipher adds no padding itself
                                                                    while (value1.getBytes().length % 16 != 0) {
                                                                        value1 = value1 + '\0';
                                                                    }
                                                                    byte[] cipherText = cipher.doFinal(value1.getBytes(StandardCharsets.UTF_8));
                                                                    byte[] combined = new byte[iv.length + cipherText.length];
                                                                    for (int i = 0; i < combined.length; i++) {
                                                                        combined[i] = i < iv.length ? iv[i] : cipherText[i - iv.length];
                                                                    }
                                                                    uploader.onSuccess(Base64.encodeToString(combined, Base64.NO_WRAP));
                                                                } catch (Exception e) {
                                                                    uploader.onError(e);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                                uploadInProgress = false;
                                                            }
                                                        } else {
                                                            uploadInProgress = false;
                                                        }
                                                    }

                                                    handler.postDelayed(this, 1000);
                                                }
                                            }, 1000);
                                        } else {
                                            // With nothing queued, a status log is sent with 0 as
                                            // its second argument and any pending poll ticks are
                                            // cancelled. The preference flags then leave offline
                                            // mode and set "resumeSyncService", so other code
                                            // reading them can resume syncing.
                                            sendStatusLog(AdminLoginFragment.this, 0);

                                            handler.removeCallbacksAndMessages(null);

                                            prefs.edit().putBoolean("singleSync", false).apply();
                                            prefs.edit().putBoolean("resumeSyncService", true).apply();
                                            prefs.edit().putBoolean("isOfflineModeEnable", false).apply();

                                            progressBar.setVisibility(View.INVISIBLE);
                                            successDialog.setContentText(requireActivity().getString(R.string.desc_no_offline_upload_complete));
                                            successDialog.show();

                                        }
                                    } else {
                                        // The online path runs the same version and company checks
                                        // as the success dialog. A newer-but-allowed version still
                                        // navigates, while its "new version" prompt is shown.
                                        if (checkVersionAllowed(AdminLoginFragment.this)) {
                                            if (databaseHelper.isCompanyIDSame(database, companyId)) {
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                Fragment fragment = createMenuFragment();
                                                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                                                fragmentTransaction.replace(R.id.fragment_container, fragment, null);
                                                fragmentTransaction.addToBackStack(null);
                                                fragmentTransaction.commit();
                                            } else {
                                                loginButton.setEnabled(true);
                                                passwordInput.setEnabled(true);
                                                usernameInput.setEnabled(true);
                                                passwordInput.setFocusableInTouchMode(true);
                                                usernameInput.setFocusableInTouchMode(true);
                                                faceLoginButton.setEnabled(true);

                                                progressBar.setVisibility(View.GONE);
                                                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                                KAlertDialog errorDialog = new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE);
                                                errorDialog.setTitleText(requireActivity().getString(R.string.label_error));
                                                errorDialog.setContentText(requireActivity().getString(R.string.dialog_login_error_admin));
                                                errorDialog.show();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception from reading the response, writing prefs, the
                                    // offline set-up or the navigation ends here. The form is
                                    // unlocked and the error is only logged, with no dialog.
                                    loginButton.setEnabled(true);
                                    passwordInput.setEnabled(true);
                                    usernameInput.setEnabled(true);
                                    passwordInput.setFocusableInTouchMode(true);
                                    usernameInput.setFocusableInTouchMode(true);
                                    faceLoginButton.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);
                                    Log.d("ERROR", e.toString());
                                    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                            } else {
                                loginButton.setEnabled(true);
                                passwordInput.setEnabled(true);
                                usernameInput.setEnabled(true);
                                passwordInput.setFocusableInTouchMode(true);
                                usernameInput.setFocusableInTouchMode(true);
                                faceLoginButton.setEnabled(true);

                                // Both the server's code and its message are logged before the
                                // generic dialog, because the dialog shows only the fixed
                                // error_login text.
                                Log.d("RESPONSEERROR: ", response.body().getCode() + "");
                                Log.d("RESPONSEERROR: ", response.body().getMessage());
                                progressBar.setVisibility(View.GONE);
                                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                KAlertDialog errorDialog = new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE);
                                errorDialog.setTitleText(getResources().getString(R.string.label_error));
                                errorDialog.setContentText(getResources().getString(R.string.error_login));
                                errorDialog.setConfirmText(getResources().getString(R.string.ok));
                                errorDialog.show();
                            }
                        }
                    }
                });
            }
        };

        try {
            // AES with NoPadding needs input in whole 16-byte blocks. For example, a 37-byte JSON
            // string gets 11 NUL characters added to reach 48 bytes, which is three blocks. The
            // key is the UTF-8 bytes of PayloadEncryptor.KEY, which must be 16, 24 or 32 bytes
            // long, or init throws and onError runs.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(PayloadEncryptor.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));
            // Zero-pad to the AES block size, the cipher adds no padding itself
            while (value.getBytes().length % 16 != 0) {
                value = value + '\0';
            }
            byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by the ciphertext. With 48 bytes of ciphertext,
            // combined holds 64 bytes. Index 15 takes iv[15] and index 16 takes cipherText[0].
            byte[] combined = new byte[iv.length + cipherText.length];
            for (int i = 0; i < combined.length; i++) {
                combined[i] = i < iv.length ? iv[i] : cipherText[i - iv.length];
            }
            // NO_WRAP keeps the Base64 text on a single line before it is wrapped in EncryptedData
            // for the request body.
            callback.onSuccess(Base64.encodeToString(combined, Base64.NO_WRAP));
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * If "islater" is true, every check is skipped and the method returns true without touching
     * the views. Otherwise the stored min and max codes are parsed as ints and compared with the
     * fixed value 50. For example, min 45, max 52 and obsolete ["48"] allows login but prompts
     * because 52 > 50, while min 51 blocks login.
     */
    public static boolean checkVersionAllowed(AdminLoginFragment fragment) {
        fragment.loginAllowed = true;

        if (!fragment.prefs.getBoolean("islater", false)) {
            String minVersionString = fragment.prefs.getString("minversioncode", "");
            int minVersionCode = Integer.parseInt(minVersionString);
            String maxVersionString = fragment.prefs.getString("maxversioncode", "");
            int maxVersionCode = Integer.parseInt(maxVersionString);

            // Passing this test only means 50 is at or above the minimum. The obsolete list is
            // still checked below, and it can still block login.
            if (50 >= minVersionCode) {
                // According Version Code >> Check OK

                // Check if Obsolete
                boolean isObsolete = false;
                JSONArray jsonArray;
                String[] obsoleteCodes = null;

                try {
                    // The stored obsolete value is a JSON array of strings. Each entry is parsed
                    // as an int and compared with 50. For example, ["49","50"] matches at index 1
                    // and blocks login.
                    jsonArray = new JSONArray(fragment.prefs.getString("obsoletecode", ""));
                    obsoleteCodes = new String[jsonArray.length()];

                    for (int i = 0; i < jsonArray.length(); i++) {
                        obsoleteCodes[i] = jsonArray.getString(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < obsoleteCodes.length; i++) {
                    if (50 == Integer.parseInt(obsoleteCodes[i])) {
                        isObsolete = true;
                        break;
                    }
                }

                if (!isObsolete) {
                    // NOT OBSOLETE >> LOGIN ALLOWED

                    // Check Max >> IF Max version above current version >> User prompt to update but User can pass to use the app
                    if (50 < maxVersionCode) {
                        fragment.progressBar.setVisibility(View.GONE);
                        fragment.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        fragment.loginButton.setEnabled(true);
                        fragment.passwordInput.setEnabled(true);
                        fragment.usernameInput.setEnabled(true);
                        fragment.passwordInput.setFocusableInTouchMode(true);
                        fragment.usernameInput.setFocusableInTouchMode(true);
                        fragment.faceLoginButton.setEnabled(true);

                        fragment.loginAllowed = true;

                        // In check-valid-user mode every version prompt is suppressed, but
                        // loginAllowed still carries the decision.
                        if (!fragment.prefs.getBoolean("ischeckvaliduser", false)) {
                            KAlertDialog kAlertDialog = new KAlertDialog(fragment.requireActivity(), KAlertDialog.WARNING_TYPE)
                                    .setTitleText(fragment.requireActivity().getString(R.string.label_newversion))
                                    .setContentText(fragment.requireActivity().getString(R.string.dialog_checknewversion))
                                    .setConfirmText(fragment.requireActivity().getString(R.string.ok))
                                    .setConfirmClickListener(new DismissOpenStoreClickListener(fragment))
                                    .setCancelText(fragment.requireActivity().getString(com.kinda.alert.R.string.dialog_cancel))
                                    .showCancelButton(true)
                                    .setCancelClickListener(new RemindLaterClickListener(fragment));
                            kAlertDialog.show();
                        }
                    }
                } else {
                    // LOGIN NOT ALLOWED >> PROMPT USER TO UPDATE
                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    fragment.loginButton.setEnabled(true);
                    fragment.passwordInput.setEnabled(true);
                    fragment.usernameInput.setEnabled(true);
                    fragment.passwordInput.setFocusableInTouchMode(true);
                    fragment.usernameInput.setFocusableInTouchMode(true);
                    fragment.faceLoginButton.setEnabled(true);

                    // An obsolete version blocks login. The prompt offers an update, and its
                    // cancel listener only dismisses the prompt, so the form stays on this page.
                    fragment.loginAllowed = false;

                    if (!fragment.prefs.getBoolean("ischeckvaliduser", false)) {
                        KAlertDialog kAlertDialog = new KAlertDialog(fragment.requireActivity(), KAlertDialog.WARNING_TYPE)
                                .setTitleText(fragment.requireActivity().getString(R.string.label_newversion))
                                .setContentText(fragment.requireActivity().getString(R.string.dialog_updateavailable))
                                .setConfirmClickListener(new DismissOpenStoreAltListener(fragment))
                                .setCancelClickListener(new DismissClickListener(fragment));
                        kAlertDialog.show();
                    }
                }
            } else {
                // NOT ALLOW >> According Version Code is older than min >> PROMPT USER TO UPDATE
                fragment.progressBar.setVisibility(View.GONE);
                fragment.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                fragment.loginButton.setEnabled(true);
                fragment.passwordInput.setEnabled(true);
                fragment.usernameInput.setEnabled(true);
                fragment.passwordInput.setFocusableInTouchMode(true);
                fragment.usernameInput.setFocusableInTouchMode(true);
                fragment.faceLoginButton.setEnabled(true);

                // Being below the minimum is the strictest outcome. The update prompt has only a
                // confirm action and cannot be cancelled.
                fragment.loginAllowed = false;

                if (!fragment.prefs.getBoolean("ischeckvaliduser", false)) {
                    KAlertDialog kAlertDialog = new KAlertDialog(fragment.requireActivity(), KAlertDialog.WARNING_TYPE);
                    kAlertDialog.setTitleText(fragment.requireActivity().getString(R.string.label_newversion));
                    kAlertDialog.setContentText(fragment.requireActivity().getString(R.string.dialog_updateavailable));
                    kAlertDialog.setConfirmClickListener(new OpenStoreClickListener(fragment));
                    kAlertDialog.setCancelable(false);
                    kAlertDialog.show();
                }

            }
        }

        return fragment.loginAllowed;
    }

    /**
     * This is the entry point for every login attempt. It locks the form, hides the keyboard, and
     * either reports being offline or requests the version file. The continuation runs in
     * AppVersionCallback after the request completes.
     */
    public final void fetchAppVersion(boolean faceScan) {
        loginButton.setEnabled(false);
        passwordInput.setEnabled(false);
        usernameInput.setEnabled(false);
        // setFocusable(false) here is undone on every exit path by setFocusableInTouchMode(true),
        // which also makes the view focusable again.
        passwordInput.setFocusable(false);
        usernameInput.setFocusable(false);

        try {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(requireActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // Ignored when no view has focus
        }

        // With no validated network, the form is unlocked and an offline dialog is shown. No
        // request is made, so the version codes in prefs are not updated.
        if (!CommonUtils.isNetworkValidated(requireActivity())) {
            try {
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loginButton.setEnabled(true);
                passwordInput.setEnabled(true);
                usernameInput.setEnabled(true);
                passwordInput.setFocusableInTouchMode(true);
                usernameInput.setFocusableInTouchMode(true);
                faceLoginButton.setEnabled(true);

                KAlertDialog siDialog3 = new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE);
                siDialog3.setTitleText(getResources().getString(R.string.label_offline));
                siDialog3.setContentText(getResources().getString(R.string.dialog_network_error_message));
                siDialog3.setConfirmText(getResources().getString(R.string.ok));
                siDialog3.show();

                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.d("EXCEPTION", e.toString());
            }
        } else {
            String url = "https://static.example/AppVersion/applications_info_app.txt";

            // The live-server switch chooses which of the two document locations is fetched.
            // Either URL is passed through CommonUtils.fileUrl before the request is built.
            if (CommonUtils.isLiveServerEnabled())
                url = "https://files.example/AppVersion/applications_info_app.txt";

            OkHttpClient getAppVersion = new OkHttpClient();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(CommonUtils.fileUrl(url));

            Call call = getAppVersion.newCall(requestBuilder.build());
            // OkHttp runs enqueued calls on its own worker threads, so the callback must not touch
            // views directly.
            call.enqueue(new AppVersionCallback(this, faceScan));
        }
    }

    /**
     * Because OkHttp calls back on a worker thread, every view change here goes through
     * runOnUiThread or a main-looper Handler. The flag records whether the attempt came from a
     * face match, so the right login call is made afterwards.
     */
    public static class AppVersionCallback implements Callback {
        private final AdminLoginFragment fragment;
        private final boolean isFaceScan;

        public AppVersionCallback(AdminLoginFragment fragment, boolean faceScan) {
            this.fragment = fragment;
            this.isFaceScan = faceScan;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // A network failure only unlocks the form and hides the spinner. No dialog is shown,
            // and the login request is never sent.
            fragment.requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.loginButton.setEnabled(true);
                    fragment.passwordInput.setEnabled(true);
                    fragment.usernameInput.setEnabled(true);
                    fragment.passwordInput.setFocusableInTouchMode(true);
                    fragment.usernameInput.setFocusableInTouchMode(true);
                    fragment.faceLoginButton.setEnabled(true);

                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
            Log.e("Login Version Control", "GetAppVersion onFailure: " + e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                if (response.body() != null) {

                    // response.body().string() reads the whole body once. The obsolete codes are
                    // stored on every response, as the raw string form of the
                    // "android_obsolete_code" value.
                    JSONObject getAppVersionJson = new JSONObject(response.body().string());
                    fragment.prefs.edit().putString("obsoletecode", getAppVersionJson.get("android_obsolete_code").toString()).apply();

                    // The max and min codes are written only when they are missing or have
                    // changed. Any change also resets "islater" to false. For example, a stored
                    // max of "52" followed by a server value of "53" saves "53" and turns the
                    // version check back on.
                    if (fragment.prefs.contains("maxversioncode")) {
                        if (!fragment.prefs.getString("maxversioncode", "").equals(getAppVersionJson.getString("android_max_code"))) {
                            fragment.prefs.edit().putString("maxversioncode", getAppVersionJson.getString("android_max_code")).apply();
                            fragment.prefs.edit().putBoolean("islater", false).apply();
                        }
                    } else {
                        fragment.prefs.edit().putString("maxversioncode", getAppVersionJson.getString("android_max_code")).apply();
                        fragment.prefs.edit().putBoolean("islater", false).apply();
                    }

                    if (fragment.prefs.contains("minversioncode")) {
                        if (!fragment.prefs.getString("minversioncode", "").equals(getAppVersionJson.getString("android_min_code"))) {
                            fragment.prefs.edit().putString("minversioncode", getAppVersionJson.getString("android_min_code")).apply();
                            fragment.prefs.edit().putBoolean("islater", false).apply();
                        }
                    } else {
                        fragment.prefs.edit().putString("minversioncode", getAppVersionJson.getString("android_min_code")).apply();
                        fragment.prefs.edit().putBoolean("islater", false).apply();
                    }

                    // The continuation is posted to the main thread because it reads the EditText
                    // fields and starts the encrypted request. Check-valid-user mode goes to
                    // checkValidUser3, and otherwise login runs with the face or typed
                    // credentials.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.prefs.getBoolean("ischeckvaliduser", false)) {
                                fragment.checkValidUser3();
                            } else {
                                if (isFaceScan) {
                                    Log.e("email", fragment.adminEmail);
                                    fragment.loginWithCredentials(fragment.adminEmail, "", isFaceScan);
                                } else {
                                    String username = fragment.usernameInput.getText().toString();
                                    // The typed password is passed through
                                    // CommonUtils.md5HexString before loginWithCredentials
                                    // receives it. Face logins send an empty string instead.
                                    String password = CommonUtils.md5HexString(fragment.passwordInput.getText().toString());
                                    fragment.loginWithCredentials(username, password, isFaceScan);
                                }
                            }
                        }
                    });
                } else {
                    // An empty response body unlocks the form without a dialog, and no login
                    // request follows.
                    fragment.requireActivity().runOnUiThread(() -> {
                    fragment.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    fragment.loginButton.setEnabled(true);
                    fragment.passwordInput.setEnabled(true);
                    fragment.usernameInput.setEnabled(true);
                    fragment.passwordInput.setFocusableInTouchMode(true);
                    fragment.usernameInput.setFocusableInTouchMode(true);
                    fragment.faceLoginButton.setEnabled(true);
                    fragment.progressBar.setVisibility(View.GONE);
                    });
                }
            } catch (JSONException e) {
                // Malformed JSON, or a missing "android_max_code" or "android_min_code", also
                // unlocks the form silently. Any prefs written before the failure remain stored.
                fragment.requireActivity().runOnUiThread(() -> {
                fragment.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                fragment.loginButton.setEnabled(true);
                fragment.passwordInput.setEnabled(true);
                fragment.usernameInput.setEnabled(true);
                fragment.passwordInput.setFocusableInTouchMode(true);
                fragment.usernameInput.setFocusableInTouchMode(true);
                fragment.faceLoginButton.setEnabled(true);
                fragment.progressBar.setVisibility(View.GONE);
                });
                Log.d("GetAPPVersion", e.getMessage());
            }
        }
    }

    /**
     * This sends the typed username, the md5HexString of the password, the mobile id and the time
     * in seconds, using the same encrypted envelope as the login request. Its "MobileID" default
     * is an empty string, whereas the login request falls back to the text "null".
     */
    public final void checkValidUser3() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Username", usernameInput.getText().toString());
            jsonObject.put("Password", CommonUtils.md5HexString(passwordInput.getText().toString()));
            jsonObject.put("MobileID", prefs.getString("mobileid", ""));
            jsonObject.put("TimeStamp", System.currentTimeMillis() / 1000L);
        } catch (Exception e) {
            // If building the JSON fails, the form is unlocked here, but the method carries on and
            // still sends whatever fields were added.
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loginButton.setEnabled(true);
            passwordInput.setEnabled(true);
            usernameInput.setEnabled(true);
            passwordInput.setFocusableInTouchMode(true);
            usernameInput.setFocusableInTouchMode(true);
            faceLoginButton.setEnabled(true);

            progressBar.setVisibility(View.GONE);
            Log.d("checkValidUser()_jsonObject_put_error", e.toString());
        }

        Log.d("checkValidUser()_jsonObject", "Username: " + jsonObject.optString("Username"));
        String value = jsonObject.toString();

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onError(Exception e) {
                loginButton.setEnabled(true);
                passwordInput.setEnabled(true);
                usernameInput.setEnabled(true);
                passwordInput.setFocusableInTouchMode(true);
                usernameInput.setFocusableInTouchMode(true);
                faceLoginButton.setEnabled(true);

                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Log.d("UPDATELOGINERROR", e.toString());
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String encrypted) {
                // Touch input is restored before the request is even queued. The button and fields
                // stay disabled until a result arrives.
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Log.d("checkValidUser_encrytedJSON", encrypted);

                ApiService service = new ApiServiceFactory().createAuthService(requireContext());
                EncryptedData encData = new EncryptedData(encrypted);

                service.checkValidUser(encData).enqueue(new retrofit2.Callback<ReturnValue>() {
                    @Override
                    public void onFailure(retrofit2.Call<ReturnValue> call, Throwable throwable) {
                        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        progressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        passwordInput.setEnabled(true);
                        usernameInput.setEnabled(true);
                        passwordInput.setFocusableInTouchMode(true);
                        usernameInput.setFocusableInTouchMode(true);
                        faceLoginButton.setEnabled(true);

                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        // The error dialog is posted to the main looper, so it is created on the
                        // UI thread whichever thread runs this callback.
                        mainHandler.post(() -> {
                            KAlertDialog errorDialog = new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE);
                            errorDialog.setTitleText(getResources().getString(R.string.label_error));
                            errorDialog.setConfirmText(getResources().getString(R.string.ok));
                            errorDialog.setContentText(getResources().getString(R.string.error_login));
                            errorDialog.show();
                        });
                    }

                    @SuppressLint("ResourceType")
                    @Override
                    public void onResponse(retrofit2.Call<ReturnValue> call, retrofit2.Response<ReturnValue> response) {
                        // Success requires only a 2xx status with a body. A missing "loginKey"
                        // throws inside the try, and that case falls through to the error dialog
                        // at the end.
                        if (response.isSuccessful() && response.body() != null) {
                            try {
                                Gson gson = new Gson();
                                String resultReturnValue = gson.toJson(response.body().getReturnValue());

                                JsonObject obj = gson.fromJson(resultReturnValue, JsonObject.class);
                                String loginKey = obj.get("loginKey").getAsString();

                                // The key is stored and the check-valid-user flag is cleared
                                // before the broadcast. That way, anything receiving INIT_FRAGMENT
                                // through the local broadcast manager already sees the new state.
                                prefs.edit().putString("loginKey", loginKey).apply();
                                prefs.edit().putBoolean("ischeckvaliduser", false).apply();

                                Intent intent = new Intent();
                                intent.setAction("com.ixririx.qfmaster.INIT_FRAGMENT");
                                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);

                                requireActivity().finish();
                                // Returning here is required. Without it, the error dialog posted
                                // at the end of onResponse would appear as the activity finishes.
                                return;
                            } catch (Exception ex) {
                                loginButton.setEnabled(true);
                                passwordInput.setEnabled(true);
                                usernameInput.setEnabled(true);
                                passwordInput.setFocusableInTouchMode(true);
                                usernameInput.setFocusableInTouchMode(true);
                                faceLoginButton.setEnabled(true);

                                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                progressBar.setVisibility(View.GONE);
                                Log.d("checkValidUser_error", ex.getMessage());
                            }
                        } else {
                            loginButton.setEnabled(true);
                            passwordInput.setEnabled(true);
                            usernameInput.setEnabled(true);
                            passwordInput.setFocusableInTouchMode(true);
                            usernameInput.setFocusableInTouchMode(true);
                            faceLoginButton.setEnabled(true);

                            progressBar.setVisibility(View.GONE);
                            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }

                        // Both a failed parse and an unsuccessful response reach this point, so
                        // each shows the same error_login dialog after the form has been unlocked.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> {
                            KAlertDialog errorDialog = new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE);
                            errorDialog.setTitleText(getResources().getString(R.string.label_error));
                            errorDialog.setConfirmText(getResources().getString(R.string.ok));
                            errorDialog.setContentText(getResources().getString(R.string.error_login));
                            errorDialog.show();
                        });
                    }
                });
            }
        };

        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(PayloadEncryptor.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv));
            // Zero-pad to the AES block size, the cipher adds no padding itself
            while (value.getBytes().length % 16 != 0) {
                value = value + '\0';
            }
            byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] combined = new byte[iv.length + cipherText.length];
            for (int i = 0; i < combined.length; i++) {
                combined[i] = i < iv.length ? iv[i] : cipherText[i - iv.length];
            }
            callback.onSuccess(Base64.encodeToString(combined, Base64.NO_WRAP));
        } catch (Exception e) {
            callback.onError(e);
        }
    }


    /**
     * The log records the mobile id, the value 1, the given offline value, the local time
     * formatted as "yyyy-MM-dd HH:mm:ss" and the stored "updateBy". It is sent through the public
     * service with the saved login token as authorization, which is null if no login has stored
     * one. OfflineModeUpdateCallback handles the reply.
     */
    public static void sendStatusLog(AdminLoginFragment adminLoginFragment, int offlineintent) {
        String authorization = adminLoginFragment.prefs.getString("loginToken", null);
        ApiService service = new ApiServiceFactory().createPublicService(adminLoginFragment.requireContext());

        Log.e("LoginFrag-updateBy", adminLoginFragment.prefs.getString("updateBy", ""));
        String mobileID = CommonUtils.getMobileId(adminLoginFragment.requireContext());
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Calendar.getInstance uses the device's default time zone, so the timestamp is local time
        // with a 24-hour hour field and no zone marker.
        String createdDate = simpleDateFormat.format(calendar.getTime());

        String updateBy = adminLoginFragment.prefs.getString("updateBy", "");

        StatusLog statusLog = new StatusLog(mobileID, 1, offlineintent, createdDate, updateBy);
        service.insertStatusLog(statusLog, authorization)
                .enqueue(new OfflineModeUpdateCallback(adminLoginFragment, offlineintent));
    }
}
