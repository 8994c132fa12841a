/*
 * Shows a suspended-license screen with the device's mobile id from CommonUtils. The mode
 * argument, read in onCreateView, chooses the texts in onViewCreated. Mode 2 sets the deactivated
 * title and description. Mode 3 clears the title and sets the reactivate description. Any other
 * value keeps the layout's own texts.
 */
package app.privavel.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

public class SuspendedFragment extends Fragment {

    public int mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments bundle, getArguments() returns null and the call throws. The exception
        // is caught and mode stays 0, which keeps the default texts.
        try {
            // getInt returns 0 when the "mode" key is absent.
            mode = getArguments().getInt("mode");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inflater.inflate(R.layout.fragment_suspended, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView mobileIdTextview = view.findViewById(R.id.tv_mobile_id);
        // The mobile id is filled in for every mode before the mode-specific texts are applied.
        mobileIdTextview.setText(CommonUtils.getMobileId(getContext()));
        if (mode == 2) {
            TextView title = view.findViewById(R.id.suspended_title);
            title.setText(getResources().getString(R.string.label_deavtivated));

            TextView desc = view.findViewById(R.id.suspended_desc);
            desc.setText(R.string.desc_license_deactivated);
        }
        else if (mode == 3) {
            TextView title = view.findViewById(R.id.suspended_title);
            title.setText("");

            TextView desc = view.findViewById(R.id.suspended_desc);
            desc.setText(R.string.desc_reactivateDevice);
        }
    }
}
