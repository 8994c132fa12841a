/*
 * Uploads stored transactions one request at a time. Once the request body is encrypted, it posts
 * it to the upload endpoint. On a confirmed success it drops the first array entry, saves the rest
 * to the "localTransaction" preference and asks the fragment to upload again, storing an empty
 * string once the array is empty. An encryption error is only logged.
 */
package app.home.face;

import android.util.Log;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import common.PrefsUtils;

import app.network.ApiServiceFactory;
import app.network.ResultCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Calendar;

import org.json.JSONArray;

public class TransactionUploader implements ResultCallback {
    public final HomeFaceFragment fragment;
    /**
     * Success removes index 0 of this array in place, so the order of the array decides which
     * entry is dropped.
     */
    public final JSONArray transactions;
    public TransactionUploader(HomeFaceFragment fragment, JSONArray transactions) {
        this.fragment = fragment;
        this.transactions = transactions;
    }

    @Override
    public void onError(Exception e) {
        Log.e("Encrypt Failed ", e.toString());
    }

    @Override
    public void onSuccess(String encrypted) {
        Call<ReturnValue> saveCall = new ApiServiceFactory().createPublicService(fragment.appContext).uploadTransaction(new EncryptedData(encrypted));
        Log.e("Request Retrofit: ", Calendar.getInstance().getTime().toString());
        saveCall.enqueue(new Callback<ReturnValue>() {
            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                try {
                    // Success needs an HTTP success status, a code of exactly 200 and a body code
                    // of 0; any other outcome, or an exception here, logs a failure, leaves the
                    // stored list unchanged and starts no further upload.
                    if (response.isSuccessful() && response.code() == 200) {
                        if (response.body() != null && response.body().getCode()==0) {
                            transactions.remove(0);
                            Log.e("Transaction Success: ", Calendar.getInstance().getTime().toString());
                            if (transactions.length() == 0) {
                                // Example: with three pending entries, a success leaves two, which
                                // are saved and trigger another upload; after the third success
                                // the preference becomes an empty string.
                                fragment.prefs.edit().putString("localTransaction", "").apply();
                            } else {
                                fragment.prefs.edit().putString("localTransaction", transactions.toString()).apply();
                                HomeFaceFragment.uploadLocalTransactions(fragment);
                            }
                        } else {
                            Log.e("Transaction Failure: ", Calendar.getInstance().getTime().toString());
                        }
                    } else {
                        Log.e("Transaction Failure: ", Calendar.getInstance().getTime().toString());
                    }
                } catch (Exception e) {
                    Log.e("Transaction Failure: ", Calendar.getInstance().getTime().toString());
                }
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                Log.e("Transaction Failure: ", Calendar.getInstance().getTime().toString());
                // On a transport failure nothing is removed: the same list is saved again and a
                // new upload starts immediately, with no delay.
                if (transactions.length() == 0) {
                    PrefsUtils.putString(fragment.prefs, "localTransaction", "");
                } else {
                    fragment.prefs.edit().putString("localTransaction", transactions.toString()).apply();
                    HomeFaceFragment.uploadLocalTransactions(fragment);
                }
            }
        });
    }
}
