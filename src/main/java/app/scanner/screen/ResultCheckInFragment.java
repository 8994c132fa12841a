/*
 * Shows the outcome of a visitor check-in, can open a door or gate over Bluetooth, and after a
 * five-second countdown hands over to the next page. onCreate loads VmsSettings and keeps the
 * hosting VMSHomeActivity, whose helperState supplies the company, unit, visitor and host shown in
 * onViewCreated. onViewCreated fills the texts, calls openDoor when a MAC address is set, and
 * starts a CheckInCountDownTimer held in closeTimer. The timer's onFinish does the navigation, and
 * onPause calls it at once, so leaving the screen also navigates. The opener callbacks only show
 * toasts.
 */
package app.scanner.screen;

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
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;

import app.ble.BleGateOpener;
import app.ble.SmartLockOpener;

import vms.data.AdminSettings;
import vms.data.VmsSettings;
import vms.data.VmsSettings.AccessType;
import vms.data.VmsSettings.CheckDirection;

import java.util.Objects;

public class ResultCheckInFragment extends Fragment {

    public static final String TAG = ResultCheckInFragment.class.getCanonicalName();
    /**
     * Only "ENTRY_SUCCESS", compared ignoring case, changes the greeting texts.
     */
    public String resultType;
    /**
     * Tag of the page CheckInCountDownTimer opens when it finishes; null, empty or "null" means
     * the home page.
     */
    public String nextPage;

    public TextView greetingText, visitorNameText, pleaseHeadToText, companyNameText, employeeNameText, unitNoText, countdownText;
    public Button openButton;
    /**
     * Null until onViewCreated starts the timer, and null again once onFinish has run; every
     * lifecycle method checks it first.
     */
    public CountDownTimer closeTimer = null;
    public VmsSettings settings;
    /**
     * Set only when an activity is attached in onCreate; onViewCreated and onResume use it without
     * a null check.
     */
    public VMSHomeActivity homeActivity;

    public BleGateOpener bleController;
    public SmartLockOpener smartLockController;

    /**
     * With this constructor nextPage stays null, so the finished timer opens the home page.
     */
    public ResultCheckInFragment() {
        // Required empty public constructor
    }

    /**
     * The framework re-creates fragments through the empty constructor, so these two values are
     * lost if the fragment is re-created.
     */
    public ResultCheckInFragment(String resultType, String nextPage) {
        this.resultType = resultType;
        this.nextPage = nextPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vms_result_check_in, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // Read once per fragment; settings saved later are not seen by this screen.
            settings = VmsSettings.load(getActivity());
            AdminSettings.load(getActivity());
            // The cast throws ClassCastException if the host is any other activity.
            homeActivity = (VMSHomeActivity) getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //make the fragment fullscreen
        //this will hide home button, navigation bar
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        openButton = view.findViewById(R.id.tv_open);
        countdownText = view.findViewById(R.id.tv_pageclose_countdown);
        View resultCardView = view.findViewById(R.id.v_card);
        greetingText = view.findViewById(R.id.tv_greeting);
        visitorNameText = view.findViewById(R.id.tv_visitorName);
        pleaseHeadToText = view.findViewById(R.id.tv_please_head_to);
        unitNoText = view.findViewById(R.id.tv_unit_no);
        companyNameText = view.findViewById(R.id.tv_company_name);
        employeeNameText = view.findViewById(R.id.tv_employee_name);

        homeActivity.cancelButton.setVisibility(View.GONE);
        homeActivity.cancelButton.setVisibility(View.GONE);

        // One try covers every step up to the timer start. Any exception, such as a null
        // resultType or a null helperState field, is logged, and the steps after it are
        // skipped. closeTimer is then created and started in the catch if it was not yet.
        try {
            if (homeActivity.helperState.company.isEmpty())
                companyNameText.setText(settings.getCompany());
            else
                companyNameText.setText(homeActivity.helperState.company);

            // INVISIBLE keeps the row's space in the layout, whereas GONE would remove it.
            if (homeActivity.helperState.unit.isEmpty())
                unitNoText.setVisibility(View.INVISIBLE);
            else {
                unitNoText.setVisibility(View.VISIBLE);
                unitNoText.setText(homeActivity.helperState.unit);
            }

            // Any other resultType keeps the greeting and the "please head to" text as the layout
            // inflates them.
            if (resultType.equalsIgnoreCase("ENTRY_SUCCESS")) {
                // entryType is matched to CheckDirection names ignoring case; OUT or an unknown
                // value changes nothing.
                if (settings.entryType.equalsIgnoreCase(CheckDirection.IN.name())) {
                    greetingText.setText(getString(R.string.welcome_back));
                    pleaseHeadToText.setText(getString(R.string.please_head_to));
                } else if (settings.entryType.equalsIgnoreCase(CheckDirection.ENTRY_IN.name())) {
                    greetingText.setText(getString(R.string.label_result_welcome));
                    pleaseHeadToText.setVisibility(View.INVISIBLE);
                } else if (settings.entryType.equalsIgnoreCase(CheckDirection.ENTRY_OUT.name())) {
                    greetingText.setText(getString(R.string.label_result_goodbye));
                    pleaseHeadToText.setText(getString(R.string.thank_you_for_visiting));
                    unitNoText.setVisibility(View.INVISIBLE);
                    employeeNameText.setVisibility(View.INVISIBLE);
                    companyNameText.setVisibility(View.INVISIBLE);
                }
            }

            visitorNameText.setText(homeActivity.helperState.visitorName);

            // This replaces the company text chosen above with helperState.company, unless
            // that name is empty.
            if (!homeActivity.helperState.company.isEmpty())
                companyNameText.setText(homeActivity.helperState.company);

            // A hostName of "Host A" shows as "(Host A)"; a null hostName would show as "(null)".
            String employeeNameBracket = "(" + homeActivity.helperState.hostName + ")";
            employeeNameText.setText(employeeNameBracket);

            // Any non-empty MAC address shows the open button and tries the door once
            // automatically.
            if (settings.macAddress != null && !settings.macAddress.isEmpty()) {
                openButton.setVisibility(View.VISIBLE);
                openDoor();
            } else {
                openButton.setVisibility(View.GONE);
            }

            // 5000 ms in total with 1000 ms ticks, so the screen closes about five seconds after
            // this call.
            closeTimer = new CheckInCountDownTimer(this, 5000, 1000);

            closeTimer.start();

        } catch (Exception e) {
            Log.d(TAG, "error: " + e);
            if (closeTimer == null) {
                closeTimer = new CheckInCountDownTimer(this, 5000, 1000);
                closeTimer.start();
            }
        }

        // Set outside the try, so the button works even when a step above threw. Each click
        // disables the button first, so it can be used once per screen.
        openButton.setOnClickListener(v -> {
            openButton.setEnabled(false);
            openDoor();
        });
    }

    /**
     * Picks the opener by settings.hardwareType, ignoring case. BLE2 and BOOMGATE use
     * BleGateOpener with the MAC address, and SMARTLOCK uses SmartLockOpener with the serial
     * number, hardware name, pairing code and password. Any other type, such as LIFT, does
     * nothing. Each call builds a new opener and overwrites the stored one.
     */
    public final void openDoor() {
        if (settings.hardwareType.equalsIgnoreCase(AccessType.BLE2.name()) ||
                settings.hardwareType.equalsIgnoreCase(AccessType.BOOMGATE.name())) {
            String mac = settings.macAddress;
            if (mac.equalsIgnoreCase("")) {
                //any indication?
            } else {
                bleController = new BleGateOpener(getActivity(), mac, bleCallback);

                // start runs only when the opener reports it is ready; otherwise nothing happens
                // and no toast is shown.
                if (bleController.isReady()) {
                    try {
                        bleController.start(1);
                    } catch (Exception e) {
                        Log.d("BLEERROR", String.valueOf(e.getMessage()));
                    }
                }
            }
        } else if (settings.hardwareType.equalsIgnoreCase(AccessType.SMARTLOCK.name())) {
            String deviceId = settings.serialNo;
            String rsaKey = settings.hardwareName;
            String computeKey = settings.pairingCode;
            String password = settings.password;

            if (deviceId.equalsIgnoreCase("") || rsaKey.equalsIgnoreCase("")
                    || rsaKey.equalsIgnoreCase("") || computeKey.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {
                //any indication?
            } else {
                smartLockController = new SmartLockOpener(getActivity(), deviceId, rsaKey, computeKey, password, smartLockCallback);

                if (smartLockController.isBluetoothReady()) {
                    try {
                        smartLockController.start();
                    } catch (Exception e) {
                        Log.d("SMARTLOCKERROR", String.valueOf(e.getMessage()));
                        // When openDoor is called from onViewCreated or the click listener, this
                        // toast is shown directly on the main thread.
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Every toast goes through runOnUiThread, so it runs on the main thread whichever thread calls
     * back. A callback returns early if the fragment is detached by the time it arrives.
     */
    public BleGateOpener.BleGateListener bleCallback = new BleGateOpener.BleGateListener() {
        @Override
        public void onConnected() {
            //nothing
        }

        @Override
        public void onScanStarted() {
            // The toast here marks the start of the scan, before the gate answers.
            if (getActivity() == null) return;
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_openingdoor), Toast.LENGTH_SHORT).show());
        }

        @Override
        public void onFailure() {
            if (getActivity() == null) return;
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_failopendoor), Toast.LENGTH_SHORT).show());
        }
    };

    /**
     * Only onOpened and onFailed give feedback; the search and not-ready events show nothing.
     */
    public SmartLockOpener.SmartLockListener smartLockCallback = new SmartLockOpener.SmartLockListener() {
        @Override
        public void onSearchStart() {
            //nothing
        }

        @Override
        public void onNotReady() {
            //nothing
        }

        @Override
        public void onOpened() {
            if (getActivity() == null) return; // the screen has closed before the lock answered
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_opendoor), Toast.LENGTH_SHORT).show());
        }

        @Override
        public void onFailed() {
            if (getActivity() == null) return; // the screen has closed before the lock answered
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_failopendoor), Toast.LENGTH_SHORT).show());
        }
    };


    /**
     * Pops from the top back to and including the first back-stack entry, by passing that entry's
     * name with flag 1 (FragmentManager.POP_BACK_STACK_INCLUSIVE). The pop is queued, not run at
     * once, so it comes before the replace transaction that onFinish commits next. It does nothing
     * with no activity or an empty back stack.
     */
    public static void popBackStack(ResultCheckInFragment fragment) {
        if (fragment.getActivity() != null) {
            FragmentManager fm = Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(fm.getBackStackEntryAt(0).getName(), 1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "---------------------VMSResultCheckInFragment onResume--------------------");
        // Keeps the activity's settings button hidden while this result is on screen.
        homeActivity.settingsButton.setVisibility(View.INVISIBLE);
        // start resets the countdown to the full five seconds and does not resume it. After
        // onPause has run onFinish, closeTimer is null and nothing restarts.
        if (closeTimer != null)
            closeTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "---------------------VMSResultCheckInFragment onPause--------------------");
        // Cancelling stops the timer, and calling onFinish runs the navigation to the next page at once.
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer.onFinish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "---------------------VMSResultCheckInFragment onDestroy--------------------");
        // This stops the timer; onPause has already run the navigation.
        if (closeTimer != null)
            closeTimer.cancel();
    }
}
