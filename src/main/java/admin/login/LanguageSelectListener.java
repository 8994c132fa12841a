package admin.login;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;

import common.LocaleUtils;

/**
 * Stores the chosen language (language, languagecode en/ms/zh), applies it and restarts the admin
 * activity on the settings page ("ChangeLanguage") so every text is reloaded. The first call (made
 * when the spinner is laid out) and a re-selection of the stored language do nothing.
 */
public class LanguageSelectListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment fragment;

    public LanguageSelectListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!fragment.flagOne) {
            fragment.flagOne = true;
            return;
        }
        if (fragment.sp.getInt("language", 0) == position) {
            return;
        }
        String code = position == 1 ? "ms" : position == 2 ? "zh" : "en";
        fragment.sp.edit().putInt("language", position).apply();
        fragment.sp.edit().putString("languagecode", code).apply();
        fragment.sp.edit().putBoolean("isLanguageChange", true).apply();
        LocaleUtils.setLocale(fragment.requireActivity().getBaseContext().getResources(), code);
        Intent intent = new Intent(fragment.requireActivity(), TAAdminActivity.class);
        intent.putExtra("ChangeLanguage", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        fragment.startActivity(intent);
        fragment.requireActivity().finish();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
