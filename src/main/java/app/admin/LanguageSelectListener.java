/*
 * Writes the selected language code into the admin settings when the spinner changes. A call made
 * while isUpdating is false only sets the flag, and only later calls store a value. The language
 * is read from the spinner's selected item, not from position.
 */
package app.admin;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import app.settings2.LanguageItem;

public class LanguageSelectListener implements AdapterView.OnItemSelectedListener {
    private final AdminConfigFragment settings;

    public LanguageSelectListener(AdminConfigFragment settings) {this.settings = settings; }

    @Override
    @SuppressLint("ResourceType")
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(settings.isUpdating)  {
            Log.d("Language SELECTED", String.valueOf(position));

            LanguageItem language = (LanguageItem)settings.languageSpinner.getSelectedItem();
            settings.settingsManager.language = language.code;
        }
        settings.isUpdating = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
