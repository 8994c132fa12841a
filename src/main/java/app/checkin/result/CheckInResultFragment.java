/*
 * Shows the check-in result: a greeting and the visitor name taken from the activity's
 * pendingTemplate, an attempt to open the configured door or gate over Bluetooth, and a
 * five-second countdown. When the countdown ends, ResultCountdownTimer returns to the screen named
 * by extra. Device settings are loaded in onCreate, only when an activity is present, and are
 * later read by onViewCreated and openDoor. Pausing or destroying the fragment cancels the
 * countdown and runs its finish step at once, and resuming restarts it. The two opener callbacks
 * only report progress as toasts.
 */
package app.checkin.result;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;

import app.itt.data.AdminSettings;
import app.itt.data.DeviceSettings;
import app.ble.BleGateOpener;
import app.ble.SmartLockOpener;

public class CheckInResultFragment extends Fragment {
    /**
     * Also serves as the log tag for ResultCountdownTimer's error messages.
     */
    public static final String TAG = CheckInResultFragment.class.getCanonicalName();

    /**
     * Stays null if onCreate ran without an activity.
     */
    public DeviceSettings accessRecord;

    public ITTHomeActivity homeActivity;

    /**
     * ResultCountdownTimer.onFinish compares this with the TAG of the face, scanner and password
     * screens; an empty value, null, the text "null" or any other value leads to HomeFragment.
     */
    public String extra;

    /**
     * "SUCCESS" together with entry direction IN switches the greeting to welcome back.
     */
    public String checkResult;

    public TextView countdownText, greetingText, visitorNameText, pleaseHeadToText, unitNoText, companyNameText, employeeNameText;

    public Button openButton;

    public CountDownTimer countdownTimer = null;

    /**
     * The system uses this constructor when it recreates the fragment, and checkResult and extra
     * then stay null.
     */
    public CheckInResultFragment() {}

    public CheckInResultFragment(String name, String extra) {
        this.checkResult = name;
        this.extra = extra;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vms_result_check_in, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getActivity() != null){
            accessRecord = DeviceSettings.load(this.getActivity());
            AdminSettings.load(this.getActivity());
            homeActivity = (ITTHomeActivity) this.getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The sticky immersive flags on this fragment's root view hide the status and navigation
        // bars.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        view.setSystemUiVisibility(uiOptions);

        openButton = (Button) view.findViewById(R.id.tv_open);
        countdownText = (TextView) view.findViewById(R.id.tv_pageclose_countdown);
        view.findViewById(R.id.v_card);
        greetingText = (TextView) view.findViewById(R.id.tv_greeting);
        visitorNameText = (TextView) view.findViewById(R.id.tv_visitorName);
        pleaseHeadToText = (TextView) view.findViewById(R.id.tv_please_head_to);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        companyNameText = (TextView) view.findViewById(R.id.tv_company_name);
        employeeNameText = (TextView) view.findViewById(R.id.tv_employee_name);

        homeActivity.cancelButton.setVisibility(View.GONE);

        homeActivity.cancelButton.setVisibility(View.GONE);

        // Any exception in this block, such as one from a null checkResult, is only logged and
        // skips the remaining steps; the countdown and click listener below are still set up.
        try {
            companyNameText.setVisibility(View.GONE);
            unitNoText.setVisibility(View.GONE);

            if (checkResult.equalsIgnoreCase("SUCCESS") && accessRecord.entryType.equalsIgnoreCase(DeviceSettings.EntryDirection.IN.name())){
                greetingText.setText(getString(R.string.welcome_back));
                pleaseHeadToText.setVisibility(View.INVISIBLE);
            }

            if (homeActivity.pendingTemplate != null) {
                visitorNameText.setText(homeActivity.pendingTemplate.userName);
            }
            employeeNameText.setVisibility(View.GONE);
            // A non-empty MAC address shows the button and starts an attempt at once; openDoor
            // then picks the opener by hardwareType, so for a smart lock the MAC only decides the
            // button's visibility.
            if (accessRecord.macAddress != null && !accessRecord.macAddress.isEmpty()){
                openButton.setVisibility(View.VISIBLE);

                openDoor();
            }
            else{
                openButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d(TAG,"error: " + e.getMessage());
        }

        // Counts down 5000 ms in 1000 ms ticks; the timer's onFinish does the navigation.
        countdownTimer = new ResultCountdownTimer(this, 5000, 1000).start();

        openButton.setOnClickListener(v -> {
            // Disabled on tap so repeated taps can't start overlapping attempts; nothing in this
            // fragment enables it again.
            openButton.setEnabled(false);
            openDoor();
        });
    }

    public BleGateOpener bleLock;

    public SmartLockOpener smartLock;

    /**
     * Chooses the opener by hardwareType: BLE2 or BOOMGATE use the MAC address, SMARTLOCK uses the
     * serial number, hardware name, pairing code and password, and any other type does nothing.
     * Each call builds a new opener and replaces the previous field value.
     */
    public final void openDoor(){
        if (accessRecord.hardwareType.equalsIgnoreCase(DeviceSettings.HardwareType.BLE2.name()) || accessRecord.hardwareType.equalsIgnoreCase(DeviceSettings.HardwareType.BOOMGATE.name())) {
            String macAddress = accessRecord.macAddress;
            if (!macAddress.equalsIgnoreCase("")){
                bleLock = new BleGateOpener(this.getActivity(), macAddress,bleCallback );
                // When isReady() is false no attempt is made and no message is shown.
                boolean testZero = bleLock.isReady();
                if (testZero){
                    try {
                        // A failure to start is only logged.
                        bleLock.start(1);
                    } catch (Exception e) {
                        Log.d("BLEERROR", String.valueOf(e.getMessage()));
                    }
                }
            }
        } else if (accessRecord.hardwareType.equalsIgnoreCase(DeviceSettings.HardwareType.SMARTLOCK.name())) {
            String serialNo = accessRecord.serialNumber;
            String lockUID = accessRecord.hardwareName;
            String pairingCode = accessRecord.pairingCode;
            String key = accessRecord.hardwarePassword;
            // Any empty value skips the attempt without a message.
            if (!serialNo.equalsIgnoreCase("") && !lockUID.equalsIgnoreCase("") && !lockUID.equalsIgnoreCase("") && !pairingCode.equalsIgnoreCase("") && !key.equalsIgnoreCase("")){
                smartLock = new SmartLockOpener(this.getActivity(), serialNo, lockUID, pairingCode, key, smartLockCallback);
                if (smartLock.isBluetoothReady()) {
                    try {
                        smartLock.start();
                    } catch (Exception e) {
                        Log.d("SMARTLOCKERROR", String.valueOf(e.getMessage()));
                        // Unlike in the gate branch, a start failure here is also shown as a
                        // toast.
                        Toast.makeText(this.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Field initializers run at construction, so this listener exists before openDoor can pass it
     * on; its toasts are posted through runOnUiThread.
     */
    public BleGateOpener.BleGateListener bleCallback = new BleGateOpener.BleGateListener() {
        @Override
        public void onScanStarted() {
            if (getActivity() == null) return; // the screen has closed before the gate answered
            requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_openingdoor), Toast.LENGTH_SHORT).show());
        }
        @Override
        public void onConnected() {
        }
        @Override
        public void onFailure() {
            if (getActivity() == null) return; // the screen has closed before the gate answered
            requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_failopendoor), Toast.LENGTH_SHORT).show());
        }
    };

    public SmartLockOpener.SmartLockListener smartLockCallback = new SmartLockOpener.SmartLockListener() {
        @Override
        public void onOpened() {
            if (getActivity() == null) return; // the screen has closed before the lock answered
            requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_opendoor), Toast.LENGTH_SHORT).show());
        }

        @Override
        public void onSearchStart() {

        }

        @Override
        public void onNotReady() {

        }

        @Override
        public void onFailed() {
            if (getActivity() == null) return; // the screen has closed before the lock answered
            requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_failopendoor), Toast.LENGTH_SHORT).show());
        }
    };

    // Fragment destroyed: finish the countdown
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"---------------------ITTResultCheckInFragment onDestroy--------------------");
        // onFinish is called directly so that leaving the screen still navigates away; the timer's
        // finished flag stops a pause followed by a destroy from adding a second screen.
        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer.onFinish();
        }
    }

    // Fragment paused: finish the countdown
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"---------------------ITTResultCheckInFragment onPause--------------------");

        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer.onFinish();
        }
    }

    // Fragment resumed: hide the settings button and restart the countdown
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"---------------------ITTResultCheckInFragment onResume--------------------");
        homeActivity.settingsButton.setVisibility(View.INVISIBLE);

        // Calling cancel and then start restarts the full 5000 ms. Once a pause has run onFinish
        // the flag is already set, so the restarted countdown ticks without navigating.
        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer.start();
        }
    }

    /**
     * Returns to the bottom of the back stack. Flag 1 is POP_BACK_STACK_INCLUSIVE, so the first
     * entry and everything above it are popped, and [A, B, C] becomes empty. An empty stack or a
     * missing activity leaves the stack as it is.
     */
    public static void returnHome( CheckInResultFragment fragment ) {
        if ( fragment.getActivity() != null ) {
            FragmentManager fm = fragment.requireActivity().getSupportFragmentManager();
            if ( fm.getBackStackEntryCount() > 0 ) {
                FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt( 0 );
                fm.popBackStack( bse.getName(), 1 );
            }
        }
    }
}
