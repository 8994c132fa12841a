/*
 * Receives the HTTP result of a CheckOutSelectionFragment request. A failure shows a no-connection
 * dialog, and a JSON reply whose status is "success" opens the visitor detail with "comingBack".
 * OkHttp delivers both callbacks on its worker thread, so dialogs go through runOnUiThread.
 */
package app.scanner.screen;

import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.ixririx.qfmaster.R;

import common.PrefsUtils;
import app.alerts.CommonUtils;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ComingBackRequestCallback implements Callback {

    public final CheckOutSelectionFragment fragment;

    public ComingBackRequestCallback(CheckOutSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call arg0, IOException arg1) {

        // Builds a bold title, a blank line, then the hint. Nothing is built or shown once the
        // fragment is detached and getActivity() is null.
        if (fragment.getActivity() == null) {
            return;
        }
        StringBuilder sb = PrefsUtils.newBuilder("<b>");
        sb.append(Objects.requireNonNull(fragment.getActivity()).getString(R.string.txt_no_internet_connection));
        sb.append("</b><br/><br/>");
        sb.append(fragment.getActivity().getResources().getString(R.string.txt_please_check_internet));
        // Html.fromHtml turns the markup into a Spanned. String.valueOf later hands the dialog its
        // plain text, in which each <br/> has become a line break.
        final Spanned spanned = Html.fromHtml(sb.toString());

        Runnable r = () -> {
            CommonUtils.showIconDialog(fragment.getActivity(), String.valueOf(spanned), R.drawable.icn_alert_cone);
        };

        // Timeouts and other I/O errors get the same dialog and differ only in their log line.
        if (arg1 instanceof SocketTimeoutException) {
            Log.e(CheckOutSelectionFragment.canonicalName, "Timeout Exception");

            // The dialog is shown only while getActivity() is non-null and isAdded() is true. Otherwise the
            // failure is only logged.
            if ((fragment.getActivity() != null) && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(r);
            }
        } else if (arg1 instanceof IOException) {
            Log.e(CheckOutSelectionFragment.canonicalName, "IO Exception");
            if ((fragment.getActivity() != null) && fragment.isAdded()) {
                fragment.getActivity().runOnUiThread(r);
            }
        } else {
            fragment.getActivity().runOnUiThread(() -> Toast.makeText(fragment.getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onResponse(Call arg0, Response res) throws IOException {

        // handle the response from server.
        if (res.body() != null) {
            try {
                // string() reads the whole body once. A body that is not JSON, or that lacks a
                // "status" key, throws JSONException, which is printed and otherwise ignored.
                JSONObject json = new JSONObject(res.body().string());
                String status = json.getString("status");

                // Any other status, compared case-insensitively, leaves the screen as it is.
                // "comingBack" is the value ResultCheckOutFragment.onViewCreated tests as its
                // returnStatus.
                if (status.equalsIgnoreCase("success")) {
                    CheckOutSelectionFragment.openVisitorDetail(fragment, "comingBack");
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
