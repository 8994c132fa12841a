/*
 * Handles the reply that loads users for UserListFragment. Each user in a "success" reply is saved
 * through userDatabase on the network thread and added to the fragment's users list on the main
 * thread; after that, the list is filtered by the current search text and the adapter is attached.
 * Any other message, a JSON error or an empty array shows the no-user text, and a network failure
 * shows the no-connection dialog. Nothing is done once the fragment has no activity or is no
 * longer added.
 */
package app.admin2;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ixririx.qfmaster.R;

import app.itt.data.AccessStatus;
import app.alerts.CommonUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanResultCallback implements Callback
{
    public final UserListFragment owner;
    
    public ScanResultCallback(UserListFragment fragment)
    {
        this.owner = fragment;
    }
    
    @Override
    public void onResponse(Call call, Response response) throws IOException
    {
        // Skips all work when getActivity() is null or isAdded() is false, because every UI step below goes
        // through getActivity().
        if (owner.getActivity() == null || (!owner.isAdded()))
        {
            return;
        }
        // The loading view is hidden as soon as any reply arrives, before its body is checked.
        owner.getActivity().runOnUiThread(() -> owner.loadingView.setVisibility(View.GONE));
        
        try
        {
            if (response.body() != null)
            {
                JSONObject object = new JSONObject(response.body().string());
                if (object.getString("message").equalsIgnoreCase("success"))
                {
                    // Doubled backslashes before u are reduced to one, so JSONArray decodes the
                    // unicode escapes in the data string.
                    JSONArray jsonArray = new JSONArray(object.getString("data").replace("\\\\u", "\\u"));
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        AccessStatus.AccessUser user = new AccessStatus.AccessUser(jsonArray.getJSONObject(i));
                        owner.userDatabase.saveUserTemplate(user);
                        // Users are posted one by one in array order, so the list keeps the order
                        // of the reply.
                        owner.getActivity().runOnUiThread(() -> owner.users.add(user));
                    }
                        // Checked once the whole array is in, so an empty reply shows the empty text.
                        owner.getActivity().runOnUiThread(() -> {
                        if (owner.users.size() == 0)
                        {
                            owner.noUserText.setVisibility(View.VISIBLE);
                            owner.noUserText.bringToFront();
                        }
                        else
                        {
                            owner.allUsers = null;
                            UserListFragment.filterUsers(owner, owner.searchInput.getText().toString());
                        }
                        });
                    owner.getActivity().runOnUiThread(() -> owner.userList.setAdapter(owner.userAdapter));
                }
                else
                {
                    owner.getActivity().runOnUiThread(() -> {
                        owner.noUserText.setVisibility(View.VISIBLE);
                        owner.noUserText.bringToFront();
                    });
                    // Only the message text is logged; the users list is left as it was.
                    String sMessage = object.getString("message");
                    Log.e(UserListFragment.fragmentTag, "Error: " + sMessage);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            
            // Checked again because the fragment may have detached while the body was being read.
            if (owner.getActivity() == null || (!owner.isAdded()))
            {
                return;
            }
            else
            {
                owner.getActivity().runOnUiThread(() -> {
                    owner.noUserText.setVisibility(View.VISIBLE);
                    owner.noUserText.bringToFront();
                });
            }
        }
    }
    
    @Override
    public void onFailure(Call call, IOException e)
    {
        if (owner.getActivity() == null || (!owner.isAdded()))
        {
            return;
        }
        // Built on the network thread after the attach check; String.valueOf turns the styled text
        // into plain text for the dialog.
        Spanned alertMessage = (Spanned) Html.fromHtml("<b>" + owner.requireActivity().getResources().getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + owner.getActivity().getResources().getString(R.string.txt_please_check_internet));
        Runnable scanError = () -> CommonUtils.showIconDialog(owner.getActivity(), String.valueOf(alertMessage), R.drawable.icn_alert_cone);
        
        // A timeout is also an IOException, so both branches show the same dialog.
        if (e instanceof SocketTimeoutException)
        {
            Log.e(UserListFragment.fragmentTag, "Timeout Exception");
            if (owner.getActivity() != null && owner.isAdded())
            {
                owner.getActivity().runOnUiThread(scanError);
            }
        }
        else if (e instanceof IOException)
        {
            Log.e(UserListFragment.fragmentTag, "IO Exception");
            if (owner.getActivity() != null && owner.isAdded())
            {
                owner.getActivity().runOnUiThread(scanError);
            }
        }
        else
        {
            owner.getActivity().runOnUiThread(() -> Toast.makeText(owner.getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
        }
        
        // Nothing else to reset: onResume is not re-run from this network thread.
    }
}
