package admin.login;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the chosen date format index (dateFormat). The first call (made when the spinner is laid out) is skipped.
 */
public class DateFormatSelectListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment fragment;

    public DateFormatSelectListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!fragment.flagTwo) {
            fragment.flagTwo = true;
            return;
        }
        fragment.sp.edit().putInt("dateFormat", position).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
