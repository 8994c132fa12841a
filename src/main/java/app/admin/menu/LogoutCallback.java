/*
 * Handles the logout request's result. A successful HTTP response whose body code is 0 wipes local
 * state and closes the app's activities. Any other result goes to onFailure, which lifts the touch
 * block set by the exit button and shows a "Logout Error" dialog.
 */
package app.admin.menu;

import android.view.WindowManager;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogoutCallback implements Callback<ReturnValue> {

	public final AdminMenuFragment adminFragment;

	public LogoutCallback(AdminMenuFragment adminFragment) {
	    this.adminFragment = adminFragment;
	    }

	@Override
	public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
	    if (response.isSuccessful()) {
	        // Logout continues only for a successful response whose body code is 0. Anything else
	        // re-enables touches, shows an error and returns.
	        if (response.body() == null || response.body().getCode() != 0) {
	            // Null is passed as the throwable because onFailure never reads it.
	            onFailure(call, null);
	            return;
	        }

	        // Blanks customMobileID, resets the database and clears all preferences; any exception
	        // on the way is swallowed.
	        try {
	            adminFragment.preferences.edit().putString("customMobileID", "").apply();
	            adminFragment.databaseHelper = DatabaseHelper.getInstance(adminFragment.getContext());
	            adminFragment.database = adminFragment.databaseHelper.getWritableDatabase();
	            adminFragment.databaseHelper.reset(adminFragment.database);

	            // commit() writes the cleared preferences at once, before finishAffinity closes
	            // the activities.
	            adminFragment.preferences.edit().clear().commit();

	            // Finishes this activity and those below it in the task that share its affinity.
	            adminFragment.getActivity().finishAffinity();

	        } catch (Exception ignored) {
	        	}

	    } else {
	        onFailure(call, null);
	    }

	}

	@Override
	public void onFailure(Call<ReturnValue> call, Throwable t) {
		adminFragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		new KAlertDialog(adminFragment.getActivity(), KAlertDialog.ERROR_TYPE)
				.setTitleText("Logout Error")
				.setConfirmText(adminFragment.getResources().getString(R.string.btnConfirm))
				.show();
	}
} // END Callback : LogoutCallback
