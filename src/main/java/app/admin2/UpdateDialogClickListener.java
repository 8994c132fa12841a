/*
 * Confirm handler for the login screen's update dialog, starting the same update as the config
 * screen: on one device model it side-loads the APK through ApkUpdater, and on all other devices
 * it opens the store listing.
 */
package app.admin2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.kinda.alert.KAlertDialog;

import app.dialog.ApkUpdater;

public class UpdateDialogClickListener implements KAlertDialog.OnSweetClickListener {
    public final AdminLoginFragment parent;
    public UpdateDialogClickListener(AdminLoginFragment parent){
        this.parent = parent;
    }
    @SuppressLint("ResourceType")
    @Override
    public void onClick(KAlertDialog sDialog) {

        // The model is matched as the whole name ignoring case or as a case-sensitive substring;
        // the install goes ahead only if unknown sources are allowed, and otherwise that settings
        // page opens.
        if(Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus")){
            if (ApkUpdater.getInstance().canInstallUnknownApps(parent.getActivity())) {
                ApkUpdater.getInstance().downloadAndInstallApk(parent.updateDialog, parent.getActivity());
            } else {
                ApkUpdater.getInstance().openUnknownSourcesSettings(parent.getActivity());
            }
        }else {
            // The store intent is sent only while the fragment is added, because startActivity on
            // a detached fragment throws IllegalStateException.
            if (parent.isAdded()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.ixririx.qfmaster"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parent.startActivity(i);
            }
        }
    }
}
