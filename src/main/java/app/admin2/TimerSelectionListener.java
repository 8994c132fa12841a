/*
 * Sets the unlock timer chosen in the config screen's spinner on both CommonUtils.unlockTimer and
 * the timer store, which onDestroyView saves.
 */
package app.admin2;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import app.alerts.CommonUtils;

public class TimerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment fragment;

    public TimerSelectionListener(AdminConfigFragment fragment){
        this.fragment = fragment;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes getTimerOptions() directly, which holds because the spinner labels were
        // built in that order; the first call after each new view is skipped.
        if (fragment.timerReady) {
            parent.getItemAtPosition(position).toString();
            CommonUtils.unlockTimer = fragment.timerStore.getTimerOptions().get(position).getHexaValue();
            fragment.timerStore.unlockTimer = CommonUtils.unlockTimer;
        }
        fragment.timerReady = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
