/*
 * Retrofit callback for the settings update request from SettingsFragment2. Each outcome hides the
 * loading spinner and clears FLAG_NOT_TOUCHABLE from the activity window, which restores touch
 * input. Only a successful HTTP response whose body holds code 0 restarts the admin activity with
 * the ChangeLanguage extra and finishes the current one. A failed call, a non-success status, a
 * null body or any other code shows the same network-error dialog.
 */
package app.admin.menu;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.platformAccess.admin._face_AdminActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateSettingCallback2 implements Callback<ReturnValue> {
    public final SettingsFragment2 fragment;

    public UpdateSettingCallback2(SettingsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call<ReturnValue> call, Throwable e) {
        // Called when the request could not complete or its response could not be converted.
        Log.e("updateQFSetting", "" + e.getLocalizedMessage(), e);
        fragment.loadingSpinner.setVisibility(View.INVISIBLE);

        fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // The dialog is posted through runOnUiThread so that it is built on the main thread.
        fragment.getActivity().runOnUiThread(() -> new KAlertDialog(fragment.getContext(), KAlertDialog.ERROR_TYPE).setTitleText(fragment.getActivity().getString(R.string.label_error))
                .setContentText(fragment.getActivity().getString(R.string.dialog_network_error_message))
                .show());

    }

    @Override
    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
        Log.e("updateQFSetting", ""+response.code());
        // The first else pairs with the code check and the second with this status-and-body check.
        // So a successful response with a null body falls to the last branch.
        if (response.isSuccessful() && response.body() != null)
            if (response.body().getCode() == 0) {
                Log.e("updateQFSetting", "done");
                // Starts a fresh admin activity with ChangeLanguage set to true and finishes this
                // one, so the back stack does not keep the old screen.
                Intent intent = new Intent(fragment.getActivity(), _face_AdminActivity.class);
                intent.putExtra("ChangeLanguage", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                fragment.startActivity(intent);
                fragment.getActivity().finish();

                // finish() does not destroy the activity at once, so the spinner and window can
                // still be changed here.
                fragment.loadingSpinner.setVisibility(View.INVISIBLE);
                fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
            else {
                fragment.loadingSpinner.setVisibility(View.INVISIBLE);

                fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // The server's non-zero code is logged before the generic error dialog is shown.
                Log.d("updateQFSetting", "" + response.body().getCode());

                fragment.getActivity().runOnUiThread(() -> new KAlertDialog(fragment.getContext(), KAlertDialog.ERROR_TYPE).setTitleText(fragment.getActivity().getString(R.string.label_error))
                        .setContentText(fragment.getActivity().getString(R.string.dialog_network_error_message))
                        .show());
            }
        else {
            fragment.loadingSpinner.setVisibility(View.INVISIBLE);

            fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            Log.e("updateQFSetting", "" + response.code());

            fragment.getActivity().runOnUiThread(() -> new KAlertDialog(fragment.getContext(), KAlertDialog.ERROR_TYPE).setTitleText(fragment.getActivity().getString(R.string.label_error))
                    .setContentText(fragment.getActivity().getString(R.string.dialog_network_error_message))
                    .show());
        }
    }
}
