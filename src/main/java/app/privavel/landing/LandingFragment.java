/*
 * Landing screen that shows the device ID and offers to activate the face license or skip it.
 * onViewCreated binds the views, resets them, wires the listeners and then makes sure a "deviceid"
 * value is stored in the "system_preference" preferences. The ID is read from ZKSyvaZoService, or
 * obtained through saveMachineId when the SDK is not authorized. The activate button blocks
 * touches, then either starts ResumeRunnable on a new thread or shows a skip warning. checkLicense
 * posts all of its UI work to the main looper, and both activation and skip replace the camera
 * container with HomeFragment.
 */
package app.privavel.landing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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

import app.alerts.CommonUtils;
import app.syvazo.FaceEngine;

import java.io.File;
import java.io.FileOutputStream;

public class LandingFragment extends Fragment {
    public SpinKitView spinner;
    public CheckBox confirmCheckBox;

    public ImageView settingsButton;

    public TextView deviceIdView;
    public TextView desc3View;
    public TextView desc5View;

    public FrameLayout fragmentContainer;
    public FrameLayout initContainer;

    public Button activateButton;

    /**
     * Opened in onCreate, which runs before onViewCreated, so every view method below can read
     * "deviceid" from it.
     */
    public SharedPreferences prefs;

    /**
     * Last SDK result from checkLicense. It is a field because the posted error lambda reads it,
     * and a lambda cannot capture a local variable that is reassigned.
     */
    public int nResultCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout._face_fragment_landing, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // bindViews must come first because the other three calls use the bound views.
        // resetLandingView shows any saved ID before showDeviceId looks up or creates one.
        bindViews(view);
        resetLandingView();
        setupListeners();
        showDeviceId();
    }

    /**
     * settingsButton and both containers are looked up in the host activity's layout rather than
     * in this fragment's view, so they need the activity to be attached and to contain those IDs.
     */
    public void bindViews(View view) {
        // Keep the landing view in immersive fullscreen
        view.setSystemUiVisibility(5894);
        // Same rule as FullscreenListener, applied to this view: if the fullscreen bit is cleared,
        // the fixed flags are set again.
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    view.setSystemUiVisibility(3846);
                }
            }
        });

        spinner = view.findViewById(R.id.sp_landing);
        confirmCheckBox = view.findViewById(R.id.cbConfirm);
        settingsButton = getActivity().findViewById(R.id.btnSettings);
        activateButton = view.findViewById(R.id.btn_activate);
        deviceIdView = view.findViewById(R.id.tv_device_id);
        fragmentContainer = getActivity().findViewById(R.id.fragment_container);
        initContainer = getActivity().findViewById(R.id.fragment_container_initialisation);
        desc3View = view.findViewById(R.id.desc_landing3);
        desc5View = view.findViewById(R.id.desc_landing5);
    }

    public void resetLandingView() {
        // Shows an empty string when no ID is stored yet; showDeviceId fills it in afterwards.
        deviceIdView.setText(prefs.getString("deviceid", ""));

        activateButton.setTextColor(getResources().getColor(R.color.white));

        settingsButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes sure a device ID is stored, then shows it. With no saved ID, an unauthorized SDK goes
     * through saveMachineId. Otherwise the hardware ID is read directly and saved only when the
     * result is 0. Any exception is caught and logged, and the text set earlier stays as it was.
     */
    public void showDeviceId() {
        try {
            String machineId;
            String deviceId = prefs.getString("deviceid", null);

            if (deviceId == null) {
                if (!ZKSyvaZoService.isAuthorized()) {
                    saveMachineId();
                } else {
                    // 256 is the buffer capacity passed in length[0]; the call writes the actual
                    // byte count back into length[0], and only that many bytes become the string.
                    byte[] bytes = new byte[256];
                    int[] length = new int[1];
                    length[0] = 256;

                    int nResultCode = ZKSyvaZoService.getHardwareId(bytes, length);
                    if (nResultCode == 0) {
                        deviceId = new String(bytes, 0, length[0]);
                        prefs.edit().putString("deviceid", deviceId).apply();
                    }
                }
            }

            // Reads the preference again rather than using deviceId, because saveMachineId stores
            // its own value. apply updates the in-memory preferences at once, so this read sees
            // the value. It is still empty if every lookup failed.
            deviceIdView.setText(prefs.getString("deviceid", ""));

            // Show the device ID in the description texts
            machineId = getString(R.string.desc_landing3).replace("@number@", prefs.getString("deviceid", ""));
            desc3View.setText(machineId);
            // Each description's "@number@" placeholder is replaced by the ID; for example, "ID:
            // @number@" with ID "A1" becomes "ID: A1".
            machineId = getString(R.string.desc_landing5).replace("@number@", prefs.getString("deviceid", ""));
            desc5View.setText(machineId);
        } catch (Exception ex) {
            Log.d("getMachineID", ex.getMessage());
        }
    }

    /**
     * The checkbox label switch uses btnSkip when unchecked and btnActivate when checked, so the
     * button always names the action a tap will take.
     */
    @SuppressLint("ResourceType")
    public void setupListeners() {
        confirmCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> activateButton.setText(!isChecked ? R.string.btnSkip : R.string.btnActivate));

        activateButton.setOnClickListener(v -> {
            // A tap that CommonUtils.isRapidClick flags returns before touches are blocked or any
            // thread starts.
            if (CommonUtils.isRapidClick()) return;

            // Touches stay blocked until FLAG_NOT_TOUCHABLE is cleared. The cancel button below
            // and each result dialog in checkLicense clear it, as does the skip confirmation.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            if (confirmCheckBox.isChecked()) {
                // Checked: ResumeRunnable is given this fragment and runs on a new thread rather
                // than on the UI thread.
                new Thread(new ResumeRunnable(LandingFragment.this)).start();
            } else {
                // Unchecked: a warning appears. Confirm skips activation and opens the home
                // screen; cancel only restores touch and leaves the landing screen in place.
                new KAlertDialog(getActivity(), KAlertDialog.CUSTOM_IMAGE_TYPE)
                        .setTitleText(getResources().getString(R.string.label_warning))
                        .setConfirmText(getResources().getString(R.string.ok))
                        .setContentText(getResources().getString(R.string.dialog_no_license_warning))
                        .setConfirmClickListener(sweetAlertDialog -> {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            sweetAlertDialog.dismiss();

                            // Hide the landing containers and show the home fragment
                            fragmentContainer.setVisibility(View.GONE);
                            initContainer.setVisibility(View.GONE);

                            // Adding to the back stack lets Back return here.
                            // commitAllowingStateLoss commits even after the activity has saved
                            // its state, and in that case the change is lost if the state is
                            // restored.
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            Fragment fg1 = new HomeFragment();
                            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                            fragmentTransaction.replace(R.id.fragment_container_camera, fg1, "TAHomeFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();

                            // Records the skip; the success path in checkLicense stores true under
                            // the same key.
                            prefs.edit().putBoolean("isFaceActivate", false).apply();
                        })
                        .setCancelText(getResources().getString(R.string.btnCancel))
                        .setCancelClickListener(sweetAlertDialog -> {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            sweetAlertDialog.dismiss();
                        }).show();
            }
        });
    }

    /**
     * Reads the hardware ID and then the device fingerprint. The fingerprint is written to
     * "<deviceId>.txt" in a fixed folder on external storage, and the ID is stored as "deviceid".
     * If either SDK call returns nonzero, an error dialog appears and the method returns before
     * writing or saving anything.
     */
    public final void saveMachineId() {
        byte[] bytes = new byte[256];
        int[] length = new int[1];
        length[0] = 256;

        int nResultCode = ZKSyvaZoService.getHardwareId(bytes, length);
        if (nResultCode != 0) {
            Log.d("getMachineID_1", nResultCode + "");

            new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.label_error))
                    .setConfirmText(getResources().getString(R.string.ok)).show();

            return;
        }

        String deviceId = new String(bytes, 0, length[0]);

        // The fingerprint gets a larger 32768-byte buffer; as with the ID, the call rewrites
        // length[0] with the number of bytes filled.
        bytes = new byte[32768];
        length = new int[1];
        length[0] = 32768;

        nResultCode = ZKSyvaZoService.getDeviceFingerprint(bytes, length);
        if (nResultCode != 0) {
            Log.d("getMachineID_2", nResultCode + "");

            new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                    .setTitleText(getResources().getString(R.string.label_error))
                    .setConfirmText(getResources().getString(R.string.ok)).show();

            return;
        }

        String machineId = new String(bytes, 0, length[0]);

        String filename = Environment.getExternalStorageDirectory() + "/QF Master/" + deviceId + ".txt";
        File myDir = new File(Environment.getExternalStorageDirectory(), "QF Master");
        // Writes only if the folder exists or could be created. A failed write is printed, and the
        // ID is still saved below.
        if (myDir.exists() || myDir.mkdirs()) {
            try (FileOutputStream outputStream = new FileOutputStream(filename)) {
                outputStream.write(machineId.getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Log.d("deviceid", deviceId);
        prefs.edit().putString("deviceid", deviceId).apply();
    }

    /**
     * Runs the license flow and reports only through lambdas posted to the main looper, so it can
     * be called from a worker thread. Unless the SDK is already authorized or chip-authorized, it
     * first loads "<deviceId>.lic". A missing ID or a failed load ends there with an error dialog.
     * After that, init decides between success and error. Each of the four outcomes clears
     * FLAG_NOT_TOUCHABLE and hides the spinner.
     */
    public void checkLicense() {
        new Handler(Looper.getMainLooper()).post(() -> spinner.setVisibility(View.VISIBLE));
        nResultCode = 0;

        // Check and load license, prompt user to check the validity of the license
        if (!ZKSyvaZoService.isAuthorized() && !ZKSyvaZoService.getChipAuthStatus()) {
            String deviceId = prefs.getString("deviceid", null);

            if (deviceId == null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    spinner.setVisibility(View.INVISIBLE);

                    new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                            .setContentText(getActivity().getString(R.string.error_device_id_null))
                            .setTitleText(getResources().getString(R.string.label_error))
                            .setConfirmText(getResources().getString(R.string.ok)).show();
                });

                return;
            } else {
                // Uses the same folder as the fingerprint file; for example, ID "A1" gives
                // "A1.lic" there.
                String licenseFileName = "/sdcard/QF Master/" + deviceId + ".lic";

                // Load license
                nResultCode = ZKSyvaZoService.setParameter(0, 1011, licenseFileName.getBytes(), licenseFileName.length());

                // Prompt error when failed to load license
                if (nResultCode != 0) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        spinner.setVisibility(View.INVISIBLE);

                        new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                                .setTitleText(getResources().getString(R.string.label_error))
                                .setConfirmText(getResources().getString(R.string.ok))
                                .setContentText(getResources().getString(R.string.dialog_no_license)).show();
                    });
                    return;
                }
            }
        }

        // Init SDK
        long[] hDevice = new long[1];
        // init fills hDevice[0] with a handle. The posted success lambda terminates that handle
        // after the face engine has been started on this thread.
        nResultCode = ZKSyvaZoService.init(hDevice);

        if (nResultCode == 0) {
            // The engine result is stored as "faceSDKResult" whatever its value; the success
            // dialog below does not depend on it.
            int faceSDKResult = FaceEngine.getInstance().initEngine();
            prefs.edit().putInt("faceSDKResult", faceSDKResult).apply();

            new Handler(Looper.getMainLooper()).post(() -> {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                spinner.setVisibility(View.INVISIBLE);

                // Terminating face SDK
                ZKSyvaZoService.terminate(hDevice[0]);

                // Prompt user that license activation is success
                new KAlertDialog(getActivity(), KAlertDialog.SUCCESS_TYPE)
                        .setTitleText(getResources().getString(R.string.label_success))
                        .setConfirmText(getResources().getString(R.string.ok))
                        .setConfirmClickListener(sweetAlertDialog -> {
                            sweetAlertDialog.dismissWithAnimation();

                            // Mark face activation as done
                            prefs.edit().putBoolean("isFaceActivate", true).apply();

                            // Hide the landing containers and show the home fragment
                            fragmentContainer.setVisibility(View.GONE);
                            initContainer.setVisibility(View.GONE);

                            // Same hand-off as the skip path: both containers are hidden and
                            // HomeFragment is tagged "TAHomeFragment", which OnlineStatusTask uses
                            // to find it.
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            Fragment fg1 = new HomeFragment();
                            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                            fragmentTransaction.replace(R.id.fragment_container_camera, fg1, "TAHomeFragment");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();
                        })
                        .show();
            });
        } else {
            // Prompt error when the SDK fails to initialise
            new Handler(Looper.getMainLooper()).post(() -> {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                spinner.setVisibility(View.INVISIBLE);

                // Only -6 gets the invalid-license message; any other nonzero init code gets the
                // no-license message.
                if (nResultCode == -6) {
                    new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                            .setTitleText(getResources().getString(R.string.label_error))
                            .setConfirmText(getResources().getString(R.string.ok))
                            .setContentText(getResources().getString(R.string.dialog_invalid_license)).show();
                } else {
                    new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                            .setTitleText(getResources().getString(R.string.label_error))
                            .setConfirmText(getResources().getString(R.string.ok))
                            .setContentText(getResources().getString(R.string.dialog_no_license)).show();
                }
            });
        }
    }
}
