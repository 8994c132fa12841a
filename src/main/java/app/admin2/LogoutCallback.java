/*
 * Handles the reply to an admin logout request made for AdminMenuFragment. A network failure shows
 * a no-internet dialog, posted only while the fragment's activity exists and it is added. A reply
 * whose message equals "success", ignoring case, clears the vmsAdminSettings and ITTSession
 * preference files and DeviceSettings, then closes the activity with finishAffinity. Any other
 * message, a null body or unparsable JSON changes nothing on screen.
 */
package app.admin2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;

import app.itt.data.DeviceSettings;
import app.alerts.CommonUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutCallback implements Callback {
    /**
     * The fragment whose activity and context are used for dialogs, preferences and finishing.
     */
    public final AdminMenuFragment fragment;

    public LogoutCallback(AdminMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The resources are read inside the runnable, so they are looked up on the UI thread when
        // it runs, not on the network thread.
        Runnable r = () -> {
            Spanned text = Html.fromHtml("<b>" + fragment.getActivity().getResources().getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" +
                    fragment.getActivity().getResources().getString(R.string.txt_please_check_internet));
            CommonUtils.showIconDialog(fragment.getActivity(), String.valueOf(text), R.drawable.icn_alert_cone);
        };

        // Timeouts and other IO errors show the same no-internet dialog. It is posted only when
        // getActivity() is non-null and isAdded() is true.
        if (e instanceof SocketTimeoutException) {
            Log.e(AdminMenuFragment.fragmentTag, "Timeout Exception");
            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(r);
            }

        } else if (e instanceof IOException) {
            Log.e(AdminMenuFragment.fragmentTag, "IO Exception");
            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(r);
            }
        } else {
            fragment.getActivity().runOnUiThread(() -> Toast.makeText(fragment.getActivity(), "Fail to logout", Toast.LENGTH_LONG).show());
        }

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (response.body() != null) {
                // The body is read once as a string and parsed. A missing message key throws
                // JSONException, which is only printed.
                JSONObject jsonResponse = new JSONObject(response.body().string());
                String message = jsonResponse.getString("message");
                Log.d(getClass().getSimpleName(), jsonResponse.toString());
                if (message.equalsIgnoreCase("success")) {
                    // Clearing both preference files with apply() writes them in the background,
                    // and finishAffinity below does not wait for that.
                    fragment.getContext().getSharedPreferences("vmsAdminSettings", Context.MODE_PRIVATE).edit().clear().apply();
                    DeviceSettings.clear(fragment.getContext());
                    SharedPreferences.Editor sharedPreferencesEditor =
                            fragment.getContext().getSharedPreferences("ITTSession", Context.MODE_PRIVATE).edit();
                    sharedPreferencesEditor.clear();
                    sharedPreferencesEditor.apply();
                    // finishAffinity closes this activity and the ones below it in the same task
                    // that share its affinity.
                    fragment.getActivity().finishAffinity();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
