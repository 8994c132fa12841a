/*
 * Copies the language code of the selected spinner item into the owning AdminConfigFragment's
 * preferenceStore, skipping one selection while languageReady is false.
 */
package app.admin2;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import app.settings2.LanguageItem;

public class LanguageSelectionListener implements AdapterView.OnItemSelectedListener
{
    public final AdminConfigFragment owner;
    
    public LanguageSelectionListener(AdminConfigFragment fragment)
    {
        this.owner = fragment;
    }
    
    @SuppressLint("ResourceType")
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
    {
        // While languageReady is false, the call only sets it to true, so the selection that
        // arrives then is ignored; every later selection updates the code.
        if (owner.languageReady)
        {
            Log.d("Language SELECTED", String.valueOf(position));
            LanguageItem selectedLanguageCode = (LanguageItem) owner.languageSpinner.getSelectedItem();
            owner.preferenceStore.language = selectedLanguageCode.code;
        }
        
        owner.languageReady = true;
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    
    }
}
