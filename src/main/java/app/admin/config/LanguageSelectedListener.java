/*
 * Writes the picked language code into the owner's adminSettings. The first selection event only
 * sets languageSpinnerReady, so the spinner's initial selection is not taken as a change.
 */
package app.admin.config;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import app.settings2.LanguageItem;

public class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment owner;

    public LanguageSelectedListener(AdminConfigFragment owner) {
        this.owner = owner;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (owner.languageSpinnerReady) {
            Log.d("Language SELECTED", String.valueOf(position));
            // Reads the selected item from owner.spinLanguage, which must hold LanguageItem
            // objects or the cast throws.
            LanguageItem selectedLanguage = (LanguageItem) owner.spinLanguage.getSelectedItem();

            owner.adminSettings.language = selectedLanguage.code;
        }

        owner.languageSpinnerReady = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
