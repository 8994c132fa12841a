/*
 * Hosts the admin pages as fragments in one container, starting with login or, for a language
 * change, the config page. Fragments record the page on screen under "admin_atFragment" in the
 * shared preferences, and back navigation reads that value to decide between finishing, popping or
 * replacing. Leaving the config page uploads the settings kept in those preferences to the server;
 * the response is handled by SettingsUpdateCallback. The activity also handles the return from the
 * unknown-sources settings screen through the ApkUpdater singleton, and finishes itself whenever
 * it stops unless that screen is pending.
 */
package com.ixririx.qfmaster.platformTA.admin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.github.ybq.android.spinkit.SpinKitView;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.accessAPI.object.QFSetting;

import admin.login.AdminConfigFragment;
import admin.login.AdminLoginFragment;
import admin.login.AdminMenuFragment;
import admin.login.BackClickListener;
import admin.login.ImmersiveModeListener;
import admin.login.SettingsUpdateCallback;
import app.network.ApiService;
import app.network.ApiServiceFactory;
import app.dialog.ApkUpdater;
import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import common.LocaleUtils;

public class TAAdminActivity extends AppCompatActivity {

    // Variables
    public SharedPreferences prefs;
    public TextView statusText;
    public ImageView refreshButton;
    public SpinKitView loadingView;
    public LinearLayout btnBack;

    /**
     * Set only when the activity is launched with the ChangeLanguage extra; it is never reset
     * here.
     */
    public boolean changingLanguage = false;
    /**
     * Matched in onActivityResult to recognise the return from the unknown-sources settings
     * screen.
     */
    public int requestCode = 100;

    @SuppressLint("ResourceType")
   @Override
   public void onBackPressed() {
            // The page key is written by the fragments, and by onCreate for a language change. An
            // unknown or missing key makes back do nothing.
            String currentFragment = prefs.getString("admin_atFragment", null);

            if (currentFragment == null)
                return;
            
            switch (currentFragment) {
                // Login and the menu are top-level pages, so back closes the whole admin screen.
                case "LOGIN":
                case "MENU":
                    finish();
                    break;
                // Sub-pages that return to the settings menu restore the settings status text
                // before popping.
                case "RECORD":
                    statusText.setText(getText(R.string.label_statusbar_setting));
                    getSupportFragmentManager().popBackStack();
                    break;
                case "CONFIG":  // Upload settings before leaving the config page
                    // Ignores a repeated back press in quick succession, which would otherwise
                    // send a second upload.
                    if (CommonUtils.isRapidClick()) {
                        return;
                    }
                    // The back button stays disabled until the page is left. On the offline path
                    // it is re-enabled here; on the upload path it is left to the response
                    // callback.
                    btnBack.setEnabled(false);
                    // Without a validated network the settings are kept only locally and the page
                    // closes at once.
                    if (!CommonUtils.isNetworkValidated(this)) {
                        statusText.setText(getText(R.string.label_statusbar_setting));
                        btnBack.setEnabled(true);
                        getSupportFragmentManager().popBackStack();
                        return;
                    }
                    loadingView.setVisibility(View.VISIBLE);
                    // Touches are blocked while the upload runs, so the settings cannot change
                    // mid-request; this class sets the flag but does not clear it.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    String value = prefs.getString("loginToken", null);
                    ApiService service = new ApiServiceFactory().createPublicService(getApplicationContext());
                    // These booleans are inverted into 0/1 flags. For example, full_face_scan true
                    // gives maskDetection 0, and the default false gives 1.
                    int maskDetection = prefs.getBoolean("full_face_scan", false)?0:1;
                    int multiPersonDetection = prefs.getBoolean("any_angle", false)?0:1;
                    // The face frame flag follows the same inversion with a default of true, so an
                    // unset value sends 0. The timeouts come from AppConfig, and scan_distance
                    // defaults to 2.
                    QFSetting qfSetting = new QFSetting(prefs.getBoolean("faceframe", true)?0:1, AppConfig.idleTimeoutMs, AppConfig.sessionTimeoutMs, prefs.getInt("timeFormat", 0), prefs.getInt("dateFormat", 0), prefs.getInt("verification_interval", 0), prefs.getInt("workcodeoption", 0), prefs.getInt("scan_distance", 2), prefs.getInt("language", 0), maskDetection, multiPersonDetection);
                    // The call is asynchronous; the page change and the clearing of the loading
                    // state depend on SettingsUpdateCallback.
                    service.updateSetting(qfSetting, CommonUtils.getMobileId(this), value).enqueue(new SettingsUpdateCallback(this));
                    break;
                // Pops the current page, then pushes a fresh menu fragment with fade animations
                // for enter, exit and both pop directions.
                case "MANAGEMENT":
                    statusText.setText(getText(R.string.label_statusbar_setting));
                    getSupportFragmentManager().popBackStack();
                    @SuppressLint("CommitTransaction") FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    AdminMenuFragment fragment1 = new AdminMenuFragment();
                    // Add Fragment with anime
                    transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                    transaction.replace(R.id.fragment_container, fragment1, null);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                // Returns to the previous page without changing the status text.
                case "USERENROLL":
                    getSupportFragmentManager().popBackStack();
                    break;
                default:
                    break;
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction transaction;
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_admin);
        // Loaded before the locale and fragment setup below, which both read it.
        prefs = getSharedPreferences("system_preference", MODE_PRIVATE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Restores the immersive flags when the system bars become visible again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new ImmersiveModeListener(TAAdminActivity.this));

        // Init views
        statusText = findViewById(R.id.tv_adminStatusbar);
        btnBack = findViewById(R.id.btn_back);
        refreshButton = findViewById(R.id.btn_refresh);
        loadingView = findViewById(R.id.pb_loading);
        btnBack.setOnClickListener(new BackClickListener(TAAdminActivity.this));

        // Init locale
        LocaleUtils.setLocale(getResources(), prefs.getString("languagecode", "en"));

        // Init fragment
        if (savedInstanceState != null) {
            // The fragment manager restores the fragment that was shown before recreation.
            return;
        }
        // Extras without a true ChangeLanguage flag end setup with no fragment added.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("ChangeLanguage") && getIntent().getExtras().getBoolean("ChangeLanguage")) {
                changingLanguage = true;
                // Marks the config page so that back takes the upload path in onBackPressed.
                prefs.edit().putString("admin_atFragment", "CONFIG").apply();
                Bundle args = new Bundle();
                args.putBoolean("isChangeLanguage", true);
                transaction = getSupportFragmentManager().beginTransaction();
                Fragment fragmentConfig = new AdminConfigFragment();
                fragmentConfig.setArguments(args);
                transaction.add(R.id.fragment_container, fragmentConfig, null);
            } else {
                return;
            }
        } else {
          // A plain launch with no extras starts at the login page.
          transaction = getSupportFragmentManager().beginTransaction();
          AdminLoginFragment fragmentLogin = new AdminLoginFragment();
          transaction.add(R.id.fragment_container, fragmentLogin, null);
        }
        // Both start pages go on the back stack, so a pop in onBackPressed can remove them.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    
    /**
     * Posts to the UI thread so callers off the main thread can change the refresh button. The
     * value is a View visibility constant.
     */
    public void setRefreshVisibility(int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshButton.setVisibility(visibility);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code is passed only to the superclass.
        if(requestCode == this.requestCode){
            // Clearing the flag first lets the next onStop finish the activity again.
            ApkUpdater.getInstance().awaitingUnknownSources = false;
            // Release from locking the window
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // Verify install permission
            if (!ApkUpdater.getInstance().canInstallUnknownApps(this)) {
                // Permission is still missing. Retry reopens the unknown-sources settings; cancel
                // only closes the dialog.
                KAlertDialog builder = new KAlertDialog(TAAdminActivity.this, KAlertDialog.WARNING_TYPE);
                builder
                        .setTitleText(getString(R.string.label_warning))
                        .setContentText(getString(R.string.dialog_retry_permission_app_update_horus))
                        .setConfirmClickListener(kAlertDialog -> {
                            kAlertDialog.dismissWithAnimation();
                            ApkUpdater.getInstance().openUnknownSourcesSettings(TAAdminActivity.this);
                        })
                        .setCancelClickListener(KAlertDialog::dismiss)
                        .setCancelText(getResources().getString(R.string.btnCancel))
                        .setConfirmText(getResources().getString(R.string.btnRetry))
                        .show();
            } else {
                // With permission granted, a progress dialog that cannot be cancelled is handed to
                // ApkUpdater to show download progress.
                KAlertDialog updateDialog = new KAlertDialog(TAAdminActivity.this, KAlertDialog.PROGRESS_TYPE);
                updateDialog
                        .setTitleText(getString(R.string.label_updating))
                        .setContentText(getString(R.string.dialog_downloadupdate))
                        .showCancelButton(false);
                updateDialog.setCanceledOnTouchOutside(false);

                // Start to download update file
                ApkUpdater.getInstance().downloadAndInstallApk(updateDialog, TAAdminActivity.this);
            }
        }
    }


    @Override
    public void onResume() {
        // Reapplies the immersive flags each time the activity returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        super.onResume();
    }

    /**
     * Finishing in onStop means navigating away ends this activity (but while the unknown-sources
     * settings screen is open). Coming back requires a new launch.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Stays alive while the unknown-sources settings screen is open, so its result (100) can
        // arrive in onActivityResult.
        if (!ApkUpdater.getInstance().awaitingUnknownSources) {
            finish();
        }
    }



}
