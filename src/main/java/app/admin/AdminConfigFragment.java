/*
 * onCreate loads every settings store and copies four of its values into CommonUtils statics,
 * which the switches and timer spinner then read and write alongside the store objects.
 * onCreateView builds the progress dialog and inflates the layout. onViewCreated binds the views,
 * fills the four spinners and restores the saved choices, and only then attaches change listeners,
 * so restored state is not taken as an edit. onDestroyView saves the stores, and
 * onRequestPermissionsResult repeats the four file-backed saves under request code 1. The stores
 * load only when getActivity() is non-null in onCreate, and later methods read them without
 * checks.
 */
package app.admin;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformINB.admin.INBAdminActivity;
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity;
import com.ixririx.qfmaster.utils.object.UnlockTimer;

import common.LocaleUtils;
import app.alerts.CommonUtils;
import app.alerts.Version;
import app.settings.AdminSettings;
import app.settings.DeviceSettings;
import app.settings2.AppSchemeSettings;
import app.settings2.LanguageItem;
import app.settings2.MotionDetectSettings;
import app.settings2.ReturnHomeSettings;
import app.settings2.UnlockTimerSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * INB admin settings screen (language, date and time formats, unlock timer, HTTPS / return-home /
 * motion switches, update link, contact links and device details). Picks go to the settings
 * stores and CommonUtils at once; the stores are written when the screen is left, and a changed
 * language restarts INBHomeActivity in the new locale.
 */
public class AdminConfigFragment extends Fragment {
    /**
     * Status bar label owned by the activity layout, found through requireActivity() because it is
     * not in this fragment's view.
     */
    public TextView adminStatusBarText;

    public TextView touText;
    public TextView policyText;
    public TextView websiteText;
    public TextView contactUsText;
    public TextView versionText;
    public TextView appVersionText;
    public TextView mobileIdText;
    public ImageButton contactEmailButton;
    public ImageButton websiteButton;
    public ImageView updateIcon;
    public SwitchMaterial httpsSwitch;
    public SwitchMaterial returnHomeSwitch;
    public SwitchMaterial motionDetectionSwitch;
    public LinearLayout hardwareLayout;
    public LinearLayout httpsLayout;
    public TextView connectedHardwareText;
    public TextView updateStatusText;
    public KAlertDialog updateDialog;

    public AdminSettings settingsManager;
    public DeviceSettings deviceSettings;
    public AppSchemeSettings schemeSettings;
    public UnlockTimerSettings timerSettings;
    public ReturnHomeSettings returnHomeSettings;
    public MotionDetectSettings motionDetectSettings;
    /**
     * The "system_preference" file; this page only reads "maxversioncode" from it.
     */
    public SharedPreferences preferences;

    /**
     * Language code captured in onCreate before any edit. onDestroyView compares it, ignoring
     * case, with the current setting to decide on a restart.
     */
    public String savedLanguageCode;

    public Spinner languageSpinner;
    public Spinner dateFormatSpinner;
    public Spinner timeFormatSpinner;
    public Spinner timerSpinner;

    /**
     * Reset in onCreateView. Each spinner listener skips its first (set-up) callback and then sets
     * its flag, so only the user's picks change a setting: language, date format, time format and
     * unlock timer in that order.
     */
    public boolean isUpdating;
    public boolean isInstalling;
    public boolean isDownloading;
    public boolean isCancelled;

    /** Date-format spinner item: shows today's date in the pattern, stores the pattern. */
    public class DateFormatOption {
        /**
         * Raw pattern, matched against settingsManager.dateFormat when the selection is restored.
         */
        public String pattern;

        public DateFormatOption(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            // The locale follows the admin language, so with "zh" the month appears in Chinese
            // form. A new formatter is built on every call, so each redraw shows the current day.
            Locale currentLocale = new Locale(settingsManager.language);
            return new SimpleDateFormat(pattern, currentLocale).format(Calendar.getInstance().getTime());
        }
    }

    /** Time-format spinner item: shows the label, stores the pattern in value. */
    public class TimeFormatOption {
        public String label;
        /**
         * Pattern stored as settingsManager.timeFormat; the label is only displayed.
         */
        public String value;

        public TimeFormatOption(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an activity nothing loads, and every settings field stays null.
        if (getActivity() != null) {
            preferences = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
            settingsManager = AdminSettings.load(getActivity());
            deviceSettings = DeviceSettings.load(getActivity());
            schemeSettings = AppSchemeSettings.load(getActivity());
            timerSettings = UnlockTimerSettings.load(getActivity());
            returnHomeSettings = ReturnHomeSettings.load(getActivity());
            motionDetectSettings = MotionDetectSettings.load(getActivity());
            savedLanguageCode = settingsManager.language;
            // The statics are reset from the stores on each creation, so both sides start equal;
            // the switch listeners then keep them equal by writing both.
            CommonUtils.scheme = schemeSettings.scheme;
            CommonUtils.returnHomeEnabled = returnHomeSettings.enabled;
            CommonUtils.motionDetectEnabled = motionDetectSettings.enabled;
            CommonUtils.unlockTimer = timerSettings.unlockTimer;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((INBAdminActivity) requireActivity()).setRefreshVisibility(View.GONE);

        isUpdating = false;
        isInstalling = false;
        isDownloading = false;
        isCancelled = false;

        // Progress dialog handed to ApkUpdater when the update link downloads the APK.
        updateDialog = new KAlertDialog(getActivity(), KAlertDialog.PROGRESS_TYPE);
        updateDialog.setTitleText(getActivity().getString(R.string.label_updating));
        updateDialog.setContentText(getActivity().getString(R.string.dialog_downloadupdate));
        // With no cancel button and no outside-touch cancel, the user cannot dismiss the download
        // dialog that way.
        updateDialog.showCancelButton(false);
        updateDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.fragment_admin_configuration, container, false);
    }

    @Override
    public void onViewCreated(final @NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contactEmailButton = view.findViewById(R.id.ib_contactus);
        websiteButton = view.findViewById(R.id.ib_website);
        languageSpinner = view.findViewById(R.id.spin_language);
        dateFormatSpinner = view.findViewById(R.id.spin_dateformat);
        timeFormatSpinner = view.findViewById(R.id.spin_timeformat);
        timerSpinner = view.findViewById(R.id.sp_timer);
        adminStatusBarText = requireActivity().findViewById(R.id.tv_adminStatusbar);
        mobileIdText = view.findViewById(R.id.tv_mobileid);
        touText = view.findViewById(R.id.tv_tou);
        policyText = view.findViewById(R.id.tv_policy);
        websiteText = view.findViewById(R.id.tv_website);
        contactUsText = view.findViewById(R.id.tv_contactus);
        versionText = view.findViewById(R.id.tv_version);
        appVersionText = view.findViewById(R.id.tv_appver);
        hardwareLayout = view.findViewById(R.id.linear_connected_hardware);
        connectedHardwareText = view.findViewById(R.id.tv_connected_hardware);
        updateStatusText = view.findViewById(R.id.tv_setting_update);
        updateIcon = view.findViewById(R.id.iv_update);
        httpsSwitch = view.findViewById(R.id.sm_enable_https);
        returnHomeSwitch = view.findViewById(R.id.sm_enable_return_home);
        motionDetectionSwitch = view.findViewById(R.id.sm_enable_motion_detection);
        httpsLayout = view.findViewById(R.id.ll_enable_https);

        // Sticky immersive flags hide both system bars and let the layout extend under them; a
        // swipe shows the bars only briefly.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        view.setOnSystemUiVisibilityChangeListener(new StatusBarVisibilityListener(this, view));

        // Any stored scheme other than "http", ignoring case, shows HTTPS on ("HTTP" leaves it
        // off). The row is then hidden, so the scheme cannot be changed from this page.
        httpsSwitch.setChecked(!CommonUtils.scheme.equalsIgnoreCase("http"));
        httpsLayout.setVisibility(View.GONE);
        // These setChecked calls run before the listeners are attached below, so restoring the
        // switches fires no callback.
        returnHomeSwitch.setChecked(CommonUtils.returnHomeEnabled);
        motionDetectionSwitch.setChecked(CommonUtils.motionDetectEnabled);

        // Each item's code is compared with settingsManager.language to restore the selection.
        ArrayList<LanguageItem> languages = new ArrayList<>();
        languages.add(new LanguageItem("English", "en"));
        languages.add(new LanguageItem("简体中文", "zh"));
        languageSpinner.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.spinner_item, languages));

        // Each DateFormatOption renders itself through toString, so the spinner shows sample dates
        // rather than patterns.
        ArrayList<DateFormatOption> dateFormats = new ArrayList<>();
        dateFormats.add(new DateFormatOption("MMM dd, yyyy"));
        dateFormats.add(new DateFormatOption("dd MMM, yyyy"));
        dateFormats.add(new DateFormatOption("yyyy, MMM dd"));
        dateFormatSpinner.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.spinner_item, dateFormats));

        ArrayList<TimeFormatOption> timeFormats = new ArrayList<>();
        // The hour label is localized; the stored value, "h:mm a" or "HH:mm", is what gets
        // compared.
        timeFormats.add(new TimeFormatOption("12 " + getString(R.string.label_hour), "h:mm a"));
        timeFormats.add(new TimeFormatOption("24 " + getString(R.string.label_hour), "HH:mm"));
        timeFormatSpinner.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.spinner_item, timeFormats));

        // UnlockTimerSelectListener indexes getTimerOptions() by spinner position, so the items
        // keep that list's order.
        ArrayList<String> timerLabels = new ArrayList<>();
        for (UnlockTimer timer : timerSettings.getTimerOptions()) {
            timerLabels.add(timer.getTextValue());
        }
        timerSpinner.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.spinner_item, timerLabels));

        // Restore the stored choices; the listeners skip the callback these selections cause.
        for (int i = 0; i < languages.size(); i++) {
            // If no code matches, for example a stored "fr", the spinner stays at position 0
            // (English), while settingsManager.language stays "fr" until the user picks.
            if (languages.get(i).code.equals(settingsManager.language)) {
                languageSpinner.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < dateFormats.size(); i++) {
            if (dateFormats.get(i).pattern.equals(settingsManager.dateFormat)) {
                dateFormatSpinner.setSelection(i);
                break;
            }
        }
        // Matching uses the stored pattern, not the localized label, so a language change keeps
        // the selection.
        for (int i = 0; i < timeFormats.size(); i++) {
            if (timeFormats.get(i).value.equals(settingsManager.timeFormat)) {
                timeFormatSpinner.setSelection(i);
                break;
            }
        }
        for (int i = 0; i < timerSettings.getTimerOptions().size(); i++) {
            // Hex values compare ignoring case, so "0A" matches "0a". This relies on
            // getTimerOptions() returning the same order on each call, because the label list was
            // built from it.
            if (timerSettings.getTimerOptions().get(i).getHexaValue().equalsIgnoreCase(CommonUtils.unlockTimer)) {
                timerSpinner.setSelection(i);
                break;
            }
        }

        // Shared by the email button and the contact text. It asks the chooser for apps accepting
        // message/rfc822, and a device without one gets a toast instead of an exception.
        View.OnClickListener mailListener = v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@vendor.example"});
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }
        };
        contactEmailButton.setOnClickListener(mailListener);
        contactUsText.setOnClickListener(mailListener);

        // The website, privacy policy and terms links each wrap a VIEW intent in a chooser titled
        // desc_chooseapp; the policy and terms intents carry different launch flags.
        View.OnClickListener websiteListener = v -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/")), getString(R.string.desc_chooseapp)));
        websiteButton.setOnClickListener(websiteListener);
        websiteText.setOnClickListener(websiteListener);

        policyText.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendorcloud.example/privacypolicy"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
        });
        touText.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendorcloud.example/termofuse"));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
        });

        // Each switch writes the CommonUtils static first and then the store object, so both hold
        // the same value until onDestroyView saves the store.
        httpsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CommonUtils.scheme = isChecked ? "https" : "http";
            schemeSettings.scheme = CommonUtils.scheme;
        });
        returnHomeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CommonUtils.returnHomeEnabled = isChecked;
            returnHomeSettings.enabled = isChecked;
        });
        motionDetectionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CommonUtils.motionDetectEnabled = isChecked;
            motionDetectSettings.enabled = isChecked;
        });

        languageSpinner.setOnItemSelectedListener(new LanguageSelectListener(this));
        dateFormatSpinner.setOnItemSelectedListener(new DateFormatSelectListener(this));
        timeFormatSpinner.setOnItemSelectedListener(new TimeFormatSelectListener(this));
        timerSpinner.setOnItemSelectedListener(new UnlockTimerSelectListener(this));

        adminStatusBarText.setText(getString(R.string.label_statusbar_config));
        // Two leading spaces pad each value after its label.
        versionText.setText("  " + Build.VERSION.RELEASE);
        mobileIdText.setText("  " + CommonUtils.getMobileId(requireContext()));

        // Stays "" if the package lookup fails, and is then compared as the installed version.
        String currentVersion = "";
        try {
            PackageManager pm = requireContext().getPackageManager();
            String versionName = pm.getPackageInfo(requireContext().getPackageName(), 0).versionName;
            // For example, versionName 2.3.1 with versionCode 45 gives "  v2.3.1 (45)".
            currentVersion = String.valueOf(pm.getPackageInfo(requireContext().getPackageName(), 0).versionCode);
            appVersionText.setText("  v" + versionName + " (" + currentVersion + ")");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(AdminConfigFragment.class.getSimpleName(), "version: " + e.getMessage());
        }

        // The MAC is appended in brackets only when it is non-null and non-empty, so name "Gate"
        // with MAC "A1" gives "Gate (A1)".
        if (deviceSettings.hardwareAvailable) {
            String hardwareText = deviceSettings.hardwareName;
            if (deviceSettings.macAddress != null && !deviceSettings.macAddress.isEmpty()) {
                hardwareText += " (" + deviceSettings.macAddress + ")";
            }
            connectedHardwareText.setText(hardwareText);
            // Visibility is only raised here; without hardware the row keeps its layout default.
            hardwareLayout.setVisibility(View.VISIBLE);
        }

        // "maxversioncode" is stored by the login's version check; below it the update link shows.
        Version installed = new Version(currentVersion);
        // With nothing stored, the newest version is built from an empty string.
        Version newest = new Version(preferences.getString("maxversioncode", ""));
        // Only a result of exactly -1 counts as an older install and sets the update click; any
        // other result shows the success icon with an empty, transparent label.
        if (installed.compareTo(newest) == -1) {
            updateIcon.setImageResource(R.drawable.icn_msg_alert);
            updateStatusText.setText(getString(R.string.dialog_updateavailable));
            updateStatusText.setBackgroundResource(R.drawable.updatebtn_background);
            updateStatusText.setOnClickListener(new AppStoreClickListener(this));
        } else {
            updateIcon.setImageResource(R.drawable.icn_msg_success);
            updateStatusText.setText("");
            updateStatusText.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Leaving the screen writes the stores. The scheme, return-home, motion and timer stores' file
     * copies need both storage permissions (otherwise they are requested and those stores saved
     * again once granted). A changed language is
     * applied and INBHomeActivity restarted with CLEAR_TOP, so every screen is rebuilt in it.
     */
    @Override
    public void onDestroyView() {
        // Nothing is saved when either the context or the activity is already gone.
        if (getContext() != null && getActivity() != null) {
            settingsManager.save(getContext());

            // Request code 1 here must match the check in onRequestPermissionsResult.
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            schemeSettings.save(getContext());
            returnHomeSettings.save(getContext());
            motionDetectSettings.save(getContext());
            timerSettings.save(getContext());
            if (!CommonUtils.hasPermissions(getActivity(), permissions)) {
                requestPermissions(permissions, 1);
            }

            // A saved "en" and a current "zh" differ, so the locale switches to zh and the home
            // activity restarts; "EN" against "en" does not count as a change.
            if (!savedLanguageCode.equalsIgnoreCase(settingsManager.language)) {
                LocaleUtils.setLocale(getActivity().getBaseContext().getResources(), settingsManager.language);
                Intent intent = new Intent(getContext(), INBHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Zero animations make the restart appear in place.
                getActivity().overridePendingTransition(0, 0);
            }
        }
        // Called last, after the saves and any restart have been started.
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks the permissions themselves rather than reading grantResults. Only the four
        // file-backed stores are saved again, since settingsManager was already saved in
        // onDestroyView.
        if (requestCode == 1 && getActivity() != null && CommonUtils.hasPermissions(getActivity(), permissions)) {
            schemeSettings.save(getActivity());
            returnHomeSettings.save(getActivity());
            motionDetectSettings.save(getActivity());
            timerSettings.save(getActivity());
        }
    }
}
