package admin.login;

import android.util.Log;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reply to the status log sent when offline mode ends at login; the caller has already shown the
 * outcome, so this only logs.
 */
public class OfflineModeUpdateCallback implements Callback<ReturnValue> {
    public final AdminLoginFragment fragment;
    public final int offlineIntent;

    public OfflineModeUpdateCallback(AdminLoginFragment fragment, int offlineIntent) {
        this.fragment = fragment;
        this.offlineIntent = offlineIntent;
    }

    @Override
    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
        if (response.isSuccessful() && response.body() != null && response.body().getCode() == 0) {
            Log.d("insertStatusLog", "done (" + offlineIntent + ")");
        } else {
            Log.e("insertStatusLog", "failed " + response.code());
        }
    }

    @Override
    public void onFailure(Call<ReturnValue> call, Throwable t) {
        Log.e("insertStatusLog", "" + t);
    }
}
