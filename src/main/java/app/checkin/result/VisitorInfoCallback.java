/*
 * Handles the server reply to a visitor lookup sent from PasswordFragment. A failure shows a
 * no-internet dialog on the UI thread when the host's checks pass. A reply whose message is
 * "success" becomes an AccessUser stored as the activity's pendingTemplate. A SUCCESS status then
 * checks the visitor in or out by the session's entry direction, and any other status shows the
 * invalid-result dialog. Both methods end by re-enabling host.confirmButton on the UI thread so it
 * can be pressed again.
 */
package app.checkin.result;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;
import app.alerts.CheckInDialogs;
import app.itt.data.AccessStatus;
import app.itt.data.DeviceSettings;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorInfoCallback implements Callback {

    public final PasswordFragment host;

    public VisitorInfoCallback(PasswordFragment host) {
        this.host = host;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Built once so both exception branches post the same dialog.
        Runnable errorPopup = () -> {
            if (host.h() == null) return;
            final Spanned htmlAsSpanned = Html.fromHtml("<b>"+host.h().getResources().getString(R.string.txt_no_internet_connection)+"</b><br/><br/>"+host.h().getResources().getString(R.string.txt_please_check_internet));
            CommonUtils.showIconDialog(host.h(),String.valueOf(htmlAsSpanned),R.drawable.icn_alert_cone);
        };

        if (e instanceof SocketTimeoutException) {
            // Handle timeout exception
            Log.e(PasswordFragment.TAG, "Timeout Exception");
            if (host.h() != null && host.T()) {
                host.h().runOnUiThread(errorPopup);
            }
        } else if (e instanceof IOException) {
            // Handle IO exception
            Log.e(PasswordFragment.TAG, "IO Exception");
            if (host.h() != null && host.T()) {
                host.h().runOnUiThread(errorPopup);
            }
        }
        else {
            host.h()
                    .runOnUiThread(() -> Toast.makeText(host.h(), "Fail to retrieve visitor info", Toast.LENGTH_LONG).show());
        }

        if (host.h() != null) {
            // Runs after every kind of failure, so the button can be pressed again.
            host.h()
                    .runOnUiThread(() -> host.confirmButton.setEnabled(true));
        }
    }

    @Override
    public void onResponse(Call call, Response response ) throws IOException {
        try {
            if(response.body() != null) {
                // Read once, as an OkHttp body can only be consumed a single time.
                JSONObject Jobject = new JSONObject(response.body().string());
                String message = Jobject.getString("message");
                if (message.equalsIgnoreCase("success")) {
                    JSONObject data = new JSONObject(Jobject.getString("data").replace("\\\\u", "\\u"));
                    AccessStatus.AccessUser accessUser = new AccessStatus.AccessUser(data);
                    host.homeActivity.pendingTemplate = accessUser;

                    // The direction comes from host.session and the status from getAnyStatus; a
                    // direction that matches neither IN nor OUT does nothing beyond storing the
                    // user.
                    if (host.session.entryType.equalsIgnoreCase(DeviceSettings.EntryDirection.IN.name())) {
                        if (AccessStatus.getAnyStatus(accessUser).equalsIgnoreCase("SUCCESS")) {
                            host.checkInVisitor();
                        } else {
                            CheckInDialogs.showInvalidResult(host.I0(),host.uiCallback);
                        }
                    } else if (host.session.entryType.equalsIgnoreCase(DeviceSettings.EntryDirection.OUT.name())) {
                        if (AccessStatus.getAnyStatus(accessUser).equalsIgnoreCase("SUCCESS")) {
                            host.checkOutVisitor();
                        } else {
                            CheckInDialogs.showInvalidResult(host.I0(),host.uiCallback);
                        }
                    }
                } else {
                    String error = Jobject.getString("message");
                    Log.d(PasswordFragment.TAG,"error: " + error);
                    // There is no busy check here, so any non-success message shows the dialog.
                    CheckInDialogs.showInvalidResult(host.I0(),host.uiCallback);
                }
            }
        } catch (JSONException e) {
            // A parse error is only printed; the button is still re-enabled below.
            e.printStackTrace();
        }

        host.I0()
                .runOnUiThread(() -> host.confirmButton.setEnabled(true));
    }
}
