/*
 * Hosts the QR scanning screen inside HomeFragment. onCreate opens the preferences and a writable
 * database. It also builds a check that runs every second and shows or hides an error banner as
 * Bluetooth or GPS turn off or on. onViewCreated connects the CodeScanner to ScanResultCallback,
 * starts that check after 1 s and takes over the activity's mode-switch icon for
 * LicenseActivateClickListener. Activation calls activateLicense on a worker thread, which posts
 * every UI change to the main looper. onResume and onPause start and release the camera.
 * onDestroyView hands the icon back to HomeFragment, and onDestroy stops the check and closes the
 * database.
 */
package app.privavel.landing;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import app.alerts.AppConfig;
import app.alerts.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ScannerFragment extends Fragment {

    /**
     * True while the error banner is shown. The periodic check compares against it so the banner
     * changes only when the Bluetooth/GPS state changes.
     */
    public boolean errorShown = false;
    /**
     * Created in onCreate and closed in onDestroy; ScanResultCallback uses it to map QR text to a
     * uid.
     */
    public DatabaseHelper databaseHelper;
    public SQLiteDatabase database;
    public CodeScanner codeScanner;
    /**
     * Created by ScanBarLayoutListener after the first layout and null before that, which is why
     * onDestroyView checks it before cancelling.
     */
    public ObjectAnimator scanBarAnimator;
    public View scannerBarLine;
    public ImageView qrFrame;
    public View errorContainer;
    public TextView errorMessageView;
    public TextView errorTitleView;
    public Group errorGroup;
    /**
     * This icon lives in the activity's layout, so the image and listener set here stay on it
     * after this fragment's view is gone unless they are reset.
     */
    public ImageView switchModeIcon;
    public ConstraintLayout rootLayout;
    /**
     * The system_preference store, shared with LicenseActivateClickListener, holding deviceid,
     * isFaceActivate and atFragment.
     */
    public SharedPreferences preferences;

    /**
     * Created in onCreate on the main thread; it runs scanRunnable's one-second loop.
     */
    public Handler handler;

    public Runnable scanRunnable;
    /**
     * SystemClock.elapsedRealtime of the last accepted tap on the switch icon, for
     * LicenseActivateClickListener's 500 ms debounce.
     */
    public long lastActivateClickTime = 0;

    // Stores the hardware id and writes the device fingerprint to <hardware id>.txt
    public final void saveDeviceId() {
        byte[] deviceNo1 = new byte[256];
        // len[0] passes the buffer size in and afterwards holds the byte count used to build the
        // id string.
        int[] len = {deviceNo1.length};
        int ret = ZKSyvaZoService.getHardwareId(deviceNo1, len);
        // Without a hardware id, nothing is written and deviceid stays unset.
        if (ret != 0) {
            Log.e("getMachineID1",""+ret);
            return;
        }
        String macaddr = new String(deviceNo1, 0, len[0]);

        byte[] randomData = new byte[1024*32];
        // The same len array is set to the 32768-byte fingerprint buffer size, because the
        // previous call left it holding the id length.
        len[0] = randomData.length;
        ret = ZKSyvaZoService.getDeviceFingerprint(randomData, len);
        if (ret != 0) {
            Log.e("getMachineID2",""+ret);
        }

        String encodedStr = new String(randomData, 0, len[0]);
        // The file is named after the hardware id and placed in a folder on external storage. The
        // folder is created if missing; if that fails, only the file write is skipped.
        String filename = Environment.getExternalStorageDirectory() + "/QF Master/" + macaddr + ".txt";
        File dir = new File(Environment.getExternalStorageDirectory(), "QF Master");
        if (dir.exists() || dir.mkdirs()) {
            try {
                FileOutputStream fos = new FileOutputStream(filename);
                try {
                    fos.write(encodedStr.getBytes());
                } finally {
                    // Closed in finally, so the stream is released even when write throws; the
                    // outer catch only prints the error.
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("deviceid", macaddr);
        // apply() updates the in-memory preferences at once, so a caller that reads deviceid right
        // after this call sees the new id.
        preferences.edit().putString("deviceid", macaddr).apply();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These are the same immersive flags that HideSystemUiListener reapplies whenever the bars
        // reappear.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        view.setOnSystemUiVisibilityChangeListener(new HideSystemUiListener(this, view));

        rootLayout = view.findViewById(R.id.root_layout);
        qrFrame = view.findViewById(R.id.ivQRFrame);
        CodeScannerView scannerView = view.findViewById(R.id.scanner_view);
        // The scanner is tied to the activity and this view. onResume starts its preview and
        // onPause releases it.
        codeScanner = new CodeScanner(getActivity(), scannerView);
        errorContainer = view.findViewById(R.id.view_error_message);
        errorTitleView = view.findViewById(R.id.tv_errortitle);
        errorMessageView = view.findViewById(R.id.tv_errormessage);
        errorGroup = view.findViewById(R.id.group_home_errormessage);
        scannerBarLine = view.findViewById(R.id.v_scannerBar_line);
        // The switch icon is looked up through getActivity(), not in this fragment's view.
        switchModeIcon = getActivity().findViewById(R.id.ivSwitchMode);
        codeScanner.setCamera(-2);
        codeScanner.setDecodeCallback(new ScanResultCallback(this));
        scannerView.setOnClickListener(new ScanRestartListener(this));

        switchModeIcon.setImageResource(R.drawable.icn_switch_face);
        // The icon is tinted orange until isFaceActivate is saved; activateLicense later tints it
        // grey on success.
        if (!preferences.getBoolean("isFaceActivate", false)) {
            switchModeIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange)));
        }
        // This replaces the home screen's click handler on the shared icon; onDestroyView restores
        // it through HomeFragment.setupClickListeners.
        switchModeIcon.setOnClickListener(new LicenseActivateClickListener(this));
        // Keeps the bar line drawn above the scanner view.
        scannerBarLine.bringToFront();
        // Cleared so no animator from an earlier view remains before the layout listener creates a
        // new one.
        scanBarAnimator = null;
        // Deferred to the first layout pass, because qrFrame has no height before measurement.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ScanBarLayoutListener(this));

        // Starts the Bluetooth/GPS check 1 s after the view exists.
        handler.postDelayed(scanRunnable, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animator exists only after the first layout pass, hence the null check.
        if (scanBarAnimator != null) {
            scanBarAnimator.cancel();
        }
        // The switch icon belongs to the home screen: give it back its QR icon and click handler.
        switchModeIcon.setImageResource(R.drawable.icn_switch_qr);
        ((HomeFragment) getParentFragment()).setupClickListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending post of the self-reposting check, so it stops running.
        handler.removeCallbacks(scanRunnable);
        // Closes the database that onCreate opened.
        databaseHelper.close();
        Log.e(ScannerFragment.class.getSimpleName(), "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Releasing the camera can throw. The exception is logged so the pause still
            // completes.
            codeScanner.releaseResources();
        } catch (Exception e) {
            Log.e(ScannerFragment.class.getSimpleName(), "mCodeScanner.releaseResources() Crash");
        }
        Log.e(ScannerFragment.class.getSimpleName(), "onResume");
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The preview restarts on every resume, pairing with the release in onPause.
            codeScanner.startPreview();
        } catch (Exception e) {
            Log.e(ScannerFragment.class.getSimpleName(), "mCodeScanner.startPreview() Crash");
        }
        Log.e(ScannerFragment.class.getSimpleName(), "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(ScannerFragment.class.getSimpleName(), "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(ScannerFragment.class.getSimpleName(), "onStop");
    }

    /**
     * Static entry point used by the dialog's worker thread. activateLicense runs on the calling
     * thread, not the UI thread.
     */
    public static void activateFromDialog(ScannerFragment scannerFragment, AlertDialog dialog, Button button) {
        scannerFragment.activateLicense(dialog, button);
    }

    public final void requestCameraPermission() {
        Log.w("camera", "Camera permission is not granted. Requesting permission");
        // Requests CAMERA with request code 1, whether or not the platform suggests showing a
        // rationale. The answer arrives in onRequestPermissionsResult.
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records this screen in atFragment again each time the view is created, in addition to
        // the write in onCreate.
        preferences.edit().putString("atFragment", "SCANNER").apply();
        return inflater.inflate(R.layout.fragment_scanner_access_horus, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any entry that is not granted triggers another request, so a refusal leads to another
        // prompt. An empty result array requests nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) requestCameraPermission();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(ScannerFragment.class.getSimpleName(),"onCreate");
        // This must run before onCreateView and onViewCreated read preferences; the Fragment
        // lifecycle calls onCreate first.
        preferences = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        preferences.edit().putString("atFragment", "SCANNER").apply();
        databaseHelper = new DatabaseHelper(getContext());
        database = databaseHelper.getWritableDatabase();
        // Bound to the thread running onCreate, the main thread, so scanRunnable and its view
        // calls run there.
        handler = new Handler();
        // Checks Bluetooth/GPS every second and shows or hides the error banner
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                boolean errorConditionMet;
                // errorShown limits work to state changes. For example, if Bluetooth is still off
                // on the next tick, nothing is called.
                if (!CommonUtils.isBluetoothAndGpsEnabled(getActivity())) {
                    if (!ScannerFragment.this.errorShown) {
                        errorConditionMet = true;
                        // AppConfig.retryCount equal to 3 selects the reset-Bluetooth banner; any
                        // other value selects the Bluetooth/GPS banner.
                        if (AppConfig.retryCount == 3) {
                            setResetBluetoothVisible(errorConditionMet);
                        } else {
                            setGpsErrorVisible(errorConditionMet);
                        }
                    }
                } else {
                    if (ScannerFragment.this.errorShown) {
                        errorConditionMet = false;
                        if (AppConfig.retryCount == 3) {
                            setResetBluetoothVisible(errorConditionMet);
                        } else {
                            setGpsErrorVisible(errorConditionMet);
                        }
                    }
                }
                // Reposts itself, so the check repeats every 1000 ms until onDestroy removes it.
                handler.postDelayed(this, 1000);
            }
        };
        // A missing camera permission is requested here, before the view starts the scanner.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }
    }

    public final void activateLicense(AlertDialog dialog, Button activateBtn) {
        // When neither the service nor the chip reports authorization, the license file named
        // after the stored deviceid is passed to setParameter first. A nonzero result shows the
        // no-license alert and ends the call.
        if (!ZKSyvaZoService.isAuthorized() && !ZKSyvaZoService.getChipAuthStatus()) {
            String licensePath = "/sdcard/QF Master/" + preferences.getString("deviceid", "") + ".lic";
            int ret = ZKSyvaZoService.setParameter(0L, 1011, licensePath.getBytes(), licensePath.length());
            if (ret != 0) {
                // This runs on the worker thread, so lifting the touch block, showing the alert
                // and re-enabling the button are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    KAlertDialog pDialog = new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE);
                    pDialog.setTitleText(getResources().getString(R.string.label_error))
                            .setConfirmText(getResources().getString(R.string.ok))
                            .setContentText(getResources().getString(R.string.dialog_no_license))
                            .setConfirmClickListener(new ErrorDismissListener(this))
                            .show();
                    activateBtn.setEnabled(true);
                });
                return;
            }
        }
        long[] handle = new long[1];
        // init fills handle[0]. A nonzero return shows the same no-license alert and re-enables
        // the button.
        int ret = ZKSyvaZoService.init(handle);
        if (ret != 0) {
            new Handler(Looper.getMainLooper()).post(() -> {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                KAlertDialog pDialog = new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE);
                pDialog.setContentText(getResources().getString(R.string.dialog_no_license))
                        .setTitleText(getResources().getString(R.string.label_error))
                        .setConfirmText(getResources().getString(R.string.ok))
                        .setConfirmClickListener(new NoLicenseDismissListener(this))
                        .show();
                activateBtn.setEnabled(true);
            });
            return;
        }
        // On success, the icon turns grey, isFaceActivate is saved so later taps skip the dialog,
        // the dialog closes and the scanner is popped off the back stack.
        new Handler(Looper.getMainLooper()).post(() -> {
            switchModeIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#aaaaaa")));
            preferences.edit().putBoolean("isFaceActivate", true).apply();
            dialog.dismiss();
            getFragmentManager().popBackStack();
        });
    }

    public void setGpsErrorVisible(boolean visible) {
        // errorShown changes at once on the calling thread, while each view change is posted to
        // that view's queue.
        if (visible) {
            errorShown = true;
            errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.VISIBLE);
                    // Brings the banner views in front of the scanner view and bar line.
                    errorContainer.bringToFront();
                    errorTitleView.bringToFront();
                    errorMessageView.bringToFront();
                }
            });
            errorMessageView.post(new Runnable() {
                @Override
                public void run() {
                    errorMessageView.setText(getResources().getString(R.string.dialog_bluetooth_gps_is_not_turned_on));
                }
            });
            errorTitleView.post(new Runnable() {
                @Override
                public void run() {
                    errorTitleView.setTextColor(getResources().getColor(R.color.offline));
                    errorTitleView.setText(getResources().getString(R.string.label_nobluetoothgps));
                }
            });
        } else {
            errorShown = false;
            errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    errorGroup.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Same show/hide behavior as setGpsErrorVisible, but with the reset-Bluetooth texts; this
     * version does not bring the banner views to the front.
     */
    public void setResetBluetoothVisible(boolean visible) {
        if (visible) {
            ScannerFragment.this.errorShown = true;
            ScannerFragment.this.errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    ScannerFragment.this.errorGroup.setVisibility(View.VISIBLE);
                }
            });
            ScannerFragment.this.errorMessageView.post(new Runnable() {
                @Override
                public void run() {
                    ScannerFragment.this.errorMessageView.setText(getResources().getString(R.string.dialog_reset_bluetooth));
                }
            });
            ScannerFragment.this.errorTitleView.post(new Runnable() {
                @Override
                public void run() {
                    ScannerFragment.this.errorTitleView.setTextColor(getResources().getColor(R.color.offline));
                    ScannerFragment.this.errorTitleView.setText(getResources().getString(R.string.label_resetbluetooth));
                }
            });
        } else {
            ScannerFragment.this.errorShown = false;
            ScannerFragment.this.errorGroup.post(new Runnable() {
                @Override
                public void run() {
                    ScannerFragment.this.errorGroup.setVisibility(View.GONE);
                }
            });
        }
    }
}
