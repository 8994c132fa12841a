package com.ixririx.qfmaster.platformTA.taUtils;

import android.util.Log;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import d.e.c.l;

import j.Call;
import j.Callback;
import j.Response;

public class PostTransactionResponseCallback implements Callback<ReturnValue> {
    public final PostTransactionCallback callback;

    public PostTransactionResponseCallback(PostTransactionCallback _postTransactionCallback) {
        callback = _postTransactionCallback;
    }

    @Override
    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
        Log.e("postTransactionTask", response.a.m + " " + response.c());
        if (response.b() && response.b != null) {
            Log.d("postTransactionTask", "onResponse-Success");
            callback.resultDialog.pendingTransactions.clear();
            callback.resultDialog.pendingCount = 0;
            callback.resultDialog.pendingJson = new l();
            callback.resultDialog.clearWorkCodePrefs();
        } else {
            Log.d("postTransactionTask", "onResponse-Failure");
            callback.resultDialog.saveOfflineTransaction(callback.gsonHelper, callback.transaction);
        }
    }

    @Override
    public void onFailure(Call<ReturnValue> call, Throwable t) {
        t.printStackTrace();
        Log.d("postTransaction", "onFailure");
        callback.resultDialog.saveOfflineTransaction(callback.gsonHelper, callback.transaction);
    }
}
