/*
 * Turns a language spinner change into a stored language, an applied locale and a settings upload.
 * The listener shares isUpdateChecked with SettingsFragment2 and acts only once that flag is set
 * and the new position differs from the stored "language" value. While the upload runs, the
 * loading spinner shows and the window ignores touches. The settings object is built from the
 * fragment's prefs, with the new language index added.
 */
package app.admin.menu;

import android.widget.AdapterView;
import android.view.View;
import android.view.WindowManager;

import com.ixririx.qfmaster.platformAccess.accessUtils.accessAPI.object.QFSetting;

import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.network.ApiServiceFactory;
import common.LocaleUtils;
import common.PrefsUtils;

/**
 * Language spinner (0 English, 1 Malay, 2 Chinese). The first callback (the initial selection)
 * only sets the guard flag. A real change stores "language" and "languagecode", applies the
 * locale and uploads the settings; UpdateSettingCallback2 then relaunches the admin screen in the
 * new language.
 */
public class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {

    public final SettingsFragment2 settingsFragment;

    public LanguageSelectedListener(SettingsFragment2 settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The position check also stops a re-selection of the current language from uploading
        // again: a stored 2 with pos 2 skips the whole block.
        if (settingsFragment.isUpdateChecked && pos != settingsFragment.preferences.getInt("language", 0)) {
            String languageCode;
            // 1 maps to "ms" and 2 to "zh"; 0 or any other index falls back to "en". The raw pos
            // is stored as it is.
            switch (pos) {
                case 1:
                    languageCode = "ms";
                    break;
                case 2:
                    languageCode = "zh";
                    break;
                default:
                    languageCode = "en";
                    break;
            }
            PrefsUtils.put(settingsFragment.preferences, "language", pos);
            PrefsUtils.put(settingsFragment.preferences, "languagecode", languageCode);
            // The locale is applied to the activity's base-context resources, so strings loaded
            // from there follow the new language.
            LocaleUtils.setLocale(settingsFragment.getActivity().getBaseContext().getResources(), languageCode);

            settingsFragment.loadingSpinner.setVisibility(View.VISIBLE);
            // FLAG_NOT_TOUCHABLE blocks taps on the whole window, so no other setting can change
            // during the upload. The flag is still set when this method returns.
            settingsFragment.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // The flags are inverted: a stored true maps to 0 and false to 1. The defaults differ,
            // so a missing full_face_scan gives 1 and a missing any_angle gives 0.
            int maskDetection = settingsFragment.preferences.getBoolean("full_face_scan", false) ? 0 : 1;
            int multiPersonDetection = settingsFragment.preferences.getBoolean("any_angle", true) ? 0 : 1;
            // Each other field is read from prefs with the defaults shown. Only the language slot
            // takes pos, which has already been stored.
            QFSetting qfSetting = new QFSetting(settingsFragment.preferences.getBoolean("faceframe", true) ? 0 : 1,
                    AppConfig.idleTimeoutMs, AppConfig.sessionTimeoutMs,
                    settingsFragment.preferences.getInt("timeFormat", 0), settingsFragment.preferences.getInt("dateFormat", 0),
                    settingsFragment.preferences.getInt("verification_interval", 0), settingsFragment.preferences.getInt("workcodeoption", 0),
                    settingsFragment.preferences.getInt("scan_distance", 2), pos, maskDetection, multiPersonDetection);
            // The request carries the device's mobile id and the stored login token, or "" if
            // there is none.
            new ApiServiceFactory().createApi(settingsFragment.getActivity().getApplicationContext())
                    .updateSetting(qfSetting, CommonUtils.getMobileId(settingsFragment.getContext()), settingsFragment.preferences.getString("loginToken", ""))
                    .enqueue(new UpdateSettingCallback2(settingsFragment));
        }

        // The flag is set after every callback, including the first one, so only later selections
        // get past the guard.
        settingsFragment.isUpdateChecked = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
