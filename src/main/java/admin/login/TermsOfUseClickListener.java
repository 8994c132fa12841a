/*
 * Click handler for the terms-of-use text on the settings page. It uses Build.MODEL to choose
 * between the fragment's info dialog and a browser chooser.
 */
package admin.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.ixririx.qfmaster.R;

/**
 * Opens the terms of use, or shows their address in the info dialog on Horus devices.
 */
public class TermsOfUseClickListener implements View.OnClickListener {
    public final AdminConfigFragment fragment;

    public TermsOfUseClickListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Here only an exact model match ignoring case takes the dialog path, unlike the update
        // links, which also accept substrings.
        if (Build.MODEL.equalsIgnoreCase("horus")) {
            // Reuses the fragment's shared alertDialog and overwrites whatever title and text it
            // held before.
            fragment.alertDialog.setTitleText(fragment.getResources().getString(R.string.label_tou));
            fragment.alertDialog.setContentText(fragment.getResources().getString(R.string.dialog_website) + " https://www.vendor.example/termofuse");
            fragment.alertDialog.show();
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/termofuse"));
                intent.addFlags(268566528);
                fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.desc_chooseapp)));
            } catch (Exception ex) {
            }
        }
    }
}
