/*
 * Handles the confirm button of an update prompt by first dismissing the dialog. On devices whose
 * model name matches "horus", it either downloads and installs the update APK through ApkUpdater
 * or, when installing unknown apps isn't allowed, opens that settings screen. Every other device
 * gets the app's store listing, with a toast if nothing can open it.
 */
package app.admin.menu;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.kinda.alert.KAlertDialog;

import app.dialog.ApkUpdater;

public class MarketLinkClickListener implements KAlertDialog.OnSweetClickListener {

    public final AdminLoginFragment fragment;

    public MarketLinkClickListener(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(KAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // equalsIgnoreCase matches "HORUS" but contains is case-sensitive, so a model such as
        // "HORUS-2" fails both tests and takes the store path.
        if(Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus")){
            if(ApkUpdater.getInstance().canInstallUnknownApps(fragment.requireActivity())){
                ApkUpdater.getInstance().downloadAndInstallApk(fragment.updatingDialog, fragment.requireActivity());
            } else{
                ApkUpdater.getInstance().openUnknownSourcesSettings(fragment.requireActivity());
            }
        } else{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.ixririx.qfmaster"));
            // The intent is started from a fragment but carries the new-task flag, so the store
            // opens in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                fragment.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(fragment.getActivity(), "There is no app store installed.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
