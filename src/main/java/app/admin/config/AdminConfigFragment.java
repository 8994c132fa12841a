package app.admin.config;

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

import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.admin.VMSAdminActivity;
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity;
import com.ixririx.qfmaster.utils.object.UnlockTimer;

import common.LocaleUtils;
import vms.data.AdminSettings;
import vms.data.VmsSettings;
import app.alerts.CommonUtils;
import app.alerts.Version;
import app.settings2.AppSchemeSettings;
import app.settings2.LanguageItem;
import app.settings2.MotionDetectSettings;
import app.settings2.ReturnHomeSettings;
import app.settings2.UnlockTimerSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin configuration screen. Edits are held in the settings singletons and CommonUtils statics
 * and persisted in k0.
 */
public class AdminConfigFragment extends Fragment {
    public AdminSettings adminSettings;
    public VmsSettings vmsSettings;
    public AppSchemeSettings schemeSettings;
    public UnlockTimerSettings unlockTimerSettings;
    public ReturnHomeSettings returnHomeSettings;
    public MotionDetectSettings motionDetectSettings;

    public LinearLayout layoutConnectedHardware;
    public Spinner spinLanguage;
    public Spinner spinDateFormat;
    public Spinner spinTimeFormat;
    public Spinner spinTimer;
    public TextView tvAdminStatusbar;
    public TextView tvMobileId;

    public TextView tvTou;
    public TextView tvPolicy;
    public TextView tvWebsite;
    public TextView tvContactUs;
    public TextView tvVersion;
    public TextView tvAppVer;
    public TextView tvConnectedHardware;
    public TextView tvSettingUpdate;
    public SharedPreferences preferences;
    public ImageButton ibContactUs;
    public ImageButton ibWebsite;
    public String initialLanguage;
    public ImageView ivUpdate;
    public KAlertDialog updateDialog;
    public SwitchMaterial smEnableHttps;
    public SwitchMaterial smEnableReturnHome;
    public SwitchMaterial smEnableMotionDetection;
    public boolean languageSpinnerReady;
    public boolean dateFormatSpinnerReady;
    public boolean timeFormatSpinnerReady;
    public boolean timerSpinnerReady;


    @Override
    public void onPause() {

        if(getContext() != null && getActivity() != null) {
            adminSettings.save(getContext());

            String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            // All settings are saved. The scheme, return-home, motion and unlock-timer settings
            // also write file copies, which need both storage permissions; without them request
            // code 1 is raised and the result saves those four again.
            schemeSettings.save(getContext());
            returnHomeSettings.save(getContext());
            motionDetectSettings.save(getContext());
            unlockTimerSettings.save(getContext());
            if(!CommonUtils.hasPermissions(getActivity(), permissions)) requestPermissions(permissions, 1);

            // Restart only when the language differs, ignoring case, from the code captured when
            // this fragment was created. CLEAR_TOP with NEW_TASK brings VMSHomeActivity back with
            // the activities above it cleared, so screens are rebuilt under the new locale, and
            // overridePendingTransition(0,0) hides the switch.
            if(!initialLanguage.equalsIgnoreCase(adminSettings.language)) {
                LocaleUtils.setLocale(getActivity().getBaseContext().getResources(), adminSettings.language);
                Intent i = new Intent(getContext(), VMSHomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                getActivity().overridePendingTransition(0,0);
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1 && getActivity() != null && CommonUtils.hasPermissions(getActivity(), permissions)) {
            schemeSettings.save(getActivity());
            returnHomeSettings.save(getActivity());
            motionDetectSettings.save(getActivity());
            unlockTimerSettings.save(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        if(getActivity() != null) {
            preferences = getActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
            adminSettings = AdminSettings.load(getActivity());
            vmsSettings = VmsSettings.load(getActivity());
            schemeSettings = AppSchemeSettings.load(getActivity());
            unlockTimerSettings = UnlockTimerSettings.load(getActivity());
            returnHomeSettings = ReturnHomeSettings.load(getActivity());
            motionDetectSettings = MotionDetectSettings.load(getActivity());

            initialLanguage = adminSettings.language;

            // These statics mirror the settings objects. Every switch listener below writes the
            // static first and then copies it into its settings object, so both sides hold the
            // same value until onPause saves them.
            CommonUtils.scheme = schemeSettings.scheme;
            CommonUtils.returnHomeEnabled = returnHomeSettings.enabled;
            CommonUtils.motionDetectEnabled = motionDetectSettings.enabled;
            CommonUtils.unlockTimer = unlockTimerSettings.unlockTimer;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle b) {

        // Bind widgets
        ibContactUs = view.findViewById(R.id.ib_contactus);
        ibWebsite = view.findViewById(R.id.ib_website);
        spinLanguage = view.findViewById(R.id.spin_language);
        spinDateFormat = view.findViewById(R.id.spin_dateformat);
        spinTimeFormat = view.findViewById(R.id.spin_timeformat);
        tvAdminStatusbar = getActivity().findViewById(R.id.tv_adminStatusbar);
        tvMobileId = view.findViewById(R.id.tv_mobileid);
        tvTou = view.findViewById(R.id.tv_tou);
        tvPolicy = view.findViewById(R.id.tv_policy);
        tvWebsite = view.findViewById(R.id.tv_website);
        smEnableHttps = view.findViewById(R.id.sm_enable_https);
        spinTimer = view.findViewById(R.id.sp_timer);
        tvContactUs = view.findViewById(R.id.tv_contactus);
        tvVersion = view.findViewById(R.id.tv_version);
        tvAppVer = view.findViewById(R.id.tv_appver);
        layoutConnectedHardware = view.findViewById(R.id.linear_connected_hardware);
        tvConnectedHardware = view.findViewById(R.id.tv_connected_hardware);
        tvSettingUpdate = view.findViewById(R.id.tv_setting_update);
        ivUpdate = view.findViewById(R.id.iv_update);
        smEnableReturnHome = view.findViewById(R.id.sm_enable_return_home);
        smEnableMotionDetection = view.findViewById(R.id.sm_enable_motion_detection);

        // Hide navigation bar
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Re-apply immersive mode when the system bars reappear
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A value of 0 means the bars are showing again, and only then is the shorter
                // immersive flag set reapplied.
                if(visibility == 0) {
                    view.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            // Hide nav bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                    );
                }
            }
        });

        // Only "http", ignoring case, leaves the switch off; any other scheme value shows HTTPS
        // on.
        if(CommonUtils.scheme.equalsIgnoreCase("http"))
            smEnableHttps.setChecked(false);
        else smEnableHttps.setChecked(true);

        smEnableReturnHome.setChecked(CommonUtils.returnHomeEnabled);
        smEnableMotionDetection.setChecked(CommonUtils.motionDetectEnabled);

        // Set ArrayAdapter to spinner language
        List<LanguageItem> itemsLanguage = new ArrayList<>();
        itemsLanguage.add(new LanguageItem("English", "en"));
        itemsLanguage.add(new LanguageItem("简体中文", "zh"));
        ArrayAdapter<LanguageItem> languageAdapter = new ArrayAdapter<LanguageItem>(getContext(), R.layout.spinner_item, itemsLanguage);
        spinLanguage.setAdapter(languageAdapter);

        // Set ArrayAdapter to spinner dateformat
        List<DateFormatOption> itemsDateFormat = new ArrayList<>();
        // The spinner shows the current date rendered in each pattern, not the pattern text, while
        // the stored and compared value is the raw pattern.
        itemsDateFormat.add(new DateFormatOption("MMM dd, yyyy"));
        itemsDateFormat.add(new DateFormatOption("dd MMM, yyyy"));
        itemsDateFormat.add(new DateFormatOption("yyyy, MMM dd"));
        ArrayAdapter<DateFormatOption> dateFormatAdapter = new ArrayAdapter<DateFormatOption>(getContext(), R.layout.spinner_item, itemsDateFormat);
        spinDateFormat.setAdapter(dateFormatAdapter);

        // Set ArrayAdapter to spinner timeformat
        List<TimeFormatOption> itemsTimeFormat = new ArrayList<>();
        // The label is localized, but the stored format string is what matches
        // adminSettings.timeFormat.
        itemsTimeFormat.add(new TimeFormatOption("12 " + getString(R.string.label_hour), "h:mm a"));
        itemsTimeFormat.add(new TimeFormatOption("24 " + getString(R.string.label_hour), "HH:mm"));
        ArrayAdapter<TimeFormatOption> timeFormatAdapter = new ArrayAdapter<TimeFormatOption>(getContext(), R.layout.spinner_item, itemsTimeFormat);
        spinTimeFormat.setAdapter(timeFormatAdapter);

        // Set ArrayAdapter to spinner unlock timer
        List<UnlockTimer> timerPresetValue = new ArrayList<>(unlockTimerSettings.getTimerOptions());
        List<String> itemsUnlockTimer = new ArrayList<>();

        for(int i = 0; i < timerPresetValue.size(); i++) {
            itemsUnlockTimer.add(timerPresetValue.get(i).getTextValue());
        }

        ArrayAdapter<String> unlockTimerAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, itemsUnlockTimer);
        spinTimer.setAdapter(unlockTimerAdapter);

        // Select the saved values in the spinners
        // language
        for(int i = 0; i < itemsLanguage.size(); i++) {
            if(itemsLanguage.get(i).code.equals(adminSettings.language)) {
                spinLanguage.setSelection(i);
                break;
            }
        }

        // dateformat
        for(int i = 0; i < itemsDateFormat.size(); i++) {
            if(itemsDateFormat.get(i).pattern.equals(adminSettings.dateFormat)) {
                spinDateFormat.setSelection(i);
                break;
            }
        }
        // timeformat
        for(int i = 0; i < itemsTimeFormat.size(); i++) {
            if(itemsTimeFormat.get(i).format.equals(adminSettings.timeFormat)) {
                spinTimeFormat.setSelection(i);
                break;
            }
        }

        // unlock timer
        for(int i = 0; i < unlockTimerSettings.getTimerOptions().size(); i++) {
            // Hex values are compared ignoring case. If none matches, the spinner stays on its
            // first entry.
            if(unlockTimerSettings.getTimerOptions().get(i).getHexaValue().equalsIgnoreCase(CommonUtils.unlockTimer)) {
                spinTimer.setSelection(i);
                break;
            }
        }

        ibContactUs.setOnClickListener(v -> {
            // Handle ImageButton click here
            String[] to = {"support@contact.example"};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

            emailIntent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
            );
            emailIntent.addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.desc_chooseapp)));
                Log.i("Finish send email...", "");
            }
            catch(android.content.ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }

        });

        tvContactUs.setOnClickListener(v -> {
            String[] to = {"support@contact.example"};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

            emailIntent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION
            );
            emailIntent.addFlags(
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.desc_chooseapp)));
                Log.i("Finish send email...", "");
            }
            catch(android.content.ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }

        });

        ibWebsite.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.portal.example/");
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), getString(R.string.desc_chooseapp)));
        });

        tvWebsite.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.portal.example/");
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), getString(R.string.desc_chooseapp)));
        });

        tvPolicy.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.company.example/privacypolicy");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
        });

        tvTou.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://www.company.example/termofuse");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(Intent.createChooser(intent, getString(R.string.desc_chooseapp)));
        });

        // Registered after the setChecked calls above, so restoring the saved state fires no
        // callback and cannot overwrite the settings.
        smEnableHttps.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) CommonUtils.scheme = "https";
            else CommonUtils.scheme = "http";
            schemeSettings.scheme = CommonUtils.scheme;
        });

        smEnableReturnHome.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CommonUtils.returnHomeEnabled = isChecked;
            returnHomeSettings.enabled = CommonUtils.returnHomeEnabled;
        });

        smEnableMotionDetection.setOnCheckedChangeListener((buttonView, isChecked) -> {
            CommonUtils.motionDetectEnabled = isChecked;
            motionDetectSettings.enabled = CommonUtils.motionDetectEnabled;
        });

        // On selected spinner item
        spinLanguage.setOnItemSelectedListener(new LanguageSelectedListener(this));
        spinDateFormat.setOnItemSelectedListener(new DateFormatSelectedListener(this));
        spinTimeFormat.setOnItemSelectedListener(new TimeFormatSelectedListener(this));
        spinTimer.setOnItemSelectedListener(new UnlockTimerSelectedListener(this));


        String androidVersion = "";
        String deviceid = "";
        
        if(getContext() != null){
            // The two leading spaces pad the values. If getContext() is null, both texts stay empty.
            androidVersion = "  " + Build.VERSION.RELEASE;
            deviceid = "  " + CommonUtils.getMobileId(getContext());
        }

        // Set text from strings
        tvAdminStatusbar.setText(getString(R.string.label_statusbar_config));

        tvVersion.setText(androidVersion);
        tvMobileId.setText(deviceid);

        // App version
        String appversion = "";
        try {
            // Builds, for example, versionName 2.3.1 with versionCode 45 into "  v2.3.1 (45)". On
            // lookup failure the label is left unchanged.
            appversion = "  v" + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName
                    + " (" + String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode) + ")";
            tvAppVer.setText(appversion);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(vmsSettings.hardwareAvailable) {
            String connectedhardware = vmsSettings.hardwareName;

            // The MAC is appended only when it is non-null and non-empty; otherwise only the
            // hardware name is shown.
            if(vmsSettings.macAddress != null && !vmsSettings.macAddress.isEmpty()) {
                connectedhardware = connectedhardware + " (" + vmsSettings.macAddress + ")";
            }

            try {
                // For LIFT hardware, every saved MAC is appended in a second pair of brackets. For
                // example, "Gate (A1)" with saved rows A1 and B2 becomes "Gate (A1) (A1, B2) ".
                // With no saved data this still adds "() ".
                if(vmsSettings.hardwareType.equalsIgnoreCase(VmsSettings.AccessType.LIFT.name())) {
                    // Display list of MAC address inside the hardware type
                    String jsonSavedData = LocaleUtils.loadString(getContext(), "com.ixririx.qfmaster.VMSSettings_LIFT");
                    List<String> listMAC = new ArrayList<>();

                    if(jsonSavedData != null && !jsonSavedData.isEmpty()) {
                        JSONArray json = new JSONArray(jsonSavedData);

                        // Each row must carry "macAddress", or getString throws. The JSONException
                        // is caught below, and the partly built text is still shown.
                        for(int i = 0; i < json.length(); i++) {
                            JSONObject jsonArrayRow = json.getJSONObject(i);
                            listMAC.add(jsonArrayRow.getString("macAddress"));
                        }
                    }
                    // Loop the array
                    connectedhardware = connectedhardware + " (";

                    for(int i = 0; i < listMAC.size(); i++) {
                        connectedhardware = connectedhardware.concat(listMAC.get(i));

                        if(i != (listMAC.size() - 1)) {
                            connectedhardware = connectedhardware.concat(", ");
                        }
                    }
                    connectedhardware = connectedhardware + ") ";
                }

            } catch(JSONException e) {
                e.printStackTrace();
            }
            tvConnectedHardware.setText(connectedhardware);

            layoutConnectedHardware.setVisibility(View.VISIBLE);
        }

        // Check for updates
        String versioncode = "";
        try {
            // If the package lookup fails, versioncode stays "" for the comparison below.
            versioncode = String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Compare version
        if (new Version(versioncode).compareTo(new Version(preferences.getString("maxversioncode", ""))) == -1) {
            // Display update is available
            ivUpdate.setImageResource(R.drawable.icn_msg_alert);
            tvSettingUpdate.setText("Update Available");
            tvSettingUpdate.setBackgroundResource(R.drawable.updatebtn_background);

            // Run on update button click listener
            tvSettingUpdate.setOnClickListener(new MarketClickListener(this));
        }
        else{
            ivUpdate.setImageResource(R.drawable.icn_msg_success);
            tvSettingUpdate.setText("");
            tvSettingUpdate.setBackgroundResource(android.R.color.transparent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((VMSAdminActivity) Objects.requireNonNull(getActivity())).setRefreshVisibility(8);
        // All four flags start false on every view creation, before any spinner is bound.
        languageSpinnerReady = false;
        dateFormatSpinnerReady = false;
        timeFormatSpinnerReady = false;
        timerSpinnerReady = false;

        // Dialog for the update download
        updateDialog = new KAlertDialog(getActivity(), KAlertDialog.PROGRESS_TYPE);
        updateDialog.setTitleText(getActivity().getString(R.string.label_updating));
        updateDialog.setContentText(getActivity().getString(R.string.dialog_downloadupdate));
        updateDialog.showCancelButton(false);
        updateDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.fragment_admin_configuration, container, false);
    }

    public class DateFormatOption {
        public String pattern;

        public DateFormatOption(String format) {
            pattern = format;
        }

        @Override
        public String toString() {
            return simpleDateFormat(pattern);
        }

        private String simpleDateFormat(String simpleFormat) {

            Calendar calendar = Calendar.getInstance();
            // The locale comes from the "languagecode" preference, defaulting to "en", not from
            // adminSettings.language. A new SimpleDateFormat is built on every toString call.
            Locale currentLocale = new Locale(preferences.getString("languagecode", "en"));
            SimpleDateFormat simpleDate = new SimpleDateFormat(simpleFormat, currentLocale);
            String formattedDate = simpleDate.format(calendar.getTime());

            return formattedDate;
        }
    }

    public class TimeFormatOption {
        public String label;
        public String format;

        public TimeFormatOption(String l, String f) {
            label = l;
            format = f;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
