/*
 * Admin configuration screen for the TA admin activity. It fills spinners and switches from the
 * "system_preference" shared preferences and writes changes back. It enables or disables the
 * offline-mode button from the stored license expiry, shows app and update status, and starts a
 * server settings fetch. onAttach keeps the Context, onCreate opens the preferences and the
 * database, onCreateView marks the current admin page and reads the isChangeLanguage argument, and
 * onViewCreated binds views and listeners, each step using state set by the earlier ones. Listener
 * objects receive the fragment itself; PolicyClickListener, for example, reaches its public
 * policybtn field.
 */
package admin.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.DateTimeHelper;

import app.access.schedule.ColoredSpinnerAdapter;
import app.alerts.CommonUtils;
import app.alerts.Version;
import app.network.ApiService;
import app.network.ApiServiceFactory;
import common.PrefsUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class AdminConfigFragment extends Fragment {


    /**
     * Warning label that updateLicenseMessage fills; it must be bound before checkLicenseStatus
     * runs, because that method writes to it.
     */
    public TextView license_expiry;
    public KAlertDialog alertDialog;
    public DatabaseHelper databaseHelper;
    /**
     * Writable database opened in onCreate from the DatabaseHelper instance.
     */
    public SQLiteDatabase db;
    public TextView statusbar;
    public TextView mobileidlabel, versionlabel;
    /**
     * Set in onAttach; isAutoTimeEnabled and isAutoTimeZoneEnabled read it, so they need the
     * fragment to be attached first.
     */
    public Context context;
    public ImageButton contactusbtn, websitebtn, policybtn, toubtn;
    public Spinner spinlanguage,spinTimeFormat,spinDateFormat, spinInterval, spinScanDistance, spinworkcodeoption;
    public Button btnoffline;
    /**
     * The "system_preference" preferences, assigned in onCreate; onCreateView and onViewCreated
     * both dereference it.
     */
    public SharedPreferences sp;

    public TextView tvcontactus, tvwebsite, tvpolicy, tvtou;

    /**
     * languagechanged comes from the isChangeLanguage argument and, when true, skips the server
     * settings fetch in onViewCreated; the six flags are reset to false in onCreateView.
     */
    public boolean languagechanged = false, flagOne, flagTwo, flagThree, flagFour, flagFive, flagSix;

    public SpinKitView spLoading;
    /**
     * Progress dialog built in onCreateView; nothing in this class shows it.
     */
    public KAlertDialog pDialog;
    public LinearLayout scanDistanceLayout,fullFaceDescLayout,fullFaceLayout,anyAngleDescLayout,anyAngleLayout,faceFrameLayout,workcodeLayout;
    public TextView tvAppVersion,tvUpdate;
    public String companyName = "";
    public ImageView ivUpdate;

    public SwitchCompat fullFaceSwitch, anyAngleSwitch, faceFrameSwitch;


    /**
     * Returns "Allowed" or "Not allowed" for a single permission checked against the fragment's
     * context, so the fragment must be attached or requireContext throws.
     */
    public static String getPermissionStatus(AdminConfigFragment fragment, String permission) {
        return CommonUtils.hasPermissions(fragment.requireContext(), new String[]{permission}) ? "Allowed" : "Not allowed";
    }

    /**
     * Reads sp throughout, so sp must already be assigned by onCreate(Bundle).
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view is bound before the preference reads and listener wiring below, and
        // license_expiry before the checkLicenseStatus call that writes to it.
        spLoading = view.findViewById(R.id.sp_loading);
        contactusbtn = view.findViewById(R.id.ib_contactus);
        websitebtn = view.findViewById(R.id.ib_website);
        toubtn = view.findViewById(R.id.ib_tou);
        policybtn = view.findViewById(R.id.ib_policy);
        spinlanguage = view.findViewById(R.id.spin_language);
        spinDateFormat = view.findViewById(R.id.spin_dateformat);
        spinTimeFormat = view.findViewById(R.id.spin_timeformat);
        spinInterval = view.findViewById(R.id.spin_interval);
        spinScanDistance = view.findViewById(R.id.spin_scan_distance);
        spinworkcodeoption = view.findViewById(R.id.spin_workcodeoption);
        // Looked up in the host activity rather than in this fragment's view, so the activity
        // layout must contain tv_adminStatusbar.
        statusbar = requireActivity().findViewById(R.id.tv_adminStatusbar);
        license_expiry = view.findViewById(R.id.lblLicenseExpiry);


        mobileidlabel = view.findViewById(R.id.tv_mobileid);
        tvtou = view.findViewById(R.id.tv_tou);
        tvpolicy = view.findViewById(R.id.tv_policy);
        tvwebsite = view.findViewById(R.id.tv_website);
        tvcontactus = view.findViewById(R.id.tv_contactus);
        versionlabel = view.findViewById(R.id.tv_version);
        tvAppVersion = view.findViewById(R.id.tv_appver);
        tvUpdate = view.findViewById(R.id.tv_setting_update);
        ivUpdate = view.findViewById(R.id.iv_update);
        scanDistanceLayout = view.findViewById(R.id.ll_scan_distance);
        fullFaceDescLayout = view.findViewById(R.id.ll_full_face_desc);
        fullFaceLayout = view.findViewById(R.id.ll_full_face);
        anyAngleDescLayout = view.findViewById(R.id.ll_any_angle_desc);
        anyAngleLayout = view.findViewById(R.id.ll_any_angle);
        faceFrameLayout = view.findViewById(R.id.ll_faceframe);
        workcodeLayout = view.findViewById(R.id.label_workcode);
        // The work code row is always shown, while the face rows below depend on a preference.
        workcodeLayout.setVisibility(View.VISIBLE);
        // The shared layout's threshold row belongs to the door-access settings; TA has no threshold.
        view.findViewById(R.id.ll_threshold).setVisibility(View.GONE);

        fullFaceSwitch = view.findViewById(R.id.switch_full_face);
        anyAngleSwitch = view.findViewById(R.id.switch_any_angle);
        faceFrameSwitch = view.findViewById(R.id.switch_faceframe);

        // Face-related rows are shown only when isFaceActivate is true; otherwise they keep
        // whatever visibility the layout gives them.
        if(sp.getBoolean("isFaceActivate", false)){
            anyAngleLayout.setVisibility(View.VISIBLE);
            anyAngleDescLayout.setVisibility(View.VISIBLE);

            scanDistanceLayout.setVisibility(View.VISIBLE);

            fullFaceDescLayout.setVisibility(View.VISIBLE);
            fullFaceLayout.setVisibility(View.VISIBLE);
            faceFrameLayout.setVisibility(View.VISIBLE);
        }
        btnoffline = view.findViewById(R.id.btnGoOffline);

        //go full screen
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        view.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this,view));

        // Spinner positions are the stored preference values: language 0 is English, 1 Malay and 2
        // Chinese (Simplified).
        String[] languages = new String[]{"English","Malay","Chinese (Simplified)"};
        ColoredSpinnerAdapter adapter = new ColoredSpinnerAdapter( requireContext(), R.layout.spinner_item, languages);
        spinlanguage.setAdapter(adapter);

        // Position 0 is 3s and position 4 is 7s, so a stored verification_interval index plus 3
        // gives the seconds, e.g. index 2 means 5s.
        String[] verificationIntervals = new String[]{"3s","4s","5s","6s","7s"};
        ColoredSpinnerAdapter verificationIntervalAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, verificationIntervals);
        spinInterval.setAdapter(verificationIntervalAdapter);

        /*Date Format*/
        String[] intDateFormats = new String[]{
                CommonUtils.formatDateStyle(1),
                CommonUtils.formatDateStyle(2),
                CommonUtils.formatDateStyle(3)
        };
        // Position n shows CommonUtils.formatDateStyle(n + 1), so a stored dateFormat of 0 means
        // style 1.
        ColoredSpinnerAdapter dateFormatAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, intDateFormats);
        spinDateFormat.setAdapter(dateFormatAdapter);
        /*Date Format*/

        /*Time Format*/
        String[] timeFormats = new String[]{
                PrefsUtils.builder("12 ").append(getString(R.string.label_hour)).toString(),
                PrefsUtils.builder("24 ").append(getString(R.string.label_hour)).toString()
        };
        // Position 0 is the 12-hour entry and 1 the 24-hour entry, both labelled with label_hour.
        ColoredSpinnerAdapter timeFormatAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, timeFormats);
        spinTimeFormat.setAdapter(timeFormatAdapter);
        /*Time Format*/

        /*Scan Distance*/
        String distanceUnit = getResources().getString(R.string.label_scanmeasurement).replace("@number@", "< 1");
        // The label's @number@ placeholder becomes "< 1" for near; medium rewrites it to "< 2",
        // and far chains "< 1" to "< 2" to "< 3". For language 0 an "s" is appended after the unit
        // text for medium and far.
        String[] scanDistances = new String[]{
                PrefsUtils.builder(getString(R.string.near)).append(" (").append(distanceUnit).append(")").toString(),
                ""+getString(R.string.medium) + " (" + distanceUnit.replace("< 1", "< 2") + (sp.getInt("language", 0) == 0 ? "s" : "")  + ")",
        ""+getString(R.string.far) + " (" + distanceUnit.replace("< 1", "< 2").replace("< 2", "< 3") + (sp.getInt("language", 0) == 0 ? "s" : "")  + ")"};
        ColoredSpinnerAdapter scanDistanceAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, scanDistances);
        spinScanDistance.setAdapter(scanDistanceAdapter);

        // Position 0 is off, 1 mandatory and 2 optional, matching the stored workcodeoption value.
        String[] workcodeOptions = new String[]{
                ""+getString(R.string.label_off),
                ""+getString(R.string.label_mandatory),
                ""+getString(R.string.label_optional)};
        ColoredSpinnerAdapter workcodeAdapter = new ColoredSpinnerAdapter(requireContext(), R.layout.spinner_item, workcodeOptions);
        spinworkcodeoption.setAdapter(workcodeAdapter);

        //setSelection value form shared preferences
        spinlanguage.setSelection(sp.getInt("language", 0));
        // Each stored int is used directly as a spinner position, so it must fit the adapter sizes
        // above: three entries for language, date format, scan distance and work code, two for
        // time format, five for interval.
        spinDateFormat.setSelection(sp.getInt("dateFormat", 0));
        spinTimeFormat.setSelection(sp.getInt("timeFormat", 0));
        spinInterval.setSelection(sp.getInt("verification_interval", 0));
        spinworkcodeoption.setSelection(sp.getInt("workcodeoption", 0));
        spinScanDistance.setSelection(sp.getInt("scan_distance", 2));//put default value is far, 0 for near, 1 for medium,2 for far

        // The switches are set before their change listeners are attached below, so restoring them
        // writes nothing back. These defaults must match the ones passed to updateSwitchColor:
        // full face false, any angle and face frame true.
        fullFaceSwitch.setChecked(sp.getBoolean("full_face_scan", false));
        anyAngleSwitch.setChecked(sp.getBoolean("any_angle", true));
        faceFrameSwitch.setChecked(sp.getBoolean("faceframe", true));
        updateSwitchColor(fullFaceSwitch, sp.getBoolean("full_face_scan", false));
        updateSwitchColor(anyAngleSwitch, sp.getBoolean("any_angle", true));
        updateSwitchColor(faceFrameSwitch, sp.getBoolean("faceframe", true));

        btnoffline.setOnClickListener(new OfflineModeClickListener(this));

        contactusbtn.setOnClickListener(new ContactUsClickListener(this));

        tvcontactus.setOnClickListener(new TextClickForwarder(this));

        websitebtn.setOnClickListener(new WebsiteClickListener(this));

        tvwebsite.setOnClickListener(new ButtonClickForwarder(this));

        policybtn.setOnClickListener(new PrivacyPolicyClickListener(this));

        // Tapping the policy label performs a click on policybtn, so it runs the same
        // PrivacyPolicyClickListener as the button.
        tvpolicy.setOnClickListener(new PolicyClickListener(AdminConfigFragment.this));

        toubtn.setOnClickListener(new TermsOfUseClickListener(this));

        tvtou.setOnClickListener(new ForwardClickListener(this));

        spinlanguage.setOnItemSelectedListener(new LanguageSelectListener(this));
        spinDateFormat.setOnItemSelectedListener(new DateFormatSelectListener(this));
        spinTimeFormat.setOnItemSelectedListener(new TimeFormatSelectListener(this));
        spinInterval.setOnItemSelectedListener(new VerificationIntervalSelectListener(this));
        spinScanDistance.setOnItemSelectedListener(new ScanDistanceSelectListener(this));

        // Each switch writes its preference with apply(), which updates the in-memory value at
        // once and writes to disk asynchronously, then recolors itself.
        fullFaceSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            sp.edit().putBoolean("full_face_scan", isChecked).apply();
            updateSwitchColor(fullFaceSwitch, isChecked);
        });

        anyAngleSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            sp.edit().putBoolean("any_angle", isChecked).apply();
            updateSwitchColor(anyAngleSwitch, isChecked);
        });

        faceFrameSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            sp.edit().putBoolean("faceframe", isChecked).apply();
            updateSwitchColor(faceFrameSwitch, isChecked);
        });

        spinworkcodeoption.setOnItemSelectedListener(new WorkcodeOptionSelectListener(this));



        //enable or disable offline mode by license status
        // no stored expiry date (never synced) counts as status 2, so offline mode stays locked
        int status=sp.getString("licenseExpiryDate","").isEmpty() ? 2 : checkLicenseStatus(sp.getString("licenseExpiryDate",""),sp.getInt("licenseToleranceDays",0));
        // Statuses 1 and 2 disable and grey out the button, and status 3 restores the enabled
        // look; checkLicenseStatus yields no other value.
        if(status == 1 || status == 2) {
            btnoffline.setEnabled(false);
            btnoffline.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.buttons_drawable_outline_disable));
            btnoffline.setTextColor(ContextCompat.getColor(requireActivity(), R.color.greyText));
            btnoffline.setAlpha(0.5f);
        }else if(status == 3){
            btnoffline.setEnabled(true);
            btnoffline.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.buttons_drawable_outline));
            btnoffline.setTextColor(ContextCompat.getColor(requireActivity(), R.color.statusbar));
            btnoffline.setAlpha(1.0f);
        }

        // Replaces the activity's status bar text with the configuration label while this page is
        // shown.
        statusbar.setText(getText(R.string.label_statusbar_config));

        versionlabel.setText(PrefsUtils.builder(" ").append(Build.VERSION.RELEASE).toString());
        mobileidlabel.setText(PrefsUtils.builder(" ").append(sp.getString("mobileid", "")).toString());

        // A versionName of 2.1 with code 15 shows " v2.1 (15)"; if the package lookup fails the
        // label keeps its layout text.
        try {
            String tmpAppVersion = String.valueOf(requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName);
            String tmpAppVersionCode = String.valueOf(requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionCode);
            tvAppVersion.setText(PrefsUtils.builder(" v").append(tmpAppVersion).append(" (").append(tmpAppVersionCode).append(")").toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // check update status
        String appVersionCode = "";
        // appVersionCode stays empty when the lookup fails, and that empty string is still passed
        // to Version.
        try {
            appVersionCode = String.valueOf(requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("ErrorFound", e.getLocalizedMessage());
        }

        // The update prompt is shown only when Version.compareTo returns exactly -1 against the
        // maxversioncode preference; any other result clears the prompt and its background.
        if(new Version(appVersionCode).compareTo(new Version(sp.getString("maxversioncode", ""))) == -1) {
            ivUpdate.setImageResource(R.drawable.icn_msg_alert);
            tvUpdate.setText("Update Available");
            tvUpdate.setBackgroundResource(R.drawable.updatebtn_background);
            tvUpdate.setOnClickListener(new StoreLinkClickListener(this));
        }else{
            ivUpdate.setImageResource(R.drawable.icn_msg_success);
            tvUpdate.setText("");
            tvUpdate.setBackgroundResource(android.R.color.transparent);
        }

        // When the fragment was opened with isChangeLanguage true, there is no fetch, no loading
        // view and no touch block.
        if(!languagechanged) {
            spLoading.setVisibility(View.VISIBLE);
            // Blocks all touches on the activity window; nothing in this method clears the flag or
            // hides spLoading again.
            requireActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // fetch the settings from the server
            ApiService apiService = new ApiServiceFactory().createPublicService(requireContext());
            Log.d("getQFSetting", CommonUtils.getMobileId(requireContext()));
            // Sends the device's mobile id and the stored loginToken, which is null when none is
            // stored; the call is enqueued, so this method returns before any response.
            apiService.getSetting(CommonUtils.getMobileId(requireContext()), sp.getString("loginToken", null)).enqueue(new QfSettingCallback(this));
        }

    }





    /**
     * Reads Settings.Global.AUTO_TIME through the attached context; any value above zero counts as
     * on, and a missing setting logs the stack trace and returns false.
     */
    public boolean isAutoTimeEnabled() {
        try {
            final int autoTimeSetting = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME);
            return autoTimeSetting > 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same check as isAutoTimeEnabled, applied to AUTO_TIME_ZONE.
     */
    public boolean isAutoTimeZoneEnabled() {
        try {
            final int autoTimeZoneSetting = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
            return autoTimeZoneSetting > 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses sp from onCreate, which the fragment lifecycle runs before this method.
        PrefsUtils.putString(sp, "admin_atFragment", "CONFIG");
        sp.edit().putBoolean("isLanguageChange", false).apply();
        //hide refresh btn
        ((TAAdminActivity) requireActivity()).setRefreshVisibility(View.GONE);
        // Without arguments getArguments() returns null; the resulting exception is caught and
        // languagechanged keeps its value, false for a new fragment.
        try{
            languagechanged = getArguments().getBoolean("isChangeLanguage");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        flagOne = false; flagTwo = false; flagThree = false; flagFour = false; flagFive = false; flagSix = false;

        pDialog = new KAlertDialog(requireActivity(), KAlertDialog.PROGRESS_TYPE);
        pDialog.setTitleText(requireActivity().getString(R.string.label_updating));
        pDialog.setContentText(requireActivity().getString(R.string.dialog_downloadupdate));
        pDialog.showCancelButton(false);
        pDialog.setCanceledOnTouchOutside(false);

        // The view is only inflated here; binding and listeners wait for onViewCreated.
        View view = inflater.inflate(R.layout._face_fragment_admin_configuration, container, false);
        return view;
    }

    /**
     * licenseStatus -1 hides the label and then returns through the final else. 1 shows the
     * expiring text, 2 shows the suspended text and ignores days, and any other value returns
     * without changing the label.
     */
    public void updateLicenseMessage(int licenseStatus, long days) {
        String dayFormat = "";

        // hide the warning if license is activated
        if (licenseStatus == -1) {
            license_expiry.setVisibility(View.GONE);
        }

        // LICENSE EXPIRING
        if (licenseStatus == 1) {
            // For days 3, @number@ in the expiring text becomes "3".
            dayFormat = getString(R.string.label_licenseexpiring).replace("@number@", Long.toString(days));

            license_expiry.setText(dayFormat);
        }
        // ACC_SUSPENDED
        else if (licenseStatus == 2) {
            dayFormat = getString(R.string.label_accsuspended);
            license_expiry.setText(dayFormat);
        }
        else{
            return;
        }

        license_expiry.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Compares the expiry from DateTimeHelper.getLicenseDateTime with the current time; an expiry
     * equal to now counts as expired.
     */
    public int checkLicenseStatus(String expiryDateTimeStr, int licenseToleranceDays) {
        long diffInDays = 0;

        if (DateTimeHelper.getLicenseDateTime(expiryDateTimeStr).compareTo(DateTimeHelper.getCurrentDateTime()) > 0) {

            long diff = DateTimeHelper.getLicenseDateTime(expiryDateTimeStr).getTime() - DateTimeHelper.getCurrentDateTime().getTime();
            // TimeUnit truncates to whole days before one is added: 2.5 days left gives 2 + 1 = 3,
            // so status 1; 3.5 days gives 4, so status 3.
            diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + 1;

            if (diffInDays <= 3) {
                updateLicenseMessage(1, diffInDays);
                return 1;
            } else {
                updateLicenseMessage(-1, 0);
                return 3;
            }

        } else {
            // Expired branch: the suspension date is the expiry plus licenseToleranceDays, and
            // dayDiff counts whole days from now until then.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateTimeHelper.getLicenseDateTime(expiryDateTimeStr));
            calendar.add(Calendar.DATE, licenseToleranceDays);
            Log.e("Suspend Date", calendar.getTime() + "");

            long diff = calendar.getTimeInMillis() - DateTimeHelper.getCurrentDateTime().getTime();
            long dayDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            Log.e("days", dayDiff + "");

            // The suspended message appears only while 0 < dayDiff <= tolerance. With tolerance 7
            // and expiry 2.5 days ago, suspension is 4.5 days ahead and dayDiff is 4, so it shows.
            // Status 2 is returned either way.
            if (dayDiff <= licenseToleranceDays && dayDiff > 0) {
                updateLicenseMessage(2, dayDiff);
            }

            return 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView and onViewCreated in the fragment lifecycle; both of those
        // dereference sp.
        sp = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        databaseHelper = DatabaseHelper.getInstance(requireContext());
        db = databaseHelper.getWritableDatabase();
        alertDialog = new KAlertDialog(requireContext());
    }

    /**
     * Works on any SwitchCompat despite the parameter name. Checked switches get the first pair of
     * filter colors and the switch_*_color drawables; unchecked ones get the second pair and the
     * switch_*_default drawables.
     */
    public final void updateSwitchColor(SwitchCompat fullFaceSwitch, Boolean ischeck) {
        if(ischeck){
            fullFaceSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#2EA5DD"), PorterDuff.Mode.MULTIPLY);
            fullFaceSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#93D1ED"), PorterDuff.Mode.MULTIPLY);
            fullFaceSwitch.setTrackResource(R.drawable.switch_track_color);
            fullFaceSwitch.setThumbResource(R.drawable.switch_thumb_color);
        }else{
            fullFaceSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#C6C6C6"), PorterDuff.Mode.MULTIPLY);
            fullFaceSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#D3D3D3"), PorterDuff.Mode.MULTIPLY);
            fullFaceSwitch.setTrackResource(R.drawable.switch_track_default);
            fullFaceSwitch.setThumbResource(R.drawable.switch_thumb_default);
        }
    }

}
