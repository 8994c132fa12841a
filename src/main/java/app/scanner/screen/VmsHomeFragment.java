/*
 * Home screen offering QR, passcode and face entry, each opening its own screen through a fragment
 * replace kept on the back stack. onCreate binds the gate opener and host activity, onCreateView
 * loads settings to choose a layout, and onViewCreated looks up views, wires the buttons and,
 * while CommonUtils.enabledFlag is false, starts FaceLicenseInitTask. That task and the face
 * button share two static flags: enabledFlag is false while initialization runs, and faceAlgoReady
 * tells whether face recognition may be used. Each button checks permissions, admin access,
 * hardware availability and gate readiness in that order, and the first failing check picks the
 * dialog shown.
 */
package app.scanner.screen;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import app.alerts.CommonUtils;
import app.ble.BleGateOpener;
import app.syvazo.FaceSdkInitializer;
import vms.data.VisitorDbHelper;
import vms.data.VmsSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;

public class VmsHomeFragment extends Fragment{

    /**
     * Loaded in onCreateView and reloaded in onResume. enableFaceRecognition chooses the layout,
     * and hardwareAvailable must be true before any button opens its screen.
     */
    public VmsSettings vmsConfig;
    /**
     * Created in onCreate. Each button requires isReady() before navigating and otherwise shows
     * the Bluetooth/GPS dialog.
     */
    public BleGateOpener entryChecker;
    public String logTag = VmsHomeFragment.class.getCanonicalName();
    public LinearLayout scanQrButton, passwordButton,scanFaceButton;
    /**
     * This icon and faceRecogText turn grey (#9F9F9F) when face recognition is unavailable. This
     * happens either when the task finishes or on a later view creation.
     */
    public ImageView scanFaceIcon;
    public TextView faceRecogText;
    /**
     * Host activity. It supplies adminAccessGranted for the button checks, the cancel and settings
     * buttons shown or hidden here, and refreshEntryDisplay on resume.
     */
    public VMSHomeActivity homeActivity;
    /**
     * Callback passed to both face button alerts.
     */
    public CommonUtils.Callback dialogListener;
    /**
     * These views belong to the activity layout. Each onViewCreated makes both groups visible and
     * hides the progress bar, and onDestroyView drops the references.
     */
    public Group homeTitleGroup,mobileIdGroup;
    public ProgressBar homeProgressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Settings are loaded before inflating because enableFaceRecognition picks the layout.
        // requireNonNull throws here if getActivity() is null.
        vmsConfig = VmsSettings.load(Objects.requireNonNull(getActivity()));
        int layoutId = R.layout.fragment_home_vms_no_face;
        if (vmsConfig.enableFaceRecognition) {
            layoutId = R.layout.fragment_home_vms;
        }
        return inflater.inflate(layoutId, container, false);
    }


    /**
     * CommonUtils.enabledFlag is false from onPreExecute until onPostExecute, and the face button
     * reads it to show the "please wait" dialog. The outcome goes into CommonUtils.faceAlgoReady,
     * which is static and outlives this fragment.
     */
    public class FaceLicenseInitTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs off the UI thread. When the face SDK reports it is authorized, this initializes it
         * and sets faceAlgoReady from the result; on success it also logs the visitation_id of
         * every VisitorTemplate row. Otherwise it reads the machine ID and device fingerprint from
         * the biometric service, saves the fingerprint to a file named after the machine ID,
         * points the service at a license file of the same name, and runs an init and terminate
         * cycle, leaving faceAlgoReady false.
         */
        @Override
        protected Void doInBackground(Void... voids)
        {
            // Collects IDs separated by spaces: for example, rows "V1" and "V2" give "V1 V2 ". The
            // list feeds only the debug log below.
            String IDsList="";
            if (FaceSdkInitializer.getInstance().isAuthorized()) {
                if (FaceSdkInitializer.getInstance().initialize("")) {
                    CommonUtils.faceAlgoReady = true;
                    Log.d(logTag, "Init Algorithm Success");

                    //get all visitationids
                    SQLiteDatabase db = new VisitorDbHelper(homeActivity).getWritableDatabase();
                    Cursor res = null;
                    try {
                        res = db.rawQuery("SELECT * FROM VisitorTemplate", null);
                        if (res.getCount() > 0) {
                            while (res.moveToNext()) {
                                String visitationID = res.getString(
                                        res.getColumnIndex("visitation_id"));
                                IDsList += visitationID + " ";
                            }
                            res.close();
                        } else if (db.isOpen()) {
                            db.close();
                        }
                    } catch (Exception e) {
                        // A read failure discards the IDs gathered so far, so the log never shows
                        // a partial list.
                        IDsList = "";
                        Log.e(VisitorDbHelper.TAG, "getAllVisitors: " + e.getMessage());
                    } finally {
                        if (res != null) {
                            res.close();
                        }
                        db.close();
                    }

                    if(!TextUtils.isEmpty(IDsList))
                    {
                        Log.d(logTag, "initFaceIdLicenseAlgoTask visitationid: " + IDsList);
                    }

                } else {
                    CommonUtils.faceAlgoReady = false;
                }
            } else {
                // Unauthorized path. The files written and read here live in a fixed folder on
                // shared storage and are named after the machine ID.
                Log.d(logTag, "Init Algorithm Failed");

                // pnMachineIDLength works both ways. It holds the buffer capacity going into each
                // call and the used byte count coming back, and that count sets the string length.
                byte[] pszMachineID = new byte[256];
                int[] pnMachineIDLength = new int[1];
                pnMachineIDLength[0] = 256;

                if (ZKSyvaZoService.getHardwareId(pszMachineID, pnMachineIDLength) != 0) {
                    Log.d(logTag, "Get Machine ID Failed!");
                }
                String machineID = new String(pszMachineID, 0, pnMachineIDLength[0]);

                byte[] pszFingerprint = new byte[32 * 1024];
                // The same length slot is reset here to the 32 KiB fingerprint capacity, so the
                // machine ID string must be built before this line.
                pnMachineIDLength[0] = 32 * 1024;
                if (ZKSyvaZoService.getDeviceFingerprint(pszFingerprint, pnMachineIDLength) != 0) {
                    Log.d(logTag, "Get Machine ID Failed!");
                }
                String fingerprint = new String(pszFingerprint, 0, pnMachineIDLength[0]);
                // writeToFile first makes sure the app folder exists. If the folder cannot be
                // created, nothing is written and no error reaches this task.
                writeToFile("/sdcard/QF Master/" + machineID + ".txt", fingerprint);
                Log.d(logTag, "Machine ID：" + machineID + "\r\nPlease download the file from" + "/sdcard/QF Master/" + machineID + ".txt" + ", and send to technical support for authorization!");

                // The license is expected next to the fingerprint file with a .lic extension: for
                // example, machine ID "M1" gives "M1.lic".
                String strLicensePath = "/sdcard/QF Master/" + machineID + ".lic";
                // 1011: license file path parameter
                if (ZKSyvaZoService.setParameter(0, 1011, strLicensePath.getBytes(), strLicensePath.length()) != 0) {
                    Log.d(logTag, "Set License File Failed!");
                }

                // init writes a handle into hDBCache[0], and terminate releases it right away.
                // terminate is called whatever init returned.
                long[] hDBCache = new long[1];
                if (ZKSyvaZoService.init(hDBCache) != 0) {
                    Log.d(logTag, "Activated Failed!");
                }
                ZKSyvaZoService.terminate(hDBCache[0]);
                Log.d(logTag, "Activated Success!");
                // This path always leaves face recognition off, so the face button shows the
                // no-license alert until a later run succeeds through the authorized branch.
                CommonUtils.faceAlgoReady = false;
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. It marks initialization finished, so face
         * taps stop showing the please-wait alert, and greys the face button if recognition is
         * unavailable.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            //verifying license initialization
            CommonUtils.enabledFlag = true;
            if(!CommonUtils.faceAlgoReady)
            {
                scanFaceIcon.setImageResource(R.drawable.icn_scan_face_grey);
                faceRecogText.setTextColor(Color.parseColor("#9F9F9F"));
            }

            Log.d(logTag, "isfacelicenseinitializationdone: " + CommonUtils.enabledFlag);
        }

        /**
         * Runs on the UI thread before the background work starts, so any face tap from this point
         * on sees the initializing state.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //verifying license initialization
            CommonUtils.enabledFlag = false;
        }
    }

    /**
     * Writes data as bytes in the platform default charset to fileName, but only if the app folder
     * under external storage exists or can be created; when dir.mkdirs returns false, the write is
     * skipped. Any exception while opening, writing or closing is printed and swallowed, so the
     * caller cannot tell whether the file was written.
     */
    public final void writeToFile(String fileName, String data) {
        File dir = new File(Environment.getExternalStorageDirectory(), "QF Master");
        boolean success = false;

        if (dir.exists()) {
            success = true;
        } else {
            if (dir.mkdirs()){
                success = true;
            }
        }

        if (success){
            try {
                FileOutputStream fOut = new FileOutputStream(fileName);
                try {
                    fOut.write(data.getBytes());
                } finally {
                    // close sits in finally so the stream is released even when write throws. That
                    // exception then reaches the outer catch.
                    fOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the button and activity view references along with the view. onViewCreated finds them
     * again on the next creation.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        scanQrButton = null;
        passwordButton = null;
        scanFaceButton = null;
        homeTitleGroup = null;
        mobileIdGroup = null;
        homeProgressBar = null;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Re-applies immersive full screen (3846) whenever the system bars come back
        view.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                view.setSystemUiVisibility(3846);
            }
        });
        scanQrButton = view.findViewById(R.id.btn_scan_qr);
        passwordButton = view.findViewById(R.id.btn_password);
        scanFaceButton = view.findViewById(R.id.btn_scan_face);
        scanFaceIcon = view.findViewById(R.id.iv_scan_face);
        faceRecogText = view.findViewById(R.id.tv_face_recog);
        // These views are looked up through getActivity(), not this fragment's view. Their visibility is
        // reset on every onViewCreated.
        homeTitleGroup = getActivity().findViewById(R.id.group_hometitle);
        mobileIdGroup = getActivity().findViewById(R.id.group_mobileID);
        homeProgressBar = getActivity().findViewById(R.id.pb_home);

        // The task starts only while enabledFlag is false. After a run, onPostExecute leaves it
        // true, so later views reuse the stored faceAlgoReady instead of initializing again.
        if(!CommonUtils.enabledFlag)
        {
            new FaceLicenseInitTask().execute();
        }
        else
        {
            if(!CommonUtils.faceAlgoReady)
            {
                scanFaceIcon.setImageResource(R.drawable.icn_scan_face_grey);
                faceRecogText.setTextColor(Color.parseColor("#9F9F9F"));
            }
        }

        // Resets the activity header to its home state: title and mobile ID shown, progress bar
        // and cancel button hidden.
        homeTitleGroup.setVisibility(View.VISIBLE);
        mobileIdGroup.setVisibility(View.VISIBLE);
        homeProgressBar.setVisibility(View.GONE);
        homeActivity.cancelButton.setVisibility(View.GONE);

        // QR button. It needs camera and both location permissions, then admin access, then
        // hardwareAvailable, then a ready gate opener, and each failed check shows its own dialog.
        // Missing permissions trigger a request instead, and that tap does not navigate.
        scanQrButton.setOnClickListener(v -> {
            String[] permissions = { Manifest.permission.CAMERA,  Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
            if (CommonUtils.hasPermissions(getContext(), permissions)) {
                if (homeActivity.adminAccessGranted) {
                    if (vmsConfig.hardwareAvailable) {
                        if (entryChecker.isReady()) {
                            FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                            Fragment scannerFragment = new ScannerFragment();
                            if(isHorusDevice()){
                                scannerFragment = new ScannerFragment();
                            }
                            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,
                                    R.anim.fadein, R.anim.fadeout);
                            transaction.replace(R.id.fragment_container, scannerFragment,null);
                            // Kept on the back stack so Back returns here. commit() throws
                            // IllegalStateException if the activity has already saved its state.
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            CommonUtils.showBluetoothGpsDialog(getActivity());
                        }
                    } else {
                        CommonUtils.showIconDialog(getActivity(), Objects.requireNonNull(getActivity()).getResources().getString(R.string.desc_toast_entrynotsetup),R.drawable.icn_decline1);
                    }
                } else {
                    CommonUtils.showNotOnlineDialog(getActivity());
                }
            } else {
                // All three buttons request permissions with code 1.
                requestPermissions(permissions, 1);
            }
        });

        // Face button. While enabledFlag is false it shows the initializing alert, and once
        // initialization is done but faceAlgoReady is false it shows the no-license alert.
        // Otherwise it runs the QR button's chain of checks and opens the face scan screen.
        scanFaceButton.setOnClickListener(v -> {
            if (CommonUtils.enabledFlag) {
                if (CommonUtils.faceAlgoReady) {
                    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                    if (CommonUtils.hasPermissions(getContext(), permissions)) {
                        if (homeActivity.adminAccessGranted) {
                            if (vmsConfig.hardwareAvailable) {
                                if (entryChecker.isReady()) {
                                    FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                                    Fragment scannerFragment = new FaceScanFragment();
                                    if(isHorusDevice()){
                                        scannerFragment = new FaceScanFragment();
                                    }
                                    transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,
                                            R.anim.fadein, R.anim.fadeout);
                                    transaction.replace(R.id.fragment_container, scannerFragment,null);
                                    transaction.addToBackStack(null);
                                    // commitAllowingStateLoss commits even after state was saved,
                                    // at the cost that this change may be lost if the activity is
                                    // restored.
                                    transaction.commitAllowingStateLoss();
                                } else {
                                    CommonUtils.showBluetoothGpsDialog(getActivity());
                                }
                            } else {
                                CommonUtils.showIconDialog(getActivity(), Objects.requireNonNull(getActivity()).getResources().getString(R.string.desc_toast_entrynotsetup), R.drawable.icn_decline1);
                            }
                        } else {
                            CommonUtils.showNotOnlineDialog(getActivity());
                        }
                    } else {
                        requestPermissions(permissions, 1);
                    }
                } else {
                    // HTML message: a bold title, a blank line, then the detail text.
                    StringBuilder builder = new StringBuilder().append("<b>").append(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_no_license_found)).append("</b><br/><br/>");
                    builder.append(getActivity().getResources().getString(R.string.txt_face_recognition_disabled));
                    String message = builder.toString();
                    CommonUtils.showAlertDialog(getActivity(), dialogListener, message, R.drawable.icn_alert);
                }
            }
            else {
                StringBuilder builder = new StringBuilder().append("<b>").append(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_initializing_license)).append("</b><br/><br/>");
                builder.append(getActivity().getResources().getString(R.string.txt_please_wait_license_verify));
                String message = builder.toString();
                CommonUtils.showAlertDialog(getActivity(), dialogListener, message, R.drawable.icn_decline1);
            }
        });

        // Passcode button. It asks only for the two location permissions, with no camera, then
        // applies the same admin, hardware and gate checks before opening the passcode screen.
        passwordButton.setOnClickListener(v -> {
            String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
            if (CommonUtils.hasPermissions(getContext(), permissions)) {
                if (homeActivity.adminAccessGranted) {
                    if (vmsConfig.hardwareAvailable) {
                        if (entryChecker.isReady()) {
                            FragmentTransaction transaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                            Fragment scannerFragment = new PasscodeFragment();
                            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout,
                                    R.anim.fadein, R.anim.fadeout);
                            transaction.replace(R.id.fragment_container, scannerFragment,null);
                            transaction.addToBackStack(null);
                            transaction.commit();

                        } else {
                            CommonUtils.showBluetoothGpsDialog(getActivity());
                        }
                    } else {
                        CommonUtils.showIconDialog(getActivity(), Objects.requireNonNull(getActivity()).getResources().getString(R.string.desc_toast_entrynotsetup),R.drawable.icn_decline1);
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
    public void onResume() {
        super.onResume();
        // Settings are reloaded on every resume so values saved while paused take effect. If getContext()
        // is null, the previous settings stay.
        if (getContext() != null) {
            this.vmsConfig = VmsSettings.load(getContext());
        }
        // homeActivity is set only in onCreate when getContext() and getActivity() are both non-null. Otherwise this
        // line throws.
        this.homeActivity.refreshEntryDisplay();
        homeActivity.settingsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Upper-cases only the first character. null or "" gives "", "pixel" gives "Pixel", and text
     * that already starts upper-case or with a non-letter comes back with the same content.
     */
    public final String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * Builds a model name from Build. If MODEL starts with MANUFACTURER, ignoring case, only the
     * model is kept; otherwise the two are joined with a space. For example, maker "abc" with
     * model "abc 7" gives "Abc 7", and with model "Z5" gives "Abc Z5".
     */
    public final String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceModel = "";
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            deviceModel = capitalize(model);
        } else {
            deviceModel =  capitalize(manufacturer) + " " + model;
        }

        Log.d(logTag, "device model: " + deviceModel);
        return deviceModel;
    }

    /**
     * Returns true when the trimmed, lower-cased model name contains the substring below.
     * getDeviceModel runs twice here, so each call logs the model twice.
     */
    public final boolean isHorusDevice(){
        Log.d(logTag, "what device: " + getDeviceModel().trim().toLowerCase());
        String deviceModel = getDeviceModel().trim().toLowerCase();
        boolean isHorus = deviceModel.contains("horus");
        return isHorus;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * If context or activity is missing, entryChecker also stays null, and any button tap that
     * reaches isReady() throws.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires getActivity() to be a VMSHomeActivity and throws ClassCastException otherwise.
        if (getContext() != null && getActivity() != null) {
            this.entryChecker = new BleGateOpener(getContext());
            this.homeActivity = (VMSHomeActivity) getActivity();
        }
    }
}
