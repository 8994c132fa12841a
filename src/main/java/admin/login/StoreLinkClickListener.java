/*
 * Click handler for the settings page's update link. It uses Build.MODEL to choose between an
 * in-app APK install through ApkUpdater and a store intent.
 */
package admin.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.dialog.ApkUpdater;

/**
 * "Update Available" on the settings page: on Horus devices downloads and installs the APK (with
 * pDialog as progress), elsewhere opens the store page.
 */
public class StoreLinkClickListener implements View.OnClickListener {
    public final AdminConfigFragment fragment;

    public StoreLinkClickListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Either an exact match ignoring case or a lowercase substring selects the install path:
        // "Horus" and "xhorus1" pass, but "XHORUS1" does not.
        if (Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus")) {
            // Without the unknown-sources permission only that settings screen opens and nothing
            // downloads, so the user has to tap again after granting it.
            if (!ApkUpdater.getInstance().canInstallUnknownApps(fragment.getActivity())) {
                ApkUpdater.getInstance().openUnknownSourcesSettings(fragment.getActivity());
            } else {
                ApkUpdater.getInstance().downloadAndInstallApk(fragment.pDialog, fragment.getActivity());
            }
        } else if (fragment.isAdded()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.ixririx.qfmaster"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                fragment.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(fragment.getActivity(), "There is no app store installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
