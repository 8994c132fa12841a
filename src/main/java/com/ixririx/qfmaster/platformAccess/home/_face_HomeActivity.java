/*
 * One Handler drives all timed work: the one-second status task, the three-minute refresh task,
 * the screensaver launch and the delayed face-engine start. onDestroy removes every callback still
 * pending on it. Startup runs onCreate, then initViews once all four permissions are granted, then
 * either checkLoginStatus or the admin screen, depending on a stored loginKey. An INIT_FRAGMENT
 * local broadcast reruns checkLoginStatus. The chosen HomeFragment is tagged so that onStart can
 * find it and run a sync from flags in the shared system_preference file. The screensaver timer
 * restarts on resume and on each interaction while AppConfig.isEnabled is set, and stops on pause.
 */
package com.ixririx.qfmaster.platformAccess.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.admin._face_AdminActivity;
import com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import org.json.JSONObject;

import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.api.PayloadEncryptor;
import app.network.ApiServiceFactory;
import app.privavel.landing.FullscreenListener;
import app.privavel.landing.HomeActionClickListener;
import app.privavel.landing.HomeFragment;
import app.privavel.landing.HomeRefreshTask;
import app.privavel.landing.LandingFragment;
import app.privavel.landing.LoginStatusCallback;
import app.privavel.landing.OnlineStatusTask;
import app.privavel.landing.PingServerCallback;
import app.privavel.landing.ToggleViewClickListener;
import app.syvazo.FaceEngine;
import common.LocaleUtils;
import common.PrefsUtils;

/**
 * Home screen of the door-access platform (appType 6). It requests permissions, checks the login
 * status, starts the face engine, shows HomeFragment (or LandingFragment while the face licence is
 * not activated), runs the one-second status tick and the three-minute server ping, and drives the
 * screensaver timer. Modelled on TAHomeActivity.
 */
public class _face_HomeActivity extends AppCompatActivity {

    // Constant
    private static final int NETWORK_CHECK_DELAY = 1000 * 60 * 3;
    /**
     * First status tick after 1000 ms; the refresh above first runs after 1000 * 60 * 3 = 180000
     * ms.
     */
    private static final int STATUS_UPDATE_DELAY = 1000;

    // Objects
    public Context activity;
    /**
     * Opens the same system_preference file as the admin activity, so loginKey, languagecode and
     * the sync flags are shared between the two.
     */
    public SharedPreferences prefs;

    // Views
    public TextView dateText;
    public TextView statusText;
    public TextView batteryLevelText;
    public ImageView batteryIcon;
    public ImageView settingsButton;
    public ImageView updateIcon;
    public View statusIndicator;
    public View toggleView;
    public FrameLayout fragmentContainer;
    public FrameLayout initContainer;
    public SpinKitView initProgress;

    // Variables
    /**
     * Set true before the home fragment is shown; HomeFragment consumes it once to run the first
     * sync.
     */
    public boolean initialized = false;
    /**
     * Created in onCreate; it carries every delayed runnable of this activity.
     */
    public Handler handler;
    /**
     * Launches the screensaver after AppConfig.idleTimeoutMs without interaction; it is posted
     * only by resetScreenSaverTimer.
     */
    public Runnable screensaverRunnable;
    public Runnable statusRunnable;
    public Runnable refreshRunnable;

    /**
     * The admin login broadcasts INIT_FRAGMENT after storing the loginKey; the login check then
     * runs again.
     */
    public BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action reaching this receiver is ignored.
            if (action != null && action.equals("com.ixririx.qfmaster.INIT_FRAGMENT")) {
                // The progress stays visible until the delayed engine start succeeds and hides it.
                initProgress.setVisibility(View.VISIBLE);
                checkLoginStatus();
            }
        }
    };

    /**
     * Called every three minutes by HomeRefreshTask: pings the server, the outcome is only logged.
     */
    public static void initFaceSdk(_face_HomeActivity a) {
        // The call is asynchronous, and its outcome is handled by PingServerCallback.
        new ApiServiceFactory().createApi(a.getApplicationContext()).ping().enqueue(new PingServerCallback(a));
    }

    /**
     * Encrypts MobileID and LoginKey and hands the result to LoginStatusCallback. After 2.5 s it
     * starts the face engine and shows the home or the landing fragment.
     */
    public void checkLoginStatus() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Missing preferences are sent as empty strings.
            jsonObject.put("MobileID", prefs.getString("mobileid", ""));
            jsonObject.put("LoginKey", prefs.getString("loginKey", ""));
        } catch (Exception e) {
            Log.d("updateLoginStatus()_jsonObject_put_error", e.toString());
        }
        new PayloadEncryptor(jsonObject.toString(), new LoginStatusCallback(this));

        // The engine start runs after a fixed 2500 ms and does not wait for LoginStatusCallback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may have been finished during the delay; committing a fragment then
                // would act on a dead activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The result is stored either way. A negative result leaves the progress visible
                // and shows no fragment.
                int faceSDKResult = FaceEngine.getInstance().initEngine();
                PrefsUtils.put(prefs, "faceSDKResult", faceSDKResult);
                if (faceSDKResult >= 0) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    initProgress.setVisibility(View.INVISIBLE);
                    // Hiding both containers leaves the camera container for the chosen fragment.
                    fragmentContainer.setVisibility(View.GONE);
                    initContainer.setVisibility(View.GONE);
                    initialized = true;
                    // With a face licence the home fragment is shown at once; without one the
                    // landing fragment offers activation or a QR-only skip.
                    if (ZKSyvaZoService.isAuthorized()) {
                        // OnlineStatusTask and onStart look the fragment up by this tag.
                        transaction.replace(R.id.fragment_container_camera, new HomeFragment(), "TAHomeFragment");
                        prefs.edit().putBoolean("isFaceActivate", true).apply();
                    } else {
                        transaction.replace(R.id.fragment_container_camera, new LandingFragment(), null);
                        prefs.edit().putBoolean("isFaceActivate", false).apply();
                    }
                    // commitAllowingStateLoss is used because the runnable may run after the state
                    // has been saved.
                    transaction.commitAllowingStateLoss();
                }
            }
        }, 2500);
    }

    /**
     * Back is ignored so the kiosk cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout._face_activity_home);

        activity = this;
        prefs = getSharedPreferences("system_preference", MODE_PRIVATE);

        // Stored only when non-null, so an earlier stored mobile id is kept otherwise.
        String mobileID = CommonUtils.getMobileId(this);
        if (mobileID != null) {
            PrefsUtils.put(prefs, "mobileid", mobileID);
        }

        LocaleUtils.setLocale(getResources(), prefs.getString("languagecode", "en"));

        handler = new Handler();

        // While isVideoPlay is true, the runnable does nothing; setting it after the launch keeps
        // a second screensaver from starting.
        screensaverRunnable = () -> {
            if (!prefs.getBoolean("isVideoPlay", false)) {
                Intent intent = new Intent(getApplicationContext(), ScreenSaverActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("platform", "access");
                startActivity(intent);
                PrefsUtils.put(prefs, "isVideoPlay", true);
            }
        };

        // All four permissions must be granted before initViews runs.
        String[] permission = {"android.permission.CAMERA", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (CommonUtils.hasPermissions(this, permission)) {
            initViews();
        } else {
            // Request code 1 is the only code that onRequestPermissionsResult handles.
            requestPermissions(permission, 1);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixririx.qfmaster.INIT_FRAGMENT");
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(initReceiver, filter);
    }

    /**
     * Binds the views, schedules the status tick and the ping, and chooses between the login
     * check and the admin screen (device activation).
     */
    public final void initViews() {
        // The same visibility mask is reapplied in onResume and on regaining focus.
        getWindow().getDecorView().setSystemUiVisibility(3846);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new FullscreenListener(this));

        fragmentContainer = findViewById(R.id.fragment_container);
        initContainer = findViewById(R.id.fragment_container_initialisation);
        statusIndicator = findViewById(R.id.v_status);
        statusText = findViewById(R.id.tv_status);
        dateText = findViewById(R.id.tv_date);
        batteryLevelText = findViewById(R.id.tv_battery_level);
        batteryIcon = findViewById(R.id.iv_battery);
        settingsButton = findViewById(R.id.btnSettings);
        updateIcon = findViewById(R.id.ivUpdate);
        toggleView = findViewById(R.id.group_license_expiry);
        initProgress = findViewById(R.id.pb_init);
        initProgress.setVisibility(View.VISIBLE);

        statusRunnable = new OnlineStatusTask(this);
        refreshRunnable = new HomeRefreshTask(this);
        handler.removeCallbacks(statusRunnable);
        // The first status tick comes after one second and the first refresh after three minutes;
        // both share the handler with the screensaver.
        handler.postDelayed(statusRunnable, STATUS_UPDATE_DELAY);
        handler.postDelayed(refreshRunnable, NETWORK_CHECK_DELAY);

        settingsButton.setOnClickListener(new HomeActionClickListener(this));
        updateIcon.setOnClickListener(new ToggleViewClickListener(this));

        // A key that is present but empty counts as no login. Then ischeckvaliduser is set and the
        // admin screen opens instead of the check.
        if (prefs.contains("loginKey") && !prefs.getString("loginKey", "").equalsIgnoreCase("")) {
            prefs.edit().putBoolean("ischeckvaliduser", false).apply();
            checkLoginStatus();
        } else {
            prefs.edit().putBoolean("ischeckvaliduser", true).apply();
            openAdminActivity();
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first so that a late broadcast cannot restart checkLoginStatus,
        // and then all pending callbacks are dropped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(initReceiver);
        cancelScreenSaverTimer();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the screensaver from launching while this screen is not in front; onResume starts
        // the timer again.
        cancelScreenSaverTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode != 1) {
            return;
        }
        // A denial requests the permissions again, so initViews waits until all are granted.
        if (CommonUtils.allGranted(grantResults)) initViews();
        else requestPermissions(permissions, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(3846);
        // The timer runs only while AppConfig.isEnabled is true.
        if (AppConfig.isEnabled) {
            resetScreenSaverTimer();
        }
    }

    /**
     * Sync triggers set elsewhere (ReinitSync by the admin, resumeSyncService, pendingSync) are
     * handed to the home fragment, in that order of priority.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("TAHomeFragment");
            // ReinitSync wins over the other flags and clears pendingSync, resumeSyncService and
            // singleSync, even when no HomeFragment exists yet.
            if (prefs.getBoolean("ReinitSync", false)) {
                if (homeFragment != null) {
                    homeFragment.syncData();
                }
                prefs.edit().putBoolean("pendingSync", false).apply();
                prefs.edit().putBoolean("resumeSyncService", false).apply();
                prefs.edit().putBoolean("singleSync", false).apply();
            } else if (prefs.getBoolean("resumeSyncService", false)) {
                prefs.edit().putBoolean("pendingSync", false).apply();
                if (homeFragment != null) {
                    homeFragment.syncData();
                }
                AppConfig.isEnabled = true;
            } else if (prefs.getBoolean("pendingSync", false)) {
                if (homeFragment != null) {
                    prefs.edit().putBoolean("singleSync", true).apply();
                    homeFragment.syncData();
                }
                prefs.edit().putBoolean("pendingSync", false).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch or key event pushes the screensaver back by a full idle timeout.
        if (AppConfig.isEnabled) {
            resetScreenSaverTimer();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

    public void openAdminActivity() {
        // Touches are blocked only around the startActivity call and are allowed again right after
        // it returns.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Intent intent = new Intent(getApplicationContext(), _face_AdminActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Cancelling first keeps at most one screensaver callback pending.
     */
    public void resetScreenSaverTimer() {
        cancelScreenSaverTimer();
        if (AppConfig.isEnabled) {
            // The delay is in milliseconds; for example, an idleTimeoutMs of 300000 launches the
            // screensaver after 5 idle minutes.
            handler.postDelayed(screensaverRunnable, AppConfig.idleTimeoutMs);
        }
    }

    public void cancelScreenSaverTimer() {
        // handler is null only before onCreate assigns it.
        if (handler != null) {
            handler.removeCallbacks(screensaverRunnable);
        }
    }
}
