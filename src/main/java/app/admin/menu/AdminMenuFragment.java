/*
 * Runs the admin menu screen: four tiles swap the activity's fragment container to the user list,
 * settings or access records, or start a logout, and a license button in the activity layout opens
 * an activation dialog. The order of lifecycle calls matters: onCreate loads the
 * "system_preference" SharedPreferences that every later method and handler reads, and
 * onViewCreated binds the views before updateLicenseButton and setupLicenseActivation use them.
 * Activation reads or obtains a "deviceid" preference through ZKSyvaZoService, then on a worker
 * thread loads a license file named after that id and initializes the service. Success sets
 * "isFaceActivate" and relaunches the app. Logout runs through LogoutClickListener and
 * LogoutCallback, which use this fragment's public preferences and database fields.
 */
package app.admin.menu;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import app.alerts.CommonUtils;
import common.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;

public class AdminMenuFragment extends Fragment{

    /**
     * Menu tiles looked up in the fragment's own view by bindViews; setupLicenseActivation
     * attaches their click handlers.
     */
    public LinearLayout userButton, settingButton, recordButton, exitButton;
    /**
     * Title text in the activity's status bar, set to the section's name before each tile
     * navigates away.
     */
    public TextView statusbarText;

    public SharedPreferences preferences;
    public ImageView licenseButton;

    /**
     * Result of the latest ZKSyvaZoService call made by the activate worker thread; 0 means
     * success, and it is reset to 0 at the start of each attempt.
     */
    public int lastResultCode;
    /**
     * Null until the exit long-press handler or LogoutCallback fills it from
     * DatabaseHelper.getInstance.
     */
    public SQLiteDatabase database;
    public DatabaseHelper databaseHelper;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);

        updateLicenseButton();
        setupLicenseActivation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loading preferences here, before onCreateView, matters because onCreateView already
        // writes to them.
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Writes "MENU" under admin_atFragment each time the view is inflated, including when the
        // user comes back from the back stack.
        PrefsUtils.put(preferences, "admin_atFragment", "MENU");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout._face_fragment_admin_menu, container, false);
    }

    /**
     * Binds the menu views and keeps the system bars hidden.
     *
     * @param view root view of this fragment
     */
    public void bindViews(View view) {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly, after which the system hides them
        // again without clearing the flags.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The listener covers the case where the system clears the fullscreen flag, which a swipe
        // or dialog can do; the handler then reapplies the hidden state at once.
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Detect when the status bar is shown
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // Hide both the navigation bar and the status bar.
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
                }
            }
        });

        userButton = view.findViewById(R.id.btn_user);
        settingButton = view.findViewById(R.id.btn_setting);
        recordButton = view.findViewById(R.id.btn_record);
        exitButton = view.findViewById(R.id.btn_exit);
        // statusbarText and licenseButton are looked up through getActivity() rather than in view, so these
        // ids must exist in that layout.
        statusbarText = getActivity().findViewById(R.id.tv_adminStatusbar);

        licenseButton = getActivity().findViewById(R.id.btn_license);
    }


    /**
     * Must run after bindViews, since every handler here dereferences a bound view; calling it
     * again replaces the earlier listeners.
     */
    public void setupLicenseActivation(){
        licenseButton.setOnClickListener(v->{
            // Taps that CommonUtils.isRapidClick reports as too soon after the previous one are
            // dropped, so a double tap opens only one dialog.
            if (CommonUtils.isRapidClick()){
                return;
            }

            // The whole window ignores touches while the dialog is built; the runnable posted
            // after alertDialog.show() lifts this block.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_license_activate, null);

            builder.setView(dialogView);
            Button skipBtn = dialogView.findViewById(R.id.btn_skip);
            Button activeBtn = dialogView.findViewById(R.id.btn_activate);
            TextView deviceidTextview = dialogView.findViewById(R.id.tv_device_id);
            TextView desc3 = dialogView.findViewById(R.id.desc_landing3);
            TextView desc5 = dialogView.findViewById(R.id.desc_landing5);
            final AlertDialog alertDialog = builder.create();

                // An empty stored "deviceid" means the id has not been obtained yet; once it is
                // saved, later openings take the else branch and just display it.
                if(preferences.getString("deviceid","").equalsIgnoreCase("")){
                    if (ZKSyvaZoService.isAuthorized()) {
                        // getHardwareId fills the 256-byte buffer and uses idLength both ways:
                        // capacity going in, bytes written coming out, so the id is bytes 0 to
                        // idLength[0].
                        final byte[] hardwareId = new byte[256];
                        final int[] idLength = {hardwareId.length};
                        int result = ZKSyvaZoService.getHardwareId(hardwareId, idLength);
                        if (result == 0) {
                            preferences.edit().putString("deviceid",new String(hardwareId, 0, idLength[0])).apply();
                            deviceidTextview.setText(new String(hardwareId, 0, idLength[0]));
                        }
                    } else {
                        // When the service is not authorized, the hardware id is read the same
                        // way, then the device fingerprint is written to "<deviceid>.txt" in a "QF
                        // Master" folder on external storage.
                        final byte[] hardwareId = new byte[256];
                        final int[] idLength = {hardwareId.length};
                        int result = ZKSyvaZoService.getHardwareId(hardwareId, idLength);
                        if (result != 0) {
                            new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                                    .setTitleText(getResources().getString(R.string.label_error))
                                    .setConfirmText(getResources().getString(R.string.ok))
                                    .show();
                        } else {
                            // idLength is reused for the fingerprint call, so it must go back to
                            // the 32768-byte capacity at the next step; left at, say, a 24-byte id
                            // length, the call would be told the buffer holds only 24 bytes.
                            final int buffSize = 32768;
                            final byte[] footPrint = new byte[buffSize];
                            // The id string is built before idLength[0] is overwritten, while it
                            // still holds the hardware id's length.
                            final String deviceId = new String(hardwareId, 0, idLength[0]);
                            idLength[0] = buffSize;
                            result = ZKSyvaZoService.getDeviceFingerprint(footPrint, idLength);
                            if (result != 0) {
                                // Inside this lambda "this" is the fragment, which
                                // ErrorDialogRunnable needs for its activity and resources.
                                getActivity().runOnUiThread(new ErrorDialogRunnable(this));
                            } else {
                                final String fpString = new String(footPrint, 0, idLength[0]);
                                String filename = Environment.getExternalStorageDirectory() + "/QF Master/" + deviceId + ".txt";
                                File file = new File(Environment.getExternalStorageDirectory(), "QF Master");
                                // The file is written only if the folder exists or can be made; a
                                // failed write is only printed, and the id is still saved below.
                                if (file.exists() || file.mkdirs()) {
                                    try (FileOutputStream fileOutputStream = new FileOutputStream(filename)) {
                                        fileOutputStream.write(fpString.getBytes());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.d("deviceid",deviceId);
                                PrefsUtils.put(preferences, "deviceid", deviceId);
                            }
                        }
                    }
                }else{
                    deviceidTextview.setText(preferences.getString("deviceid",""));
                }


            // Both texts replace the @number@ placeholder with the stored id, which stays empty if
            // no id could be read.
            desc3.setText(getString(R.string.desc_landing3).replace("@number@", preferences.getString("deviceid","")));
            desc5.setText(getString(R.string.desc_landing5).replace("@number@", preferences.getString("deviceid","")));

            activeBtn.setOnClickListener(e -> {
                // The service calls run on a new thread, and every UI change is posted back to the
                // main looper.
                new Thread(() -> {

                    if (CommonUtils.isRapidClick()){
                        return;
                    }else{
                        lastResultCode = 0;
                    }

                    // A license file is loaded only when the service reports neither normal nor
                    // chip authorization; otherwise the code goes straight to init.
                    if (!ZKSyvaZoService.isAuthorized() && !ZKSyvaZoService.getChipAuthStatus()) {
                        // Looks for "<deviceid>.lic" in the same "QF Master" folder under /sdcard
                        // where the fingerprint file is written.
                        String filename = "/sdcard/QF Master/" + preferences.getString("deviceid","") + ".lic";
                        // parameter 1011 takes the license file path
                        lastResultCode = ZKSyvaZoService.setParameter(0, 1011, filename.getBytes(), filename.length());
                        // A nonzero code from loading the license stops the attempt before init,
                        // restores touches and shows the no-license error.
                        if (lastResultCode != 0) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                KAlertDialog kAlertDialog = new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                                        .setTitleText(getResources().getString(R.string.label_error))
                                        .setConfirmText(getResources().getString(R.string.ok))
                                        .setContentText(getResources().getString(R.string.dialog_no_license));
                                kAlertDialog.show();
                                activeBtn.setEnabled(true);
                            });
                            return;
                        }
                    }

                    // One-element array so init can hand back the value that terminate needs.
                    final long[] version = new long[1];
                    // A zero result from init is taken as proof of activation; any other value
                    // shows the no-license error.
                    lastResultCode = ZKSyvaZoService.init(version);
                    if ( lastResultCode== 0) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            // The service is terminated right after the check, using the value
                            // init wrote into version[0].
                            ZKSyvaZoService.terminate(version[0]);
                            KAlertDialog kAlertDialog = new KAlertDialog(getActivity(), KAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(getResources().getString(R.string.label_success))
                                    .setConfirmText(getResources().getString(R.string.ok))
                                    .setConfirmClickListener(kAlertDialog1 -> {
                                        kAlertDialog1.dismiss();


                                        // Once this flag is true, updateLicenseButton hides the
                                        // license button and onPause and onResume leave it alone.
                                        preferences.edit().putBoolean("isFaceActivate", true).apply();
                                        alertDialog.dismiss();
                                        // Restarts the app from its launcher activity; CLEAR_TASK
                                        // with CLEAR_TOP removes the current task's activities
                                        // first.
                                        Intent i = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName() );
                                        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                                        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );

                                        startActivity( i );

                                    });

                            kAlertDialog.show();

                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            KAlertDialog kAlertDialog = new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                                    .setContentText(getResources().getString(R.string.dialog_no_license))
                                    .setTitleText(getResources().getString(R.string.label_error))
                                    .setConfirmText(getResources().getString(R.string.ok));
                            kAlertDialog.show();
                            activeBtn.setEnabled(true);
                        });
                    }
                }).start();

            });
            // Skip only closes the dialog; any device id saved while it opened stays stored.
            skipBtn.setOnClickListener(e -> {
                    alertDialog.dismiss();
            });



            alertDialog.show();
            // Posting puts this after show(), so touches come back only once the dialog is on
            // screen.
            new Handler(Looper.getMainLooper()).post(() -> {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            });


        });


        // Each tile sets the status title, then replaces fragment_container with fade animations
        // and adds to the back stack, so Back returns to this menu.
        userButton.setOnClickListener(v -> {

            statusbarText.setText(R.string.btn_admin_user);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            FragmentTransaction fragmentTransactions = fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            FragmentTransaction fragmentTransactionI = fragmentTransactions.replace(R.id.fragment_container, new UserListFragment(), null);
            fragmentTransactionI.addToBackStack(null);

            fragmentTransactionI.commit();

        });

        settingButton.setOnClickListener(v -> {

            statusbarText.setText(R.string.label_statusbar_config);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            FragmentTransaction fragmentTransactions = fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            FragmentTransaction fragmentTransactionI = fragmentTransactions.replace(R.id.fragment_container, new SettingsFragment2(), null);
            fragmentTransactionI.addToBackStack(null);
            fragmentTransactionI.commit();
        });

        recordButton.setOnClickListener(v -> {

            statusbarText.setText(R.string.label_statusbar_record);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            FragmentTransaction fragmentTransactions = fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            FragmentTransaction fragmentTransactionI = fragmentTransactions.replace(R.id.fragment_container, new AccessRecordFragment(), null);
            fragmentTransactionI.addToBackStack(null);

            fragmentTransactionI.commit();
        });

        // Touches stay blocked while the confirmation dialog is open; Cancel lifts the block,
        // while Confirm hands off to LogoutClickListener and the block stays until LogoutCallback
        // reports failure.
        exitButton.setOnClickListener(v -> {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            KAlertDialog logoutDialog = new KAlertDialog(getActivity(), KAlertDialog.WARNING_TYPE)
                    .setTitleText(getResources().getString(R.string.btn_admin_quit))
                    .setContentText(getResources().getString(R.string.dialog_quit_confirmation))
                    .setConfirmText(getResources().getString(R.string.ok))
                    .setConfirmClickListener(new LogoutClickListener(this))
                    .setCancelText(getResources().getString(R.string.btnCancel))
                    .showCancelButton(true);

            logoutDialog.setCancelClickListener(v1->{
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                logoutDialog.dismissWithAnimation();
            });
            logoutDialog.show();
        });

        //long press to reinit sync data
        exitButton.setOnLongClickListener(v->{

            // Long press empties both sync timestamps and sets ReinitSync, then clears every table
            // through DatabaseHelper; the toast appears only when clearAllTable returns true.
            databaseHelper = DatabaseHelper.getInstance(getContext());
            database = databaseHelper.getWritableDatabase();
            PrefsUtils.put(preferences, "sync_lastRequestTime", "");
            PrefsUtils.put(preferences, "sync_lastRequestTime_ta", "");
            PrefsUtils.put(preferences, "ReinitSync", true);

            // The check reads back the empty value just written, so the tables are cleared only
            // when that write is visible.
            if(preferences.getString("sync_lastRequestTime","").equalsIgnoreCase("")){
                if(databaseHelper.clearAllTable(database)){
                    Toast.makeText(getContext(),"Reinitialize data in next scheduled sync.", Toast.LENGTH_SHORT).show();
                }
            }
            // Returning true consumes the long press, so the click handler does not also open the
            // logout dialog.
            return true;
        });
    }


    /**
     * INVISIBLE hides the button but keeps its space in the layout; the button shows whenever the
     * app is not activated.
     */
    public void updateLicenseButton(){

        if (preferences.getBoolean("isFaceActivate", false)) {
            licenseButton.setVisibility(View.INVISIBLE);
        }else{
            if(!preferences.getBoolean("isFaceActivate", false))
                licenseButton.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onPause() {

        // The button is part of the activity layout, so hiding it on pause keeps it off the
        // screens that replace this fragment while the app is not yet activated.
        if (!preferences.getBoolean("isFaceActivate", false)) {
            licenseButton.setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Shows the button again when this menu returns to the foreground, but only while the app
        // is not activated.
        if(!preferences.getBoolean("isFaceActivate", false)){
            licenseButton.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }
}
