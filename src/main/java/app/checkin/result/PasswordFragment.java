/*
 * ITT code-entry screen. The confirm button checks the code and the network, disables itself and
 * sends getUserQF. The reply goes to VisitorInfoCallback, which uses this fragment's public fields
 * and the h/I0/T helpers. sendEntryLog needs homeActivity.pendingTemplate to be set first. Confirm
 * stays disabled until a result dialog closes (uiCallback) or an entry-log reply fails. Network
 * replies arrive off the UI thread, so each UI change is posted.
 */
package app.checkin.result;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;

import app.alerts.CheckInDialogs;
import app.alerts.CommonUtils;
import app.itt.data.DeviceSettings;
import app.itt.data.SessionSettings;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ITT typed-code screen: the code is looked up with getUserQF (VisitorInfoCallback checks the
 * user's flags and schedules), then an entry log is written with addUserEntryLogQF and the
 * check-in or check-out result opens. Scan opens the QR scanner, cancel goes home.
 */
public class PasswordFragment extends Fragment {
    /**
     * The tag is also passed to the result fragments as the name of the screen that opened them.
     */
    public static final String TAG = PasswordFragment.class.getCanonicalName();

    public TextInputEditText passwordInput;
    public TextInputLayout passwordLayout;
    public Button confirmButton;
    public Button cancelButton;
    public RelativeLayout scanButton;
    public ITTHomeActivity homeActivity;
    /**
     * Both settings objects are loaded once in onCreate. qfSettings supplies qfSettingId for both
     * requests.
     */
    public DeviceSettings session;
    public SessionSettings qfSettings;
    /**
     * One client per fragment, shared by both requests.
     */
    public OkHttpClient httpClient = new OkHttpClient();

    /** Closing a result dialog makes the screen usable again. */
    public CheckInDialogs.DismissCallback uiCallback = () -> {
        // The null check covers a dialog that closes before onViewCreated has found the button.
        if (confirmButton != null) confirmButton.setEnabled(true);
    };

    // getActivity(), requireActivity() and isAdded() under the names VisitorInfoCallback uses
    public FragmentActivity h() { return getActivity(); }
    public FragmentActivity I0() { return requireActivity(); }
    public boolean T() { return isAdded(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws if the fragment is hosted by any activity other than ITTHomeActivity.
        homeActivity = (ITTHomeActivity) requireActivity();
        session = DeviceSettings.load(requireContext());
        qfSettings = SessionSettings.load(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        view.setOnSystemUiVisibilityChangeListener(new ImmersiveModeListener(this, view));

        cancelButton = view.findViewById(R.id.btn_cancelInput);
        confirmButton = view.findViewById(R.id.btn_confirm);
        passwordLayout = view.findViewById(R.id.til_edt);
        passwordInput = view.findViewById(R.id.et_scanpassword);
        scanButton = view.findViewById(R.id.rl_btn_scan_qr);
        passwordLayout.setHint(getString(R.string.hint_code).toUpperCase(Locale.getDefault()));
        // The activity's own cancel button is shown while this screen is up.
        homeActivity.cancelButton.setVisibility(View.VISIBLE);

        confirmButton.setOnClickListener(v -> {
            // Null text counts as empty, and trimming means a code of only spaces is rejected as
            // incorrect.
            String code = passwordInput.getText() == null ? "" : passwordInput.getText().toString().trim();
            if (code.isEmpty()) {
                CommonUtils.showIncorrectCodeDialog(requireActivity());
                return;
            }
            // The network is checked before the button is disabled, so the no-internet path leaves
            // confirm usable.
            if (!CommonUtils.isNetworkAvailable(requireActivity())) {
                showNoInternet();
                return;
            }
            // Disabling the button stops a second getUserQF while one is in flight.
            confirmButton.setEnabled(false);
            // A confirm tap counts as activity, so the screen-saver countdown restarts.
            homeActivity.resetScreenSaverTimer();
            // The typed code is added as a query parameter, and HttpUrl encodes it.
            HttpUrl url = CommonUtils.createServiceUrl()
                    .addQueryParameter("sAction", "getUserQF")
                    .addQueryParameter("iQFSettingId", qfSettings.qfSettingId)
                    .addQueryParameter("sContents", code)
                    .build();
            httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new VisitorInfoCallback(this));
        });

        // Added to the back stack, so Back returns to this screen.
        cancelButton.setOnClickListener(v -> requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                .replace(R.id.fragment_container, new HomeFragment())
                .addToBackStack(null)
                .commit());

        scanButton.setOnClickListener(v -> {
            // The scanner opens only when both Bluetooth and GPS are on; otherwise a dialog
            // explains what is needed.
            if (CommonUtils.isBluetoothAndGpsEnabled(requireActivity())) {
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        .replace(R.id.fragment_container, new ScannerFragment())
                        .addToBackStack(null)
                        .commit();
            } else {
                CommonUtils.showBluetoothGpsDialog(requireActivity());
            }
        });
    }

    /** Logs a check-in for the user VisitorInfoCallback stored, then opens the check-in result. */
    public void checkInVisitor() {
        // The flag only chooses which result fragment opens; the request itself is the same for
        // both.
        sendEntryLog(true);
    }

    /** Logs a check-out for the user VisitorInfoCallback stored, then opens the check-out result. */
    public void checkOutVisitor() {
        sendEntryLog(false);
    }

    /**
     * Sends only the setting id and pendingTemplate.userId, so the server request is identical for
     * check-in and check-out, and checkIn only picks the result screen.
     */
    public void sendEntryLog(boolean checkIn) {
        HttpUrl url = CommonUtils.createServiceUrl()
                .addQueryParameter("sAction", "addUserEntryLogQF")
                .addQueryParameter("iQFSettingId", qfSettings.qfSettingId)
                .addQueryParameter("iUserId", homeActivity.pendingTemplate.userId)
                .build();
        Log.d(TAG, url.toString());
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e instanceof SocketTimeoutException ? "Timeout Exception" : "IO Exception");
                // The dialog needs an attached fragment, because getString and requireActivity
                // throw otherwise.
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(PasswordFragment.this::showNoInternet);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A reply without a body re-enables confirm so the user can try again.
                if (response.body() == null) {
                    enableConfirm();
                    return;
                }
                try {
                    String message = new JSONObject(response.body().string()).getString("message");
                    // A success that arrives after the fragment has detached does nothing.
                    if (message.equalsIgnoreCase("success") && getActivity() != null) {
                        // The result fragment is built on the network thread; only the transaction
                        // is posted to the UI thread.
                        Fragment result = checkIn ? new CheckInResultFragment("SUCCESS", TAG)
                                : new CheckOutResultFragment("leaving", TAG);
                        getActivity().runOnUiThread(() -> requireActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                                .replace(R.id.fragment_container, result, null)
                                .addToBackStack(null)
                                .commit());
                    } else {
                        // Any message other than success re-enables confirm, and no result screen
                        // opens.
                        enableConfirm();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    enableConfirm();
                }
            }
        });
    }

    /**
     * The enable is posted to the UI thread. A null activity means the fragment has detached, so
     * nothing runs.
     */
    private void enableConfirm() {
        FragmentActivity activity = getActivity();
        if (activity != null) activity.runOnUiThread(() -> {
            if (confirmButton != null) confirmButton.setEnabled(true);
        });
    }

    /**
     * Must run on the UI thread while attached, since requireActivity throws otherwise. The styled
     * text is flattened to a plain string for the dialog.
     */
    public void showNoInternet() {
        Spanned message = Html.fromHtml("<b>" + getString(R.string.txt_no_internet_connection) + "</b><br/><br/>"
                + getString(R.string.txt_please_check_internet));
        CommonUtils.showIconDialog(requireActivity(), String.valueOf(message), R.drawable.icn_alert_cone);
    }
}
