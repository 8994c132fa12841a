/*
 * Handles taps on the activity's mode-switch icon while the scanner screen is shown. Before face
 * mode is activated (isFaceActivate false), a tap opens a license-activation dialog that shows the
 * device id. The id is read from preferences or, on first use, fetched from ZKSyvaZoService. The
 * dialog's activate button disables itself and runs ScannerFragment.activateFromDialog on a new
 * thread. On success that call sets isFaceActivate and closes the dialog. Once face mode is
 * active, a tap leaves the scanner, but only if Bluetooth and GPS are on. Touches are blocked
 * while the dialog is being built.
 */
package app.privavel.landing;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.alerts.CommonUtils;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

public class LicenseActivateClickListener implements View.OnClickListener {
    public final ScannerFragment fragment;

    public LicenseActivateClickListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isRapidClick()) {
            return;
        }
        if (!fragment.preferences.getBoolean("isFaceActivate", false)) {
            // Block touches until the activation dialog is shown
            fragment.getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // A second tap within 500 ms of the last accepted one is dropped. For example, taps at
            // 10000 ms and 10300 ms give 300 < 500, so the second tap only lifts the touch block
            // and returns.
            if (SystemClock.elapsedRealtime() - fragment.lastActivateClickTime < 500) {
                fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                return;
            }
            // The timestamp is kept on the fragment, so every listener built for that fragment
            // shares the same debounce window.
            fragment.lastActivateClickTime = SystemClock.elapsedRealtime();
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
            LayoutInflater inflater = fragment.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_license_activate, null);
            builder.setView(dialogView);
            Button skipBtn = dialogView.findViewById(R.id.btn_skip);
            Button activateBtn = dialogView.findViewById(R.id.btn_activate);
            TextView macTextView = dialogView.findViewById(R.id.tv_device_id);
            TextView desc3 = dialogView.findViewById(R.id.desc_landing3);
            TextView desc5 = dialogView.findViewById(R.id.desc_landing5);
            AlertDialog alertDialog = builder.create();
            // With no id stored and the service unauthorized, saveDeviceId fetches the id, writes
            // the fingerprint file and stores the id. An authorized service only has its hardware
            // id read here.
            if (fragment.preferences.getString("deviceid", "").equalsIgnoreCase("")) {
                if (!ZKSyvaZoService.isAuthorized()) {
                    fragment.saveDeviceId();
                } else {
                    byte[] deviceNo1 = new byte[256];
                    // len[0] passes the buffer capacity in and afterwards holds the length used to
                    // cut the string. The id is stored and shown only when the call returns 0.
                    int[] len = {deviceNo1.length};
                    int ret = ZKSyvaZoService.getHardwareId(deviceNo1, len);
                    if (ret == 0) {
                        String macaddr = new String(deviceNo1, 0, len[0]);
                        fragment.preferences.edit().putString("deviceid", macaddr).apply();
                        macTextView.setText(macaddr);
                    }
                }
            } else {
                macTextView.setText(fragment.preferences.getString("deviceid", ""));
            }

            // Both descriptions have @number@ replaced by the stored id. Preferences are read
            // after the branch above, and apply() updates them in memory at once, so an id fetched
            // just now is shown too.
            desc3.setText(fragment.getString(R.string.desc_landing3).replace("@number@", fragment.preferences.getString("deviceid", "")));
            desc5.setText(fragment.getString(R.string.desc_landing5).replace("@number@", fragment.preferences.getString("deviceid", "")));

            // The activate button gets its own listener holding the dialog, so the worker thread
            // can dismiss it on success.
            activateBtn.setOnClickListener(new ActivateButtonListener(activateBtn, alertDialog));
            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            // Posted to the main looper, so the touch block is lifted only after this click
            // handler, including show(), has returned.
            new Handler(Looper.getMainLooper()).post(() ->
                    fragment.getActivity().getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        } else {
            // Once activated, a tap pops the scanner off the fragment back stack. If Bluetooth or
            // GPS is off, it shows a warning and stays on the scanner instead.
            if (CommonUtils.isBluetoothAndGpsEnabled(fragment.getActivity())) {
                fragment.getFragmentManager().popBackStack();
            } else {
                KAlertDialog pDialog =
                        new KAlertDialog(fragment.getActivity(), KAlertDialog.WARNING_TYPE);
                pDialog.setTitleText(fragment.getActivity().getString(R.string.label_error));
                pDialog.setContentText(fragment.getActivity().getString(R.string.dialog_bluetooth_gps_is_not_turned_on));
                pDialog.show();
            }
        }
    }

    /**
     * Holds the button so activateLicense can re-enable it on failure, and the dialog so it can be
     * dismissed on success.
     */
    public class ActivateButtonListener implements View.OnClickListener {
        public final Button button;
        public final AlertDialog dialog;

        public ActivateButtonListener(Button activateBtn, AlertDialog alertDialog) {
            this.button = activateBtn;
            this.dialog = alertDialog;
        }

        @Override
        public void onClick(View v) {
            // Disabled before the thread starts, so further taps cannot launch a second
            // activation. Each failure path in activateLicense re-enables it.
            button.setEnabled(false);
            // Activation runs off the UI thread; activateLicense posts all of its view changes
            // back to the main looper.
            new Thread(new LicenseActivateTask()).start();
        }

        public class LicenseActivateTask implements Runnable {
            @Override
            public void run() {
                if (CommonUtils.isRapidClick()) {
                    return;
                }
                // The outer-class reference reaches the fragment that the click listener was built
                // with.
                ScannerFragment.activateFromDialog(LicenseActivateClickListener.this.fragment, dialog, button);
            }
        }
    }
}
