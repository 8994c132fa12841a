/*
 * Continues a door permission check once the request payload exists: the payload string is wrapped
 * in EncryptedData and sent with checkPermission, and the reply becomes ResultDialog state plus an
 * access result type. Code 809 broadcasts a door-deactivated event, code 13 only logs, and any
 * other code reads the return value to open the door, deny, or record anti-passback data. Failures
 * at either stage clear ResultDialog.isProcessing and dismiss the progress dialog.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.AntiPassbackData;

import app.network.ApiService;
import app.network.ApiServiceFactory;
import app.network.ResultCallback;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PermissionCallback implements ResultCallback {

    public final ResultDialog dialog;
    public final Context context;
    public final Activity activity;
    public final int deviceId;
    public final int mode;
    public final String text;

    public PermissionCallback(ResultDialog dialog, Context context,
                              Activity activity, int mode, int deviceId, String text) {
        this.dialog = dialog;
        this.context = context;
        this.activity = activity;
        this.mode = mode;
        this.deviceId = deviceId;
        this.text = text;
    }

    @Override
    public void onSuccess(String response) {
        Log.e("EncryptedText: ", response);
        Log.e("CallServer: ", Calendar.getInstance().getTime().toString());
        ApiServiceFactory serviceFactory = new ApiServiceFactory();
        ApiService api = serviceFactory.createApi(context);
        Call<ReturnValue> call = api.checkPermission(
                new EncryptedData(response));
        call.enqueue(new Callback<ReturnValue>() {
            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                // A network failure ends the check without touching permissionResult or calling
                // handleAccessResult.
                t.printStackTrace();
                ResultDialog.isProcessing = false;
                dialog.progressDialog.dismiss();
            }

            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                // The type passed to handleAccessResult is 1 or 2 for a granted check in mode 1 or
                // 2, 0 for a granted check in any other mode or an unrecognised result, 5 for
                // denied and 6 for anti-passback. For example, mode 2 with result "1" gives 2, and
                // result "3" gives 0.
                int type;
                if (response.isSuccessful() && response.body() != null) {
                    // Codes 809 and 13 never reach handleAccessResult or change permissionResult.
                    if (response.body().getCode().intValue() == 809) {
                        Intent mIntent = new Intent();
                        mIntent.setAction("com.ixririx.qfmaster.RECEIVER_DOOR_DEACTIVATED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                    } else if (response.body().getCode().intValue() == 13) {
                        Log.e("Response Error: ", response.body().getMessage());
                        ResultDialog.isProcessing = false;
                    } else {
                        dialog.awaitingResponse = false;
                        dialog.permissionResult = response.body().getReturnValue().toString();
                        type = 0;
                        if (dialog.permissionResult.equals("1")) {
                            Log.e("Permission Success: ", Calendar.getInstance().getTime().toString());
                            // openDoor runs before the type is chosen, so the door opens whatever
                            // the mode.
                            dialog.openDoor(activity, deviceId);
                            if (mode == 1) {
                                type = 1;
                            } else if (mode == 2) {
                                type = 2;
                            }
                        }
                        else if (dialog.permissionResult.equals("0")) {
                            Log.e("Permission Not Allow: ", Calendar.getInstance().getTime().toString());
                            type = 5;
                            ResultDialog.PromptTask playDenyTone = dialog.new PromptTask(null);

                            playDenyTone.execute("ACCESS_DENIED");
                        }

                        //With anti-passback option
                        else if (dialog.permissionResult.equals("2")){
                            Log.e("Antipassback: ",
                                    response.body().getReturnValue().toString() + " "
                                            + Calendar.getInstance().getTime().toString());
                            Gson gson = new Gson();

                            // returnValue2 is serialized to JSON and parsed again to turn it into
                            // AntiPassbackData. If that fails, the prompt is skipped and the
                            // processing flag is cleared, but type 6 is still reported.
                            try {
                                String json = gson.toJson(response.body().getReturnValue2());
                                dialog.antiPassbackData = gson.fromJson(json, AntiPassbackData.class);
                                ResultDialog.PromptTask playDenyTone = dialog.new PromptTask(null);
                                playDenyTone.execute("ANTIPASSBACK");
                            } catch (Exception e) {
                                e.printStackTrace();
                                ResultDialog.isProcessing = false;
                            }
                            type = 6;
                        }
                        dialog.handleAccessResult(activity, context, type, deviceId, text);
                    }
                    dialog.progressDialog.dismiss();
                } else {

                    Log.e("Response Error: ", Calendar.getInstance().getTime().toString());
                    // isProcessing is cleared in this class only on failures, code 13 and
                    // anti-passback parse errors; other replies leave it unchanged here.
                    ResultDialog.isProcessing = false;
                }
                dialog.progressDialog.dismiss();
            }
        });
    }

    /**
     * Ends the check without a request: logs the error, clears the processing flag and closes the
     * progress dialog.
     */
    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        ResultDialog.isProcessing = false;
        dialog.progressDialog.dismiss();
    }
}
