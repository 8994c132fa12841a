package app.admin.config;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.kinda.alert.KAlertDialog;

import app.dialog.ApkUpdater;

public class OptionalUpdateListener implements KAlertDialog.OnSweetClickListener {

    @Override
    @SuppressLint("ResourceType")
    public void onClick(KAlertDialog sweetDialog) {
        sweetDialog.dismissWithAnimation();
        if (Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus")) {
            if (!ApkUpdater.getInstance().canInstallUnknownApps(loginFragment.h())) {
                ApkUpdater.getInstance().openUnknownSourcesSettings(loginFragment.h());
            }
            else {
                ApkUpdater.getInstance().downloadAndInstallApk(loginFragment.updateDialog, loginFragment.h());
            }
        }
        else {
            if (loginFragment.T()) {
                final Intent i = new Intent("android.intent.action.VIEW");
                i.setData(Uri.parse("market://details?id=com.ixririx.qfmaster"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                loginFragment.startActivity(i);
            }
        }
    }

    public OptionalUpdateListener(AdminLoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    public final AdminLoginFragment loginFragment;
}
