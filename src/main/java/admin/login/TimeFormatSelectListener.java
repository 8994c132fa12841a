package admin.login;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the chosen time format index (timeFormat). The first call (made when the spinner is laid out) is skipped.
 */
public class TimeFormatSelectListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment fragment;

    public TimeFormatSelectListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!fragment.flagThree) {
            fragment.flagThree = true;
            return;
        }
        fragment.sp.edit().putInt("timeFormat", position).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
