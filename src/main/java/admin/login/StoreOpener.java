/*
 * Static helper with the same model test and update paths as the settings link, but for the login
 * fragment, showing its updatingDialog as download progress.
 */
package admin.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import app.dialog.ApkUpdater;

/**
 * Opens the app update: on Horus devices the APK is downloaded and installed (after the
 * unknown-sources permission), elsewhere the store page opens.
 */
public final class StoreOpener {
    /**
     * The private constructor leaves openUpdate as the only way to use the class.
     */
    private StoreOpener() {
    }

    public static void openUpdate(AdminLoginFragment fragment) {
        if (Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus")) {
            // If installing unknown apps is not allowed, only the permission screen opens, and a
            // later call is needed to download.
            if (!ApkUpdater.getInstance().canInstallUnknownApps(fragment.getActivity())) {
                ApkUpdater.getInstance().openUnknownSourcesSettings(fragment.getActivity());
            } else {
                ApkUpdater.getInstance().downloadAndInstallApk(fragment.updatingDialog, fragment.getActivity());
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
