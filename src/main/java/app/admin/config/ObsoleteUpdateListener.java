/*
 * Confirm handler for the blocking dialog shown when the fixed value appears in the stored
 * obsolete list. On the matched device model it either opens the unknown-sources settings or has
 * ApkUpdater download and install the APK with updateDialog showing progress. Elsewhere it opens
 * the store listing through a VIEW intent and shows a toast when no activity can take it.
 */
package app.admin.config;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.kinda.alert.KAlertDialog;

import app.dialog.ApkUpdater;

public class ObsoleteUpdateListener implements KAlertDialog.OnSweetClickListener {
    @Override
    @SuppressLint("ResourceType")
    public void onClick(final KAlertDialog sweetDialog) {
        if (Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus")) {
            if (!ApkUpdater.getInstance().canInstallUnknownApps(loginFragment.getActivity())) {
                ApkUpdater.getInstance().openUnknownSourcesSettings(loginFragment.getActivity());
            }
            else {
                ApkUpdater.getInstance().downloadAndInstallApk(loginFragment.updateDialog, loginFragment.getActivity());
            }
        }
        else {
            // The fragment must be attached to start an activity; the dialog stays open since
            // nothing here dismisses it.
            if (loginFragment.isAdded()) {
                final Intent i = new Intent("android.intent.action.VIEW");
                i.setData(Uri.parse("market://details?id=com.ixririx.qfmaster"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    loginFragment.startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(loginFragment.getActivity(), "There is no app store installed.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public ObsoleteUpdateListener(AdminLoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    public final AdminLoginFragment loginFragment;
}
