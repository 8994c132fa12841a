package admin.login;

import android.util.Log;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import org.json.JSONArray;

import app.network.ApiServiceFactory;
import app.network.ResultCallback;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads the first transaction queued while offline (the login's upload loop calls it once a
 * second). An accepted one is dropped from "localTransaction"; when none are left the loop stops,
 * the status log is sent, offline mode ends and the success dialog shows. A failure only frees the
 * loop to try again.
 */
public class OfflineTransactionUploader implements ResultCallback {
    public final AdminLoginFragment fragment;
    public final JSONArray transactions;

    public OfflineTransactionUploader(AdminLoginFragment fragment, JSONArray transactions) {
        this.fragment = fragment;
        this.transactions = transactions;
    }

    @Override
    public void onSuccess(String encrypted) {
        new ApiServiceFactory().createPublicService(fragment.requireContext()).uploadTransaction(new EncryptedData(encrypted)).enqueue(new Callback<ReturnValue>() {
            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 0) {
                    transactions.remove(0);
                    fragment.prefs.edit().putString("localTransaction", transactions.length() == 0 ? "" : transactions.toString()).apply();
                    fragment.uploadIndex++;
                    if (transactions.length() == 0) {
                        finish();
                    }
                } else {
                    Log.e("OfflineUpload", "rejected " + response.code());
                }
                fragment.uploadInProgress = false;
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                Log.e("OfflineUpload", "" + t);
                fragment.uploadInProgress = false;
            }
        });
    }

    @Override
    public void onError(Exception e) {
        Log.e("OfflineUpload", "" + e);
        fragment.uploadInProgress = false;
    }

    /** All queued transactions are uploaded: leave offline mode. */
    public void finish() {
        fragment.handler.removeCallbacksAndMessages(null);
        fragment.uploadDialog.dismiss();
        AdminLoginFragment.sendStatusLog(fragment, fragment.pendingCount);
        fragment.prefs.edit().putBoolean("singleSync", false).apply();
        fragment.prefs.edit().putBoolean("resumeSyncService", true).apply();
        fragment.prefs.edit().putBoolean("isOfflineModeEnable", false).apply();
        fragment.successDialog.setContentText(fragment.getString(R.string.desc_no_offline_upload_complete));
        fragment.successDialog.show();
    }
}
