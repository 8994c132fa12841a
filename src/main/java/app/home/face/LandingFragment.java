/*
 * Shows this device's id and activates the face SDK. `onCreate` opens the `"system_preference"`
 * store. `onViewCreated` binds the views, disables the activate button and wires listeners, then
 * makes sure a `"deviceid"` is stored, reading it from `ZKSyvaZoService` and, when unauthorized,
 * also writing the device fingerprint to a file. Ticking the checkbox enables the button. A click
 * blocks window touches and runs `initFaceSdk` on a worker thread through `FaceInitTask`, which
 * posts every view change back to the main looper. On success, confirming the dialog swaps in
 * `HomeFaceFragment`.
 */
package app.home.face;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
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
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.github.ybq.android.spinkit.SpinKitView;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import common.PrefsUtils;
import app.alerts.CommonUtils;
import app.syvazo.FaceEngine;

import java.io.File;
import java.io.FileOutputStream;

public class LandingFragment extends Fragment {

    /**
     * Preference store shared by every step here: `"deviceid"` is read and written, and
     * `initFaceSdk` also writes `"faceSDKResult"` and `"isFaceActivate"`.
     */
    public SharedPreferences prefs;
    public Button activateButton;
    public CheckBox confirmCheckBox;
    public SpinKitView spinner;
    public ImageView settingsButton;
    public TextView deviceIdText;
    public TextView landing3Text, landing5Text;
    public FrameLayout fragmentContainer, initContainer;

    /**
     * Last SDK status from `initFaceSdk`, written on the worker thread and read again inside the
     * main-thread error post to pick the message.
     */
    public int resultCode;
    private static final int STATUS_SUCCESS = 0;

    public LandingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ta_fragment_landing, parent, false);
    }

    @Override
    public void onCreate(Bundle savedBundle){
        super.onCreate(savedBundle);
        // Opened in `onCreate` so it exists before `onViewCreated` runs `resetActivateButton` and
        // `refreshDeviceInfo`, which both read it.
        prefs = requireActivity().getSharedPreferences("system_preference", android.content.Context.MODE_PRIVATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedBundle) {
        // `bindViews` must come first because the following three calls dereference the bound
        // fields. `resetActivateButton` shows whatever id is already stored; `refreshDeviceInfo`
        // may store one and then sets the id text again.
        bindViews(view);
        resetActivateButton();
        setupListeners();
        refreshDeviceInfo();
    }

    public void bindViews(View view) {
        // immersive sticky fullscreen
        view.setSystemUiVisibility(5894);
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int VisibilityState) {
                // hide the system bars again once they are shown
                if ((VisibilityState & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    view.setSystemUiVisibility(3846);
                }
            }
        });
        spinner = view.findViewById(R.id.sp_landing);
        confirmCheckBox = view.findViewById(R.id.cbConfirm);
        activateButton = view.findViewById(R.id.btn_activate);
        // These three views are looked up through requireActivity(), not in this fragment's own layout.
        settingsButton = requireActivity().findViewById(R.id.btnSettings);
        deviceIdText = view.findViewById(R.id.tv_device_id);
        fragmentContainer = requireActivity().findViewById(R.id.fragment_container);
        initContainer = requireActivity().findViewById(R.id.fragment_container_initialisation);
        landing3Text = view.findViewById(R.id.desc_landing3);
        landing5Text = view.findViewById(R.id.desc_landing5);
    }

    @SuppressLint("ResourceType")
    public void setupListeners() {
        // Unchecking greys out and disables the button, and checking re-enables it, so activation
        // needs the confirmation box.
        confirmCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                activateButton.setText(R.string.btnActivate);
                activateButton.setEnabled(false);
                activateButton.setBackgroundColor(Color.parseColor("#cccccc"));
            } else {
                activateButton.setText(R.string.btnActivate);
                activateButton.setEnabled(true);
                activateButton.setBackgroundColor(Color.parseColor("#5FBFFF"));
            }
        });

        activateButton.setOnClickListener(v -> {
            // Skips the click when `CommonUtils.isRapidClick()` returns true.
            if (CommonUtils.isRapidClick()) {
                return;
            }
            // Touches on the whole window stay blocked while the SDK initialises; `initFaceSdk`
            // clears this flag in each of its result posts.
            requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            if (confirmCheckBox.isChecked()) {
                // SDK setup runs off the main thread; `FaceInitTask.run()` just calls
                // `initFaceSdk()` on this fragment.
                Thread initThread = new Thread(new FaceInitTask(LandingFragment.this));
                initThread.start();
            }
        });
    }

    @SuppressLint("ResourceAsColor")
    public void resetActivateButton() {
        // Falls back to an empty string when no id is stored yet; `refreshDeviceInfo` overwrites
        // this text afterwards.
        deviceIdText.setText(prefs.getString("deviceid",""));
        // The activity's settings button is hidden while this landing page is shown.
        settingsButton.setVisibility(View.INVISIBLE);
        activateButton.setText(R.string.btnActivate);
        activateButton.setTextColor(getResources().getColor(R.color.white));
        activateButton.setBackgroundColor(Color.parseColor("#cccccc"));
        activateButton.setEnabled(false);
    }

    /**
     * Runs on the worker thread started by the activate click, so every view, window and dialog
     * change is posted to the main looper. When the device is neither SDK- nor chip-authorized, it
     * first passes the license file path to the SDK. It then calls `init`, and on success
     * initialises `FaceEngine`. Each exit path hides the spinner, restores touches and shows one
     * dialog.
     */
    public void initFaceSdk() {
        new Handler(Looper.getMainLooper()).post(() -> spinner.setVisibility(View.VISIBLE));
        resultCode = 0;

        boolean isFaceAuthorized = ZKSyvaZoService.isAuthorized();

        // without SDK or chip authorization, hand the SDK this device's license file
        if (!isFaceAuthorized && !ZKSyvaZoService.getChipAuthStatus()) {
            String id = prefs.getString("deviceid", null);
            // With no stored id there is no license file name to build, so the method shows an
            // error, restores touches and stops.
            if (id == null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    spinner.setVisibility(View.INVISIBLE);
                    new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE)
                            .setContentText(
                                    requireActivity().getString(R.string.error_device_id_null))
                            .setTitleText(getResources().getString(R.string.label_error))
                            .setConfirmText(getResources().getString(R.string.ok)).show();
                });
                return;
            }
            String deviceId = id;
            // For a stored id `"ABC"` the path is `"/sdcard/QF Master/ABC.lic"`, the same folder
            // name `saveMachineId` writes into.
            String filePath = PrefsUtils.concat("/sdcard/QF Master/", deviceId, ".lic");
            resultCode = ZKSyvaZoService.setParameter(0, 1011, filePath.getBytes(), filePath.length());

            // Any non-zero status from `setParameter` ends the attempt with the no-license dialog,
            // and `init` is not called.
            if (resultCode != STATUS_SUCCESS) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    spinner.setVisibility(View.INVISIBLE);
                    new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE).setTitleText(getResources().getString(R.string.label_error))
                            .setConfirmText(getResources().getString(R.string.ok))
                            .setContentText(getResources().getString(R.string.dialog_no_license)).show();
                });
                return;
            }
        }

        // Single-element array used as an out-parameter: `init` fills `handle[0]`, which is later
        // passed to `terminate`.
        long[] handle = new long[1];
        resultCode = ZKSyvaZoService.init(handle);

        if (resultCode == STATUS_SUCCESS) {
            // The engine result is saved under `"faceSDKResult"` whatever its value; the success
            // dialog below does not depend on it.
            final int result1 = FaceEngine.getInstance().initEngine();
            prefs.edit().putInt("faceSDKResult", result1).apply();

            new Handler(Looper.getMainLooper()).post(() -> {
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                spinner.setVisibility(View.INVISIBLE);
                // The handle from `init` is released on the main thread just before the success
                // dialog appears.
                ZKSyvaZoService.terminate(handle[0]);
                new KAlertDialog(requireActivity(), KAlertDialog.SUCCESS_TYPE)
                        .setTitleText(getResources().getString(R.string.label_success))
                        .setConfirmText(getResources().getString(R.string.ok))
                        .setConfirmClickListener(sweetAlertDialog -> {
                            sweetAlertDialog.dismissWithAnimation();
                            // Only confirming the success dialog marks the device activated. It
                            // then hides both activity containers and replaces
                            // `fragment_container_camera` with `HomeFaceFragment` tagged
                            // `"TAHomeFragment"`, on the back stack so Back returns here.
                            PrefsUtils.putBoolean(prefs, "isFaceActivate", true);
                            fragmentContainer.setVisibility(View.GONE);
                            initContainer.setVisibility(View.GONE);
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            HomeFaceFragment fragment = new HomeFaceFragment();
                            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                            transaction.replace(R.id.fragment_container_camera, fragment, "TAHomeFragment");
                            transaction.addToBackStack(null);
                            transaction.commit();
                        })
                        .show();
            });
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                spinner.setVisibility(View.INVISIBLE);
                // A status of -6 from `init` selects the invalid-license message; every other
                // failing status shows the no-license message.
                if (resultCode == -6) {
                    new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE)
                            .setTitleText(getResources().getString(R.string.label_error))
                            .setConfirmText(getResources().getString(R.string.ok))
                            .setContentText(getResources().getString(R.string.dialog_invalid_license))
                            .show();
                } else {
                    new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE)
                            .setTitleText(getResources().getString(R.string.label_error))
                            .setConfirmText(getResources().getString(R.string.ok))
                            .setContentText(getResources().getString(R.string.dialog_no_license))
                            .show();
                }
            });
        }
    }

    public void refreshDeviceInfo(){
        try {
            if (prefs.getString("deviceid", null) == null){
                boolean isFaceAuthorized = ZKSyvaZoService.isAuthorized();
                if (!isFaceAuthorized) {
                    saveMachineId();
                } else {
                    byte[] idBytes = new byte[256];
                    // In/out length: it goes in as the buffer capacity, and the SDK sets it to the
                    // byte count. For example, if it comes back as 16, only the first 16 bytes of
                    // `idBytes` become the id string.
                    int[] idBytesLen = new int[]{256};
                    int ret = ZKSyvaZoService.getHardwareId(idBytes, idBytesLen);
                    // On a non-zero status nothing is stored, so the texts below show empty ids
                    // and the next call tries again.
                    if (ret == 0) {
                        String deviceId = new String(idBytes, 0, idBytesLen[0]);

                        prefs.edit().putString("deviceid", deviceId).apply();
                    }
                }
            }

            deviceIdText.setText(prefs.getString("deviceid", ""));
            // A string like `"ID @number@"` becomes `"ID ABC"` for stored id `"ABC"`.
            String desLanding3 = getString(R.string.desc_landing3).replace("@number@", prefs.getString("deviceid", ""));
            landing3Text.setText(desLanding3);
            String desLanding5 = getString(R.string.desc_landing5).replace("@number@", prefs.getString("deviceid", ""));
            landing5Text.setText(desLanding5);
        } catch (Exception e) {
            Log.d("getMachineID", e.getMessage());
        }
    }

    /**
     * Reads the hardware id, then the device fingerprint into a 32768-byte buffer, using the same
     * in/out length pattern. It writes the fingerprint to `QF Master/<id>.txt` on external storage
     * and stores the id. A failure from either SDK call shows an error dialog with no content
     * text, and returns before anything is written or stored.
     */
    public final void saveMachineId() {
        int ret = 0;
        String deviceId;
        byte[] idBytes = new byte[256];
        int[] idBytesLen = new int[]{256};
        ret = ZKSyvaZoService.getHardwareId(idBytes, idBytesLen);
        if (ret != 0) {
            Log.d("getMachineID_1", ret + "");
            new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.label_error))
                    .setConfirmText(getResources().getString(R.string.ok))
                    .show();
            return;
        }
        deviceId = new String(idBytes, 0, idBytesLen[0]);

        String hardwareKey;
        byte[] fingerBytes = new byte[32768];
        int[] fingerBytesLen = new int[]{32768};
        ret = ZKSyvaZoService.getDeviceFingerprint(fingerBytes, fingerBytesLen);
        if (ret == 0) {
            hardwareKey = new String(fingerBytes, 0, fingerBytesLen[0]);
        } else {
            Log.d("getMachineID_2", ret + "");
            new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.label_error))
                    .setConfirmText(getResources().getString(R.string.ok))
                    .show();
            return;
        }

        // write the device fingerprint to <device id>.txt
        String filePath = new File(Environment.getExternalStorageDirectory(), PrefsUtils.concat("QF Master/", deviceId, ".txt")).getPath();
        File path = new File(Environment.getExternalStorageDirectory(), "QF Master");
        // The folder is created when missing; if it neither exists nor can be created, the file is
        // skipped but the id is still stored below.
        if(path.exists() || path.mkdirs()) {
            try {
                try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
                    fileOutputStream.write(hardwareKey.getBytes());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("deviceid", deviceId);

        PrefsUtils.putString(prefs, "deviceid", deviceId);
    }

}
