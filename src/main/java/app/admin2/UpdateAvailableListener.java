/*
 * Confirm handler for the non-cancelable update dialogs shown for a forced or obsolete version.
 * Unlike NewVersionCheckListener it does not dismiss the dialog, so the prompt stays on screen
 * after the store, the installer or the settings screen is opened. The model check and the three
 * outcomes are otherwise the same: a store VIEW intent, an ApkUpdater download into updateDialog,
 * or the unknown-sources settings.
 */
package app.admin2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.kinda.alert.KAlertDialog;

import app.dialog.ApkUpdater;

public class UpdateAvailableListener implements KAlertDialog.OnSweetClickListener {
    public final AdminLoginFragment fragment;

    public UpdateAvailableListener(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressLint("ResourceType")
    public void onClick(KAlertDialog sweetAlertDialog) {
        // The exact name in any case, or the lowercase name anywhere in the model string, selects
        // the ApkUpdater path.
        if (!(Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus"))) {
            if (this.fragment.isAdded()) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=com.example.app"));
                intent.addFlags(268435456);
                this.fragment.startActivity(intent);
            }
        } else if (ApkUpdater.getInstance().canInstallUnknownApps(this.fragment.getActivity())) {
            ApkUpdater instance = ApkUpdater.getInstance();
            AdminLoginFragment adminLoginFragment = this.fragment;
            instance.downloadAndInstallApk(adminLoginFragment.updateDialog, adminLoginFragment.getActivity());
        } else {
            ApkUpdater.getInstance().openUnknownSourcesSettings(this.fragment.getActivity());
        }
    }
}
