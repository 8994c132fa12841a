/*
 * Handles the server's reply to an encrypted transaction post. It reaches the result dialog's
 * shared state through the PostTransactionCallback it was built with.
 */
package com.ixririx.qfmaster.platformTA.taUtils;

import android.util.Log;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import com.google.gson.JsonArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostTransactionResponseCallback implements Callback<ReturnValue> {
    public final PostTransactionCallback callback;

    public PostTransactionResponseCallback(PostTransactionCallback _postTransactionCallback) {
        callback = _postTransactionCallback;
    }

    @Override
    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
        Log.e("postTransactionTask", response.code() + " " + response.message());
        // Success means an HTTP 2xx status with a non-null body. Anything else, including a 2xx
        // with an empty body, takes the offline branch below.
        if (response.isSuccessful() && response.body() != null) {
            Log.d("postTransactionTask", "onResponse-Success");
            // On success the whole in-memory pending queue is dropped, not only this transaction.
            // The counter and the JSON snapshot are reset as well, so the next post starts again
            // at index 0.
            callback.resultDialog.pendingTransactions.clear();
            callback.resultDialog.pendingCount = 0;
            callback.resultDialog.pendingJson = new JsonArray();
            callback.resultDialog.clearWorkCodePrefs();
        } else {
            Log.d("postTransactionTask", "onResponse-Failure");
            // Only the transaction held by the callback is stored offline; other entries in the
            // pending queue are left as they are.
            callback.resultDialog.saveOfflineTransaction(callback.gsonHelper, callback.transaction);
        }
    }

    @Override
    public void onFailure(Call<ReturnValue> call, Throwable t) {
        t.printStackTrace();
        Log.d("postTransaction", "onFailure");
        // Network or conversion failures take the same offline path as a rejected response.
        callback.resultDialog.saveOfflineTransaction(callback.gsonHelper, callback.transaction);
    }
}
