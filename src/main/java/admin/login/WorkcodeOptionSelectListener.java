package admin.login;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the chosen work code option (workcodeoption: 0 off, 1 mandatory, 2 optional). The first call (made when the spinner is laid out) is skipped.
 */
public class WorkcodeOptionSelectListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment fragment;

    public WorkcodeOptionSelectListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!fragment.flagSix) {
            fragment.flagSix = true;
            return;
        }
        fragment.sp.edit().putInt("workcodeoption", position).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
