/*
 * Logs the outcome of a server ping as SUCCESS only when the response has an HTTP success status,
 * a non-null body and a body code of 0; any other reply, or a transport error, logs FAILED.
 */
package app.home.face;

import android.util.Log;

import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PingCallback implements Callback<ReturnValue> {
    public PingCallback(TAHomeActivity activity) {
    }

    /*
     * Only the HTTP success flag and the returned code are checked.
     * */
    @Override
    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
        if (response.isSuccessful() && (response.body() != null && response.body().getCode() == 0)) {
            Log.d("pingServer_TA", "SUCCESS");
        } else {
            Log.d("pingServer_TA", "FAILED");
        }
    }

    @Override
    public void onFailure(Call<ReturnValue> call, Throwable t) {
        // Transport errors such as no connection or a timeout arrive here rather than in
        // onResponse, and get the same FAILED log.
        Log.d("pingServer_TA", "FAILED");
    }
}
