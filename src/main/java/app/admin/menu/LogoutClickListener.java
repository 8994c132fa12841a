/*
 * Confirm handler of the logout dialog: it closes the dialog, reads "mobileid" and "loginToken"
 * (null when absent) and sends them in an asynchronous logout call. LogoutCallback handles the
 * result and lifts the touch block on failure.
 */
package app.admin.menu;

import android.annotation.SuppressLint;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import app.network.ApiServiceFactory;
import retrofit2.Call;

public class LogoutClickListener implements KAlertDialog.OnSweetClickListener {

	public final AdminMenuFragment adminFragment;

	public LogoutClickListener(AdminMenuFragment adminFragment) {
	    this.adminFragment = adminFragment;
	    }

	@SuppressLint("ResourceType")
	@Override
	public void onClick(final KAlertDialog dialog) {

		dialog.dismissWithAnimation();

		String storedmobileId = adminFragment.preferences.getString("mobileid",null);
		String loginToken = adminFragment.preferences.getString("loginToken",null);

		ApiServiceFactory serviceFactory = new ApiServiceFactory();

		// enqueue returns at once; the network call runs in the background, and its result goes to
		// LogoutCallback.
		Call<ReturnValue> verifyCall = serviceFactory.createApi(adminFragment.getActivity().getApplicationContext()).logout(storedmobileId, loginToken);
		verifyCall.enqueue(new LogoutCallback(adminFragment));

	}
} // END OnClickListener : LogoutClickListener
