/*
 * Shows the terms of use for SettingsFragment2 in one of two ways, chosen by device model. The
 * matched model reuses the fragment's shared confirmDialog, with a terms title and the address in
 * its text. Any other model opens an ACTION_VIEW intent through a chooser.
 */
package app.admin.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.ixririx.qfmaster.R;

/**
 * Opens the page in a browser (through a chooser); on the "horus" model the address is shown in
 * confirmDialog instead. Same pattern as WebsiteClickListener.
 */
public class TermsOfUseClickListener implements View.OnClickListener {

    public final SettingsFragment2 fragment;

    public TermsOfUseClickListener(SettingsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The model name is compared ignoring case.
        if (Build.MODEL.equalsIgnoreCase("horus")) {
            fragment.confirmDialog.setTitleText(fragment.getResources().getString(R.string.label_terms_of_use));
            fragment.confirmDialog.setContentText(fragment.getResources().getString(R.string.dialog_terms_of_use) + " https://www.company.example/terms-of-use/");
            fragment.confirmDialog.show();
        } else {
            try {
                Uri uri = Uri.parse("https://www.company.example/terms-of-use/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The chooser lets the user pick the app. Any exception, such as no app being able
                // to open the link, is swallowed, so the tap then does nothing.
                fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.desc_chooseapp)));
            } catch (Exception ex) {
            }
        }
    }
}
