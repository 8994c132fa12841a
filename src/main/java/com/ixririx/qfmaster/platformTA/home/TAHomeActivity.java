/*
 * Serves as the kiosk home screen for attendance by face: it requests runtime permissions, wires
 * the status views and timers, and decides between checking the stored login and opening the admin
 * screen. Both the login check and the version report build JSON, encrypt it with AES-CBC under a
 * random IV and Base64 the IV plus ciphertext. The login check then initialises the face engine
 * after a delay and adds either the face fragment or a landing fragment. One Handler carries the
 * status, ping, screensaver and engine-init tasks, and onDestroy empties it. Preference flags read
 * in onStart choose whether the face fragment syncs with the server again.
 */
package com.ixririx.qfmaster.platformTA.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;
import com.ixririx.qfmaster.platformTA.taUtils.ResultDialog;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity;
import com.ixririx.qfmaster.utils.RebootReceiver;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import common.PrefsUtils;
import app.network.ApiService;
import app.network.ApiServiceFactory;
import app.home.face.HomeFaceFragment;
import app.home.face.HomeMenuClickListener;
import app.home.face.LandingFragment;
import app.home.face.LoginStatusListener;
import app.home.face.ServerPinger;
import app.home.face.StatusUpdater;
import app.home.face.SystemUiVisibilityListener;
import app.home.face.TimerToggleClickListener;
import app.network.ResultCallback;
import app.api.PayloadEncryptor;
import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.syvazo.FaceEngine;
import common.LocaleUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class TAHomeActivity extends AppCompatActivity {

    // Constant
    private static final int NETWORK_CHECK_DELAY = 1000 * 60 * 3;
    /**
     * The status task first runs one second after initViews; the ping task waits 1000 * 60 * 3 =
     * 180000 ms, which is three minutes.
     */
    private static final int STATUS_UPDATE_DELAY = 1000;

    // Objects
    public View statusView;
    public Context context;
    public SharedPreferences prefs;

    // View
    public TextView infoText;
    public TextView batteryLevelText;
    public TextView dateText;
    public TextView statusText;
    public ImageView settingsButton;
    public ImageView updateIcon;
    public ImageView batteryIcon;
    public FrameLayout fragmentContainer;
    public FrameLayout initContainer;
    public SpinKitView initProgress;
    public Group licenseExpiryGroup;

    // Variables
    public Intent launchIntent;
    public Handler handler;
    public Runnable screensaverRunnable;
    public Runnable initRunnable;
    public Runnable syncRunnable;
    public boolean active = true;

    /**
     * Registered and unregistered only on devices whose model matches the checked name, so
     * unregisterReceiver is never called on a receiver that was not registered.
     */
    public RebootReceiver rebootReceiver = new RebootReceiver();

    /**
     * Reports the device's mobile ID, login key and OS release to the server. The JSON is
     * encrypted inline and passed straight to the callback, which posts it; the response is only
     * logged.
     */
    public void sendVersionUpdate(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LoginKey", prefs.getString("loginKey", ""));
            jsonObject.put("MobileID", prefs.getString("mobileid", ""));
            jsonObject.put("AppVersion", "2.4.0");
            jsonObject.put("DeviceVersion", android.os.Build.VERSION.RELEASE);

        } catch (Exception e){
            // A failed put leaves the remaining fields out, but the partial JSON is still
            // encrypted and sent.
            e.printStackTrace();
        }
        String jsonValue = jsonObject.toString();

        // Called synchronously by the encryption block below: onSuccess with the Base64 payload,
        // or onError with the exception it threw.
        ResultCallback callback = new ResultCallback() {

            @Override
            public void onSuccess(String encryptedData) {
                Log.d("updateVersion_encrytedJSON", encryptedData);
                ApiService postservice = new ApiServiceFactory().createPublicService(getApplicationContext());
                // The encrypted string is wrapped in EncryptedData for the request body, and the
                // call is queued asynchronously.
                Call<ReturnValue> postcall = postservice.updateVersion(new EncryptedData(encryptedData));
                postcall.enqueue(new Callback<ReturnValue>() {
                    @SuppressLint("ResourceType")
                    @Override
                    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                        // Success is only logged; failures and empty bodies leave no state behind.
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                Log.e("updateVersion", "done");
                                return;
                            }
                        }
                        return;
                    }
                    @Override
                    public void onFailure(Call<ReturnValue> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        };

        try {
            String secretKey = PayloadEncryptor.KEY;
            // A fresh random 16-byte IV is made for each request and sent ahead of the ciphertext,
            // so equal JSON never produces equal output.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            // NoPadding rejects input that is not a multiple of the 16-byte block, so the loop
            // below pads the JSON itself.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

            // Appends NUL characters until the byte length is a multiple of 16. For example, 37
            // bytes gain 11 NULs to become 48.
            while (jsonValue.getBytes().length % 16 != 0){
                jsonValue += (char)0x00;
            }
            byte[] encryptedBytes = cipher.doFinal(jsonValue.getBytes(StandardCharsets.UTF_8));

            // The layout is IV first, then ciphertext. A 48-byte ciphertext gives 64 bytes, which
            // encode to 88 Base64 characters.
            byte[] ivAndEncryptedData = new byte[iv.length + encryptedBytes.length];
            for (int i = 0; i < ivAndEncryptedData.length; i++) {
                ivAndEncryptedData[i] = (i < iv.length) ? iv[i] : encryptedBytes[i - iv.length];
            }
            // NO_WRAP keeps the payload on one line, with no line breaks inside the string.
            String encryptedData = Base64.encodeToString(ivAndEncryptedData, Base64.NO_WRAP);
            callback.onSuccess(encryptedData);
        }
        catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * A local broadcast with the INIT_FRAGMENT action restarts initialisation: the progress
     * spinner shows again and the login check and engine setup run anew.
     */
    public BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter already limits the action; this check also guards against a null action.
            if (action != null && action.equals("com.ixririx.qfmaster.INIT_FRAGMENT")) {
                // Show the progress bar
                initProgress.setVisibility(View.VISIBLE);
                checkLoginStatus();
            }
        }
    };

    /**
     * Sends the version report, encrypts the mobile ID and login key for LoginStatusListener, then
     * schedules face engine setup 2500 ms later. Each call schedules another engine init and
     * fragment add.
     */
    public void checkLoginStatus() {

        sendVersionUpdate();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MobileID", prefs.getString("mobileid", ""));
            jsonObject.put("LoginKey", prefs.getString("loginKey", ""));
        } catch (Exception e) {
            Log.d("updateLoginStatus()_jsonObject_put_error", e.toString());
        }
        String jsonValue = jsonObject.toString();

        // The listener gets the encrypted payload through onSuccess, or the exception through
        // onError, before this method returns.
        LoginStatusListener callback = new LoginStatusListener(this);

        try {
            String secretKey = PayloadEncryptor.KEY;
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

            while (jsonValue.getBytes().length % 16 != 0){
                jsonValue += (char)0x00;
            }
            byte[] encryptedBytes = cipher.doFinal(jsonValue.getBytes(StandardCharsets.UTF_8));

            byte[] ivAndEncryptedData = new byte[iv.length + encryptedBytes.length];
            for (int i = 0; i < ivAndEncryptedData.length; i++) {
                ivAndEncryptedData[i] = (i < iv.length) ? iv[i] : encryptedBytes[i - iv.length];
            }
            String encryptedData = Base64.encodeToString(ivAndEncryptedData, Base64.NO_WRAP);
            callback.onSuccess(encryptedData);
        }
        catch (Exception e) {
            callback.onError(e);
        }

        // Posted on the field handler, whose queue onDestroy clears, so it never runs after destroy.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The result is stored as "faceSDKResult" whatever its value. A negative result
                // adds no fragment and leaves the progress spinner visible.
                int faceSDKResult = FaceEngine.getInstance().initEngine();
                PrefsUtils.put(prefs, "faceSDKResult", faceSDKResult);
                if (faceSDKResult >= 0) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    initProgress.setVisibility(View.INVISIBLE);
                    // Authorisation chooses between the face fragment and the landing fragment.
                    // "isFaceActivate" records which one was shown.
                    boolean isAuthorized = ZKSyvaZoService.isAuthorized();
                    if (isAuthorized) {
                        fragmentContainer.setVisibility(View.GONE);
                        initContainer.setVisibility(View.GONE);
                        HomeFaceFragment faceFragment = new HomeFaceFragment();
                        // The "TAHomeFragment" tag is how onStart finds this fragment to trigger a
                        // server sync.
                        transaction.add(R.id.fragment_container_camera, faceFragment, "TAHomeFragment");
                        transaction.addToBackStack(null);
                        transaction.commit();

                        prefs.edit().putBoolean("isFaceActivate", true).apply();
                    } else {
                        initContainer.setVisibility(View.GONE);
                        fragmentContainer.setVisibility(View.GONE);
                        LandingFragment landingFragment = new LandingFragment();
                        transaction.add(R.id.fragment_container_camera, landingFragment, null);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        prefs.edit().putBoolean("isFaceActivate", false).apply();
                    }
                }
            }
        }, 2500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is only logged; no request code is handled here.
        Log.e(TAHomeActivity.class.getSimpleName(), requestCode + " " + resultCode);
    }

    /**
     * Back is ignored, so the home screen cannot be left by pressing back.
     */
    @Override
    public void onBackPressed() {

        // Do nothing
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Activity", "onCreate");
        // Window features must be requested before setContentView, as here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_home);

        // Init Context
        context = this;
        prefs = getSharedPreferences("system_preference", MODE_PRIVATE);
        // Kept for onStop, which relaunches the app from it on the matching device model. It stays
        // null when the package has no launch intent.
        launchIntent = getPackageManager().getLaunchIntentForPackage("com.ixririx.qfmaster");

        // The stored mobile ID is overwritten only when a non-null ID is found.
        String mobileID = CommonUtils.getMobileId(this);
        if (mobileID != null) {
            PrefsUtils.put(prefs, "mobileid", mobileID);
        }

        // Update Locale from preferences
        LocaleUtils.setLocale(getResources(), prefs.getString("languagecode", "en"));

        // Created before initViews, which posts to it; every delayed task in this class shares
        // this handler.
        handler = new Handler();

        // Opens the screensaver unless "isVideoPlay" is already set.
        screensaverRunnable = () -> {
            if (!prefs.getBoolean("isVideoPlay", false)) {
                Intent intent = new Intent(getApplicationContext(), ScreenSaverActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("platform", "ta");
                startActivity(intent);
                // Setting the flag makes a later timer firing skip the launch while the flag stays
                // set.
                PrefsUtils.put(prefs, "isVideoPlay", true);
            }
        };

        // Request permissions
        String[] permission = {"android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

        // initViews runs either now or from onRequestPermissionsResult, so the view fields stay
        // null until the permissions are granted.
        if (CommonUtils.hasPermissions(this, permission)) {
            initViews();
        } else {
            requestPermissions(permission, 1);
        }

        // The model name is matched both exactly, ignoring case, and as a case-sensitive
        // substring.
        if (android.os.Build.MODEL.equalsIgnoreCase("horus") || android.os.Build.MODEL.contains("horus")) {
            IntentFilter filter = new IntentFilter();
            registerReceiver(rebootReceiver, filter);
        }

        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent
        // in-process through that manager reach it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixririx.qfmaster.INIT_FRAGMENT");
        LocalBroadcastManager.getInstance(this).registerReceiver(initReceiver, filter);

    }


    /**
     * Binds the views, starts the status and ping tasks and sets the click handlers. It then
     * branches on whether a non-empty login key is stored.
     */
    public final void initViews() {

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new SystemUiVisibilityListener(TAHomeActivity.this));

        // Init views reference
        ImageView ivCardReader = findViewById(R.id.ivEntry);
        infoText = findViewById(R.id.tvInfo);
        fragmentContainer = findViewById(R.id.fragment_container);
        initContainer = findViewById(R.id.fragment_container_initialisation);
        statusView = findViewById(R.id.v_status);
        statusText = findViewById(R.id.tv_status);
        dateText = findViewById(R.id.tv_date);
        batteryLevelText = findViewById(R.id.tv_battery_level);
        batteryIcon = findViewById(R.id.iv_battery);
        Group mobileIDGroup = findViewById(R.id.group_mobileID);
        ImageView syncIcon = findViewById(R.id.ivSync);
        settingsButton = findViewById(R.id.btnSettings);
        updateIcon = findViewById(R.id.ivUpdate);
        licenseExpiryGroup = findViewById(R.id.group_license_expiry);
        initProgress = findViewById(R.id.pb_init);
        initProgress.setVisibility(View.VISIBLE);

        // The status task is posted after STATUS_UPDATE_DELAY and the ping task after
        // NETWORK_CHECK_DELAY.
        initRunnable = new StatusUpdater(this);
        syncRunnable = new ServerPinger(this);

        handler.postDelayed(initRunnable, STATUS_UPDATE_DELAY);
        handler.postDelayed(syncRunnable, NETWORK_CHECK_DELAY);

        // Menu settings onclick listener
        settingsButton.setOnClickListener(new HomeMenuClickListener(TAHomeActivity.this));
        // Update icon onclick listener
        updateIcon.setOnClickListener(new TimerToggleClickListener(TAHomeActivity.this));

        // With a stored key the login is checked and "ischeckvaliduser" is cleared. Without one
        // the flag is set and the admin screen opens, so the device can be set up.
        if (prefs.contains("loginKey") && !prefs.getString("loginKey", "").equalsIgnoreCase("")) {
            prefs.edit().putBoolean("ischeckvaliduser", false).apply();
            this.checkLoginStatus();
        } else {
            prefs.edit().putBoolean("ischeckvaliduser", true).apply();
            this.openAdminActivity();
        }
    }

    @Override
    public void onDestroy() {
        // Horus reboot broadcast
        if (android.os.Build.MODEL.equalsIgnoreCase("horus") || android.os.Build.MODEL.contains("horus")) {
            // Uses the same model test as registration, so the receiver is unregistered only if it
            // was registered.
            unregisterReceiver(rebootReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(initReceiver);
        cancelScreensaverTimer();
        handler.removeCallbacks(initRunnable);
        handler.removeCallbacks(syncRunnable);
        // A null token removes every pending task and message, including a pending engine init
        // from checkLoginStatus.
        handler.removeCallbacksAndMessages(null);
        // Releases the shared result dialog, which would otherwise outlive this activity.
        ResultDialog.getInstance().destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("Activity", "onPause");
        // The screensaver cannot start while the home screen is in the background.
        cancelScreensaverTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial requests the same permissions again while the user can still be asked, until
        // every one is granted.
        if (CommonUtils.allGranted(grantResults)) initViews();
        else if (CommonUtils.canAskAgain(this, permissions)) requestPermissions(permissions, 1);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e("Activity", "onRestart");
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        Log.e("Activity", "onResume");

        // Reapplies the immersive flags when the activity returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // While AppConfig.isEnabled is false, no screensaver countdown starts.
        if (AppConfig.isEnabled) {
            resetScreensaverTimer();
        }
        // An "EXIT" extra restarts the app. Any exception, such as a null launch intent, is
        // swallowed.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            try {
                Log.d("RESTART", "OK");
                // Finishes every activity in this task before launching a fresh instance with
                // NEW_TASK and CLEAR_TOP.
                finishAffinity();
                Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mStartActivity);
                Log.d("RESTART", "OK");
            } catch (Exception ignored) {
            }
        }

        // Shows the offline icon on the entry image in offline mode; resource 0 clears the image
        // otherwise.
        if (prefs.getBoolean("isOfflineModeEnable", false)) {
            ((ImageView) findViewById(R.id.ivEntry)).setImageResource(R.drawable.icn_offline);
        } else {
            ((ImageView) findViewById(R.id.ivEntry)).setImageResource(0);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.e("Activity", "onStart");
        // Sync with server again when mobile reinitializing
        try {
            // The sync flags are checked in priority order: ReinitSync, then resumeSyncService,
            // then pendingSync. With none set, onStart returns.
            if (prefs.getBoolean("ReinitSync", false)) {
                HomeFaceFragment faceFragment1 = (HomeFaceFragment) getSupportFragmentManager().findFragmentByTag("TAHomeFragment");
                if (faceFragment1 != null) {
                    faceFragment1.syncWithServer();
                }
                prefs.edit().putBoolean("pendingSync", false).apply();
                prefs.edit().putBoolean("resumeSyncService", false).apply();
                prefs.edit().putBoolean("singleSync", false).apply();
            } else if (prefs.getBoolean("resumeSyncService", false)) {
                // Cleared first, so the sync is not repeated even when no face fragment exists.
                prefs.edit().putBoolean("pendingSync", false).apply();
                HomeFaceFragment faceFragment1 = (HomeFaceFragment) getSupportFragmentManager().findFragmentByTag("TAHomeFragment");
                if (faceFragment1 != null) {
                    faceFragment1.syncWithServer();
                }
                // Turns the screensaver on; onResume, which follows onStart, then starts the
                // countdown.
                AppConfig.isEnabled = true;
            } else if (prefs.getBoolean("pendingSync", false)) {
                HomeFaceFragment faceFragment1 = (HomeFaceFragment) getSupportFragmentManager().findFragmentByTag("TAHomeFragment");
                if (faceFragment1 != null) {
                    // singleSync is set only when a face fragment exists to perform the sync.
                    prefs.edit().putBoolean("singleSync", true).apply();
                    faceFragment1.syncWithServer();
                }
                prefs.edit().putBoolean("pendingSync", false).apply();
            } else return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("Activity", "onStop");

        // On the matching device model, stopping relaunches the app's launch intent, bringing the
        // app back to the front.
        if (android.os.Build.MODEL.equalsIgnoreCase("horus") || android.os.Build.MODEL.contains("horus")) {
            if (launchIntent != null) {
                // Clears any package restriction on the stored intent before relaunching it.
                launchIntent.setPackage(null);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(launchIntent);
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Log.d(TAHomeActivity.class.getSimpleName(), "onUserInteraction");
        // Reset timer for screensaver after user activity
        if (AppConfig.isEnabled) {
            // Any touch or key press restarts the idle countdown.
            resetScreensaverTimer();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus can return with the system bars shown, so the immersive flags are set again.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }


    public void openAdminActivity() {
        // Blocks touches only while the launch call runs; the flag is cleared right after
        // startActivity returns.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Intent intent = new Intent(getApplicationContext(), TAAdminActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    public void resetScreensaverTimer() {
        // Cancelling first keeps at most one screensaver task pending on the handler.
        cancelScreensaverTimer();
        if (AppConfig.isEnabled) {
            Log.d("Screensaver", "RESET!");
            // The screensaver starts once the device has been idle for AppConfig.idleTimeoutMs.
            handler.postDelayed(screensaverRunnable, AppConfig.idleTimeoutMs);
        } else {
            Log.d("Screensaver", "Wait initializing!");
        }
    }


    public void cancelScreensaverTimer() {
        // Removes only the screensaver task; the other handler tasks keep running.
        handler.removeCallbacks(screensaverRunnable);
    }
}
