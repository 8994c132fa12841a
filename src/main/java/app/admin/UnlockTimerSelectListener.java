/*
 * Applies the chosen unlock timer, storing its hex value both in the static
 * CommonUtils.unlockTimer and in the timer settings.
 */
package app.admin;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import app.alerts.CommonUtils;

import com.ixririx.qfmaster.utils.object.UnlockTimer;

public class UnlockTimerSelectListener implements AdapterView.OnItemSelectedListener {

    private final AdminConfigFragment settings;

    public UnlockTimerSelectListener(AdminConfigFragment settings) {
        this.settings = settings;
    }

    @Override
    @SuppressLint("ResourceType")
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A call made while isCancelled is false only sets the flag. The option is looked up by
        // position in getTimerOptions, so that list must stay in the same order as the spinner's
        // items.
        if(settings.isCancelled) {
            String item = parent.getItemAtPosition(pos).toString();
            CommonUtils.unlockTimer = ((UnlockTimer) settings.timerSettings.getTimerOptions().get(pos)).getHexaValue();
            settings.timerSettings.unlockTimer = CommonUtils.unlockTimer;
        }
        settings.isCancelled = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
