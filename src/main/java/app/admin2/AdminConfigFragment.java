/*
 * Builds the admin configuration screen from settings stores loaded in onCreate. onViewCreated
 * binds the views and shows the stored values, including the language, date format and time
 * format, which live only in the admin store. It then attaches listeners; the spinner listeners
 * are separate classes that reach back into this fragment's public fields and ready flags.
 * onDestroyView writes the stores and, if the language code changed, applies the new locale and
 * restarts the home activity. The screen also shows Android, app and device identifiers, an
 * optional connected-hardware row, and an update entry driven by the stored maximum version code.
 */
package app.admin2;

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
import android.widget.CompoundButton;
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
import com.ixririx.qfmaster.platformITT.admin.ITTAdminActivity;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;
import com.ixririx.qfmaster.utils.object.UnlockTimer;

import common.LocaleUtils;
import app.itt.data.AdminSettings;
import app.itt.data.DeviceSettings;
import app.alerts.CommonUtils;
import app.alerts.Version;
import app.dialog.ApkUpdater;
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
 * Admin settings screen. Each setting is mirrored into a CommonUtils static and into a settings
 * store, and the stores are written to disk when the screen is left (onDestroyView).
 */
public class AdminConfigFragment extends Fragment {
    /**
     * Looked up in the host activity's layout, not this fragment's view, so the activity must
     * contain tv_adminStatusbar; onViewCreated sets it to the configuration title.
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
    public TextView connectedHardwareText;
    public TextView updateStatusText;
    /**
     * Progress dialog built once per view in onCreateView and passed to ApkUpdater when the
     * side-load update path runs.
     */
    public KAlertDialog updateDialog;

    /**
     * Holds language, date format and time format; the spinner listeners write into it and
     * onDestroyView saves it before the permission check.
     */
    public AdminSettings preferenceStore;
    /**
     * Only read here: hardwareAvailable, hardwareName and macAddress decide the connected-hardware
     * row.
     */
    public DeviceSettings connectionInfo;
    /**
     * Kept equal to CommonUtils.scheme by the HTTPS switch listener.
     */
    public AppSchemeSettings protocolStore;
    /**
     * Its getTimerOptions() list feeds the timer spinner, and TimerSelectionListener uses spinner
     * positions as indexes into that list, so its order must stay the same between calls.
     */
    public UnlockTimerSettings timerStore;
    /**
     * The "system_preference" shared preferences; read for the locale of the date samples
     * ("languagecode", default "en") and for the update check ("maxversioncode", default empty).
     */
    public SharedPreferences preferences;
    /**
     * The return-home and motion-detection stores follow the scheme store: the switch sets the
     * static and the field together, and onDestroyView writes the store.
     */
    public ReturnHomeSettings returnHomeStore;
    public MotionDetectSettings motionDetectionStore;
    public LinearLayout httpsLayout;

    /**
     * Language code captured in onCreate; onDestroyView compares it with preferenceStore.language
     * to decide whether to switch locale and restart.
     */
    public String savedLanguageCode;

    public Spinner languageSpinner;
    public Spinner dateFormatSpinner;
    public Spinner timeFormatSpinner;
    public Spinner timerSpinner;

    /**
     * Each flag is cleared in onCreateView; its listener ignores the first onItemSelected call and
     * then sets it, so only later selections reach the stores.
     */
    public boolean languageReady;
    public boolean dateFormatReady;
    public boolean timeFormatReady;
    public boolean timerReady;

    @Override
    public void onDestroyView() {
        // Saves the stores when the screen is left, after the user's changes. Without both storage
        // permissions the stores' file copies are not written, so the permissions are requested
        // with code 1 and the result saves the stores again.
        if (getContext() != null && getActivity() != null) {

            // The admin store is written here only; onRequestPermissionsResult writes the other
            // four stores again, but not this one.
            preferenceStore.save(getContext());

            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            protocolStore.save(getContext());
            returnHomeStore.save(getContext());
            motionDetectionStore.save(getContext());
            timerStore.save(getContext());
            if (!CommonUtils.hasPermissions(getActivity(), permissions)) {
                requestPermissions(permissions, 1);
            }

            // Example: loaded as "en" and the store now holds "zh", so the resources get the "zh"
            // locale and the home activity is started; equal codes, ignoring case, skip this
            // block.
            if (!savedLanguageCode.equalsIgnoreCase(preferenceStore.language)) {
                LocaleUtils.setLocale(getActivity().getBaseContext().getResources(), preferenceStore.language);
                Intent intent = new Intent(getContext(), ITTHomeActivity.class);
                // CLEAR_TOP removes activities above an existing home activity in the task, and
                // overridePendingTransition(0, 0) turns off the switch animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 1 from onDestroyView, and checks the permissions again with
        // hasPermissions instead of reading grantResults; the activity is used as context and is
        // null-checked first.
        if (requestCode == 1 && getActivity() != null && CommonUtils.hasPermissions(getActivity(), permissions)) {
            protocolStore.save(getActivity());
            returnHomeStore.save(getActivity());
            motionDetectionStore.save(getActivity());
            timerStore.save(getActivity());
        }
    }

    /**
     * Spinner entry whose shown text is the current date formatted with its pattern, in the locale
     * from the enclosing fragment's "languagecode" preference; it needs onCreate to have loaded
     * preferences. For "yyyy, MMM dd" that is the four-digit year, the short month name in that
     * language and the two-digit day.
     */
    public class DateFormatOption {
        public String pattern;

        public DateFormatOption(String pattern, LanguageSelectionListener languageSelectionListener) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            Calendar calendar = Calendar.getInstance();
            Locale currentLocale = new Locale(preferences.getString("languagecode","en"));
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, currentLocale);
            return sdf.format(calendar.getTime());
        }
    }

    /**
     * Spinner entry that shows its label and carries the pattern the store keeps, e.g. label "12 "
     * plus the hour string with pattern "h:mm a".
     */
    public class TimeFormatOption {
        public String label;
        public String pattern;

        public TimeFormatOption(String label, String pattern) {
            this.label = label;
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every store load needs the activity; they run once per fragment instance, before any
        // view exists, so onViewCreated can read them.
        if (getActivity() != null) {

            preferences = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
            preferenceStore = AdminSettings.load(getActivity());
            connectionInfo = DeviceSettings.load(getActivity());
            protocolStore = AppSchemeSettings.load(getActivity());
            timerStore = UnlockTimerSettings.load(getActivity());
            returnHomeStore = ReturnHomeSettings.load(getActivity());
            motionDetectionStore = MotionDetectSettings.load(getActivity());
            savedLanguageCode = preferenceStore.language;
            // The statics are seeded from the stores so the switches and the timer spinner start
            // from saved values.
            CommonUtils.scheme = protocolStore.scheme;
            CommonUtils.returnHomeEnabled = returnHomeStore.enabled;
            CommonUtils.motionDetectEnabled = motionDetectionStore.enabled;
            CommonUtils.unlockTimer = timerStore.unlockTimer;
        }

    }

    @Override
    public void onViewCreated(final @NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        contactEmailButton = view.findViewById(R.id.ib_contactus);
        websiteButton = view.findViewById(R.id.ib_website);
        languageSpinner = view.findViewById(R.id.spin_language);
        dateFormatSpinner = view.findViewById(R.id.spin_dateformat);
        timeFormatSpinner = view.findViewById(R.id.spin_timeformat);

        adminStatusBarText = getActivity().findViewById(R.id.tv_adminStatusbar);
        mobileIdText = view.findViewById(R.id.tv_mobileid);
        touText = view.findViewById(R.id.tv_tou);
        policyText = view.findViewById(R.id.tv_policy);
        websiteText = view.findViewById(R.id.tv_website);
        httpsSwitch = view.findViewById(R.id.sm_enable_https);
        timerSpinner = view.findViewById(R.id.sp_timer);

        contactUsText = view.findViewById(R.id.tv_contactus);
        versionText = view.findViewById(R.id.tv_version);
        appVersionText = view.findViewById(R.id.tv_appver);
        hardwareLayout = view.findViewById(R.id.linear_connected_hardware);
        connectedHardwareText = view.findViewById(R.id.tv_connected_hardware);
        updateStatusText = view.findViewById(R.id.tv_setting_update);
        updateIcon = view.findViewById(R.id.iv_update);

        returnHomeSwitch = view.findViewById(R.id.sm_enable_return_home);
        motionDetectionSwitch = view.findViewById(R.id.sm_enable_motion_detection);
        httpsLayout = view.findViewById(R.id.ll_enable_https);

        // Sticky immersive full screen: the status and navigation bars are hidden and the layout
        // is drawn behind them.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );



        view.setOnSystemUiVisibilityChangeListener(visibility -> {
            // When the FULLSCREEN bit is cleared, meaning the status bar is showing again, the
            // bars are hidden again, this time with IMMERSIVE instead of IMMERSIVE_STICKY.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                view.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        });

        // Any scheme other than "http", ignoring case, shows HTTPS as on, e.g. "HTTP" gives off
        // and "https" gives on; the switches are set before their listeners exist, so these calls
        // change no state.
        httpsSwitch.setChecked(!CommonUtils.scheme.equalsIgnoreCase("http"));
        httpsLayout.setVisibility(View.GONE);
        returnHomeSwitch.setChecked(CommonUtils.returnHomeEnabled);
        motionDetectionSwitch.setChecked(CommonUtils.motionDetectEnabled);

        // The codes "en" and "zh" are what the restore loop matches against the store.
        ArrayList<LanguageItem> languages = new ArrayList<>();
        languages.add(new LanguageItem("English", "en"));
        languages.add(new LanguageItem("简体中文", "zh"));
        ArrayAdapter<LanguageItem> languageAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, languages);
        languageSpinner.setAdapter(languageAdapter);

        // The pattern string, not the shown sample date, is what DateFormatListener stores.
        ArrayList<DateFormatOption> dateFormats = new ArrayList<>();
        dateFormats.add(new DateFormatOption("MMM dd, yyyy", null));
        dateFormats.add(new DateFormatOption("dd MMM, yyyy", null));
        dateFormats.add(new DateFormatOption("yyyy, MMM dd", null));
        ArrayAdapter<DateFormatOption> dateFormatAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, dateFormats);
        dateFormatSpinner.setAdapter(dateFormatAdapter);

        ArrayList<TimeFormatOption> timeFormats = new ArrayList<>();
        timeFormats.add(new TimeFormatOption("12 " + getString(R.string.label_hour), "h:mm a"));
        timeFormats.add(new TimeFormatOption("24 " + getString(R.string.label_hour), "HH:mm"));
        ArrayAdapter<TimeFormatOption> timeFormatAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, timeFormats);
        timeFormatSpinner.setAdapter(timeFormatAdapter);

        // Labels are added in getTimerOptions() order, so spinner position i maps to entry i of
        // that list.
        ArrayList<UnlockTimer> unloclTimers = new ArrayList<UnlockTimer>(timerStore.getTimerOptions());
        ArrayList<String> unloclTimerStrings = new ArrayList<String>();

        for (int i = 0; i < unloclTimers.size(); i++) {
            unloclTimerStrings.add(unloclTimers.get(i).getTextValue());
        }

        ArrayAdapter<String> timerAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, unloclTimerStrings);
        timerSpinner.setAdapter(timerAdapter);

        // Each spinner is restored to its stored value; with no match it stays at position 0, and
        // the store is left as is because the first callback is dropped by the ready flag.
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).code.equals(preferenceStore.language)) {
                languageSpinner.setSelection(i);
                break;
            }
        }

        for (int i = 0; i < dateFormats.size(); i++) {
            if (dateFormats.get(i).pattern.equals(preferenceStore.dateFormat)) {
                dateFormatSpinner.setSelection(i);
                break;
            }
        }

        for (int i = 0; i < timeFormats.size(); i++) {
            if (timeFormats.get(i).pattern.equals(preferenceStore.timeFormat)) {
                timeFormatSpinner.setSelection(i);
                break;
            }
        }

        // The timer is matched on its hex value ignoring case, against the CommonUtils static
        // rather than the store field.
        for (int i = 0; i < timerStore.getTimerOptions().size(); i++) {
            if (timerStore.getTimerOptions().get(i).getHexaValue().equalsIgnoreCase(CommonUtils.unlockTimer)) {
                timerSpinner.setSelection(i);
                break;
            }
        }

        // Type message/rfc822 makes the chooser offer mail apps; with none installed,
        // ActivityNotFoundException is caught and a toast is shown.
        contactEmailButton.setOnClickListener(v -> {
            String email = "info@vendor.example";
            String[] emails = new String[1];
            emails[0] = email;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            try {
                startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
                Log.i("Finish send email...", "");
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }
        });

        // Same mail intent as the contact button, attached to the text label.
        contactUsText.setOnClickListener(v -> {
            String email = "info@vendor.example";
            String[] emails = new String[1];
            emails[0] = email;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            try {
                startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
                Log.i("Finish send email...", "");
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }
        });

        // The website button and label open the same page through a chooser.
        websiteButton.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.vendor.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
        });

        websiteText.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.vendor.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
        });

        // The policy and terms handlers differ only in the URI and the flags added to the view
        // intent.
        policyText.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.vendorcloud.example/privacypolicy");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
        });

        touText.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.vendorcloud.example/termofuse");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
        });

        // Each switch updates its CommonUtils static at once; the store copy is written when the
        // screen is left.
        httpsSwitch.setOnCheckedChangeListener(new SwitchMaterial.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: turning the switch off sets both the static and the store field to
                // "http".
                CommonUtils.scheme = isChecked ? "https" : "http";
                protocolStore.scheme = CommonUtils.scheme;
            }
        });

        returnHomeSwitch.setOnCheckedChangeListener(new SwitchMaterial.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CommonUtils.returnHomeEnabled = isChecked;
                returnHomeStore.enabled = CommonUtils.returnHomeEnabled;
            }
        });

        motionDetectionSwitch.setOnCheckedChangeListener(new SwitchMaterial.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CommonUtils.motionDetectEnabled = isChecked;
                motionDetectionStore.enabled = CommonUtils.motionDetectEnabled;
            }
        });

        // The listeners are attached after the selections above, and the first callback each
        // delivers is dropped by its ready flag.
        languageSpinner.setOnItemSelectedListener(new LanguageSelectionListener(this));
        dateFormatSpinner.setOnItemSelectedListener(new DateFormatListener(this));
        timeFormatSpinner.setOnItemSelectedListener(new TimeFormatListener(this));
        timerSpinner.setOnItemSelectedListener(new TimerSelectionListener(this));

        // Each value stays empty without a context; otherwise every shown value gets a two-space
        // prefix.
        String appVersion = "", androidVersion = "", mobileId = "";

        if (getContext() != null) {
            androidVersion = "  " + Build.VERSION.RELEASE;
            mobileId = "  " + CommonUtils.getMobileId(getContext());
        }

        adminStatusBarText.setText(getString(R.string.label_statusbar_config));
        versionText.setText(androidVersion);
        mobileIdText.setText(mobileId);

        try {
            // Example: versionName "2.3" and versionCode 41 give "  v2.3 (41)"; if the package
            // lookup fails the label keeps its layout text.
            appVersion = "  v" + (getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName) + " (" + String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode) + ")";
            appVersionText.setText(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The row becomes visible only when hardware is flagged available; a non-empty MAC is
        // added in parentheses, e.g. name "Gate" with MAC "M" gives "Gate (M)".
        if (connectionInfo.hardwareAvailable) {

            String hardwareTextValue =  connectionInfo.hardwareName;
            if (connectionInfo.macAddress != null && !connectionInfo.macAddress.isEmpty()) {
                hardwareTextValue += " (" + connectionInfo.macAddress + ")";
            }

            connectedHardwareText.setText(hardwareTextValue);
            this.hardwareLayout.setVisibility(View.VISIBLE);
        }

        String currentVersion = "";

        try {
            // The installed versionCode as text, or empty if the lookup fails.
            currentVersion = String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Version versionVar = new Version(currentVersion);
        Version maxversion = new Version(this.preferences.getString("maxversioncode", ""));

        // The update entry appears only when compareTo returns exactly -1, i.e. the installed
        // version ranks below the stored maximum; otherwise a success icon is shown with no text,
        // background or click action.
        if (versionVar.compareTo(maxversion) == -1) {
            updateIcon.setImageResource(R.drawable.icn_msg_alert);
            updateStatusText.setText("Update Available");
            updateStatusText.setBackgroundResource(R.drawable.updatebtn_background);
           updateStatusText.setOnClickListener(view12 -> {

                // One device model, matched as the whole name ignoring case or as a case-sensitive
                // substring, installs the APK through ApkUpdater; every other device opens the
                // store listing.
                if (Build.MODEL.equalsIgnoreCase("horus") || Build.MODEL.contains("horus")) {
                    // Check if unknown sources is allowed
                    if (ApkUpdater.getInstance().canInstallUnknownApps(getActivity())) {
                        // Proceed with APK download and installation
                        ApkUpdater.getInstance().downloadAndInstallApk(updateDialog, getActivity());
                    } else {
                        // If not allowed, prompt user to enable it
                        ApkUpdater.getInstance().openUnknownSourcesSettings(getActivity());
                    }
                } else {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse("market://details?id=com.ixririx.qfmaster"));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(marketIntent);
                    } catch (ActivityNotFoundException ex) {
                        // The store listing needs an app that can handle the market URI; without
                        // one a toast is shown.
                        Toast.makeText(getActivity(), "There is no app store installed.", Toast.LENGTH_SHORT).show();
                    }
                }

            });
        } else {
            updateIcon.setImageResource(R.drawable.icn_msg_success);
            updateStatusText.setText("");
            updateStatusText.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Requires the host to be ITTAdminActivity, whose refresh control is hidden for this screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((ITTAdminActivity) requireActivity()).setRefreshVisibility(View.GONE);

        // Cleared for every new view, so each spinner's first callback after inflation is skipped
        // again.
        languageReady = false;
        timeFormatReady = false;
        dateFormatReady = false;
        timerReady = false;

        // Progress dialog with no cancel button that ignores taps outside it, for the download
        // started from the update entry.
        updateDialog = new KAlertDialog(getActivity(), KAlertDialog.PROGRESS_TYPE);
        updateDialog.setTitleText(getActivity().getString(R.string.label_updating));
        updateDialog.setContentText(getActivity().getString(R.string.dialog_downloadupdate));
        updateDialog.showCancelButton(false);
        updateDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.fragment_admin_configuration, container, false);
    }

}
