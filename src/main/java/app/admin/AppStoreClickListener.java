/*
 * Takes the user to an app update when the store button is tapped. On devices whose model matches
 * horus, it installs the APK directly or opens the unknown-sources setting; on other devices it
 * opens the market details page.
 */
package app.admin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.dialog.ApkUpdater;

public class AppStoreClickListener implements View.OnClickListener {
    private final AdminConfigFragment settings;

    public AppStoreClickListener(AdminConfigFragment settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(View view) {
        // equalsIgnoreCase matches HORUS in any case, but contains is case-sensitive, so a model
        // such as HORUS-2 goes to the store branch.
        if (Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus")) {
            if (ApkUpdater.getInstance().canInstallUnknownApps(settings.getActivity())) {
                ApkUpdater.getInstance().downloadAndInstallApk(settings.updateDialog, settings.getActivity());
            } else {
                ApkUpdater.getInstance().openUnknownSourcesSettings(settings.getActivity());
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.ixririx.qfmaster"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app handles market URIs, startActivity throws ActivityNotFoundException, which
            // is reported with a toast.
            try {
                settings.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(settings.getActivity(), "There is no app store installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
