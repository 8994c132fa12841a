package admin.login;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.kinda.alert.KAlertDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reply to the settings upload made when the config page is left. Every outcome hides the
 * spinner, lets touches through and enables back again; code 0 leaves the page (after a language
 * change, whose restart emptied the back stack, a fresh menu is shown), anything else shows the
 * network error and stays on the page.
 */
public class SettingsUpdateCallback implements Callback<ReturnValue> {
    public final TAAdminActivity activity;

    public SettingsUpdateCallback(TAAdminActivity activity) {
        this.activity = activity;
    }

    public void release() {
        activity.loadingView.setVisibility(View.INVISIBLE);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        activity.btnBack.setEnabled(true);
    }

    public void showError() {
        new KAlertDialog(activity, KAlertDialog.ERROR_TYPE)
                .setTitleText(activity.getString(R.string.label_error))
                .setContentText(activity.getString(R.string.dialog_network_error_message))
                .show();
    }

    @Override
    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
        release();
        if (response.isSuccessful() && response.body() != null && response.body().getCode() == 0) {
            Log.e("updateQFSetting", "done");
            activity.statusText.setText(activity.getText(R.string.label_statusbar_setting));
            activity.getSupportFragmentManager().popBackStack();
            if (activity.changingLanguage) {
                activity.changingLanguage = false;
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                transaction.replace(R.id.fragment_container, new AdminMenuFragment(), null);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        } else {
            Log.e("updateQFSetting", "" + response.code());
            showError();
        }
    }

    @Override
    public void onFailure(Call<ReturnValue> call, Throwable t) {
        Log.e("updateQFSetting", "" + t);
        release();
        showError();
    }
}
