/*
 * Sends a transaction payload to the server with postTransaction and, on any failure, hands the
 * transaction back to the ResultDialog's storeTransaction. A successful reply clears the dialog's
 * whole pending set, not only this transaction.
 */
package app.dialog;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import app.network.ApiService;
import app.network.ApiServiceFactory;
import app.network.ResultCallback;

import com.google.gson.JsonArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostTransactionCallback implements ResultCallback {

    public final ResultDialog dialog;
    public final Context context;
    public final Gson gson;
    public final ResultDialog.PostTransaction transaction;

    public PostTransactionCallback(ResultDialog dialog, Context context,
                                   Gson gson, ResultDialog.PostTransaction transaction) {
        this.dialog = dialog;
        this.context = context;
        this.gson = gson;
        this.transaction = transaction;
    }

    @Override
    public void onSuccess(String response) {

        Log.d("postTransaction Encrypted", response);
        ApiServiceFactory serviceFactory = new ApiServiceFactory();
        ApiService api = serviceFactory.createApi(context);
        Call<ReturnValue> postTransactionCall = api.postTransaction(new EncryptedData(response));
        postTransactionCall.enqueue(new Callback<ReturnValue>() {
            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                Log.d("postTransaction", "onFailure");
                t.printStackTrace();
                dialog.storeTransaction(gson, transaction);
            }

            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                // A reply counts as success only with a 2xx status and a non-null body; the body's
                // contents are not checked.
                if (response.isSuccessful() && response.body() != null) {
                    Log.d("postTransaction", "onResponse-Success");
                    // The list, its count and the JSON array are reset together, so every entry
                    // stored before this call is dropped, not just the one sent.
                    dialog.pendingTransactions.clear();
                    dialog.pendingCount = 0;
                    dialog.pendingData = new JsonArray(); //Delete all data
                } else {
                    Log.d("postTransaction", "onResponse-Failure");
                    dialog.storeTransaction(gson, transaction);
                }
            }
        });
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        dialog.storeTransaction(gson, transaction);
    }
}
