/*
 * Shows the check-out result: goodbye and see-you-later texts, the visitor name from the
 * activity's pendingTemplate, an attempt to open the configured door or gate over Bluetooth, and a
 * five-second RedirectTimer countdown. Device settings are loaded in onCreate when both a context
 * and an activity are present, and onViewCreated and openDoor read them. Pausing or destroying the
 * fragment cancels the countdown and calls its finish step directly, and resuming restarts it.
 * openDoor and the two opener callbacks follow the same rules as on the check-in screen.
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

import app.itt.data.DeviceSettings;
import app.ble.BleGateOpener;
import app.ble.SmartLockOpener;

public class CheckOutResultFragment extends Fragment {
    public static final String TAG = CheckOutResultFragment.class.getCanonicalName();

    public DeviceSettings accessRecord;

    public ITTHomeActivity homeActivity;

    /**
     * Set from the constructor's second argument; the name argument is not kept.
     */
    public String visitorId;

    public TextView visitorNameText, successText, seeAgainText, countdownText;;

    public Button openButton;

    /**
     * Created in onViewCreated; onResume uses it without a null check.
     */
    public CountDownTimer countdownTimer;

    public CheckOutResultFragment() {}

    public CheckOutResultFragment(String name, String id) { this.visitorId = id; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vms_result_check_out, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings load only when both getContext() and getActivity() are non-null.
        if (this.getContext() != null) {
            if (this.getActivity() != null){
                accessRecord = DeviceSettings.load(this.getContext());
                homeActivity = (ITTHomeActivity) this.getActivity();
            }
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInState) {
        // Set only once here, so it is not kept in a field.
        TextView greetingText = (TextView) view.findViewById(R.id.tv_greeting);
        visitorNameText = (TextView) view.findViewById(R.id.tv_visitorName);
        successText = (TextView) view.findViewById(R.id.tv_successfully_checked_out);
        seeAgainText = (TextView) view.findViewById(R.id.tv_see_you_again);
        countdownText = (TextView) view.findViewById(R.id.tv_pageclose_countdown);

        openButton = (Button) view.findViewById(R.id.btn_open);

        // Unlike on the check-in screen, a tap does not disable the button, so each tap builds a
        // fresh opener and starts a new attempt.
        openButton.setOnClickListener(v -> openDoor());

        // Hides the activity's cancel button; nothing in this fragment shows it again.
        homeActivity.cancelButton.setVisibility(View.GONE);

        // Hides the success line and sets the greeting and farewell texts whatever the result.
        successText.setVisibility(View.INVISIBLE);
        greetingText.setText(R.string.label_result_goodbye);
        seeAgainText.setText(R.string.see_you_later);

        try {
            if (homeActivity.pendingTemplate != null) {
                visitorNameText.setText(homeActivity.pendingTemplate.userName);
            }

            // A non-empty MAC address shows the button and starts an attempt at once; for a smart
            // lock the MAC only decides the button's visibility, since openDoor chooses by
            // hardwareType.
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

        // Counts 5000 ms in 1000 ms ticks.
        countdownTimer = new RedirectTimer(this, 5000, 1000).start();
    }

    public BleGateOpener bleLock;
    public SmartLockOpener smartLock;

    /**
     * BLE2 or BOOMGATE open through the MAC address, and SMARTLOCK through the serial number,
     * hardware name, pairing code and password; other types do nothing, and each call replaces the
     * stored opener.
     */
    public final void openDoor(){
        if (accessRecord.hardwareType.equalsIgnoreCase(DeviceSettings.HardwareType.BLE2.name()) || accessRecord.hardwareType.equalsIgnoreCase(DeviceSettings.HardwareType.BOOMGATE.name())) {
            String macAddress = accessRecord.macAddress;
            if (!macAddress.equalsIgnoreCase("")){
                // The BLE opener gets requireActivity() here, where the check-in screen passes getActivity().
                bleLock = new BleGateOpener(this.requireActivity(), macAddress, bleCallback);
                boolean testZero = bleLock.isReady();
                // When isReady() is false nothing is attempted or shown, and a start failure is
                // only logged.
                if (testZero){
                    try {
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
            // An empty value skips the attempt silently; a start failure below is logged and shown
            // as a toast.
            if (!serialNo.equalsIgnoreCase("") && !lockUID.equalsIgnoreCase("") && !lockUID.equalsIgnoreCase("") && !pairingCode.equalsIgnoreCase("") && !key.equalsIgnoreCase("")){
                smartLock = new SmartLockOpener(this.getActivity(), serialNo, lockUID, pairingCode, key, smartLockCallback);
                if (smartLock.isBluetoothReady()) {
                    try {
                        smartLock.start();
                    } catch (Exception e) {
                        Log.d("SMARTLOCKERROR", String.valueOf(e.getMessage()));
                        Toast.makeText(this.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Built at construction, so openDoor always has a listener to pass on; each toast goes through
     * runOnUiThread.
     */
    public BleGateOpener.BleGateListener bleCallback = new BleGateOpener.BleGateListener() {
        @Override
        public void onScanStarted() {
            if (getActivity() == null) return; // the screen has closed before the opener answered
            requireActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.desc_toast_openingdoor), Toast.LENGTH_SHORT).show());
        }
        @Override
        public void onConnected() {
        }
        @Override
        public void onFailure() {
            if (getActivity() == null) return; // the screen has closed before the opener answered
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
        Log.d(TAG,"---------------------ITTResultCheckOutFragment onDestroy--------------------");
        // onFinish is invoked directly so the countdown's finish step runs when the screen goes
        // away; a pause followed by a destroy invokes it twice.
        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer.onFinish();
        }
    }

    // Fragment paused: finish the countdown
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"---------------------ITTResultCheckOutFragment onPause--------------------");

        if (countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer.onFinish();
        }
    }

    // Fragment resumed: hide the settings button and restart the countdown
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"---------------------ITTResultCheckOutFragment onResume--------------------");
        homeActivity.settingsButton.setVisibility(View.INVISIBLE);

        // There is no null check because onViewCreated creates the timer and the lifecycle runs it
        // before onResume; calling cancel and then start restarts the full 5000 ms.
        countdownTimer.cancel();
        countdownTimer.start();
    }

    /**
     * Unlike the check-in version, this also requires isAdded(). It does nothing on an empty back stack.
     */
    public static void returnHome( CheckOutResultFragment fragment ) {
        if ( fragment.getActivity() != null && fragment.isAdded() ) {
            FragmentManager fm = fragment.requireActivity().getSupportFragmentManager();
            if ( fm.getBackStackEntryCount() > 0 ) {
                FragmentManager.BackStackEntry bse = fm.getBackStackEntryAt( 0 );
                // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the first entry and all entries above it
                // are popped, and [A, B, C] becomes empty.
                fm.popBackStack( bse.getName(), 1 );
            }
        }
    }
}
