/*
 * Handles the reply to a device-info request made from the admin activity. A "success" reply is
 * parsed into DeviceSettings and saved, and then, on the main thread, an AdminMenuFragment is
 * added to fragment_container and the update-success dialog is shown. The two posted runnables run
 * in the order they were posted, so the menu is added before the dialog appears. Network failures
 * show the no-connection dialog instead.
 */
package app.admin2;

import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.admin.ITTAdminActivity;

import app.itt.data.DeviceSettings;
import app.alerts.CommonUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminInfoCallback implements Callback
{
    public final ITTAdminActivity activity;
    
    public AdminInfoCallback(ITTAdminActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onResponse(Call call, Response response) throws IOException
    {
        try
        {
            if (response.body() != null)
            {
                // An IOException from reading the body is not caught here and leaves through the
                // throws clause.
                JSONObject obj = new JSONObject(response.body().string());
                // Only a "success" message acts. Any other message or a null body does nothing
                // visible, and a JSON error is printed and shown as a toast.
                if (obj.getString("message").equalsIgnoreCase("success"))
                {
                    JSONObject infoObj = obj.getJSONObject("data");
                    // Parsing and saving happen on the network thread before any UI work is
                    // posted, so the stored values are in place before the menu is added.
                    DeviceSettings settings = DeviceSettings.fromJson(activity, infoObj);
                    settings.save(activity);
                    
                    activity.runOnUiThread(() -> {
                        AdminMenuFragment f = new AdminMenuFragment();
                        FragmentTransaction adminFragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                        adminFragmentTransaction.add(R.id.fragment_container, f, null);
                        adminFragmentTransaction.commit();
                    });
                    activity.runOnUiThread(() -> CommonUtils.showUpdateSuccessDialog(activity));
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            activity.runOnUiThread(() -> Toast.makeText(activity, "Fail to retrieve info.", Toast.LENGTH_LONG).show());
        }
    }
    
    @Override
    public void onFailure(Call call, IOException e)
    {
        Spanned alertMessage = (Spanned) Html.fromHtml("<b>" + activity.getResources().getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + activity.getResources().getString(R.string.txt_please_check_internet));
        Runnable scanError = () -> CommonUtils.showIconDialog(activity, String.valueOf(alertMessage), R.drawable.icn_alert_cone);
        
        // SocketTimeoutException is an IOException, so both kinds of failure lead to the same
        // dialog, built from the two connection strings.
        if (e instanceof SocketTimeoutException || e instanceof IOException)
        {
            activity.runOnUiThread(scanError);
        }
        else
        {
            activity.runOnUiThread(() -> Toast.makeText(activity, "Fail to retrieve info.", Toast.LENGTH_LONG).show());
        }
    }
}
