/*
 * Update action for SettingsFragment2. On devices whose model matches "horus" it downloads and
 * installs the APK through ApkUpdater when installs from unknown sources are allowed, and
 * otherwise opens that permission screen. All other devices get this app's page in the app store
 * through a market: link.
 */
package app.admin.menu;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.dialog.ApkUpdater;

public class MarketLinkListener implements View.OnClickListener {

	public final SettingsFragment2 settingsFragment;

	public MarketLinkListener(SettingsFragment2 settingsFragment) {
	    this.settingsFragment = settingsFragment;
	    }

	@Override
	public void onClick(View view) {

		// Matches "horus" in any case, or any model containing lowercase "horus"; a model like
		// "Horus X" matches neither and goes to the store branch.
		if(Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus")){
			if (ApkUpdater.getInstance().canInstallUnknownApps(settingsFragment.getActivity())) {
				// The loading dialog belongs to SettingsFragment2, which must have created it
				// before this click.
				ApkUpdater.getInstance().downloadAndInstallApk(settingsFragment.loadingDialog, settingsFragment.getActivity());
			} else {
				ApkUpdater.getInstance().openUnknownSourcesSettings(settingsFragment.getActivity());
			}
		}else{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri
					.parse("market://details?id=com.ixririx.qfmaster"));
			// NEW_TASK opens the store in its own task.
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				settingsFragment.startActivity(marketIntent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(settingsFragment.getActivity(), "There is no app store installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
