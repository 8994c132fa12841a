/*
 * OkHttp callback for an admin logout request made from AdminMenuFragment. On failure it builds a
 * bold no-connection HTML message and shows it in an icon dialog on the UI thread, but only while
 * the fragment is attached. When the JSON status is success, it wipes the admin settings,
 * VmsSettings and the VMSSession preferences, then finishes the task's activities. Any other
 * status or an empty body changes nothing, and a JSON error is only printed.
 */
package app.admin.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;

import common.PrefsUtils;
import app.alerts.CommonUtils;
import vms.data.VmsSettings;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutCallback implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        // OkHttp calls this on a background thread; with no activity there is no context for
        // strings or dialogs, so it returns early.
        if (adminFragment.getActivity() == null) {
            return;
        }
        Spanned spanned;
        StringBuilder messageBuilder = PrefsUtils.newBuilder("<b>");
        PrefsUtils.appendString(Objects.requireNonNull(adminFragment.getActivity()), R.string.txt_no_internet_connection, messageBuilder, "</b><br/><br/>");
        messageBuilder.append(adminFragment.getActivity().getResources().getString(R.string.txt_please_check_internet));
        // Html.fromHtml parses the bold and line-break tags; String.valueOf hands the resulting
        // text to the dialog.
        spanned = Html.fromHtml(messageBuilder.toString());

        Runnable exceptionMessageRun = () -> CommonUtils.showIconDialog(adminFragment.getActivity(), String.valueOf(spanned), R.drawable.icn_alert_cone);

        // The timeout and IO branches show the same dialog and differ only in the message they
        // log.
        if (e instanceof SocketTimeoutException) {
            Log.e(AdminMenuFragment.canonicalName, "Timeout Exception");
            if (adminFragment.getActivity() != null) {
                if (adminFragment.isAdded()) {
                    adminFragment.getActivity().runOnUiThread(exceptionMessageRun);
                }
            }

        } else if (e instanceof IOException) {
            Log.e(AdminMenuFragment.canonicalName, "IO Exception");
            if (adminFragment.getActivity() != null) {
                if (adminFragment.isAdded()) {
                    adminFragment.getActivity().runOnUiThread(exceptionMessageRun);
                }
            }
        } else {
            adminFragment.getActivity().runOnUiThread(() -> Toast.makeText(adminFragment.getActivity(), "Fail to logout", Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (response.body() != null){
                // string() consumes the body; a missing status field raises JSONException, which
                // is only printed.
                JSONObject readObj = new JSONObject(response.body().string());
                String status = readObj.getString("status");
                Log.d(this.getClass().getSimpleName(),readObj.toString());
                if (status.equalsIgnoreCase("success")){
                    // Local state is cleared in this order: admin settings prefs, VmsSettings,
                    // then the session prefs; apply() writes in the background.
                    adminFragment.getContext().getSharedPreferences("vmsAdminSettings", Context.MODE_PRIVATE).edit().clear().apply();
                    VmsSettings.clear(adminFragment.getContext());
                    SharedPreferences sharedPreferences = adminFragment.getContext().getSharedPreferences("VMSSession", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    editor.apply();
                    // finishAffinity closes this activity and the ones below it in the task that
                    // share its affinity.
                    adminFragment.getActivity().finishAffinity();

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LogoutCallback(AdminMenuFragment adminFragment) {
        this.adminFragment = adminFragment;
    }

    public final AdminMenuFragment adminFragment;
}
