/*
 * Shows the check-out result inside VMSHomeActivity: the visitor name from the activity's
 * helperState, texts that change when returnStatus is "comingBack", and a 5-second countdown run
 * by CheckOutCountdownTimer that then navigates to the screen named by nextFragmentClass. When the
 * loaded VmsSettings has a MAC address, it also tries to open the door at once. BLE2 and BOOMGATE
 * hardware use BleGateOpener and SMARTLOCK uses SmartLockOpener, while the open button repeats the
 * attempt and the listeners report the outcome as toasts.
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

import common.PrefsUtils;

import vms.data.VmsSettings;

import java.util.Objects;

public class ResultCheckOutFragment extends Fragment {

    public static final String TAG = ResultCheckOutFragment.class.getCanonicalName();
    /**
     * Created and started in onViewCreated; onPause and onDestroy end it early through onFinish,
     * which also sets this field back to null.
     */
    public CountDownTimer countDownTimer;
    /**
     * returnStatus picks the texts shown; nextFragmentClass is the tag CheckOutCountdownTimer
     * matches to choose the next screen.
     */
    public String returnStatus, nextFragmentClass;
    public TextView visitorNameText, checkedOutText, greetingText, seeYouAgainText, countdownText;

    public Button openButton;
    public VmsSettings device;
    public VMSHomeActivity homeActivity;

    // remote
    public BleGateOpener bleClient;
    public SmartLockOpener smartLockClient;

    public ResultCheckOutFragment(String returnStatus, String nextFragmentClass) {
        this.returnStatus = returnStatus;
        this.nextFragmentClass = nextFragmentClass;
    }

    /**
     * Leaves returnStatus and nextFragmentClass null; a null nextFragmentClass sends the timer to
     * VmsHomeFragment.
     */
    public ResultCheckOutFragment() {
    }

    /**
     * Acts only when getActivity() is non-null, isAdded() is true and the back stack holds at least one entry. It
     * then uses the first entry's name.
     */
    public static void popBackStack(ResultCheckOutFragment resultCheckOutFragment) {

        if (resultCheckOutFragment.getActivity() != null) {
            if (resultCheckOutFragment.isAdded()) {
                FragmentManager mgr = Objects.requireNonNull(resultCheckOutFragment.getActivity()).getSupportFragmentManager();

                if (mgr.getBackStackEntryCount() > 0) {

                    FragmentManager.BackStackEntry bse = mgr.getBackStackEntryAt(0);
                    // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the named entry is
                    // popped together with every entry above it. Because entry 0 is the oldest,
                    // this normally empties the stack, while a null name pops only the top entry.
                    mgr.popBackStack(bse.getName(), 1);
                }
            }
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vms_result_check_out, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // device and homeActivity are loaded only while a context and a host activity exist.
        if (getContext() != null && getActivity() != null) {
            this.device = VmsSettings.load(getContext());
            this.homeActivity = (VMSHomeActivity) getActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "---------------------VMSResultCheckOutFragment onDestroy--------------------");
        if (countDownTimer != null) {
            countDownTimer.onFinish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "---------------------VMSResultCheckOutFragment onPause--------------------");
        // Ending the countdown here moves to the next screen immediately when this one is paused.
        if (countDownTimer != null) {
            countDownTimer.onFinish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "---------------------VMSResultCheckOutFragment onResume--------------------");
        homeActivity.settingsButton.setVisibility(View.INVISIBLE);
        // onViewCreated has already started the timer before the first onResume, and start() sets
        // the end time afresh, so the full 5000 ms counts from here.
        countDownTimer.start();
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {

        greetingText = view.findViewById(R.id.tv_greeting);
        visitorNameText = view.findViewById(R.id.tv_visitorName);
        checkedOutText = view.findViewById(R.id.tv_successfully_checked_out);
        seeYouAgainText = view.findViewById(R.id.tv_see_you_again);
        countdownText = view.findViewById(R.id.tv_pageclose_countdown);

        openButton = view.findViewById(R.id.btn_open);
        // The button repeats the same door-opening attempt that onViewCreated makes on its own.
        openButton.setOnClickListener(view1 -> {
            openDoor();
        });

        homeActivity.cancelButton.setVisibility(View.GONE);

        // For "comingBack" the greeting becomes the noted text, the checked-out line is hidden but
        // keeps its space, and the farewell becomes see-you-later.
        if (returnStatus.equalsIgnoreCase("comingBack")) {
            greetingText.setText(getString(R.string.noted));
            checkedOutText.setVisibility(View.INVISIBLE);
            seeYouAgainText.setText(R.string.see_you_later);
        }

        try {
            visitorNameText.setText(homeActivity.helperState.visitorName);

            // A door is opened only when a MAC address is configured; without one the open button
            // is removed from the layout.
            if (device.macAddress != null && !device.macAddress.isEmpty()) {
                openButton.setVisibility(View.VISIBLE);
                openDoor();
            } else {
                openButton.setVisibility(View.GONE);
            }

            // 5000 ms in total with 1000 ms ticks. If any earlier step in this try throws, the
            // catch starts it instead.
            countDownTimer = new CheckOutCountdownTimer(ResultCheckOutFragment.this, 5000, 1000).start();

        } catch (Exception e) {
            PrefsUtils.logError(e, PrefsUtils.newBuilder("error: "), TAG);
            if (countDownTimer == null) {
                countDownTimer = new CheckOutCountdownTimer(ResultCheckOutFragment.this, 5000, 1000).start();
            }
        }

    }

    public final void openDoor() {
        // hardwareType is compared case-insensitively with the enum names, and any type other than
        // BLE2, BOOMGATE or SMARTLOCK makes no attempt.
        if (device.hardwareType.equalsIgnoreCase(VmsSettings.AccessType.BLE2.name()) || device.hardwareType.equalsIgnoreCase(VmsSettings.AccessType.BOOMGATE.name())) {
            final String mac = device.macAddress;
            // An empty MAC skips the BLE attempt, and nothing starts unless the client reports it
            // is ready.
            if (!mac.equalsIgnoreCase("")) {
                bleClient = new BleGateOpener(Objects.requireNonNull(getActivity()), mac, bleListener);

                if (bleClient.isReady()) {
                    try {
                        // A start error is only logged, with no toast.
                        bleClient.start(1);
                    } catch (Exception e) {
                        Log.d("BLEERROR", String.valueOf(e.getMessage()));
                    }
                }
            }
        } else if (device.hardwareType.equalsIgnoreCase(VmsSettings.AccessType.SMARTLOCK.name())) {

            final String serialNum = device.serialNo;
            final String gatewayId = device.hardwareName;
            // gatewayId and slid both read hardwareName; slid serves only in the non-empty check
            // below.
            final String slid = device.hardwareName;
            final String pairingCode = device.pairingCode;
            final String unlockCode = device.password;

            // All five values must be non-empty, otherwise no smart-lock attempt is made.
            if (!serialNum.equalsIgnoreCase("") && !gatewayId.equalsIgnoreCase("")
                    && !slid.equalsIgnoreCase("") && !pairingCode.equalsIgnoreCase("")
                    && !unlockCode.equalsIgnoreCase("")) {

                smartLockClient = new SmartLockOpener(getActivity(), serialNum, gatewayId, pairingCode, unlockCode, smartLockListener);

                // The client is started only when it reports Bluetooth ready, and a start error is
                // shown as a toast with its message.
                if (smartLockClient.isBluetoothReady()) {
                    try {
                        smartLockClient.start();
                    } catch (Exception e) {
                        Log.d("SMARTLOCKERROR", String.valueOf(e.getMessage()));
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Toasts are posted to the UI thread. A callback that arrives after the screen has closed shows
     * nothing.
     */
    public BleGateOpener.BleGateListener bleListener = new BleGateOpener.BleGateListener() {

        // Only the scan start and a failure produce toasts; a connection gives no feedback.
        @Override
        public void onConnected() {

        }

        @Override
        public void onScanStarted() {
            if (getActivity() == null) return;
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_openingdoor), Toast.LENGTH_SHORT).show());
        }

        @Override
        public void onFailure() {
            if (getActivity() == null) return; // the screen has closed before the gate answered
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_failopendoor), Toast.LENGTH_SHORT).show());
        }
    };

    /**
     * Like bleListener, it ignores answers that come after the screen has closed; onSearchStart
     * and onNotReady do nothing.
     */
    public SmartLockOpener.SmartLockListener smartLockListener = new SmartLockOpener.SmartLockListener() {

        @Override
        public void onSearchStart() {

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

        @Override
        public void onNotReady() {

        }

    };
}
