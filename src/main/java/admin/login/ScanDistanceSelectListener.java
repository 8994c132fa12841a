package admin.login;

import android.view.View;
import android.widget.AdapterView;

/**
 * Stores the chosen scan distance index (scan_distance: 0 near, 1 medium, 2 far). The first call (made when the spinner is laid out) is skipped.
 */
public class ScanDistanceSelectListener implements AdapterView.OnItemSelectedListener {
    public final AdminConfigFragment fragment;

    public ScanDistanceSelectListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!fragment.flagFive) {
            fragment.flagFive = true;
            return;
        }
        fragment.sp.edit().putInt("scan_distance", position).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
