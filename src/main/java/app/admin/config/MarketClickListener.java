/*
 * Opens an app-store page for the app on most devices. On devices whose model name matches
 * "horus", it updates through ApkUpdater instead, first sending the user to the unknown-sources
 * settings when installs from outside a store are not allowed.
 */
package app.admin.config;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.dialog.ApkUpdater;

public class MarketClickListener implements View.OnClickListener {
    public final AdminConfigFragment owner;

    public MarketClickListener(AdminConfigFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The first test ignores case and the second is case-sensitive. So "HORUS" matches, while
        // a longer name such as "HORUS-2" does not and goes to the store.
        if (!Build.MODEL.equalsIgnoreCase("horus") && !Build.MODEL.contains("horus")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.example.visitorapp"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // Without an app that handles the market URI, startActivity throws
                // ActivityNotFoundException, and the toast reports that no store is installed.
                owner.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(owner.getActivity(), "There is no app store installed.", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (ApkUpdater.getInstance().canInstallUnknownApps(owner.getActivity())) {
                // The download reports progress through the owner's updateDialog.
                ApkUpdater.getInstance()
                        .downloadAndInstallApk(owner.updateDialog, owner.getActivity());
            } else {
                ApkUpdater.getInstance()
                        .openUnknownSourcesSettings(owner.getActivity());
            }
        }
    }
}
