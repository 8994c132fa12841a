/*
 * Sends an already encrypted login-status payload to the public service's login-status endpoint,
 * and on a successful HTTP response with a body clears the "isquit" preference. Encryption errors
 * are only logged and network failures are ignored, so the flag keeps its old value in those
 * cases.
 */
package app.home.face;

import android.annotation.SuppressLint;
import android.util.Log;

import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import common.PrefsUtils;

import app.network.ApiServiceFactory;
import app.network.ResultCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginStatusListener implements ResultCallback {
    public final TAHomeActivity activity;
    public LoginStatusListener(TAHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Exception e) {
        Log.d("UPDATELOGINERROR", e.toString());
    }

    @Override
    public void onSuccess(String encrypted) {
        Log.d("updateLoginStatus_encrytedJSON", encrypted);
        // A new service is built from the application context for each call, and enqueue runs the
        // request asynchronously, handing the outcome to the callback below.
        Call<ReturnValue> call_updatelogin = new ApiServiceFactory().createPublicService(activity.getApplicationContext()).updateLoginStatus(new EncryptedData(encrypted));
        call_updatelogin.enqueue(new Callback<ReturnValue>() {
            @SuppressLint("ResourceType")
            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        PrefsUtils.putBoolean(activity.prefs, "isquit",  false);
                    }
                }
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {

            }
        });
    }
}
