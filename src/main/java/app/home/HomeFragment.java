/*
 * Home screen fragment offering two entry actions, QR scan and password entry. onCreate keeps the
 * host INBHomeActivity and a BleGateOpener. onViewCreated wires both buttons and shows title views
 * found in the host layout, and onResume reloads DeviceSettings. Each button checks, in order,
 * runtime permissions, homeActivity.adminEnabled, deviceConfig.hardwareAvailable and
 * entryChecker.isReady(). Only when all four pass does it add a scanner or password fragment over
 * fragment_container on the back stack; otherwise it requests permissions or shows the matching
 * dialog. getDeviceModel builds a display name from Build fields.
 */
package app.home;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;

import app.alerts.CommonUtils;
import app.ble.BleGateOpener;
import app.settings.DeviceSettings;

import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public class HomeFragment extends Fragment {
    public static final String TAG = HomeFragment.class.getCanonicalName();
    /** @noinspection FieldCanBeLocal*/
    public LinearLayout scanButton, passwordButton;
    /**
     * Set in onCreate from getActivity(). The click handlers and onResume use it without a null
     * check.
     */
    public INBHomeActivity homeActivity;
    /**
     * Filled only in onResume, so the click handlers see the settings as of the last resume and
     * never a later save.
     */
    public DeviceSettings deviceConfig;
    /**
     * Created in onCreate. Its isReady() result gates both buttons.
     */
    public BleGateOpener entryChecker;
    public ProgressBar progressBar;
    public Group titleGroup, mobileIdGroup;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Whenever the FULLSCREEN bit is cleared, for example when a swipe brings the system bars
        // into view, all immersive flags are reapplied so the bars hide again.
        view.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });

        //set up QR scanner button
        scanButton = view.findViewById(R.id.btn_scan_qr);
        passwordButton = view.findViewById(R.id.btn_password);

        // These views are looked up on getActivity(), not on this fragment's view, so they must exist in the
        // host layout. requireNonNull throws here if getActivity() is null.
        titleGroup = Objects.requireNonNull(getActivity()).findViewById(R.id.group_hometitle);
        mobileIdGroup = getActivity().findViewById(R.id.group_mobileID);
        TextView resName = getActivity().findViewById(R.id.tv_residence_name);
        TextView blockName = getActivity().findViewById(R.id.tv_block_name);
        TextView entryName = getActivity().findViewById(R.id.tv_entry);
        progressBar = getActivity().findViewById(R.id.pb_home);

        titleGroup.setVisibility(View.VISIBLE);
        mobileIdGroup.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // homeActivity is set in onCreate(Bundle), which must have run first. If it stayed null there,
        // this line throws.
        homeActivity.cancelButton.setVisibility(View.GONE);

        // Scanning needs the camera and both location permissions; the password button below asks
        // only for location.
        scanButton.setOnClickListener(view1 -> {
            String[] permissions = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // The checks run in a fixed order, so the first failure decides the outcome. For
            // example, with permissions granted but adminEnabled false, the not-online dialog
            // appears even if hardware is also missing.
            if (CommonUtils.hasPermissions(getContext(), permissions)) {
                if(homeActivity.adminEnabled){
                    if (deviceConfig.hardwareAvailable) {
                        if (entryChecker.isReady()) {
                            FragmentTransaction ft = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();

                            // getDeviceModel() runs twice in this handler, and each call writes
                            // its own log line.
                            Log.d(TAG, "what device: "+getDeviceModel().trim().toLowerCase());

                            // check device model from here
                            // for horus
                            HorusScannerFragment qrFragment;
                            if(getDeviceModel().trim().toLowerCase().contains("horus")) {
                                qrFragment = new HorusScannerFragment();
                            }else{
                                qrFragment = new HorusScannerFragment();
                            }


                            // The four animations are enter, exit, pop-enter and pop-exit, so the
                            // same fade pair plays when the overlay opens and when Back removes
                            // it.
                            ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                            // add keeps this fragment underneath. addToBackStack lets Back pop the
                            // overlay and return here.
                            ft.add(R.id.fragment_container, qrFragment, null);
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            CommonUtils.showBluetoothGpsDialog(getActivity());
                        }
                    } else {
                        CommonUtils.showIconDialog(getActivity(),
                                Objects.requireNonNull(getActivity()).getResources().getString(R.string.desc_toast_entrynotsetup),
                                R.drawable.icn_decline1);
                    }
                } else {
                    CommonUtils.showNotOnlineDialog(getActivity());
                }

            } else {
                // Both buttons use request code 1, so a permission result cannot tell which button
                // asked.
                requestPermissions(permissions, 1);
            }
        });

        passwordButton.setOnClickListener(view1 -> {
            String[] permissions1 = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // Runs the same chain of checks as the scan button, but opens CheckInPasswordFragment.
            if (CommonUtils.hasPermissions(getContext(), permissions1)) {
                if(homeActivity.adminEnabled){
                    if (deviceConfig.hardwareAvailable) {
                        if (entryChecker.isReady()) {
                            FragmentTransaction ft = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();

                            CheckInPasswordFragment pFragment = new CheckInPasswordFragment();

                            ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                            ft.add(R.id.fragment_container, pFragment, null);
                            ft.addToBackStack(null);
                            ft.commit();
                        } else {
                            CommonUtils.showBluetoothGpsDialog(getActivity());
                        }
                    } else {
                        CommonUtils.showIconDialog(getActivity(),
                                Objects.requireNonNull(getActivity()).getResources().getString(R.string.desc_toast_entrynotsetup),
                                R.drawable.icn_decline1);
                    }
                } else {
                    CommonUtils.showNotOnlineDialog(getActivity());
                }

            } else {
                requestPermissions(permissions1, 1);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * deviceConfig is re-read each time this runs, so settings saved elsewhere, such as by
     * DeviceInfoCallback, are picked up. If getContext() is null, the previous value is kept.
     */
    @Override
    public void onResume() {
        if(getContext() != null){
            deviceConfig = DeviceSettings.load(getContext());
        }
        // Relies on onCreate having set homeActivity.
        homeActivity.showSettingsButton();
        super.onResume();
    }

    /**
     * If Build.MODEL already starts with the manufacturer (ignoring case), returns the capitalized
     * model alone; otherwise it prefixes the capitalized manufacturer. Example: "samsung" and
     * "SM-G991B" give "Samsung SM-G991B". "Google" and "google Pixel" give "Google Pixel".
     */
    public final String getDeviceModel(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String deviceModel;

        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            deviceModel = capitalize(model);
        } else {
            deviceModel = capitalize(manufacturer) + " " + model;
        }

        Log.d(TAG, "device model: "+deviceModel);

        return deviceModel;
    }

    /**
     * Only the first character is uppercased; the rest stays as given. Null or empty input returns
     * "". Example: "horus x1" becomes "Horus x1", and "Horus" is returned unchanged.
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
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without getContext() or getActivity(), both fields stay null, and onViewCreated(View, Bundle) later dereferences
        // homeActivity.
        if(getContext() == null || getActivity() == null) return;
        // Each fragment instance builds its own BleGateOpener from the current context.
        entryChecker = new BleGateOpener(getContext());
        // The cast throws ClassCastException if the host is not an INBHomeActivity.
        homeActivity =(INBHomeActivity) getActivity();
    }
}
