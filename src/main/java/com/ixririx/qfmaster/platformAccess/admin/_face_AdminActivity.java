/*
 * Hosts the admin pages as fragments swapped in one container and routes the back action, from the
 * key or the on-screen button, by the page name stored in prefs. Leaving the settings page is the
 * one asynchronous path: onBackPressed blocks touches, builds a QFSetting from prefs and
 * AppConfig, and uploads it. leaveSettings then restores the window and navigation whether the
 * call succeeds, fails or is skipped offline. A ChangeLanguage launch extra opens the settings
 * page directly and sets changingLanguage, so leaveSettings replaces the container with the menu
 * instead of popping. onStop finishes the activity.
 */
package com.ixririx.qfmaster.platformAccess.admin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.ybq.android.spinkit.SpinKitView;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.accessAPI.object.QFSetting;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import app.admin.menu.AdminLoginFragment;
import app.admin.menu.AdminMenuFragment;
import app.admin.menu.SettingsFragment2;
import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.network.ApiServiceFactory;
import common.LocaleUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Admin screen of the door-access platform. Each page is a fragment in R.id.fragment_container
 * (login, menu, users, user details, settings, records); the page name stored in
 * "admin_atFragment" decides what back does. Modelled on TAAdminActivity.
 */
public class _face_AdminActivity extends AppCompatActivity {

    /**
     * Hides the status and navigation bars and keeps the layout stable; with the sticky flag a
     * swipe shows the bars only briefly. The same mask is applied in onCreate, in onResume and
     * whenever the bars reappear.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    public SharedPreferences prefs;
    public TextView statusText;
    public ImageView refreshButton;
    public SpinKitView loadingView;
    public LinearLayout btnBack;
    /**
     * Set only when the activity is launched with the ChangeLanguage extra, and cleared the first
     * time leaveSettings runs.
     */
    public boolean changingLanguage = false;

    @Override
    public void onBackPressed() {
        // With no stored page name, back does nothing at all.
        String currentFragment = prefs.getString("admin_atFragment", null);
        if (currentFragment == null)
            return;
        switch (currentFragment) {
            case "LOGIN":
            case "MENU":
                finish();
                break;
            case "CONFIG":
                // Upload the settings before leaving the settings page; offline they stay local.
                if (CommonUtils.isRapidClick()) {
                    return;
                }
                // The on-screen button stays disabled until leaveSettings re-enables it, so it
                // cannot start a second upload meanwhile.
                btnBack.setEnabled(false);
                // Offline, the upload is skipped and the page is left at once.
                if (!CommonUtils.isNetworkValidated(this)) {
                    leaveSettings();
                    return;
                }
                loadingView.setVisibility(View.VISIBLE);
                // The window ignores touches until leaveSettings clears the flag, which happens on
                // both callback paths.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // Stored booleans are inverted for the server: true becomes 0 and false becomes 1.
                // With defaults, full_face_scan false gives 1 and any_angle true gives 0.
                int maskDetection = prefs.getBoolean("full_face_scan", false) ? 0 : 1;
                int multiPersonDetection = prefs.getBoolean("any_angle", true) ? 0 : 1;
                // faceframe is inverted the same way (default true gives 0). The two timeouts are
                // passed in milliseconds, and QFSetting converts them to minutes. scan_distance
                // defaults to 2; the other integers default to 0.
                QFSetting qfSetting = new QFSetting(prefs.getBoolean("faceframe", true) ? 0 : 1, AppConfig.idleTimeoutMs, AppConfig.sessionTimeoutMs,
                        prefs.getInt("timeFormat", 0), prefs.getInt("dateFormat", 0), prefs.getInt("verification_interval", 0),
                        prefs.getInt("workcodeoption", 0), prefs.getInt("scan_distance", 2), prefs.getInt("language", 0),
                        maskDetection, multiPersonDetection);
                new ApiServiceFactory().createApi(getApplicationContext())
                        .updateSetting(qfSetting, CommonUtils.getMobileId(this), prefs.getString("loginToken", null))
                        .enqueue(new Callback<ReturnValue>() {
                            @Override
                            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                                // Logs the body's code when a body arrived, or else the HTTP
                                // status. The outcome does not change what happens next.
                                Log.d("updateQFSetting", response.isSuccessful() && response.body() != null ? "code " + response.body().getCode() : "http " + response.code());
                                leaveSettings();
                            }

                            @Override
                            public void onFailure(Call<ReturnValue> call, Throwable t) {
                                Log.d("updateQFSetting", "failed " + t);
                                leaveSettings();
                            }
                        });
                break;
            // The current page is popped, and a new menu fragment is then put in the container and
            // added to the back stack.
            case "MANAGEMENT_face":
                statusText.setText(getText(R.string.label_statusbar_setting));
                getSupportFragmentManager().popBackStack();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                transaction.replace(R.id.fragment_container, new AdminMenuFragment(), null);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            // Returns to the page below without touching the status text.
            case "USERENROLL":
                getSupportFragmentManager().popBackStack();
                break;
            case "RECORD":
                statusText.setText(getText(R.string.label_statusbar_setting));
                getSupportFragmentManager().popBackStack();
                break;
            // Unknown page names are ignored.
            default:
                break;
        }
    }

    /** Back from the settings page: the menu is shown again and touches are allowed. */
    public void leaveSettings() {
        // Called from network callbacks, so all view and window changes are posted to the UI
        // thread.
        runOnUiThread(() -> {
            loadingView.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            btnBack.setEnabled(true);
            statusText.setText(getText(R.string.label_statusbar_setting));
            if (changingLanguage) {
                // Relaunched for a language change: the menu is not on the back stack.
                changingLanguage = false;
                // commitAllowingStateLoss keeps this from throwing if the state was already saved
                // when the callback arrives.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new AdminMenuFragment(), null)
                        .commitAllowingStateLoss();
            } else {
                // Popping returns to the page that opened the settings.
                getSupportFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_admin);
        prefs = getSharedPreferences("system_preference", MODE_PRIVATE);
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
        // Whenever the fullscreen bit is cleared, that is when the bars are shown, the immersive
        // mask is put back.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
            }
        });

        statusText = findViewById(R.id.tv_adminStatusbar);
        btnBack = findViewById(R.id.btn_back);
        refreshButton = findViewById(R.id.btn_refresh);
        loadingView = findViewById(R.id.pb_loading);
        // The on-screen button goes through the same switch as the hardware back key.
        btnBack.setOnClickListener(v -> onBackPressed());

        // The locale is set before any fragment inflates its strings.
        LocaleUtils.setLocale(getResources(), prefs.getString("languagecode", "en"));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Extras may be null on a normal launch, and the login page is shown then.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("ChangeLanguage", false)) {
            // Relaunched by a language change: straight back to the settings page.
            changingLanguage = true;
            // Storing CONFIG makes the next back press upload the settings and leave.
            prefs.edit().putString("admin_atFragment", "CONFIG").apply();
            Bundle args = new Bundle();
            args.putBoolean("isChangeLanguage", true);
            Fragment fragmentConfig = new SettingsFragment2();
            fragmentConfig.setArguments(args);
            transaction.replace(R.id.fragment_container, fragmentConfig, null);
        } else {
            transaction.replace(R.id.fragment_container, new AdminLoginFragment(), null);
        }
        transaction.commit();
    }

    /**
     * Can be called from any thread; the change is posted to the UI thread.
     */
    public void setRefreshVisibility(int visibility) {
        // Callers on other threads can use this, because the change is posted.
        runOnUiThread(() -> refreshButton.setVisibility(visibility));
    }

    @Override
    public void onResume() {
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE);
        super.onResume();
    }

    /**
     * Any navigation away ends the admin screen; it is opened afresh from the home screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        finish();
    }
}
