/*
 * Handles the website button of SettingsFragment2. On one device model it shows the fragment's
 * confirm dialog with the site address as text. On other models it opens a chooser for an app that
 * can view the address. Any exception while starting that chooser is swallowed, leaving the screen
 * unchanged.
 */
package app.admin.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.ixririx.qfmaster.R;

public class WebsiteClickListener implements View.OnClickListener {

    public final SettingsFragment2 fragment;

    public WebsiteClickListener(SettingsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The model check ignores case, and it matches the one in ContactUsClickListener.
        if (Build.MODEL.equalsIgnoreCase("horus")) {
            fragment.confirmDialog.setTitleText(fragment.getResources().getString(R.string.label_website));
            fragment.confirmDialog.setContentText(fragment.getResources().getString(R.string.dialog_website) + " https://www.company.example/");
            fragment.confirmDialog.show();
        } else {
            try {
                Uri uri = Uri.parse("https://www.company.example/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Wrapping the intent in a chooser makes the user pick the viewer app each time.
                fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.desc_chooseapp)));
            } catch (Exception ex) {
            }
        }
    }
}
