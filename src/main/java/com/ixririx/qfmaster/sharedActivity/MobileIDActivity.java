package com.ixririx.qfmaster.sharedActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;
import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;
import com.ixririx.qfmaster.utils.MyFirebaseMessagingService;

import app.alerts.CommonUtils;
import common.LocaleUtils;

/**
 * Launcher and crash-restart screen: stores the device id, applies the saved language and starts the home
 * activity of the device's platform (pref "appType"). With no platform stored yet it starts the door-access
 * home, whose sync stores the server's appType and restarts here. VMS, INB and ITT homes need a master or
 * setting id: the activation key ("loginKey", from the ACTIVATE_DEVICE push) stands for it until one is stored;
 * without either the screen shows the device id and waits for the activation broadcast.
 */
public class MobileIDActivity extends AppCompatActivity {

    public static final int APP_TYPE_TA = 1;
    public static final int APP_TYPE_VMS = 2;
    public static final int APP_TYPE_INB = 3;
    public static final int APP_TYPE_ITT = 4;
    public static final int APP_TYPE_ACCESS = 6;
    public static final String ACTIVATE_DEVICE = "com.ixririx.qfmaster.MobileIDActivity.ACTIVATE_DEVICE";

    /** The face engine's init result, written by the VMS and ITT homes (0 = ready). */
    public static int sessionId = -1;

    private SharedPreferences prefs;

    private final BroadcastReceiver activateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            route();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_id);
        prefs = getSharedPreferences("system_preference", MODE_PRIVATE);
        String mobileId = CommonUtils.getMobileId(this);
        prefs.edit().putString("mobileid", mobileId).apply();
        LocaleUtils.setLocale(getResources(), prefs.getString("languagecode", "en"));
        ((TextView) findViewById(R.id.tv_mobile_id)).setText(mobileId);
        MyFirebaseMessagingService.requestFcmToken(this);
        route();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(activateReceiver, new IntentFilter(ACTIVATE_DEVICE));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activateReceiver);
        super.onPause();
    }

    private void route() {
        if (isFinishing()) {
            return;
        }
        Class<?> home;
        switch (prefs.getInt("appType", APP_TYPE_ACCESS)) {
            case APP_TYPE_TA:
                home = TAHomeActivity.class;
                break;
            case APP_TYPE_VMS:
                home = hasSessionId("VMSSession", "qfMasterID") ? VMSHomeActivity.class : null;
                break;
            case APP_TYPE_INB:
                home = hasSessionId("VMSSession", "qfMasterID") ? INBHomeActivity.class : null;
                break;
            case APP_TYPE_ITT:
                home = hasSessionId("ITTSession", "qfSettingID") ? ITTHomeActivity.class : null;
                break;
            default:
                home = _face_HomeActivity.class;
                break;
        }
        if (home == null) {
            return;
        }
        Intent intent = new Intent(this, home);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** Whether the session id is stored, storing the activation key under it when only that is known. */
    private boolean hasSessionId(String file, String key) {
        SharedPreferences session = getSharedPreferences(file, MODE_PRIVATE);
        if (session.getString(key, "").isEmpty()) {
            session.edit().putString(key, prefs.getString("loginKey", "")).apply();
        }
        return !session.getString(key, "").isEmpty();
    }
}
