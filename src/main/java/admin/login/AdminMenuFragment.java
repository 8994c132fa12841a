/*
 * Admin menu screen. onCreateView records "MENU" as the current admin page and onViewCreated wires
 * the buttons. The user and settings buttons swap pages into fragment_container through open. The
 * exit button asks for confirmation and then calls logout, while a long press on it clears the
 * local tables and sync timestamps. The licence button opens showLicenseDialog, and its visibility
 * follows the isFaceActivate preference in updateLicenseButton, onPause and onResume.
 * FLAG_NOT_TOUCHABLE is set on the activity window while a confirmation or network call is
 * pending, and it is cleared when the user cancels or the call fails.
 */
package admin.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.kinda.alert.KAlertDialog;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import java.io.File;
import java.io.FileOutputStream;

import app.alerts.CommonUtils;
import app.network.ApiServiceFactory;
import common.PrefsUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * TA admin menu (TA copy of app.admin.menu.AdminMenuFragment): users, settings, logout, the
 * face-licence activation dialog and the long-press resync. TA has no access-record page, so the
 * record button is hidden.
 */
public class AdminMenuFragment extends Fragment {
    /**
     * Menu entries from this fragment's inflated layout; recordButton is looked up but hidden in
     * onViewCreated.
     */
    public LinearLayout userButton, settingButton, recordButton, exitButton;
    /**
     * statusbarText and licenseButton are looked up in the activity's layout rather than this
     * fragment's view.
     */
    public TextView statusbarText;
    /**
     * The system_preference file, opened in onCreate; every later callback and dialog reads or
     * writes it, so onCreate must run before any of them.
     */
    public SharedPreferences preferences;
    public ImageView licenseButton;
    /**
     * Result of the last SDK step in the activation thread. It is written on the worker thread and
     * read by the runnable posted to the main looper.
     */
    public int lastResultCode;
    /**
     * Set only by the long-press resync and by a successful logout, so both stay null until one of
     * them runs.
     */
    public SQLiteDatabase database;
    public DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores "MENU" under admin_atFragment each time the view is created, including when the
        // menu comes back from the back stack.
        PrefsUtils.putString(preferences, "admin_atFragment", "MENU");
        return inflater.inflate(R.layout._face_fragment_admin_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Hides the status and navigation bars and lays the content out under them; sticky
        // immersive lets a swipe show the bars only briefly.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        view.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this, view));
        userButton = view.findViewById(R.id.btn_user);
        settingButton = view.findViewById(R.id.btn_setting);
        recordButton = view.findViewById(R.id.btn_record);
        exitButton = view.findViewById(R.id.btn_exit);
        statusbarText = requireActivity().findViewById(R.id.tv_adminStatusbar);
        licenseButton = requireActivity().findViewById(R.id.btn_license);
        recordButton.setVisibility(View.GONE);
        statusbarText.setText(R.string.label_statusbar_setting);
        // Clears any touch block left from an earlier dialog or call, so the menu responds on
        // arrival.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        updateLicenseButton();

        // Both pages go through open, which also sets the status-bar title.
        userButton.setOnClickListener(v -> open(new UserListFragment(), R.string.btn_admin_user));
        settingButton.setOnClickListener(v -> open(new AdminConfigFragment(), R.string.label_statusbar_config));
        licenseButton.setOnClickListener(v -> {
            if (!CommonUtils.isRapidClick()) {
                showLicenseDialog();
            }
        });
        exitButton.setOnClickListener(v -> {
            // Blocks touches behind the confirmation. Cancel clears the flag again, confirm leaves
            // it set while logout runs, and logout's failure path clears it.
            requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            KAlertDialog logoutDialog = new KAlertDialog(requireActivity(), KAlertDialog.WARNING_TYPE)
                    .setTitleText(getResources().getString(R.string.btn_admin_quit))
                    .setContentText(getResources().getString(R.string.dialog_quit_confirmation))
                    .setConfirmText(getResources().getString(R.string.ok))
                    .setConfirmClickListener(dialog -> {
                        dialog.dismissWithAnimation();
                        logout();
                    })
                    .setCancelText(getResources().getString(R.string.btnCancel))
                    .showCancelButton(true);
            logoutDialog.setCancelClickListener(dialog -> {
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                dialog.dismissWithAnimation();
            });
            logoutDialog.show();
        });
        // long press: wipe local data so the next sync reloads everything
        exitButton.setOnLongClickListener(v -> {
            databaseHelper = DatabaseHelper.getInstance(requireContext());
            database = databaseHelper.getWritableDatabase();
            // The two blank sync timestamps and ReinitSync=true are written before clearAllTable.
            // They stay written even if clearAllTable returns false, and in that case no toast
            // appears.
            PrefsUtils.putString(preferences, "sync_lastRequestTime", "");
            PrefsUtils.putString(preferences, "sync_lastRequestTime_ta", "");
            PrefsUtils.putBoolean(preferences, "ReinitSync", true);
            if (databaseHelper.clearAllTable(database)) {
                Toast.makeText(requireContext(), "Reinitialize data in next scheduled sync.", Toast.LENGTH_SHORT).show();
            }
            // Returning true consumes the long press, so the normal click does not also open the
            // logout dialog.
            return true;
        });
    }

    /**
     * Replaces the page in fragment_container with fades both ways and pushes it on the back
     * stack, so back returns to this menu.
     */
    public void open(Fragment page, int title) {
        statusbarText.setText(title);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
        transaction.replace(R.id.fragment_container, page, null);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Logs the device's admin out on the server; on success local data and preferences are wiped
     * and the app is closed, otherwise an error is shown.
     */
    public void logout() {
        // Either value is null when missing, and it is passed to the logout call as it is.
        String mobileId = preferences.getString("mobileid", null);
        String token = preferences.getString("loginToken", null);
        new ApiServiceFactory().createPublicService(requireContext().getApplicationContext()).logout(mobileId, token).enqueue(new Callback<ReturnValue>() {
            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                // The fragment may have been detached while the request ran; in that case nothing
                // is touched.
                if (getActivity() == null) {
                    return;
                }
                // Only a 2xx reply with a body whose code is 0 counts as logged out. Any other
                // reply is routed into onFailure, so both cases show the same error dialog.
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 0) {
                    databaseHelper = DatabaseHelper.getInstance(getContext());
                    database = databaseHelper.getWritableDatabase();
                    // The database is reset and preferences are cleared before finishAffinity
                    // closes the task's activities. commit writes the cleared preferences
                    // synchronously before the app goes away.
                    databaseHelper.reset(database);
                    preferences.edit().clear().commit();
                    getActivity().finishAffinity();
                } else {
                    onFailure(call, new IllegalStateException("logout refused: " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                Log.e("logout", "" + t);
                if (getActivity() == null) {
                    return;
                }
                // Lets touches through again, undoing the block set by the exit button.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                        .setTitleText("Logout Error")
                        .setConfirmText(getResources().getString(R.string.btnConfirm))
                        .show();
            }
        });
    }

    /** The licence button shows while the face licence is not activated. */
    public void updateLicenseButton() {
        licenseButton.setVisibility(preferences.getBoolean("isFaceActivate", false) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        // An unactivated licence button is hidden while paused and shown again in onResume; an
        // activated one stays INVISIBLE.
        if (!preferences.getBoolean("isFaceActivate", false)) {
            licenseButton.setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (!preferences.getBoolean("isFaceActivate", false)) {
            licenseButton.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    /**
     * Face-licence activation: shows the device id (writing the fingerprint file when not yet
     * authorised) and, on Activate, hands the SDK "/sdcard/QF Master/<id>.lic"; a refused licence
     * shows "no licence". On success the app restarts with the face screen.
     */
    public void showLicenseDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_license_activate, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(requireContext()).setView(dialogView).create();
        Button skipBtn = dialogView.findViewById(R.id.btn_skip);
        Button activeBtn = dialogView.findViewById(R.id.btn_activate);
        TextView deviceIdText = dialogView.findViewById(R.id.tv_device_id);
        TextView desc3 = dialogView.findViewById(R.id.desc_landing3);
        TextView desc5 = dialogView.findViewById(R.id.desc_landing5);
        // The hardware id is read only while deviceid is empty. Once it is stored, later dialogs
        // reuse the stored value.
        if (preferences.getString("deviceid", "").equalsIgnoreCase("")) {
            // Buffer and length pair: idLength[0] starts at the buffer size (256), and after a 0
            // result the code reads idLength[0] as the number of bytes used.
            byte[] hardwareId = new byte[256];
            int[] idLength = {hardwareId.length};
            if (ZKSyvaZoService.getHardwareId(hardwareId, idLength) == 0) {
                String deviceId = new String(hardwareId, 0, idLength[0]);
                if (!ZKSyvaZoService.isAuthorized()) {
                    // Same pair pattern with a 32768-byte buffer. The fingerprint goes to
                    // <deviceId>.txt in "QF Master" on external storage, and a write error is only
                    // printed.
                    byte[] fingerprint = new byte[32768];
                    int[] fpLength = {fingerprint.length};
                    if (ZKSyvaZoService.getDeviceFingerprint(fingerprint, fpLength) == 0) {
                        File folder = new File(Environment.getExternalStorageDirectory(), "QF Master");
                        if (folder.exists() || folder.mkdirs()) {
                            try (FileOutputStream out = new FileOutputStream(new File(folder, deviceId + ".txt"))) {
                                out.write(new String(fingerprint, 0, fpLength[0]).getBytes());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // deviceid is stored even when the fingerprint step failed or was skipped.
                PrefsUtils.putString(preferences, "deviceid", deviceId);
            } else {
                // On failure nothing is stored, so the id shown below is empty and the next
                // opening of the dialog tries again.
                new KAlertDialog(requireActivity(), KAlertDialog.ERROR_TYPE)
                        .setTitleText(getResources().getString(R.string.label_error))
                        .setConfirmText(getResources().getString(R.string.ok))
                        .show();
            }
        }
        // Read back from preferences so that both the fresh path and the stored path use one
        // value.
        String deviceId = preferences.getString("deviceid", "");
        deviceIdText.setText(deviceId);
        desc3.setText(getString(R.string.desc_landing3).replace("@number@", deviceId));
        desc5.setText(getString(R.string.desc_landing5).replace("@number@", deviceId));
        activeBtn.setOnClickListener(e -> {
            // Disabled so Activate cannot start a second thread while one runs; it is re-enabled
            // on the main thread.
            activeBtn.setEnabled(false);
            new Thread(() -> {
                // Starts at 0, so when the licence step is skipped, init still runs.
                lastResultCode = 0;
                // The licence file is handed to the SDK only when neither isAuthorized nor
                // getChipAuthStatus returns true.
                if (!ZKSyvaZoService.isAuthorized() && !ZKSyvaZoService.getChipAuthStatus()) {
                    String filename = "/sdcard/QF Master/" + deviceId + ".lic";
                    lastResultCode = ZKSyvaZoService.setParameter(0, 1011, filename.getBytes(), filename.length());
                }
                final long[] handle = new long[1];
                // init runs only if the licence step returned 0 or was skipped; otherwise the
                // licence step's code is the final result.
                if (lastResultCode == 0) {
                    lastResultCode = ZKSyvaZoService.init(handle);
                }
                // Views and dialogs are touched only on the main looper, so the result is posted
                // there.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (getActivity() == null) {
                        return;
                    }
                    activeBtn.setEnabled(true);
                    if (lastResultCode == 0) {
                        // The handle opened by init is terminated at once and not kept.
                        ZKSyvaZoService.terminate(handle[0]);
                        new KAlertDialog(getActivity(), KAlertDialog.SUCCESS_TYPE)
                                .setTitleText(getResources().getString(R.string.label_success))
                                .setConfirmText(getResources().getString(R.string.ok))
                                .setConfirmClickListener(done -> {
                                    done.dismiss();
                                    // isFaceActivate=true keeps the licence button hidden
                                    // afterwards. CLEAR_TASK with NEW_TASK starts the launcher
                                    // activity in place of the current task.
                                    preferences.edit().putBoolean("isFaceActivate", true).apply();
                                    alertDialog.dismiss();
                                    Intent restart = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                                    if (restart != null) {
                                        restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(restart);
                                    }
                                })
                                .show();
                    } else {
                        new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                                .setTitleText(getResources().getString(R.string.label_error))
                                .setConfirmText(getResources().getString(R.string.ok))
                                .setContentText(getResources().getString(lastResultCode == -6 ? R.string.dialog_invalid_license : R.string.dialog_no_license))
                                .show();
                    }
                });
            }).start();
        });
        skipBtn.setOnClickListener(e -> alertDialog.dismiss());
        alertDialog.show();
    }
}
