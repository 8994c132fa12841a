/*
 * Admin configuration screen. onCreate opens the "system_preference" shared preferences and the
 * database. onCreateView marks this screen as current and builds the update progress dialog.
 * onViewCreated binds the views, fills six spinners, restores them and the three face-scan
 * switches from preferences, and attaches listeners, with each switch writing its change straight
 * back. It also compares the installed version code with the stored "maxversioncode" to offer an
 * update and, unless opened for a language change, blocks touches and verifies the login through
 * the API, handing the reply to QfSettingsCallback. The listener classes are given this fragment
 * and work through its public fields.
 */
package app.admin.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.admin._face_AdminActivity;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;

import app.access.schedule.ColoredSpinnerAdapter;
import app.alerts.CommonUtils;
import app.alerts.Version;
import app.network.ApiServiceFactory;
import common.PrefsUtils;

public class SettingsFragment2 extends Fragment {

    public String statusText = "";
    public ImageButton contactUsButton, websiteButton, touButton, policyButton;
    public TextView adminStatusBarText, mobileIdText, touText, policyText, websiteText, contactUsText, versionText, appVersionText, updateText;
    public ImageView updateIcon;
    public Spinner languageSpinner, dateFormatSpinner, timeFormatSpinner, intervalSpinner, scanDistanceSpinner, thresholdSpinner;
    public Button offlineButton;
    public LinearLayout scanDistanceLayout, fullFaceDescLayout, fullFaceLayout, faceframeLayout, anyAngleDescLayout, anyAngleLayout, workcodeLayout;
    public SwitchCompat faceframeSwitch, fullFaceSwitch, anyAngleSwitch;
    public SpinKitView loadingSpinner;
    /**
     * isLanguageChange comes from the "isChangeLanguage" argument; the other flags are reset to
     * false each time the view is built, except isLoaded, which is not set here.
     */
    public boolean isLanguageChange = false, isUpdateChecked, isUploading, isDownload, isRefreshing, isFeatureEnabled, isLoaded;
    public SharedPreferences preferences;
    public SQLiteDatabase database;
    public DatabaseHelper databaseHelper;
    public String companyName;
    /**
     * confirmDialog dismisses itself on confirm; loadingDialog is a non-cancellable progress
     * dialog.
     */
    public KAlertDialog confirmDialog, loadingDialog;

    // Describes whether the given permission has been granted
    public static String getPermissionStatus(SettingsFragment2 fragment, String permission) {
        // Returns "Allowed" only when CommonUtils.hasPermissions reports this single permission
        // granted for the fragment's context, else "Not allowed".
        return CommonUtils.hasPermissions(fragment.getContext(), new String[]{permission}) ? "Allowed" : "Not allowed";
    }

    /**
     * Instance form of getPermissionStatus for this fragment.
     */
    public String describePermission(String permission) {
        return getPermissionStatus(this, permission);
    }

    /**
     * preferences is assigned in onCreate, which the fragment lifecycle runs before onCreateView,
     * so it is usable here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Records "CONFIG" as the admin screen currently shown.
        PrefsUtils.saveString(preferences, "admin_atFragment", "CONFIG");

        // The stored language-change flag is cleared on every view build; the flag for this
        // instance is read from the arguments instead.
        preferences.edit().putBoolean("isLanguageChange", false).apply();
        ((_face_AdminActivity) requireActivity()).setRefreshVisibility(View.GONE);

        try {
            // If no arguments were passed, getArguments() returns null and the catch leaves
            // isLanguageChange at its field value, false on a new instance.
            isLanguageChange = getArguments().getBoolean("isChangeLanguage");
        } catch (Exception e) {
            e.printStackTrace();
        }

        isUpdateChecked = false;
        isUploading = false;
        isDownload = false;
        isRefreshing = false;
        isFeatureEnabled = false;

        // A new progress dialog is built on each view build, with update-download text and no way
        // to cancel it by touch or button.
        loadingDialog = new KAlertDialog(requireActivity(), KAlertDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(requireActivity().getString(R.string.label_updating));
        loadingDialog.setContentText(requireActivity().getString(R.string.dialog_downloadupdate));
        loadingDialog.showCancelButton(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout._face_fragment_admin_configuration, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        databaseHelper = DatabaseHelper.getInstance(requireContext());
        // The database helper is a shared instance; the writable database is opened once per
        // fragment creation.
        database = databaseHelper.getWritableDatabase();

        confirmDialog = new KAlertDialog(requireContext());
        confirmDialog.showCancelButton(false);
        confirmDialog.setConfirmClickListener(KAlertDialog::dismiss);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {

        loadingSpinner = view.findViewById(R.id.sp_loading);
        contactUsButton = view.findViewById(R.id.ib_contactus);
        websiteButton = view.findViewById(R.id.ib_website);
        touButton = view.findViewById(R.id.ib_tou);
        policyButton = view.findViewById(R.id.ib_policy);
        languageSpinner = view.findViewById(R.id.spin_language);
        dateFormatSpinner = view.findViewById(R.id.spin_dateformat);
        timeFormatSpinner = view.findViewById(R.id.spin_timeformat);
        intervalSpinner = view.findViewById(R.id.spin_interval);
        scanDistanceSpinner = view.findViewById(R.id.spin_scan_distance);
        thresholdSpinner = view.findViewById(R.id.spin_threshold);
        // The status bar text is looked up in the activity's layout, not in this fragment's
        // inflated view.
        adminStatusBarText = requireActivity().findViewById(R.id.tv_adminStatusbar);
        mobileIdText = view.findViewById(R.id.tv_mobileid);
        touText = view.findViewById(R.id.tv_tou);
        policyText = view.findViewById(R.id.tv_policy);
        websiteText = view.findViewById(R.id.tv_website);
        contactUsText = view.findViewById(R.id.tv_contactus);
        versionText = view.findViewById(R.id.tv_version);
        appVersionText = view.findViewById(R.id.tv_appver);

        updateText = view.findViewById(R.id.tv_setting_update);
        updateIcon = view.findViewById(R.id.iv_update);
        scanDistanceLayout = view.findViewById(R.id.ll_scan_distance);
        LinearLayout thresholdLayout = view.findViewById(R.id.ll_threshold);
        fullFaceDescLayout = view.findViewById(R.id.ll_full_face_desc);
        fullFaceLayout = view.findViewById(R.id.ll_full_face);
        anyAngleDescLayout = view.findViewById(R.id.ll_any_angle_desc);
        anyAngleLayout = view.findViewById(R.id.ll_any_angle);
        faceframeLayout = view.findViewById(R.id.ll_faceframe);
        workcodeLayout = view.findViewById(R.id.label_workcode);
        // The work code row is hidden unconditionally.
        workcodeLayout.setVisibility(View.GONE);

        fullFaceSwitch = view.findViewById(R.id.switch_full_face);
        anyAngleSwitch = view.findViewById(R.id.switch_any_angle);
        faceframeSwitch = view.findViewById(R.id.switch_faceframe);

        // Face-related rows are made visible only when "isFaceActivate" is true; otherwise they
        // keep the visibility set in the layout.
        if (preferences.getBoolean("isFaceActivate", false)) {
            anyAngleLayout.setVisibility(View.VISIBLE);
            anyAngleDescLayout.setVisibility(View.VISIBLE);
            scanDistanceLayout.setVisibility(View.VISIBLE);
            fullFaceDescLayout.setVisibility(View.VISIBLE);
            fullFaceLayout.setVisibility(View.VISIBLE);
            faceframeLayout.setVisibility(View.VISIBLE);
        }

        offlineButton = view.findViewById(R.id.btnGoOffline);

        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE);

        // The listener gets both this fragment and the root view on which the full-screen flags
        // were set.
        view.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this, view));

        // Array order is the meaning of the stored "language" index: 0 is English, which the scan
        // distance labels below also rely on.
        String[] language = {"English", "Malay", "Chinese (Simplified)"};
        ColoredSpinnerAdapter languageAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, language);
        languageSpinner.setAdapter(languageAdapter);

        // The stored "verification_interval" is an index into this list, e.g. 2 shows "5s".
        String[] intervalArray = {
                "3s",
                "4s",
                "5s",
                "6s",
                "7s"
        };
        ColoredSpinnerAdapter intervalAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, intervalArray);
        intervalSpinner.setAdapter(intervalAdapter);

        // The stored "dateFormat" index 0 to 2 maps to styles 1 to 3, e.g. index 0 shows style 1.
        String[] dateFormatArray = {
                CommonUtils.formatDateStyle(1),
                CommonUtils.formatDateStyle(2),
                CommonUtils.formatDateStyle(3)
        };
        ColoredSpinnerAdapter dateFormatAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, dateFormatArray);
        dateFormatSpinner.setAdapter(dateFormatAdapter);

        // The stored "timeFormat" index 0 is the 12-hour format and 1 is the 24-hour format.
        String[] timeFormatArray = {
                "12 " + getString(R.string.label_hour),
                "24 " + getString(R.string.label_hour)
        };
        ColoredSpinnerAdapter timeFormatAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, timeFormatArray);
        timeFormatSpinner.setAdapter(timeFormatAdapter);

        final String[] scanDistanceArray = new String[3];
        String scanmeasurement = getResources().getString(R.string.label_scanmeasurement);

        // Labels come from one template by replacing "@number@" with "< 1", then changing "< 1" to
        // "< 2" and "< 2" to "< 3" in the previous result, so all three share the template's
        // wording.
        String scandistance = scanmeasurement.replace("@number@", "< 1");
        scanDistanceArray[0] = getString(R.string.near) + " (" + scandistance + ")";
        scandistance = scandistance.replace("< 1", "< 2");
        // For language 0 an "s" is appended after the medium and far distances; the near entry
        // never gets one.
        if (preferences.getInt("language", 0) == 0)
            scanDistanceArray[1] = getString(R.string.medium) + " (" + scandistance + "s)";
        else
            scanDistanceArray[1] = getString(R.string.medium) + " (" + scandistance + ")";
        scandistance = scandistance.replace("< 2", "< 3");
        if (preferences.getInt("language", 0) == 0)
            scanDistanceArray[2] = getString(R.string.far) + " (" + scandistance + "s)";
        else
            scanDistanceArray[2] = getString(R.string.far) + " (" + scandistance + ")";

        // Without a saved "scan_distance", index 2, the far entry, is selected.
        ColoredSpinnerAdapter scanDistanceAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, scanDistanceArray);
        scanDistanceSpinner.setAdapter(scanDistanceAdapter);

        // Shows the threshold in force (AppConfig.upperBound, set by the sync and by this spinner);
        // a value not in this array selects the first entry.
        String[] thresholdArray = {
                "85",
                "75",
                "70",
                "63"
        };
        ColoredSpinnerAdapter thresholdAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, thresholdArray);
        thresholdSpinner.setAdapter(thresholdAdapter);

        // Selections are restored before the listeners are attached below; Spinner may still
        // report the restored item once to its listener on first layout.
        languageSpinner.setSelection(preferences.getInt("language", 0));
        dateFormatSpinner.setSelection(preferences.getInt("dateFormat", 0));
        timeFormatSpinner.setSelection(preferences.getInt("timeFormat", 0));
        intervalSpinner.setSelection(preferences.getInt("verification_interval", 0));
        scanDistanceSpinner.setSelection(preferences.getInt("scan_distance", 2));
        // Example: an upperBound of 70 selects index 2; a value such as 80 gives indexOf -1, which
        // Math.max turns into 0.
        thresholdSpinner.setSelection(Math.max(0, java.util.Arrays.asList(thresholdArray).indexOf("" + app.alerts.AppConfig.upperBound)));
        // The defaults here must match those passed to setSwitchColors below, or a switch's colour
        // would not match its state.
        fullFaceSwitch.setChecked(preferences.getBoolean("full_face_scan", false));
        anyAngleSwitch.setChecked(preferences.getBoolean("any_angle", true));
        faceframeSwitch.setChecked(preferences.getBoolean("faceframe", true));

        setSwitchColors(fullFaceSwitch, preferences.getBoolean("full_face_scan", false));
        setSwitchColors(anyAngleSwitch, preferences.getBoolean("any_angle", true));
        setSwitchColors(faceframeSwitch, preferences.getBoolean("faceframe", true));

        contactUsButton.setOnClickListener(new ContactUsClickListener(this));
        contactUsText.setOnClickListener(new ProxyClickListener(this));
        websiteButton.setOnClickListener(new WebsiteClickListener(this));
        websiteText.setOnClickListener(new FirstButtonClickForwarder(this));
        policyButton.setOnClickListener(new PrivacyPolicyClickListener(this));
        policyText.setOnClickListener(new SecondButtonClickForwarder(this));
        touButton.setOnClickListener(new TermsOfUseClickListener(this));
        touText.setOnClickListener(new ThirdButtonClickForwarder(this));
        languageSpinner.setOnItemSelectedListener(new LanguageSelectedListener(this));
        dateFormatSpinner.setOnItemSelectedListener(new DateFormatSelectedListener(this));
        timeFormatSpinner.setOnItemSelectedListener(new TimeFormatSelectedListener(this));
        intervalSpinner.setOnItemSelectedListener(new VerificationIntervalListener(this));
        scanDistanceSpinner.setOnItemSelectedListener(new ScanDistanceListener(this));
        thresholdSpinner.setOnItemSelectedListener(new ThresholdListener(this));

        // Each switch writes its key with apply() as soon as it is toggled, then recolours itself.
        fullFaceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("full_face_scan", isChecked).apply();
            setSwitchColors(fullFaceSwitch, isChecked);
        });

        anyAngleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("any_angle", isChecked).apply();
            setSwitchColors(anyAngleSwitch, isChecked);
        });

        faceframeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.edit().putBoolean("faceframe", isChecked).apply();
            setSwitchColors(faceframeSwitch, isChecked);
        });

        // The offline button is always hidden on this screen.
        offlineButton.setVisibility(View.GONE);

        adminStatusBarText.setText(getString(R.string.label_statusbar_config));
        // Shows the Android release of the device.
        versionText.setText(" " + android.os.Build.VERSION.RELEASE);

        mobileIdText.setText(" " + preferences.getString("mobileid", ""));
        try {
            // The app version is shown as " v<name> (<code>)"; if the package lookup fails the
            // text keeps its layout value.
            String versionName = String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
            String versionCode = String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
            appVersionText.setText(" v" + versionName + " (" + versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // versionCode stays empty if the lookup fails, and the error message is logged.
        String versionCode = "";
        try {
            versionCode = String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            String localizedMessage = e.getLocalizedMessage();
            Log.d("ErrorFound", localizedMessage);
        }

        Version appVersion = new Version(versionCode);
        Version dbVersion = new Version(preferences.getString("maxversioncode", ""));

        // An update is offered only when compareTo returns exactly -1, e.g. installed "41" against
        // a stored "42"; any other result shows the up-to-date icon and no prompt.
        if (appVersion.compareTo(dbVersion) == -1) {
            updateIcon.setImageResource(R.drawable.icn_msg_alert);
            updateText.setText("Update Available");
            updateText.setBackgroundResource(R.drawable.updatebtn_background);

            // The update text is clickable only in this branch.
            updateText.setOnClickListener(new MarketLinkListener(this));
        } else {
            updateIcon.setImageResource(R.drawable.icn_msg_success);
            updateText.setText("");
            updateText.setBackgroundResource(android.R.color.transparent);
        }

        // The login check is skipped when the view is rebuilt for a language change.
        if (!isLanguageChange) {
            loadingSpinner.setVisibility(View.VISIBLE);
            // FLAG_NOT_TOUCHABLE makes the whole activity window ignore touches, and nothing in
            // this method clears it.
            requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            ApiServiceFactory serviceFactory = new ApiServiceFactory();
            // The request sends the device's mobile id and the stored "loginToken", an empty
            // string if none is saved.
            serviceFactory.createApi(requireContext())
                    .verifyLogin(CommonUtils.getMobileId(requireContext()), preferences.getString("loginToken", ""))
                    .enqueue(new QfSettingsCallback(this));
        }
    }

    /**
     * Serves all three switches despite the parameter name: checked gets blue filters and the
     * coloured track and thumb resources, unchecked gets grey filters and the default ones.
     * isChecked is a boxed Boolean, so a null argument throws when unboxed.
     */
    public final void setSwitchColors(SwitchCompat fullFaceSwitch, Boolean isChecked) {

        if (isChecked) {
            fullFaceSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#2EA5DD"), PorterDuff.Mode.MULTIPLY);
            fullFaceSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#93D1ED"), PorterDuff.Mode.MULTIPLY);
            fullFaceSwitch.setTrackResource(R.drawable.switch_track_color);
            fullFaceSwitch.setThumbResource(R.drawable.switch_thumb_color);
        } else {
            fullFaceSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#C6C6C6"), PorterDuff.Mode.MULTIPLY);
            fullFaceSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#D3D3D3"), PorterDuff.Mode.MULTIPLY);
            fullFaceSwitch.setTrackResource(R.drawable.switch_track_default);
            fullFaceSwitch.setThumbResource(R.drawable.switch_thumb_default);
        }
    }
}
