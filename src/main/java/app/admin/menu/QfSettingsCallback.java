/*
 * Handles the reply to a settings request made for a SettingsFragment2. On a success code it
 * copies the server's settings into the fragment's preferences, its company name and the static
 * AppConfig timeouts, then sets the fragment's spinners and switches to match. All values are
 * written to preferences first, and the widgets are then read back from them, so the screen shows
 * what was stored. Every outcome, including a transport failure and an error code, hides the
 * fragment's loading spinner and clears FLAG_NOT_TOUCHABLE on its window; each outcome other than
 * success also shows an error dialog.
 */
package app.admin.menu;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import app.alerts.AppConfig;

import common.LocaleUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QfSettingsCallback implements Callback<ReturnValue> {

    /**
     * Fragment whose fields, preferences and widgets this callback reads and writes; it is fixed
     * at construction.
     */
    public final SettingsFragment2 m;

    public QfSettingsCallback(SettingsFragment2 m) {
        this.m = m;
    }

    @Override
    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {

        Log.e("getQFSetting", response.raw().message() + "");
        // Only an HTTP success with a body reaches the settings parse; anything else falls to the
        // outer else, which shows the same error dialog as a transport failure.
        if (response.isSuccessful() && response.body() != null) {

            // Code 0 in the body means the server accepted the request; any other code logs that
            // code and shows the error dialog.
            if (response.body().getCode() == 0) {
                try {
                    Gson gson = new Gson();
                    // Serializing whatever getReturnValue holds and parsing it back yields a
                    // JsonObject, so each setting can be read by key.
                    String json = gson.toJson(response.body().getReturnValue());
                    JsonObject qfSettings = gson.fromJson(json, JsonObject.class);
                    Log.e("getQFSetting", json);

                    // A key missing from the reply makes get return null and the call on it throw;
                    // the catch then skips the remaining writes while those already applied stay,
                    // and the finally still restores the screen.
                    m.companyName = qfSettings.get("companyName").getAsString();

                    m.preferences.edit().putInt("timeFormat", qfSettings.get("timeFormat").getAsInt()).apply();
                    m.preferences.edit().putInt("dateFormat", qfSettings.get("dateFormat").getAsInt()).apply();
                    m.preferences.edit().putInt("verification_interval", qfSettings.get("verificationInterval").getAsInt()).apply();

                    //change language to device.
                    int deviceLanguage = m.preferences.getInt("language", 0);
                    // The locale is touched only when the server's language differs from the
                    // stored one; for example, stored 0 and server 1 stores 1, sets the code to ms
                    // and applies it.
                    if (deviceLanguage != qfSettings.get("language").getAsInt()) {
                        m.preferences.edit().putInt("language", qfSettings.get("language").getAsInt()).apply();
                        String languageCode;
                        // Values 0, 1 and 2 map to en, ms and zh; any other value, say 7, is still
                        // stored as the language index, but the code falls back to en.
                        switch (qfSettings.get("language").getAsInt()) {

                            case 0:
                                languageCode = "en";
                                m.preferences.edit().putString("languagecode", languageCode).apply();
                                break;
                            case 1:
                                languageCode = "ms";
                                m.preferences.edit().putString("languagecode", languageCode).apply();
                                break;
                            case 2:
                                languageCode = "zh";
                                m.preferences.edit().putString("languagecode", languageCode).apply();
                                break;
                            default:
                                languageCode = "en";
                                m.preferences.edit().putString("languagecode", languageCode).apply();
                                break;
                        }

                        Resources resources;
                        resources = m.getActivity().getBaseContext().getResources();
                        // The code is read back from preferences, which already hold the value
                        // just applied in this branch, so the default en is not reached here.
                        LocaleUtils.setLocale(resources,
                                m.preferences.getString("languagecode",
                                        "en"));
                    }

                    m.preferences.edit().putInt("scan_distance", qfSettings.get("scanDistance").getAsInt()).apply();

                    // The server uses 0 for on: 0 stores true and any other value stores false.
                    // The same inversion holds for the two flags below.
                    if (qfSettings.get("fullFaceScan").getAsInt() == 0) {
                        m.preferences.edit().putBoolean("full_face_scan", true).apply();
                    } else {
                        m.preferences.edit().putBoolean("full_face_scan", false).apply();
                    }

                    if (qfSettings.get("scanFromAnyAngle").getAsInt() == 0) {
                        m.preferences.edit().putBoolean("any_angle", true).apply();
                    } else {
                        m.preferences.edit().putBoolean("any_angle", false).apply();
                    }

                    if (qfSettings.get("faceDetectionFrame").getAsInt() == 0) {
                        m.preferences.edit().putBoolean("faceframe", true).apply();
                    } else {
                        m.preferences.edit().putBoolean("faceframe", false).apply();
                    }

                    //stand by time (screen)
                    AppConfig.sessionTimeoutMs = qfSettings.get("sleepMode").getAsInt() * 60 * 1000;
                    // Both server values are minutes; 5 becomes 5 * 60 * 1000 = 300000 ms. These
                    // are static fields, so every reader of AppConfig sees the new values at once.
                    AppConfig.idleTimeoutMs = qfSettings.get("screensaver").getAsInt() * 60 * 1000;

                    //update UI
                    m.languageSpinner.setSelection(m.preferences.getInt("language", 0));
                    // Widgets take their state from preferences, not from the reply, so they show
                    // exactly what was stored; setSwitchColors is then given the same boolean each
                    // switch was set to.
                    m.dateFormatSpinner.setSelection(m.preferences.getInt("dateFormat", 0));
                    m.timeFormatSpinner.setSelection(m.preferences.getInt("timeFormat", 0));
                    m.intervalSpinner.setSelection(m.preferences.getInt("verification_interval", 0));

                    m.scanDistanceSpinner.setSelection(m.preferences.getInt("scan_distance", 2));
                    m.fullFaceSwitch.setChecked(m.preferences.getBoolean("full_face_scan", false));
                    m.anyAngleSwitch.setChecked(m.preferences.getBoolean("any_angle", true));
                    m.faceframeSwitch.setChecked(m.preferences.getBoolean("faceframe", true));
                    m.setSwitchColors(m.fullFaceSwitch, Boolean.valueOf(m.preferences.getBoolean("full_face_scan", false)));
                    m.setSwitchColors(m.anyAngleSwitch, Boolean.valueOf(m.preferences.getBoolean("any_angle", true)));
                    m.setSwitchColors(m.faceframeSwitch, Boolean.valueOf(m.preferences.getBoolean("faceframe", true)));

                    Log.e("getQFSetting", "done");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether the settings were applied in full or an exception stopped them
                    // part way, so this path never leaves the window blocked from touch.
                    m.loadingSpinner.setVisibility(View.INVISIBLE);

                    m.getActivity().getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            } else {
                m.loadingSpinner.setVisibility(View.INVISIBLE);

                m.getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                Log.e("getQFSetting", response.body().getCode() + "");

                // The dialog is posted through runOnUiThread and built from the fragment's context
                // and strings.
                m.getActivity().runOnUiThread(() ->
                        new KAlertDialog(m.getContext(), KAlertDialog.ERROR_TYPE)
                                .setTitleText(m.getActivity().getString(R.string.label_error))
                                .setContentText(m.getActivity().getString(R.string.dialog_network_error_message))
                                .show());
            }
        } else {
            m.loadingSpinner.setVisibility(View.INVISIBLE);

            m.getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            Log.e("getQFSetting", response.raw().message() + "");
            m.getActivity().runOnUiThread(() ->
                    new KAlertDialog(m.getContext(), KAlertDialog.ERROR_TYPE)
                            .setTitleText(m.getActivity().getString(R.string.label_error))
                            .setContentText(m.getActivity().getString(R.string.dialog_network_error_message))
                            .show());
        }
    }

    @Override
    public void onFailure(Call<ReturnValue> call, Throwable t) {

        // A transport failure, where no reply arrives, gets the same cleanup and dialog as an
        // error reply.
        Log.d("getQFSetting", "" + t.getMessage());
        m.loadingSpinner.setVisibility(View.INVISIBLE);
        m.getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        m.getActivity().runOnUiThread(() -> new KAlertDialog(m.getContext(), KAlertDialog.ERROR_TYPE)
                .setTitleText(m.getActivity().getString(R.string.label_error))
                .setContentText(m.getActivity().getString(R.string.dialog_network_error_message))
                .show());
    }
}
