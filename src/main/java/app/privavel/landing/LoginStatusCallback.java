/*
 * Receives an encrypted JSON payload through ResultCallback and sends it to the updateLoginStatus
 * endpoint with Retrofit. A successful response with a body clears the isquit flag in the home
 * activity's preferences. Failures at either stage are only printed. The request is enqueued, so
 * onSuccess returns at once and the response is handled asynchronously.
 */
package app.privavel.landing;

import android.annotation.SuppressLint;
import android.util.Log;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

import app.network.ResultCallback;
import app.network.ApiServiceFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginStatusCallback implements ResultCallback {
    public final _face_HomeActivity activity;

    public LoginStatusCallback(_face_HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onSuccess(String encrytedJSON) {
        Log.d("updateLoginStatus_encrytedJSON", encrytedJSON);
        // A new factory and API instance are built for each payload, using the application
        // context.
        ApiServiceFactory serviceFactory = new ApiServiceFactory();
        Call<ReturnValue> call = serviceFactory.createApi(activity.getApplicationContext())
                .updateLoginStatus(new EncryptedData(encrytedJSON));
        call.enqueue(new Callback<ReturnValue>() {
            @SuppressLint("ResourceType")
            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                // Only a 2xx status with a parsed body counts as done. An error status or an empty
                // body leaves isquit unchanged.
                if (response.isSuccessful() && response.body() != null) {
                    activity.prefs.edit().putBoolean("isquit", false).apply();
                    Log.e("updateLoginStatus", "done");
                }
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
