/*
 * Stores the chosen unlock duration after the first selection event. The first event only sets
 * timerSpinnerReady. Each later one puts the hex value of the matching timer option into the
 * static CommonUtils.unlockTimer and into the owner's unlockTimerSettings.
 */
package app.admin.config;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.ixririx.qfmaster.utils.object.UnlockTimer;

import app.alerts.CommonUtils;

public class UnlockTimerSelectedListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment owner;

    public UnlockTimerSelectedListener(AdminConfigFragment owner) {
        this.owner = owner;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (owner.timerSpinnerReady) {
            String option = parent.getItemAtPosition(position).toString();

            // The spinner position indexes getTimerOptions directly, so the spinner items must be
            // in the same order as that list. Position 2 picks the third UnlockTimer.
            CommonUtils.unlockTimer = ((UnlockTimer) owner.unlockTimerSettings.getTimerOptions().get(position)).getHexaValue();
            owner.unlockTimerSettings.unlockTimer = CommonUtils.unlockTimer;
        }

        owner.timerSpinnerReady = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing...
    }
}
