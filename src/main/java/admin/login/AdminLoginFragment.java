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
import app.alerts.CommonUtils;
import app.syvazo.IdentifyResult;

import b.k.d.l0;
import b.p.a.a_2;

import com.github.ybq.android.spinkit.SpinKitView;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.object.StatusLog;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;

import d.e.c.r;

import h.b0;
import h.c0;
import h.e_2;
import h.f0;
import h.f_2;
import h.z;

import j.b_2;
import j.d_2;
import j.n;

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

public class AdminLoginFragment extends Fragment implements AdminFaceFragment.FaceVerifyListener {
    public EditText usernameInput, passwordInput;
    public Button loginButton;
    public TextView errorBar;
    public TextView titleText, loginInfoText, faceLoginButton;
    public SpinKitView progressBar;
    public SharedPreferences prefs;
    public KAlertDialog uploadDialog, successDialog, updatingDialog;
    public ImageView resetButton;

    public boolean loginAllowed;

    public int uploadIndex = 1;
    public boolean uploadInProgress = false;
    public Handler handler;
    public int companyId = 0;
    public int pendingCount = 0;
    public DatabaseHelper databaseHelper;
    public SQLiteDatabase database;

    public String adminEmail = null;
    public int retryCount = 0;

    public AdminLoginFragment() {
        // Required empty public constructor.
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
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

        resetButton = h().findViewById(R.id.btn_reset);

        resetButton.setOnClickListener(click -> {
        });

        faceLoginButton.setOnClickListener(click -> {
            AdminFaceFragment faceFragment = new AdminFaceFragment();
            faceFragment.faceVerifyListener = this;
            faceFragment.a(n(), "adminloginface");
        });

        loginButton.setOnClickListener(new LoginClickListener(this));
        passwordInput.addTextChangedListener(new ClearErrorTextWatcher(this));
        usernameInput.addTextChangedListener(new ResetErrorTextWatcher(this));

        refreshLoginViews();

        uploadDialog = new KAlertDialog(o(), KAlertDialog.PROGRESS_TYPE);
        uploadDialog.setTitleText(J().getString(R.string.label_uploading));

        successDialog = new KAlertDialog(o(), KAlertDialog.SUCCESS_TYPE);
        successDialog.setCancelable(false);
        successDialog.showCancelButton(true);
        successDialog.setTitleText(h().getString(R.string.label_success));
        successDialog.setCancelText(h().getString(R.string.btnCancel));
        successDialog.setConfirmText(h().getString(R.string.ok));
        successDialog.setConfirmClickListener(new KAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(KAlertDialog sDialog) {
                if (checkVersionAllowed(AdminLoginFragment.this)) {
                    if (databaseHelper.isCompanyIDSame(database, companyId)) {
                        sDialog.dismissWithAnimation();

                        l0 fragmentTransaction = w().a();
                        AdminMenuFragment fragment = new AdminMenuFragment();
                        fragmentTransaction.a(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                        fragmentTransaction.a(R.id.fragment_container, fragment, null);
                        fragmentTransaction.a((String) null);
                        fragmentTransaction.b();
                    } else {
                        loginButton.setEnabled(true);
                        passwordInput.setEnabled(true);
                        usernameInput.setEnabled(true);
                        passwordInput.setFocusableInTouchMode(true);
                        usernameInput.setFocusableInTouchMode(true);
                        faceLoginButton.setEnabled(true);

                        progressBar.setVisibility(View.GONE);
                        h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        sDialog.setTitleText(h().getString(R.string.label_error))
                                .setContentText(h().getString(R.string.dialog_login_error_admin))
                                .changeAlertType(KAlertDialog.ERROR_TYPE);
                    }
                }
            }
        });
        successDialog.setCancelClickListener(new KAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(KAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismissWithAnimation();
                h().finish();
            }
        });


    }

    @Override
    public void onVerified(IdentifyResult result) {
        if (result != null) {
            Log.e(AdminLoginFragment.class.getSimpleName(), "Verified: " + result.personId);

            adminEmail = databaseHelper.getAdminEmail(database, Integer.parseInt(result.personId));

            if (adminEmail.equalsIgnoreCase("")) {
                KAlertDialog errorDialog = new KAlertDialog(o(), KAlertDialog.ERROR_TYPE);
                errorDialog.setTitleText(c(R.string.label_error));
                errorDialog.setContentText(c(R.string.label_accessdeny));
                errorDialog.show();
            } else {
                progressBar.setVisibility(View.VISIBLE);

                fetchAppVersion(true);
            }
        }
    }

    public void refreshLoginViews() {
        titleText.setText(R.string.desc_adminsetting_access);

        if (prefs.getBoolean("ischeckvaliduser", false)) {
            TAAdminActivity adminActivity = (TAAdminActivity) h();
            adminActivity.btnBack.setVisibility(View.INVISIBLE);

            titleText.setText(R.string.desc_adminsetting_checkvaliduser);
            loginInfoText.setText(CommonUtils.getMobileId(o()) + " | Example App");
            loginInfoText.setVisibility(View.VISIBLE);
            faceLoginButton.setVisibility(View.INVISIBLE);

            // Reset btn Enable
            resetButton.setVisibility(View.VISIBLE);
            resetButton.bringToFront();
        } else {
            if (prefs.getBoolean("isFaceActivate", false)) {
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

        databaseHelper = DatabaseHelper.getInstance(o());
        database = databaseHelper.getWritableDatabase();

        updatingDialog = new KAlertDialog(h(), KAlertDialog.PROGRESS_TYPE);
        updatingDialog.setTitleText(h().getString(R.string.label_updating));
        updatingDialog.setContentText(h().getString(R.string.dialog_downloadupdate));
        updatingDialog.showCancelButton(false);
        updatingDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.fragment_fragment_admin_login, container, false);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        prefs = h().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        handler = new Handler();
    }

    public final void loginWithCredentials(String username, String pass, boolean faceScan) {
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
            jsonObject.put("MobilePushID", prefs.getString("FCMtoken", "null"));
            jsonObject.put("MobileID", prefs.getString("mobileid", "null"));
            jsonObject.put("iat", System.currentTimeMillis() / 1000L);
            jsonObject.put("IsFaceScan", faceScan);
        } catch (Exception ex) {
            Log.d("login_ta()_jsonObject_put_error", ex.toString());
        }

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

                h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Log.d("LOGINERROR", e.toString());
                progressBar.setVisibility(View.GONE);

                KAlertDialog errorDialog = new KAlertDialog(o(), KAlertDialog.ERROR_TYPE);
                errorDialog.setTitleText(J().getString(R.string.label_error));
                errorDialog.setContentText(J().getString(R.string.dialog_network_error_message));
                errorDialog.show();
            }

            @Override
            public void onSuccess(String encrypted) {
                ApiService service = new ApiServiceFactory().createAuthService(o());

                Log.e("aaad", encrypted);
                EncryptedData body = new EncryptedData(encrypted);

                service.loginTa(body).a(new d_2<ReturnValue>() {
                    @Override
                    public void a(b_2<ReturnValue> call, Throwable ex) {
                        loginButton.setEnabled(true);
                        passwordInput.setEnabled(true);
                        usernameInput.setEnabled(true);
                        passwordInput.setFocusableInTouchMode(true);
                        usernameInput.setFocusableInTouchMode(true);
                        faceLoginButton.setEnabled(true);

                        progressBar.setVisibility(View.GONE);
                        h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        KAlertDialog errorDialog = new KAlertDialog(o(), KAlertDialog.ERROR_TYPE);
                        errorDialog.setTitleText(J().getString(R.string.label_error));
                        errorDialog.setContentText(J().getString(R.string.dialog_network_error_message));
                        errorDialog.setConfirmText(J().getString(R.string.ok));
                        errorDialog.show();
                    }

                    @SuppressLint("ResourceType")
                    @Override
                    public void a(b_2<ReturnValue> call, n<ReturnValue> response) {
                        h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        if (!(response.b() && response.b != null)) {
                            loginButton.setEnabled(true);
                            passwordInput.setEnabled(true);
                            usernameInput.setEnabled(true);
                            passwordInput.setFocusableInTouchMode(true);
                            usernameInput.setFocusableInTouchMode(true);
                            faceLoginButton.setEnabled(true);

                            progressBar.setVisibility(View.GONE);
                            h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                            KAlertDialog errorDialog = new KAlertDialog(o(), KAlertDialog.ERROR_TYPE);
                            errorDialog.setTitleText(J().getString(R.string.label_error));
                            errorDialog.setConfirmText(J().getString(R.string.ok));
                            errorDialog.setContentText(J().getString(R.string.error_login));
                            errorDialog.show();
                        } else {
                            if (response.b.getCode() == 0) {
                                d.e.c.e_2 gson = new d.e.c.e_2();
                                Log.d("login_ta", "login response received");

                                // simpan updateBy kat sini
                                prefs.edit().putString("updateBy", adminEmail).apply();
                                Log.e("updateBy", "login - " + prefs.getString("updateBy", ""));

                                try {
                                    r obj = gson.a(
                                            gson.a(response.b.getReturnValue()),
                                            r.class
                                    );

                                    String token = obj.a("token").j();
                                    companyId = obj.a("companyid").f();
                                    String datetime_user = obj.a("datetime_user").j();

                                    prefs.edit().putString("loginToken", token).apply();
                                    prefs.edit().putString("datetime_user", datetime_user).apply();

                                    Log.d("TOKEN", "token received");

                                    if (prefs.getBoolean("isOfflineModeEnable", false)) {
                                        if (!prefs.getString("localTransaction", "").equalsIgnoreCase("")) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            JSONArray jsonArray = new JSONArray(prefs.getString("localTransaction", ""));
                                            pendingCount = jsonArray.length();

                                            uploadDialog.show();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!uploadInProgress) {
                                                        uploadDialog.setContentText(
                                                                c(R.string.dialog_uploading)
                                                                        .replace("@number@", Integer.toString(uploadIndex))
                                                                        .replace("@number2@", Integer.toString(pendingCount))
                                                        );

                                                        String clockinfo = prefs.getString("localTransaction", "");
                                                        if (clockinfo != null && !clockinfo.equals("")) {
                                                            uploadInProgress = true;

                                                            try {
                                                                JSONArray jsonArray = new JSONArray(clockinfo);
                                                                Log.e("Offline Mode Off", "pending tranction: " + jsonArray.length());

                                                                jsonArray.getJSONObject(0).put("TimeStamp", System.currentTimeMillis() / 1000L);

                                                                Log.e("jsonObjectLength", jsonArray.getJSONObject(0).length() + "");

                                                                Log.e("postAllTransactionWhenOnline", jsonArray.getJSONObject(0).toString());
                                                                String value1 = jsonArray.getJSONObject(0).toString();

                                                                OfflineTransactionUploader uploader = new OfflineTransactionUploader(AdminLoginFragment.this, jsonArray);
                                                                try {
                                                                    byte[] iv = new byte[16];
                                                                    new SecureRandom().nextBytes(iv);
                                                                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                                                                    cipher.init(Cipher.ENCRYPT_MODE,
                                                                            new SecretKeySpec("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), "AES"),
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
                                            sendStatusLog(AdminLoginFragment.this, 0);

                                            handler.removeCallbacksAndMessages(null);

                                            prefs.edit().putBoolean("singleSync", false).apply();
                                            prefs.edit().putBoolean("resumeSyncService", true).apply();
                                            prefs.edit().putBoolean("isOfflineModeEnable", false).apply();

                                            progressBar.setVisibility(View.INVISIBLE);
                                            successDialog.setContentText(h().getString(R.string.desc_no_offline_upload_complete));
                                            successDialog.show();

                                        }
                                    } else {
                                        if (checkVersionAllowed(AdminLoginFragment.this)) {
                                            if (databaseHelper.isCompanyIDSame(database, companyId)) {
                                                l0 fragmentTransaction = w().a();
                                                AdminMenuFragment fragment = new AdminMenuFragment();
                                                fragmentTransaction.a(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                                                fragmentTransaction.a(R.id.fragment_container, fragment, null);
                                                fragmentTransaction.a((String) null);
                                                fragmentTransaction.b();
                                            } else {
                                                loginButton.setEnabled(true);
                                                passwordInput.setEnabled(true);
                                                usernameInput.setEnabled(true);
                                                passwordInput.setFocusableInTouchMode(true);
                                                usernameInput.setFocusableInTouchMode(true);
                                                faceLoginButton.setEnabled(true);

                                                progressBar.setVisibility(View.GONE);
                                                h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                                KAlertDialog errorDialog = new KAlertDialog(o(), KAlertDialog.ERROR_TYPE);
                                                errorDialog.setTitleText(h().getString(R.string.label_error));
                                                errorDialog.setContentText(h().getString(R.string.dialog_login_error_admin));
                                                errorDialog.show();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    loginButton.setEnabled(true);
                                    passwordInput.setEnabled(true);
                                    usernameInput.setEnabled(true);
                                    passwordInput.setFocusableInTouchMode(true);
                                    usernameInput.setFocusableInTouchMode(true);
                                    faceLoginButton.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);
                                    Log.d("ERROR", e.toString());
                                    h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                            } else {
                                loginButton.setEnabled(true);
                                passwordInput.setEnabled(true);
                                usernameInput.setEnabled(true);
                                passwordInput.setFocusableInTouchMode(true);
                                usernameInput.setFocusableInTouchMode(true);
                                faceLoginButton.setEnabled(true);

                                Log.d("RESPONSEERROR: ", response.b.getCode() + "");
                                Log.d("RESPONSEERROR: ", response.b.getMessage());
                                progressBar.setVisibility(View.GONE);
                                h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                KAlertDialog errorDialog = new KAlertDialog(o(), KAlertDialog.ERROR_TYPE);
                                errorDialog.setTitleText(J().getString(R.string.label_error));
                                errorDialog.setContentText(J().getString(R.string.error_login));
                                errorDialog.setConfirmText(J().getString(R.string.ok));
                                errorDialog.show();
                            }
                        }
                    }
                });
            }
        };

        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), "AES"),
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

    public static boolean checkVersionAllowed(AdminLoginFragment fragment) {
        fragment.loginAllowed = true;

        if (!fragment.prefs.getBoolean("islater", false)) {
            String minVersionString = fragment.prefs.getString("minversioncode", "");
            int minVersionCode = Integer.parseInt(minVersionString);
            String maxVersionString = fragment.prefs.getString("maxversioncode", "");
            int maxVersionCode = Integer.parseInt(maxVersionString);

            if (50 >= minVersionCode) {
                // According Version Code >> Check OK

                // Check if Obsolete
                boolean isObsolete = false;
                JSONArray jsonArray;
                String[] obsoleteCodes = null;

                try {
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
                        fragment.h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        fragment.loginButton.setEnabled(true);
                        fragment.passwordInput.setEnabled(true);
                        fragment.usernameInput.setEnabled(true);
                        fragment.passwordInput.setFocusableInTouchMode(true);
                        fragment.usernameInput.setFocusableInTouchMode(true);
                        fragment.faceLoginButton.setEnabled(true);

                        fragment.loginAllowed = true;

                        if (!fragment.prefs.getBoolean("ischeckvaliduser", false)) {
                            KAlertDialog kAlertDialog = new KAlertDialog(fragment.h(), KAlertDialog.WARNING_TYPE)
                                    .setTitleText(fragment.h().getString(R.string.label_newversion))
                                    .setContentText(fragment.h().getString(R.string.dialog_checknewversion))
                                    .setConfirmText(fragment.h().getString(R.string.ok))
                                    .setConfirmClickListener(new DismissOpenStoreClickListener(fragment))
                                    .setCancelText(fragment.h().getString(com.kinda.alert.R.string.dialog_cancel))
                                    .showCancelButton(true)
                                    .setCancelClickListener(new RemindLaterClickListener(fragment));
                            kAlertDialog.show();
                        }
                    }
                } else {
                    // LOGIN NOT ALLOWED >> PROMPT USER TO UPDATE
                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    fragment.loginButton.setEnabled(true);
                    fragment.passwordInput.setEnabled(true);
                    fragment.usernameInput.setEnabled(true);
                    fragment.passwordInput.setFocusableInTouchMode(true);
                    fragment.usernameInput.setFocusableInTouchMode(true);
                    fragment.faceLoginButton.setEnabled(true);

                    fragment.loginAllowed = false;

                    if (!fragment.prefs.getBoolean("ischeckvaliduser", false)) {
                        KAlertDialog kAlertDialog = new KAlertDialog(fragment.h(), KAlertDialog.WARNING_TYPE)
                                .setTitleText(fragment.h().getString(R.string.label_newversion))
                                .setContentText(fragment.h().getString(R.string.dialog_updateavailable))
                                .setConfirmClickListener(new DismissOpenStoreAltListener(fragment))
                                .setCancelClickListener(new DismissClickListener(fragment));
                        kAlertDialog.show();
                    }
                }
            } else {
                // NOT ALLOW >> According Version Code is older than min >> PROMPT USER TO UPDATE
                fragment.progressBar.setVisibility(View.GONE);
                fragment.h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                fragment.loginButton.setEnabled(true);
                fragment.passwordInput.setEnabled(true);
                fragment.usernameInput.setEnabled(true);
                fragment.passwordInput.setFocusableInTouchMode(true);
                fragment.usernameInput.setFocusableInTouchMode(true);
                fragment.faceLoginButton.setEnabled(true);

                fragment.loginAllowed = false;

                if (!fragment.prefs.getBoolean("ischeckvaliduser", false)) {
                    KAlertDialog kAlertDialog = new KAlertDialog(fragment.h(), KAlertDialog.WARNING_TYPE);
                    kAlertDialog.setTitleText(fragment.h().getString(R.string.label_newversion));
                    kAlertDialog.setContentText(fragment.h().getString(R.string.dialog_updateavailable));
                    kAlertDialog.setConfirmClickListener(new OpenStoreClickListener(fragment));
                    kAlertDialog.setCancelable(false);
                    kAlertDialog.show();
                }

            }
        }

        return fragment.loginAllowed;
    }

    public final void fetchAppVersion(boolean faceScan) {
        loginButton.setEnabled(false);
        passwordInput.setEnabled(false);
        usernameInput.setEnabled(false);
        passwordInput.setFocusable(false);
        usernameInput.setFocusable(false);

        try {
            InputMethodManager imm = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(h().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // Ignored when no view has focus
        }

        if (!CommonUtils.isNetworkValidated(h())) {
            try {
                h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loginButton.setEnabled(true);
                passwordInput.setEnabled(true);
                usernameInput.setEnabled(true);
                passwordInput.setFocusableInTouchMode(true);
                usernameInput.setFocusableInTouchMode(true);
                faceLoginButton.setEnabled(true);

                KAlertDialog siDialog3 = new KAlertDialog(h(), KAlertDialog.ERROR_TYPE);
                siDialog3.setTitleText(J().getString(R.string.label_offline));
                siDialog3.setContentText(J().getString(R.string.dialog_network_error_message));
                siDialog3.setConfirmText(J().getString(R.string.ok));
                siDialog3.show();

                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.d("EXCEPTION", e.toString());
            }
        } else {
            String url = "https://static.example/AppVersion/applications_info_app.txt";

            if (CommonUtils.isLiveServerEnabled())
                url = "https://files.example/AppVersion/applications_info_app.txt";

            z getAppVersion = new z();

            c0.a_2 requestBuilder = new c0.a_2();
            requestBuilder.b(url);

            e_2 call = getAppVersion.a(requestBuilder.a());
            ((b0) call).a(new AppVersionCallback(this, faceScan));
        }
    }

    public static class AppVersionCallback implements f_2 {
        private final AdminLoginFragment fragment;
        private final boolean isFaceScan;

        public AppVersionCallback(AdminLoginFragment fragment, boolean faceScan) {
            this.fragment = fragment;
            this.isFaceScan = faceScan;
        }

        @Override
        public void a(e_2 call, IOException e) {
            fragment.h().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.loginButton.setEnabled(true);
                    fragment.passwordInput.setEnabled(true);
                    fragment.usernameInput.setEnabled(true);
                    fragment.passwordInput.setFocusableInTouchMode(true);
                    fragment.usernameInput.setFocusableInTouchMode(true);
                    fragment.faceLoginButton.setEnabled(true);

                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
            Log.e("Login Version Control", "GetAppVersion onFailure: " + e.toString());
        }

        @Override
        public void a(e_2 call, f0 response) {
            try {
                if (response.p != null) {

                    JSONObject getAppVersionJson = new JSONObject(response.p.i());
                    fragment.prefs.edit().putString("obsoletecode", getAppVersionJson.get("android_obsolete_code").toString()).apply();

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
                                    String password = CommonUtils.md5HexString(fragment.passwordInput.getText().toString());
                                    fragment.loginWithCredentials(username, password, isFaceScan);
                                }
                            }
                        }
                    });
                } else {
                    fragment.h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    fragment.loginButton.setEnabled(true);
                    fragment.passwordInput.setEnabled(true);
                    fragment.usernameInput.setEnabled(true);
                    fragment.passwordInput.setFocusableInTouchMode(true);
                    fragment.usernameInput.setFocusableInTouchMode(true);
                    fragment.faceLoginButton.setEnabled(true);
                    fragment.progressBar.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                fragment.h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                fragment.loginButton.setEnabled(true);
                fragment.passwordInput.setEnabled(true);
                fragment.usernameInput.setEnabled(true);
                fragment.passwordInput.setFocusableInTouchMode(true);
                fragment.usernameInput.setFocusableInTouchMode(true);
                fragment.faceLoginButton.setEnabled(true);
                fragment.progressBar.setVisibility(View.GONE);
                Log.d("GetAPPVersion", e.getMessage());
            }
        }
    }

    public final void checkValidUser3() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Username", usernameInput.getText().toString());
            jsonObject.put("Password", CommonUtils.md5HexString(passwordInput.getText().toString()));
            jsonObject.put("MobileID", prefs.getString("mobileid", ""));
            jsonObject.put("TimeStamp", System.currentTimeMillis() / 1000L);
        } catch (Exception e) {
            h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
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

                h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Log.d("UPDATELOGINERROR", e.toString());
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String encrypted) {
                h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Log.d("checkValidUser_encrytedJSON", encrypted);

                ApiService service = new ApiServiceFactory().createAuthService(o());
                EncryptedData encData = new EncryptedData(encrypted);

                service.checkValidUser(encData).a(new d_2<ReturnValue>() {
                    @Override
                    public void a(b_2<ReturnValue> call, Throwable throwable) {
                        h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                        progressBar.setVisibility(View.GONE);
                        loginButton.setEnabled(true);
                        passwordInput.setEnabled(true);
                        usernameInput.setEnabled(true);
                        passwordInput.setFocusableInTouchMode(true);
                        usernameInput.setFocusableInTouchMode(true);
                        faceLoginButton.setEnabled(true);

                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        mainHandler.post(() -> {
                            KAlertDialog errorDialog = new KAlertDialog(o(), KAlertDialog.ERROR_TYPE);
                            errorDialog.setTitleText(J().getString(R.string.label_error));
                            errorDialog.setConfirmText(J().getString(R.string.ok));
                            errorDialog.setContentText(J().getString(R.string.error_login));
                            errorDialog.show();

                            Looper.loop();
                        });
                    }

                    @SuppressLint("ResourceType")
                    @Override
                    public void a(b_2<ReturnValue> call, n<ReturnValue> response) {
                        if (response.b() && response.b != null) {
                            try {
                                d.e.c.e_2 gson = new d.e.c.e_2();
                                String resultReturnValue = gson.a(response.b.getReturnValue());

                                r obj = gson.a(resultReturnValue, r.class);
                                String loginKey = obj.a("loginKey").j();

                                prefs.edit().putString("loginKey", loginKey).apply();
                                prefs.edit().putBoolean("ischeckvaliduser", false).apply();

                                Intent intent = new Intent();
                                intent.setAction("com.ixririx.qfmaster.INIT_FRAGMENT");
                                a_2.a(o()).a(intent);

                                h().finish();
                                return;
                            } catch (Exception ex) {
                                loginButton.setEnabled(true);
                                passwordInput.setEnabled(true);
                                usernameInput.setEnabled(true);
                                passwordInput.setFocusableInTouchMode(true);
                                usernameInput.setFocusableInTouchMode(true);
                                faceLoginButton.setEnabled(true);

                                h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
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
                            h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> {
                            KAlertDialog errorDialog = new KAlertDialog(o(), KAlertDialog.ERROR_TYPE);
                            errorDialog.setTitleText(J().getString(R.string.label_error));
                            errorDialog.setConfirmText(J().getString(R.string.ok));
                            errorDialog.setContentText(J().getString(R.string.error_login));
                            errorDialog.show();

                            Looper.loop();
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
                    new SecretKeySpec("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), "AES"),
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


    public static void sendStatusLog(AdminLoginFragment adminLoginFragment, int offlineintent) {
        String authorization = adminLoginFragment.prefs.getString("loginToken", null);
        ApiService service = new ApiServiceFactory().createPublicService(adminLoginFragment.o());

        Log.e("LoginFrag-updateBy", adminLoginFragment.prefs.getString("updateBy", ""));
        String mobileID = CommonUtils.getMobileId(adminLoginFragment.o());
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String createdDate = simpleDateFormat.format(calendar.getTime());

        String updateBy = adminLoginFragment.prefs.getString("updateBy", "");

        StatusLog statusLog = new StatusLog(mobileID, 1, offlineintent, createdDate, updateBy);
        service.insertStatusLog(statusLog, authorization)
                .a(new OfflineModeUpdateCallback(adminLoginFragment, offlineintent));
    }
}
