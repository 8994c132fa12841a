/*
 * Shows the outcome of a scan and then leaves the screen. onCreate loads door and admin settings
 * and the host activity. onViewCreated then reads scanResult and FragmentFrom from the arguments
 * and fills the check-in, check-out or error view, depending on the door's entry direction. For a
 * success with hardware present it calls openDoor, which builds a Bluetooth gate or smart lock
 * helper whose callbacks toggle the open button and show toasts. A FragmentCloseTimer started in
 * onViewCreated navigates away after five seconds; onPause and onDestroy cancel it and run its
 * finish step at once, and the settings button is hidden only while resumed.
 */
package app.home;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;

import app.settings.AdminSettings;
import app.settings.DeviceSettings;
import app.ble.BleGateOpener;
import app.ble.SmartLockOpener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class InbResultFragment extends Fragment
{
    /**
     * Used as the log tag here and by FragmentCloseTimer when its finish step fails.
     */
    public static final String TAG = InbResultFragment.class.getCanonicalName();

    //    --------------Layout UIs------------
    public TextView cardNameText, cardOwnerText, cardTimeText, errorText, checkoutNameText, checkoutTimeText, closeCountdownText, ownerUnitText;
    public Group cardGroup, checkoutGroup, errorGroup;
    public Button openButton;
    public View cardView;
    /**
     * Set only in onViewCreated, so onPause and onDestroy check it for null before cancelling.
     */
    public CountDownTimer countDownTimer = null;
    public INBHomeActivity homeActivity;

    //    ------------Variables----------
    public String fromFragment;
    /**
     * Loaded in onCreate. entryType picks the check-in or check-out layout, and hardwareType with
     * its credential fields picks and configures the helper in openDoor.
     */
    public DeviceSettings doorInfo;
    /**
     * Supplies the language and time pattern used by getFormattedDate.
     */
    public AdminSettings localeConfig;

    //    ----------Door opening helper-------------
    public BleGateOpener bleHelper;
    /**
     * Each openDoor call replaces the matching helper with a new instance built from the current
     * door settings.
     */
    public SmartLockOpener smartLockHelper;

    /**
     * Pops back to, and including, the first back stack entry, named by that entry's tag. It does
     * nothing if getActivity() returns null, isAdded() is false, or the stack is empty.
     */
    public static void popToFirstEntry(InbResultFragment fragment)
    {
        if ((fragment.getActivity() != null) && (fragment.isAdded()))
        {
            FragmentManager fm = Objects.requireNonNull(fragment.getActivity()).getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
            {
                // The bottom entry's name is looked up from the top of the stack, so this clears
                // the whole stack only when no higher entry reuses that name.
                FragmentManager.BackStackEntry be = fm.getBackStackEntryAt(0);
                String tag = be.getName();
                fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Formats the current time with localeConfig.timeFormat, in a Locale built from
     * localeConfig.language alone, so month and day names follow that language. An invalid pattern
     * makes SimpleDateFormat throw IllegalArgumentException, which reaches the catch in
     * onViewCreated.
     */
    public final String getFormattedDate()
    {
        Calendar calendar = Calendar.getInstance();
        Locale loc = new Locale(localeConfig.language);
        SimpleDateFormat sdf = new SimpleDateFormat(localeConfig.timeFormat, loc);
        return sdf.format(calendar.getTime());
    }

//    Smart lock callbacks
    public SmartLockOpener.SmartLockListener smartLockCallback = new SmartLockOpener.SmartLockListener()
    {
        // Disables the button while a search runs; among the smart lock callbacks only onFailed
        // enables it again.
        @Override
        public void onSearchStart()
        {
            openButton.setEnabled(false);
            Toast.makeText(getActivity(), getString(R.string.desc_toast_openingdoor), Toast.LENGTH_SHORT).show();
        }

        // Success and not-ready show nothing and leave the button disabled, and the close timer
        // still navigates away.
        @Override
        public void onOpened()
        {

        }

        @Override
        public void onNotReady()
        {

        }

        @Override
        public void onFailed()
        {
            if (getActivity() == null) return; // the screen has closed before the lock answered
            openButton.setEnabled(true);
            Toast.makeText(getActivity(), getString(R.string.desc_toast_failopendoor), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Gate callbacks mirror the smart lock ones: a scan start disables the button and a failure
     * enables it again. openDoor also calls onFailure itself when start throws.
     */
    public BleGateOpener.BleGateListener bleCallback = new BleGateOpener.BleGateListener()
    {
        @Override
        public void onConnected()
        {
        }

        @Override
        public void onScanStarted()
        {
            openButton.setEnabled(false);
            Toast.makeText(getActivity(), getString(R.string.desc_toast_openingdoor), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure()
        {
            if (getActivity() == null) return; // the screen has closed before the gate answered
            openButton.setEnabled(true);
            Toast.makeText(getActivity(), getString(R.string.desc_toast_failopendoor), Toast.LENGTH_SHORT).show();
            // enable button if failure to connect
        }
    };

    // ------------CALLING BLE API-----------

    public final void openDoor()
    {
        // Dispatches on hardwareType, compared ignoring case with the enum names. BLE2 and
        // BOOMGATE use the gate helper with the MAC address, SMARTLOCK uses the lock helper with
        // its credentials, and any other type does nothing.
        if (doorInfo.hardwareType.equalsIgnoreCase(DeviceSettings.DeviceKind.BLE2.name()) || doorInfo.hardwareType.equalsIgnoreCase(DeviceSettings.DeviceKind.BOOMGATE.name()))
        {
            String macAddress = doorInfo.macAddress;
            // An empty MAC address skips opening without any callback or toast.
            if (!macAddress.equalsIgnoreCase(""))
            {
                bleHelper = new BleGateOpener(getActivity(), macAddress, bleCallback);
                // When the helper is not ready, nothing starts and no callback is made, so a
                // button disabled by a click stays disabled.
                if (bleHelper.isReady())
                {
                    try
                    {
                        // Start errors are logged and reported to the listener.
                        bleHelper.start(1);
                    } catch (Exception e)
                    {
                        Log.d("BLEERROR", String.valueOf(e.getMessage()));
                        // Calling the listener directly re-enables the button and shows the
                        // failure toast, as a real connection failure would.
                        bleCallback.onFailure();
                    }

                }
            }
        } else if (doorInfo.hardwareType.equalsIgnoreCase(DeviceSettings.DeviceKind.SMARTLOCK.name()))
        {
            String serialNo = doorInfo.serialNo;
            String hardwareName = doorInfo.hardwareName;
            String pairCode = doorInfo.pairingCode;
            String userPass = doorInfo.password;
            // Every credential field must be non-empty, otherwise no helper is built and nothing
            // is shown.
            if (!serialNo.equalsIgnoreCase("") && !hardwareName.equalsIgnoreCase("") && !hardwareName.equalsIgnoreCase("") && !pairCode.equalsIgnoreCase("") && !userPass.equalsIgnoreCase(""))
            {
                smartLockHelper = new SmartLockOpener(getActivity(), serialNo, hardwareName, pairCode, userPass, smartLockCallback);
                if (smartLockHelper.isBluetoothReady())
                {
                    try
                    {
                        smartLockHelper.start();
                    } catch (Exception e)
                    {
                        Log.d("SMARTLOCKERROR", String.valueOf(e.getMessage()));
                        // Unlike the gate path, a start error here only shows the exception
                        // message and leaves the button as it was.
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "---------------------INBResultFragment onDestroy--------------------");
        // Restores the settings button that onResume hid.
        homeActivity.settingsButton.setVisibility(View.VISIBLE);
        // This cancels the timer and runs its finish step at once, which navigates away.
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            // When onPause has already finished the timer, its finished flag makes this call
            // return at once.
            countDownTimer.onFinish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "---------------------INBResultFragment onPause--------------------");
        homeActivity.settingsButton.setVisibility(View.VISIBLE);
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
            // Pausing ends the countdown and navigates at once; the countdown does not resume
            // later.
            countDownTimer.onFinish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "---------------------INBResultFragment onResume--------------------");
        // Hidden while this screen is in front; onPause and onDestroy make it visible again.
        homeActivity.settingsButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // Hides the status and navigation bars and lays the content out full screen;
        // IMMERSIVE_STICKY makes bars revealed by a swipe show only for a while.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        checkoutGroup = view.findViewById(R.id.group_checkout);
        cardGroup = view.findViewById(R.id.group_card_inb);
        errorGroup = view.findViewById(R.id.group_error);

        cardNameText = view.findViewById(R.id.tv_card_name);
        cardOwnerText = view.findViewById(R.id.tv_card_owner);
        cardTimeText = view.findViewById(R.id.tv_card_time);
        errorText = view.findViewById(R.id.tv_error);
        checkoutNameText = view.findViewById(R.id.tv_card_checkout_name);
        checkoutTimeText = view.findViewById(R.id.tv_card_checkout_time);
        openButton = view.findViewById(R.id.tv_open);
        closeCountdownText = view.findViewById(R.id.tv_pageclose_countdown);
        ownerUnitText = view.findViewById(R.id.tv_card_owner_unit);
        cardView = view.findViewById(R.id.v_card);
        homeActivity.cancelButton.setVisibility(View.GONE);
        // Without arguments, scanResult stays 0 and fromFragment stays null, so an IN or OUT door
        // shows the error view with no message and the timer opens HomeFragment.
        Bundle bundle = getArguments();
        int scanResult = 0;
        try
        {
            if (bundle != null)
            {
                // getInt returns 0 when the key is missing.
                scanResult = bundle.getInt("scanResult");
                fromFragment = bundle.getString("FragmentFrom");
            }
            homeActivity.cancelButton.setVisibility(View.GONE);
            // entryType is compared ignoring case with the IN and OUT names; any other value
            // leaves the groups untouched, and only the timer starts.
            if (doorInfo.entryType.equalsIgnoreCase(DeviceSettings.Direction.IN.name()))
            {
                // 1 means success. On failure, 2 and 4 both show the invalid message, 3 shows the
                // deny message, and any other value shows the error view with errorText unchanged.
                if (scanResult == 1)
                {
                    cardGroup.setVisibility(View.VISIBLE);
                    // The card texts come from values cached on the host activity, not from the
                    // arguments.
                    cardNameText.setText(homeActivity.cachedUser);
                    cardOwnerText.setText(homeActivity.cachedKey);
                    ownerUnitText.setText(homeActivity.cachedName);
                    cardTimeText.setText(getFormattedDate());
                    cardView.setBackgroundColor(Color.parseColor("#E1ECF2"));
                    // On success the door opens once by itself, and the visible button allows
                    // another try.
                    if (doorInfo.hardwareAvailable)
                    {
                        openButton.setVisibility(View.VISIBLE);
                        openDoor();
                    } else
                    {
                        openButton.setVisibility(View.GONE);
                    }
                } else
                {
                    errorGroup.setVisibility(View.VISIBLE);
                    cardView.setBackgroundColor(Color.parseColor("#FFDFDF"));
                    openButton.setVisibility(View.GONE);
                    switch (scanResult)
                    {
                        case 2:
                            errorText.setText(getString(R.string.desc_result_invalid));
                            break;
                        case 3:
                            errorText.setText(getString(R.string.desc_result_deny));
                            break;
                        case 4:
                            errorText.setText(getString(R.string.desc_result_invalid));
                            break;
                    }
                }
            } else if (doorInfo.entryType.equalsIgnoreCase(DeviceSettings.Direction.OUT.name()))
            {
                // Check-out shows only the user and the time, without the key or unit lines.
                if (scanResult == 1)
                {
                    checkoutGroup.setVisibility(View.VISIBLE);
                    cardView.setBackgroundColor(Color.parseColor("#E1ECF2"));
                    checkoutNameText.setText(homeActivity.cachedUser);
                    checkoutTimeText.setText(getFormattedDate());
                    if (doorInfo.hardwareAvailable)
                    {
                        openButton.setVisibility(View.VISIBLE);
                        openDoor();
                    } else
                    {
                        openButton.setVisibility(View.GONE);
                    }
                } else
                {
                    errorGroup.setVisibility(View.VISIBLE);
                    openButton.setVisibility(View.GONE);
                    cardView.setBackgroundColor(Color.parseColor("#FFDFDF"));

                    switch (scanResult)
                    {
                        case 2:
                            errorText.setText(getString(R.string.desc_result_invalid));
                            break;
                        case 3:
                            errorText.setText(getString(R.string.desc_result_deny));
                            break;
                        case 4:
                            errorText.setText(getString(R.string.desc_result_invalid));
                            break;
                    }
                }
            }
            // This gives 5000 ms with 1000 ms ticks before navigating. If an exception earlier in
            // the try skips this line, the catch starts the countdown instead.
            countDownTimer = new FragmentCloseTimer(this, 5000, 1000).start();
        } catch (Exception e)
        {
            Log.e(TAG, "error: " + e.getMessage());
            // A timer left from an earlier onViewCreated on this instance is kept rather than
            // replaced.
            if (countDownTimer == null)
            {
                countDownTimer = new FragmentCloseTimer(this, 5000, 1000).start();
            }
        }

        // Set after the try, so the button works even when setup failed. A click disables it
        // before opening, and only a failure callback enables it again.
        openButton.setOnClickListener(view1 ->
        {
            openButton.setEnabled(false);
            openDoor();
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If getActivity() returns null, doorInfo, localeConfig and homeActivity stay null, and later
        // methods that use them throw.
        if (getActivity() != null)
        {
            // onViewCreated, openDoor and getFormattedDate all read these loaded settings.
            doorInfo = DeviceSettings.load(getActivity());
            localeConfig = AdminSettings.load(getActivity());
            // getActivity() must return an INBHomeActivity, otherwise the cast throws.
            homeActivity = ((INBHomeActivity) getActivity());
        }
    }

}
