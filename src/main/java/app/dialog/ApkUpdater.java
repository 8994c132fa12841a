/*
 * Downloads a replacement APK with the system DownloadManager and opens it in the package
 * installer when the download succeeds. canInstallUnknownApps and openUnknownSourcesSettings cover
 * the permission to install from outside the store. downloadAndInstallApk chains the enqueue, a
 * completion receiver filtered by download id and a status query, then finishes the calling
 * activity after launching the installer.
 */
package app.dialog;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.kinda.alert.KAlertDialog;

import app.alerts.CommonUtils;

import java.io.File;

public class ApkUpdater {

    public static ApkUpdater instance;

    public static ApkUpdater getInstance(){
        if (instance == null){
            instance = new ApkUpdater();
        }
        return instance;
    }

    /** Set while the unknown-sources settings screen is open, so the caller can wait for its result (100). */
    public boolean awaitingUnknownSources = false;

    public void openUnknownSourcesSettings(Activity activity){
        Intent unknownSourceIntent;
        // From Android 8.0 installs from unknown sources are granted per app, so newer systems
        // open this app's screen and older ones the general security settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//8.0 and above
            unknownSourceIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        }
        else {//8.0 BELOW
            unknownSourceIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        // Raised before launching so it is already true when the result arrives.
        awaitingUnknownSources = true;
        activity.startActivityForResult(unknownSourceIntent ,100);
    }

    public void downloadAndInstallApk(KAlertDialog dialog, Activity activity){
        dialog.show();
        String destination = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DOWNLOADS) + "/";
        String fileName = "QF+.apk";
        destination += fileName;

        final Uri uri = Uri.parse("file://" + destination);

        //Delete update file if exists
        File file = new File(destination);
        // Removes a copy from an earlier update so the installer later opens the file that this
        // download writes.
        if (file.exists())
            file.delete();

        String url;
        if (CommonUtils.isLiveServerEnabled()){
            url = CommonUtils.fileUrl("https://files.example/AppVersion/QF%2B.apk");
        } else {
            url = CommonUtils.fileUrl("https://static.example/AppVersion/QF%2B.apk");
        }

        //Set up download
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Updating to latest version...");
        request.setTitle("QF Master System Updater");
        request.setDestinationUri(uri);

        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        final long downloadId = manager.enqueue(request);

        //Set up BroadcastReceiver for download complete
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is sent for every finished download, so other ids are
                // ignored and the receiver stays registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId)
                    return;
                // The dialog closes on any outcome; a failed download only unregisters the
                // receiver and leaves the activity open.
                dialog.dismiss();
                if (!isDownloadSuccessful(manager, downloadId)) {
                    activity.unregisterReceiver(this);
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(FileProvider.getUriForFile(activity,
                        "com.ixririx.qfmaster.fileprovider", file),
                        "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(install);
                activity.unregisterReceiver(this);
                activity.finish();
            }
        };
        activity.registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * True only when a row for the id exists with status STATUS_SUCCESSFUL; a null cursor or no
     * row means false, and the finally block closes the cursor on every path.
     */
    private static boolean isDownloadSuccessful(DownloadManager manager, long id) {
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null)
            return false;
        try {
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(
                    DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null activity means false. From Android 8.0 the package manager answers for this app;
     * earlier versions read the global INSTALL_NON_MARKET_APPS setting, where 1 means allowed and
     * a missing setting means not allowed.
     */
    public boolean canInstallUnknownApps(Activity context){
        if (context == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return context.getPackageManager().canRequestPackageInstalls();
        } else {
            try {
                return (Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS) == 1);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
