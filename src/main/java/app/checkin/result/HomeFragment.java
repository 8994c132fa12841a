/*
 * Shows the home screen with three entry options (QR scan, password and face scan) and swaps the
 * matching fragment into the activity's fragment container once permissions, admin mode, device
 * settings and the gate checker all pass. On first display, while the shared
 * CommonUtils.enabledFlag is false, it starts FaceLicenseInitTask in the background to authorize
 * and initialize the face SDK. That task sets the shared faceAlgoReady and enabledFlag statics,
 * and the face button reads them to choose between opening the scanner and showing a license
 * alert. When the SDK is not authorized, the task instead writes the device fingerprint to
 * external storage and points the SDK at a license file named after the machine ID. Device
 * settings are reloaded on view creation and on resume, so later taps see current values.
 */
package app.checkin.result;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import app.alerts.CommonUtils;
import app.ble.BleGateOpener;
import app.syvazo.FaceSdkInitializer;
import app.itt.data.DeviceSettings;
import app.itt.data.VisitorDbHelper;
import common.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Expects to be hosted by ITTHomeActivity: onCreate casts the activity to it, and the rest of the
 * class uses its admin flag, cancel and settings buttons and entry-type refresh.
 */
public class HomeFragment extends Fragment {

    /**
     * Log tag shared by the fragment and its inner FaceLicenseInitTask.
     */
    public String mTag = HomeFragment.class.getCanonicalName();
    public LinearLayout scanQrButton, passwordButton, scanFaceButton;
    public ImageView faceScanIcon;
    public TextView faceRecogText;
    /**
     * Opened in onCreate from the system_preference file; the face button reads its pendingSync
     * flag and refuses to scan while it is true.
     */
    public SharedPreferences prefs;
    /**
     * Created in onCreate; each entry button requires isReady() before opening its fragment and
     * otherwise shows the Bluetooth/GPS dialog.
     */
    public BleGateOpener deviceChecker;
    /**
     * Never assigned in this class; passed as-is to the alert dialogs the face button shows.
     */
    public CommonUtils.Callback callback;
    public Group hometitleGroup, mobileIDGroup;
    public ProgressBar pb_home;
    /**
     * Cast from getActivity() in onCreate; it also serves as the Context for the visitor database
     * in the license task.
     */
    public ITTHomeActivity homeActivity;
    /**
     * Its hardwareAvailable and enabled flags must both be true for any of the three buttons to
     * open its fragment.
     */
    public DeviceSettings cfg;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Loaded before inflating so cfg is already set when onViewCreated attaches the click
        // listeners that read it.
        cfg = DeviceSettings.load(requireActivity());
        return inflater.inflate(R.layout.fragment_home_vms, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are null when the fragment is not attached; in that case deviceChecker,
        // homeActivity and prefs stay unset.
        if(getContext() != null && getActivity() != null) {
            deviceChecker = new BleGateOpener(getContext());
            homeActivity = ((ITTHomeActivity) getActivity());
            prefs = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.setOnSystemUiVisibilityChangeListener(visibility -> {
            // Re-hide the system bars once View.SYSTEM_UI_FLAG_FULLSCREEN has been cleared.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                // Setting the flags again fires this listener once more, but FULLSCREEN is now
                // set, so the check above skips it and the listener does not loop.
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });

        scanQrButton = view.findViewById(R.id.btn_scan_qr);
        passwordButton = view.findViewById(R.id.btn_password);
        scanFaceButton = view.findViewById(R.id.btn_scan_face);
        faceScanIcon = view.findViewById(R.id.iv_scan_face);
        faceRecogText = view.findViewById(R.id.tv_face_recog);
        // These three views belong to the activity layout, not to this fragment's view, so they
        // are looked up through getActivity().
        hometitleGroup = getActivity().findViewById(R.id.group_hometitle);
        mobileIDGroup = getActivity().findViewById(R.id.group_mobileID);
        pb_home = getActivity().findViewById(R.id.pb_home);


        // A false enabledFlag means no license check has finished, so one is started, and its
        // onPostExecute greys the face button if it fails. A true enabledFlag means an earlier run
        // already set faceAlgoReady, so the greying is done here directly.
        if(!CommonUtils.enabledFlag)
        {
            FaceLicenseInitTask initAlgoTask = new FaceLicenseInitTask();
            initAlgoTask.execute();
        }
        else
        {
            if(!CommonUtils.faceAlgoReady)
            {
                faceScanIcon.setImageResource(R.drawable.icn_scan_face_grey);
                faceRecogText.setTextColor(Color.parseColor("#9F9F9F"));
            }
        }

        // Returning to this screen always shows the header groups and hides the progress bar and
        // the activity's cancel button.
        hometitleGroup.setVisibility(View.VISIBLE);
        mobileIDGroup.setVisibility(View.VISIBLE);
        pb_home.setVisibility(View.GONE);
        homeActivity.cancelButton.setVisibility(View.GONE);

        // QR scanning needs camera and location permissions. The checks run in a fixed order
        // (permissions, admin mode, device settings, gate readiness). The first one that fails
        // shows its own dialog or permission request, and the scanner is put on the back stack
        // only when all four pass.
        scanQrButton.setOnClickListener(v -> {
            String[] permissions = {Manifest.permission.CAMERA,Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

            if (CommonUtils.hasPermissions(getContext(), permissions)) {

                if(homeActivity.isAdminMode) {

                    if(cfg.hardwareAvailable && cfg.enabled) {
                        if (deviceChecker.isReady()) {

                            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();

                            ScannerFragment dialog = new ScannerFragment();
                            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,R.anim.fadein, R.anim.fadeout);

                            transaction.replace(R.id.fragment_container, dialog);

                            // Manage fragment backstack
                            transaction.addToBackStack(null);
                            // Plain commit() throws if the activity has already saved its state,
                            // unlike the face button's commitAllowingStateLoss().
                            transaction.commit();


                        } else {
                            CommonUtils.showBluetoothGpsDialog(getActivity());
                        }

                    } else {
                        String title = requireActivity().getResources().getString(R.string.desc_toast_entrynotsetup_itt);
                        CommonUtils.showIconDialog(getActivity(), title, R.drawable.icn_decline1);
                    }

                } else {
                    CommonUtils.showNotOnlineDialog(getActivity());
                }


            } else {
                // All three buttons use request code 1, and this class does not override the
                // permission-result callback, so the user has to tap again after granting.
                requestPermissions(permissions, 1);
            }

        });

        // The face button adds gates before the shared checks. enabledFlag must be true (license
        // task finished) and faceAlgoReady must be true (SDK initialized). A true pendingSync
        // preference only shows an initializing toast.
        scanFaceButton.setOnClickListener(v -> {
            if(CommonUtils.enabledFlag)
            {
                if(CommonUtils.faceAlgoReady) {
                    if(!prefs.getBoolean("pendingSync", false)) {

                        String[] permissions = {Manifest.permission.CAMERA,Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

                        if (CommonUtils.hasPermissions(getContext(), permissions)) {

                            if(homeActivity.isAdminMode) {

                                if(cfg.hardwareAvailable && cfg.enabled) {

                                    if (deviceChecker.isReady()) {
                                        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();

                                        FaceScanFragment dialog = new FaceScanFragment();
                                        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,R.anim.fadein, R.anim.fadeout);

                                        transaction.replace(R.id.fragment_container, dialog);


                                        // Manage fragment backstack
                                        transaction.addToBackStack(null);
                                        // Lets the transaction go through even after the activity
                                        // state has been saved; the change is then not kept if the
                                        // activity is recreated.
                                        transaction.commitAllowingStateLoss();


                                    } else {
                                        CommonUtils.showBluetoothGpsDialog(getActivity());
                                    }

                                } else {
                                    String title = requireActivity().getResources().getString(R.string.desc_toast_entrynotsetup_itt);
                                    CommonUtils.showIconDialog(getActivity(), title, R.drawable.icn_decline1);
                                }

                            } else {
                                CommonUtils.showNotOnlineDialog(getActivity());
                            }

                        } else {
                            requestPermissions(permissions, 1);
                        }
                    } else {
                        Toast.makeText(getActivity(),getResources().getString(R.string.label_initializing), Toast.LENGTH_LONG).show();
                    }
                } else {

                    // Built as HTML: the no-license heading in bold, a blank line, then the text
                    // saying face recognition is disabled.
                    String alertText = PrefsUtils.builder("<b>")
                            .append(requireActivity().getResources().getString(R.string.txt_no_license_found))
                            .append("</b><br/><br/>")
                            .append(getActivity().getResources().getString(R.string.txt_face_recognition_disabled))
                            .toString();
                    CommonUtils.showAlertDialog(getActivity(), callback, alertText, R.drawable.icn_alert);
                }
            } else {
                // Reached while the license task is still running, because onPreExecute clears
                // enabledFlag until onPostExecute sets it again.
                String alertText = PrefsUtils.builder("<b>")
                        .append(requireActivity().getResources().getString(R.string.txt_initializing_license))
                        .append("</b><br/><br/>")
                        .append(getActivity().getResources().getString(R.string.txt_please_wait_license_verify))
                        .toString();

                CommonUtils.showAlertDialog(getActivity(), callback, alertText, R.drawable.icn_decline1);
            }

        });

        // Password entry needs only the two location permissions, not the camera; otherwise it
        // follows the QR button's check order and opens PasswordFragment.
        passwordButton.setOnClickListener(v -> {
            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

            if (CommonUtils.hasPermissions(getContext(), permissions)) {

                if(homeActivity.isAdminMode) {

                    if(cfg.hardwareAvailable && cfg.enabled) {
                        if (deviceChecker.isReady()) {

                            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();

                            PasswordFragment dialog = new PasswordFragment();
                            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,R.anim.fadein, R.anim.fadeout);
                            transaction.replace(R.id.fragment_container, dialog);

                            // Manage fragment backstack
                            transaction.addToBackStack(null);
                            transaction.commit();

                        } else {
                            CommonUtils.showBluetoothGpsDialog(getActivity());
                        }
                    } else {
                        String title = requireActivity().getResources().getString(R.string.desc_toast_entrynotsetup_itt);
                        CommonUtils.showIconDialog(getActivity(), title, R.drawable.icn_decline1);
                    }

                } else {
                    CommonUtils.showNotOnlineDialog(getActivity());
                }

            } else {
                requestPermissions(permissions, 1);
            }

        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Release view references of this fragment
        scanQrButton = null;
        passwordButton = null;
        scanFaceButton = null;
        hometitleGroup = null;
        mobileIDGroup = null;
        pb_home = null;
    }

    @Override
    public void onResume() {
        // Reloads cfg so that settings changed while another fragment was on top apply to the next
        // tap; getContext() is null once the fragment is detached, and then the previous cfg is
        // kept.
        Context context = getContext();
        if(context != null) {
            cfg = DeviceSettings.load(context);
        }
        // Refresh title and button state
        homeActivity.updateEntryType();
        homeActivity.settingsButton.setVisibility(View.VISIBLE);
        super.onResume();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * enabledFlag serves as a busy marker that stays false while the task runs. faceAlgoReady ends
     * true only when authorization and initialize() both succeed.
     */
    public class FaceLicenseInitTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            CommonUtils.enabledFlag = false;
        }

        @Override
        public Void doInBackground(Void... params)
        {

            //Check authorization before calling
            if (FaceSdkInitializer.getInstance().isAuthorized()) {

                // Success path: the return below skips the faceAlgoReady = false at the end of the
                // method.
                if(FaceSdkInitializer.getInstance().initialize("")){
                    CommonUtils.faceAlgoReady = true;

                    Log.d(mTag, "Init Algorithm Success");

                    // Log the visitation ids stored in the visitor table
                    VisitorDbHelper dbHelper = new VisitorDbHelper(homeActivity);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    String visitationid = "";
                    Cursor cursor = null;
                    try {
                        // Joins every visitation_id with a trailing space, so rows a1 and b2 give
                        // "a1 b2 ". An empty table leaves the string empty, and nothing is logged.
                        cursor = db.rawQuery("SELECT * FROM VisitorTemplate", null);
                        int size = cursor.getCount();
                        if (size > 0) {

                            while (cursor.moveToNext()) {
                                int columnIdIndex = cursor.getColumnIndex("visitation_id");
                                String imagePath = cursor.getString(columnIdIndex);

                                visitationid = visitationid + imagePath + " ";;
                            }
                            cursor.close();
                        } else if (db.isOpen()) {
                            db.close();
                        }
                    } catch (Exception e) {
                        // On any read error the partial list is dropped, so the log line below is
                        // skipped.
                        PrefsUtils.logError(e, PrefsUtils.builder("getAllVisitors: "), VisitorDbHelper.TAG);
                        visitationid = "";
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        dbHelper.close();
                    }

                    if(!TextUtils.isEmpty(visitationid))
                    {
                        Log.d(mTag, "initFaceIdLicenseAlgoTask visitationid: "+ visitationid );
                    }

                    return null;
                }

            } else {

                // Offline activation path, taken when the SDK reports that it is not authorized.
                Log.d(mTag, "Init Algorithm Failed");
                //  Offline authorization code
                //Get Machine ID
                byte[] machineId = new byte[256];
                int[] codeSize = {256};
                if (ZKSyvaZoService.getHardwareId(machineId, codeSize) != 0) {
                    Log.d(mTag, "Get Machine ID Failed!");
                }
                String MACHINE_ID = new String(machineId, 0, codeSize[0]);

                //Get Device Fingerprint
                 byte[] deviceFp = new byte[32*1024];
                 // codeSize is reused, so its capacity is reset to the size of the new buffer
                 // before the fingerprint call.
                 codeSize[0] = 32*1024;
                if(ZKSyvaZoService.getDeviceFingerprint(deviceFp, codeSize) != 0) {
                    Log.d(mTag, "Get Machine ID Failed!");
                }
                String FINGERPRINT = new String(deviceFp,0, codeSize[0]);


                //Write the device fingerprint to a file named after the machine ID
                String _filePath = "/sdcard/QF Master/";
                String _fileName = MACHINE_ID;
                // saveToFile creates the folder under external storage if needed; the fingerprint
                // lands in <machine id>.txt inside it.
                String activatedFilePath = PrefsUtils.buildPath(_filePath, _fileName,".txt");
                saveToFile(activatedFilePath, FINGERPRINT);

                Log.d(mTag, "Machine ID：" + MACHINE_ID
                        + "\r\n" + "Please download the file from" + activatedFilePath + ", and send to technical support for authorization!"
                );

                //Set License File
                String licFilePath = "/sdcard/QF Master/" + MACHINE_ID + ".lic";
                // Hands the SDK the path of <machine id>.lic in the same folder, as bytes together
                // with its length.
                if(ZKSyvaZoService.setParameter(0,1011, licFilePath.getBytes(), licFilePath.length()) != 0)
                {
                    Log.d(mTag, "Set License File Failed!");
                }

                //Activate Algorithm
                long[] handle = new long[1];
                // The handle is initialized and then terminated right away; no handle is kept
                // after activation.
                if (ZKSyvaZoService.init(handle) != 0)
                {
                    Log.d(mTag, "Activated Failed!");
                }
                ZKSyvaZoService.terminate(handle[0]);
                Log.d(mTag, "Activated Success!");
            }

            // Reached when the SDK is not authorized or when initialize() fails, so the face
            // button ends up greyed and its license alert is shown.
            CommonUtils.faceAlgoReady = false;
            return null;
        }

        /**
         * Runs on the UI thread, so it may update the icon and label. Setting enabledFlag lets the
         * face button move past its "initializing license" alert.
         */
        @Override
        public void onPostExecute(Void pResult) {
            super.onPostExecute(pResult);
            CommonUtils.enabledFlag = true;
            if(!CommonUtils.faceAlgoReady)
            {
                faceScanIcon.setImageResource(R.drawable.icn_scan_face_grey);
                faceRecogText.setTextColor(Color.parseColor("#9F9F9F"));
            }
            Log.d(mTag, "isfacelicenseinitializationdone: " + CommonUtils.enabledFlag);
        }
    }

    /**
     * Returns silently if the folder cannot be created. Otherwise it writes content as bytes in
     * the platform default charset, replacing any file at path; write errors are only printed.
     */
    public final void saveToFile(String path, String content) {
        File directory = new File(Environment.getExternalStorageDirectory() , "QF Master");
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                return;
            }
        }
        try {
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(content.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
