/*
 * Confirm handler for the optional new-version dialog. It dismisses the dialog first. Unless
 * Build.MODEL matches the literal model name, it opens the app's store listing with a VIEW intent.
 * On matching devices it installs through ApkUpdater into the fragment's updateDialog when
 * unknown-source installs are allowed, and otherwise opens the setting that allows them.
 */
package app.admin2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.kinda.alert.KAlertDialog;

import app.dialog.ApkUpdater;

public class NewVersionCheckListener implements KAlertDialog.OnSweetClickListener {
    public final AdminLoginFragment fragment;

    public NewVersionCheckListener(AdminLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressLint("ResourceType")
    public void onClick(KAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        // equalsIgnoreCase matches the exact name in any case, while contains matches the
        // lowercase name anywhere in the model string.
        if (!(Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus"))) {
            // The isAdded check keeps startActivity from running on a fragment that is no longer
            // attached.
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
