/*
 * Saves the settings reply to preferences and AppConfig first, then sets the AdminConfigFragment
 * controls from those stored values. A reply counts only when it is 2xx with a body whose code is
 * 0. Its return value is round-tripped through Gson into a JsonObject and read key by key. Any
 * other reply or a network failure calls release and then showError, while a parse exception is
 * only printed. Nothing happens when the fragment no longer has an activity.
 */
package admin.login;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.kinda.alert.KAlertDialog;

import app.alerts.AppConfig;
import common.LocaleUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Applies the device settings fetched from the server to preferences, AppConfig and the TA
 * settings controls (TA copy of app.admin.menu.QfSettingsCallback, plus the work code option and
 * the company name). Every outcome hides the spinner and lets touches through.
 */
public class QfSettingCallback implements Callback<ReturnValue> {
    public final AdminConfigFragment m;

    public QfSettingCallback(AdminConfigFragment m) {
        this.m = m;
    }

    @Override
    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
        if (m.getActivity() == null) {
            return;
        }
        if (response.isSuccessful() && response.body() != null && response.body().getCode() == 0) {
            try {
                Gson gson = new Gson();
                JsonObject qfSettings = gson.fromJson(gson.toJson(response.body().getReturnValue()), JsonObject.class);
                // get returns null for an absent key, so any missing key except workCodeOption
                // throws here or below. The catch then skips the rest, and values already saved
                // stay saved.
                m.companyName = qfSettings.get("companyName").getAsString();
                m.sp.edit().putInt("timeFormat", qfSettings.get("timeFormat").getAsInt()).apply();
                m.sp.edit().putInt("dateFormat", qfSettings.get("dateFormat").getAsInt()).apply();
                m.sp.edit().putInt("verification_interval", qfSettings.get("verificationInterval").getAsInt()).apply();
                int language = qfSettings.get("language").getAsInt();
                // Language is rewritten and the locale applied only when the server value differs
                // from the stored one: 1 gives ms, 2 gives zh, and anything else gives en.
                if (m.sp.getInt("language", 0) != language) {
                    m.sp.edit().putInt("language", language).apply();
                    m.sp.edit().putString("languagecode", language == 1 ? "ms" : language == 2 ? "zh" : "en").apply();
                    LocaleUtils.setLocale(m.getActivity().getBaseContext().getResources(), m.sp.getString("languagecode", "en"));
                }
                m.sp.edit().putInt("scan_distance", qfSettings.get("scanDistance").getAsInt()).apply();
                // the server's three face flags are inverted: 0 means enabled
                m.sp.edit().putBoolean("full_face_scan", qfSettings.get("fullFaceScan").getAsInt() == 0).apply();
                m.sp.edit().putBoolean("any_angle", qfSettings.get("scanFromAnyAngle").getAsInt() == 0).apply();
                m.sp.edit().putBoolean("faceframe", qfSettings.get("faceDetectionFrame").getAsInt() == 0).apply();
                // workCodeOption is the only optional key; without it the stored workcodeoption is
                // kept.
                if (qfSettings.has("workCodeOption")) {
                    m.sp.edit().putInt("workcodeoption", qfSettings.get("workCodeOption").getAsInt()).apply();
                }
                // Minutes to milliseconds; for example sleepMode 5 gives 5*60*1000 = 300000.
                AppConfig.sessionTimeoutMs = qfSettings.get("sleepMode").getAsInt() * 60 * 1000;
                AppConfig.idleTimeoutMs = qfSettings.get("screensaver").getAsInt() * 60 * 1000;

                // Controls are set from the preferences just written, so a default here applies
                // only to a key that was not written, such as a missing workcodeoption.
                m.spinlanguage.setSelection(m.sp.getInt("language", 0));
                m.spinDateFormat.setSelection(m.sp.getInt("dateFormat", 0));
                m.spinTimeFormat.setSelection(m.sp.getInt("timeFormat", 0));
                m.spinInterval.setSelection(m.sp.getInt("verification_interval", 0));
                m.spinScanDistance.setSelection(m.sp.getInt("scan_distance", 2));
                m.spinworkcodeoption.setSelection(m.sp.getInt("workcodeoption", 0));
                m.fullFaceSwitch.setChecked(m.sp.getBoolean("full_face_scan", false));
                m.anyAngleSwitch.setChecked(m.sp.getBoolean("any_angle", true));
                m.faceFrameSwitch.setChecked(m.sp.getBoolean("faceframe", true));
                // updateSwitchColor receives the same stored value as setChecked, so each switch's
                // colour matches its state.
                m.updateSwitchColor(m.fullFaceSwitch, m.sp.getBoolean("full_face_scan", false));
                m.updateSwitchColor(m.anyAngleSwitch, m.sp.getBoolean("any_angle", true));
                m.updateSwitchColor(m.faceFrameSwitch, m.sp.getBoolean("faceframe", true));
                Log.e("getQFSetting", "done");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // finally runs release after a parse error too, but no error dialog is shown in
                // that case.
                release();
            }
        } else {
            Log.e("getQFSetting", "" + response.code());
            release();
            showError();
        }
    }

    @Override
    public void onFailure(Call<ReturnValue> call, Throwable t) {
        Log.d("getQFSetting", "" + t);
        if (m.getActivity() == null) {
            return;
        }
        release();
        showError();
    }

    /**
     * Uses m.getActivity() without a null check; each caller checks it first.
     */
    public void release() {
        m.spLoading.setVisibility(View.INVISIBLE);
        m.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * The same network-error text is shown for a refused reply and for a failed call.
     */
    public void showError() {
        new KAlertDialog(m.getActivity(), KAlertDialog.ERROR_TYPE)
                .setTitleText(m.getActivity().getString(R.string.label_error))
                .setContentText(m.getActivity().getString(R.string.dialog_network_error_message))
                .show();
    }
}
