/*
 * Retrofit callback that only logs a server ping under "pingServer_access". SUCCESS requires an
 * HTTP success, a non-null body and code 0; any other reply, or a call failure, logs FAILED.
 */
package app.privavel.landing;

import android.util.Log;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PingServerCallback implements Callback<ReturnValue> {

    public PingServerCallback(_face_HomeActivity activity) {
    }

    @Override
    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
        if (response.isSuccessful() && response.body() != null && response.body().getCode() == 0) {
            Log.d("pingServer_access", "SUCCESS");
        } else {
            Log.d("pingServer_access", "FAILED");
        }
    }

    @Override
    public void onFailure(Call<ReturnValue> call, Throwable t) {
        Log.d("pingServer_access", "FAILED");
    }
}
