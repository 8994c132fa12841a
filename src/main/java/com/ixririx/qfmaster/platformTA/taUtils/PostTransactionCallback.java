/*
 * Sends an already encrypted, Base64 transaction request to the server through a public API
 * service. If encryption failed before this step, the transaction is handed back to the result
 * dialog to be stored offline. Its public fields are read by PostTransactionResponseCallback, so
 * the server's reply can reach the same dialog, JSON helper and transaction.
 */
package com.ixririx.qfmaster.platformTA.taUtils;

import android.content.Context;
import android.util.Log;

import app.network.ApiServiceFactory;
import app.network.ResultCallback;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import com.google.gson.Gson;

import retrofit2.Call;

public class PostTransactionCallback implements ResultCallback {
    public final ResultDialog resultDialog;
    public final Context context;
    public final Gson gsonHelper;
    public final ResultDialog.PostTransaction transaction;

    public PostTransactionCallback(ResultDialog _resultDialog, Context _context, Gson _gsonHelper, ResultDialog.PostTransaction _postTrans) {
        resultDialog = _resultDialog;
        context = _context;
        gsonHelper = _gsonHelper;
        transaction = _postTrans;
    }

    @Override
    public void onSuccess(String encryptedRequest) {
        Log.e("postTransactionTask", encryptedRequest);

        // A new service is built for every request, and the payload is wrapped in EncryptedData.
        // enqueue runs the call asynchronously, so this method returns before any reply arrives.
        Call<ReturnValue> call = new ApiServiceFactory().createPublicService(context).postEncrypted(new EncryptedData(encryptedRequest));

        call.enqueue(new PostTransactionResponseCallback(this));
    }
    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        // An encryption or setup failure leaves this one transaction in the dialog's offline
        // store, so it is not lost.
        resultDialog.saveOfflineTransaction(gsonHelper, transaction);
    }

}
