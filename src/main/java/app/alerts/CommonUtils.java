/*
 * Static helpers for the alert screens: device state checks (network, battery, Bluetooth and GPS,
 * permissions), a numeric device ID, date and time formatting, MD5 hex strings, one-button
 * dialogs, service URL building, and settings kept in small text files. Several methods share
 * static state. getMobileId and displayDateTime load the preferences that isLiveServerEnabled and
 * formatDateStyle later read. apiBaseUrl loads the server setting that base and fileUrl then
 * apply. syncSchemeSetting can replace the scheme that base puts on every URL. Calling these
 * loaders first changes which hosts and formats later calls produce.
 */
package app.alerts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.qfmaster.R;

import common.PrefsUtils;

import androidx.core.content.ContextCompat;

import okhttp3.HttpUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/*** 

Common Utilities

**/  

public class CommonUtils {

    /**
     * Null until getMobileId or displayDateTime assigns it; until then isLiveServerEnabled returns
     * true and formatDateStyle falls back to "en".
     */
    public static SharedPreferences preferences;
    public static Calendar calendar;
    /**
     * Used by base only when serverOverride is null; syncSchemeSetting may replace it with
     * whatever text is stored in its file.
     */
    public static String scheme = "https";
    /**
     * Shared by displayDateTime and formatDateStyle, so each call overwrites the format, pattern
     * and result left by the other.
     */
    public static SimpleDateFormat dateFormat;
    public static String formattedDate, datePattern, timePattern;
    public static boolean faceAlgoReady, enabledFlag;
    /** Server setting (e.g. "http://127.0.0.1:8080/"); null keeps the code's own hosts. */
    public static String serverOverride;

    /**
     * In-memory defaults that the sync methods write to their files on first use, and that the
     * files' contents replace afterwards.
     */
    public static boolean returnHomeEnabled = false;
    public static boolean motionDetectEnabled = true;
    public static String unlockTimer = "1E";

    /**
     * Run by the one-button dialogs after they dismiss themselves, whether the user tapped OK or
     * the five-second auto-click fired.
     */
    public interface Callback {
        void onConfirm();
    }

    /**
     * On API 26 and above, plays a one-shot effect at the default amplitude; older releases use
     * the plain duration call. A device with no vibrator service does nothing.
     */
    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(milliseconds);
            }
        }
    }

    /**
     * getActiveNetwork needs API 23. The result is true only when the active network reports the
     * VALIDATED capability; a null network, missing capabilities or any exception all give false.
     */
    @TargetApi(23)
    public static boolean isNetworkValidated(Context context) {
        boolean validated = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                boolean hasValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                if (hasValidated) {
                    validated = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validated;
    }

    /**
     * Reads the last battery broadcast and sets the icon and percentage text for the charging,
     * discharging and full states. Any other status leaves both views as they were.
     */
    public static void updateBatteryStatus(Context context, TextView batteryTV, ImageView imageView) {
        // With a null receiver, registerReceiver registers nothing and only returns the sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent iBattery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryStatus = iBattery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch (batteryStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                int batteryLevel = iBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // A default scale of 1 avoids dividing by zero. The percentage is truncated: level
                // 45 on scale 100 gives 45.
                int scale = iBattery.getIntExtra(BatteryManager.EXTRA_SCALE, 1);

                //Battery percentage
                int batteryPct = (int) ((batteryLevel / (float)scale) * 100);

                //Update battery icon
                if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                    imageView.setImageResource(R.drawable.icn_battery_charging);
                } else if (batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) { //Change battery icon based on battery pct
                    // While discharging, the icon bands are: 100 and above uses the full icon;
                    // 60–99 uses the 90 icon; 25–59 uses the 50 icon; below 25 uses the 25 icon.
                    // For example, 45% shows the 50 icon.
                    if (batteryPct >= 100) {
                        imageView.setImageResource(R.drawable.icn_battery_100);
                    } else if (batteryPct < 60) {
                        if (batteryPct < 25) {
                            imageView.setImageResource(R.drawable.icn_battery_25);
                        } else {
                            imageView.setImageResource(R.drawable.icn_battery_50);
                        }
                    } else {
                        imageView.setImageResource(R.drawable.icn_battery_90);
                    }
                }

                //Update battery percentage
                batteryTV.setText(batteryPct + "%");
                break;
            // A full battery shows a fixed "100%" and the full icon, without reading the level.
            case BatteryManager.BATTERY_STATUS_FULL:
                //Update battery icon
                batteryTV.setText("100%");
                imageView.setImageResource(R.drawable.icn_battery_100);
                break;
        }
    }

    /**
     * Builds a 10-digit-long numeric ID from the device's ANDROID_ID, unless a non-empty
     * "customMobileID" preference is stored, which always wins. As a side effect this loads the
     * shared preferences that isLiveServerEnabled reads.
     */
    public static String getMobileId(Context context) {
        preferences = context.getSharedPreferences("system_preference", Context.MODE_PRIVATE);

        String android_id;
        android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only the digits are kept. Parsing them as a long then drops any leading zeros, so the
        // length checks use the parsed value.
        android_id = android_id.replaceAll("[^\\d]", ""); //Remove all non-numeric
        int iMaxLength = 10;
        int iMinLength = 10;
        String mobileID = "";
        String strLeadingZeroes = ""; 
        String str = "";
        // When more than 10 digits remain, the first 10 are the ID.
        if (android_id.length() > iMaxLength && String.valueOf(Long.parseLong(android_id)).length() > iMaxLength) {
            mobileID = String.valueOf(Long.parseLong(android_id)).substring(0,iMaxLength);
        }
        else {
            str = String.valueOf(Long.parseLong(android_id));
            // For a shorter value, builds the digit sequence 1, 2, 3… with one digit per missing
            // place. Eight digits give "12", and that string is passed to PrefsUtils.padLeft with
            // the value.
            for (int i = 0;i < iMinLength - str.length();i++) {
                strLeadingZeroes += String.valueOf(i + 1);
            }
            str = PrefsUtils.padLeft(str,strLeadingZeroes);	
            mobileID = str;
        }

        //Check if need to use custom mobile ID instead
        if (!preferences.getString("customMobileID","").equalsIgnoreCase("")) {
            // Any non-empty custom ID replaces the computed one unchanged, so it need not be
            // numeric or 10 long.
            mobileID = preferences.getString("customMobileID","");
        }
        return mobileID;
    }

    /**
     * dateStyle 0–2 and timeStyle 0–1 choose the patterns, which are joined with ", ". For
     * example, 0 and 1 give "MMM dd, yyyy, HH:mm". The month names follow the "languagecode"
     * preference.
     */
    public static void displayDateTime(TextView txt_datetime, Context context, int dateStyle, int timeStyle) {
        preferences = context.getSharedPreferences("system_preference", Context.MODE_PRIVATE);

        calendar = Calendar.getInstance();

        // An out-of-range style matches no case and keeps the pattern left by the previous call to
        // this method or to formatDateStyle.
        switch (dateStyle) {
            case 0: //MMM dd, yyyy
                datePattern = "MMM dd, yyyy";
                break;
            case 1: //dd MMM, yyyy
                datePattern = "dd MMM, yyyy";
                break;
            case 2: //yyyy, MMM dd
                datePattern = "yyyy, MMM dd";
                break;
        }

        switch (timeStyle) {
            case 0: //h:mm a
                timePattern = "h:mm a";
                break;
            case 1: //HH:mm
                timePattern = "HH:mm";
                break;
        }

        Locale locale = new Locale(preferences.getString("languagecode","en"));
        dateFormat = new SimpleDateFormat(datePattern + ", " + timePattern, locale);

        formattedDate = dateFormat.format(calendar.getTime());

        txt_datetime.setText(formattedDate);

    }

    /**
     * Numbering here runs 1–3, not 0–2 as in displayDateTime. For example, type 1 is "MMM dd,
     * yyyy", the same as style 0 there. Other values keep the last datePattern.
     */
    public static String formatDateStyle(int type) {
        String toformat = "";
        calendar = Calendar.getInstance();

        switch (type) {
            case 1: //MMM dd, yyyy
                toformat = "MMM dd, yyyy";
                datePattern = toformat;
                break;
            case 2: //dd MMM, yyyy
                toformat = "dd MMM, yyyy";
                datePattern = toformat;
                break;
            case 3: //yyyy, MMM dd
                toformat = "yyyy, MMM dd";
                datePattern = toformat;
                break;
        }

        // Preferences may still be null if neither getMobileId nor displayDateTime has run;
        // English is used then.
        Locale locale = new Locale(preferences == null ? "en" : preferences.getString("languagecode","en"));
        dateFormat = new SimpleDateFormat(datePattern, locale);

        return dateFormat.format(calendar.getTime());
    }

    /**
     * Starts from the full server setting when one is set, keeping its scheme, host, port and path
     * and ignoring the host argument. Otherwise it uses the scheme field and the given host. Each
     * segment is then appended in order.
     */
    private static HttpUrl.Builder base(String host, String... segs) {
        HttpUrl.Builder url = serverOverride != null ? HttpUrl.get(serverOverride).newBuilder()
                : new HttpUrl.Builder().scheme(scheme).host(host);
        for (String seg : segs) {
            url.addPathSegment(seg);
        }
        return url;
    }

    /** Base URL of the Retrofit API (ends with "/"). */
    public static String apiBaseUrl(Context context) {
        // Loads the "serverUrl" preference only while no setting is held. Once it is non-null,
        // later preference changes are not read here.
        if (serverOverride == null) {
            serverOverride = context.getSharedPreferences("system_preference", Context.MODE_PRIVATE).getString("serverUrl", null);
        }
        if (serverOverride != null) {
            // Resolved as a relative reference: a setting ending in "/x/" gives ".../x/api/",
            // while one ending in "/x" replaces that last segment, giving ".../api/". A malformed
            // setting makes HttpUrl.get throw.
            return HttpUrl.get(serverOverride).resolve("api/").toString();
        }
        // The final empty segment makes the built URL end with "/", as the base URL requires.
        return base("www.attendance.example", "webService", "api", "").build().toString();
    }

    /** A fixed file URL (version files, APK, photos) with scheme, host and port of the server setting when set. */
    public static String fileUrl(String defaultUrl) {
        // A defaultUrl that cannot be parsed is returned unchanged, as it is when no server
        // setting is held.
        HttpUrl url = HttpUrl.parse(defaultUrl);
        if (serverOverride == null || url == null) {
            return defaultUrl;
        }
        HttpUrl server = HttpUrl.get(serverOverride);
        // Only scheme, host and port come from the setting; the path and query of defaultUrl are
        // kept. For example, a file at /v/app.apk with a setting of http on port 8080 becomes an
        // http URL on that host and port with the same /v/app.apk path.
        return url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build().toString();
    }

    /**
     * The host is picked by isLiveServerEnabled, so it depends on whether the preferences have
     * been loaded and whether a custom ID is set.
     */
    public static HttpUrl.Builder createServiceUrl() {
        return base(isLiveServerEnabled() ? "app2.community.example" : "test.community.example", "webService", "qrmaster_webservice.php");
    }

    /**
     * This method and the three after it all return a new builder from createServiceUrl.
     */
    public static HttpUrl.Builder newUrlBuilder() {
        return createServiceUrl();
    }

    public static HttpUrl.Builder createServiceUrlBuilder() {
        return createServiceUrl();
    }

    public static HttpUrl.Builder createCloudServiceUrl() {
        return createServiceUrl();
    }

    public static HttpUrl.Builder createWelleniaServiceUrl() {
        return createServiceUrl();
    }

    public static HttpUrl.Builder createAppServiceUrl() {
        return base("www.attendance.example", "webService", "qfmaster_webservice.php");
    }

    public static HttpUrl.Builder createVmsServiceUrl() {
        return base("app2.visitor.example", "webService", "vms_webservice.php");
    }

    public static HttpUrl.Builder createUrl() {
        return createVmsServiceUrl();
    }

    /**
     * Lowercase hex of the MD5 of the string's bytes in the platform default charset. It gives ""
     * if MD5 is unavailable, where md5Hex gives null.
     */
    public static String md5HexString(String message) {
        String digest = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(message.getBytes());
            byte[] hash = digester.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aHash : hash) {
                // toHexString drops leading zeros, so 0x0a comes back as "a" and is padded to
                // "0a"; every byte yields exactly two characters.
                String hex = Integer.toHexString(0xff & aHash);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            digest = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * A null context or null array, and an empty list, all give true. Otherwise the result is
     * false as soon as any permission is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether one of these permissions is denied but can still be asked for (not denied for good). */
    public static boolean canAskAgain(final Activity activity, final String[] permissions) {
        // True as soon as any permission has a rationale to show. False when none do, which
        // includes an empty array.
        for (final String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) return true;
        }
        return false;
    }

    /**
     * An empty result array counts as all granted.
     */
    public static boolean allGranted(final int[] grantResults) {
        for(final int result : grantResults) {
            if(result == PackageManager.PERMISSION_DENIED) return false;
        }
        return true;
    }

    /**
     * True only when an active network exists and is connected and available; a null context or
     * missing service gives false.
     */
    public static boolean isNetworkAvailable(final Context context) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()
                        && activeNetwork.isConnectedOrConnecting() && activeNetwork.isAvailable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shared by every caller, so taps on different buttons count against the same timestamp.
     */
    public static long lastClickTime = 0;

    public static boolean isRapidClick() {
        return isRapidClick(1000);
    }

    /**
     * The timestamp is updated even when the call is judged rapid, so a steady burst stays rapid.
     * For example, with a 1000 ms window, calls at 0, 800 and 1600 ms give false, true, true; the
     * first is false because lastClickTime starts at 0.
     */
    public static boolean isRapidClick(long windowMs) {
        long now = System.currentTimeMillis();
        long dif = now - lastClickTime;
        lastClickTime = now;
        return (dif < windowMs);
    }

    /**
     * Shows a one-button dialog with a title and message. OK dismisses it first and then runs the
     * callback, if one is given.
     */
    public static void showResultDialog(Context context, final Callback callback, String title, String desc) {
        final Dialog dialog = new Dialog(context);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        // The transparent background is inset by 40 px on every side, which keeps a margin around
        // the dialog content.
        InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 40);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(insetDrawable);
        }
        // The message and button are looked up on the dialog only after inflateView returns,
        // because they come from the same layout.
        TextView dialogTitle = (TextView) PrefsUtils.inflateView(dialog, R.layout.common_face_enrolment_one_button, false, R.id.tv_dialog_title);
        TextView dialogMessage = dialog.findViewById(R.id.tv_dialog_message);
        Button confirmButton = dialog.findViewById(R.id.dialog_button);
        dialogTitle.setText(title);
        dialogMessage.setText(desc);
        confirmButton.setText(context.getString(android.R.string.ok));
        confirmButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) {
                callback.onConfirm();
            }
        });
        dialog.show();
    }

    /**
     * Shows an icon and an HTML message. The OK tap is simulated after 5000 ms even if the user
     * has already closed the dialog, and that only dismisses it again.
     */
    public static void showIconDialog(Context context, String desc, int iconId) {
        final Dialog dialog = new Dialog(context);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ImageView dialogIcon = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView dialogMessage = dialog.findViewById(R.id.tv_dialog_message);
        Button confirmButton = dialog.findViewById(R.id.dialog_button);
        dialogIcon.setImageDrawable(context.getDrawable(iconId));
        // desc is interpreted as HTML, so tags in it become formatting rather than literal text.
        dialogMessage.setText(Html.fromHtml(desc));
        confirmButton.setText(context.getString(android.R.string.ok));
        confirmButton.setOnClickListener(new OkDismissListener(dialog));
        dialog.show();

        //Auto dismiss after 5 second.
        final Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                confirmButton.performClick();
            }
        }, 5000);
    }

    /**
     * Fixed success dialog with the approve icon; OK only dismisses it.
     */
    public static void showUpdateSuccessDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ImageView dialogIcon = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView dialogMessage = dialog.findViewById(R.id.tv_dialog_message);
        Button confirmButton = dialog.findViewById(R.id.dialog_button);
        dialogIcon.setImageDrawable(context.getDrawable(R.drawable.icn_approve));
        dialogMessage.setText(context.getString(R.string.desc_updatesuccess));
        confirmButton.setText(context.getString(android.R.string.ok));
        confirmButton.setOnClickListener(new OkDismissListener(dialog));
        dialog.show();
    }

    /**
     * Fixed dialog for having no connection; OK only dismisses it.
     */
    public static void showNotOnlineDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ImageView dialogIcon = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView dialogMessage = dialog.findViewById(R.id.tv_dialog_message);
        Button confirmButton = dialog.findViewById(R.id.dialog_button);
        dialogIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1));
        dialogMessage.setText(context.getString(R.string.desc_toast_notOnline));
        confirmButton.setText(context.getString(android.R.string.ok));
        confirmButton.setOnClickListener(new OkDismissListener(dialog));
        dialog.show();
    }

    /**
     * Fixed dialog for an incorrect code; OK only dismisses it.
     */
    public static void showIncorrectCodeDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ImageView dialogIcon = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView dialogMessage = dialog.findViewById(R.id.tv_dialog_message);
        Button confirmButton = dialog.findViewById(R.id.dialog_button);
        dialogIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1));
        dialogMessage.setText(context.getString(R.string.desc_incorrectcode));
        confirmButton.setText(context.getString(android.R.string.ok));
        confirmButton.setOnClickListener(new OkDismissListener(dialog));
        dialog.show();
    }

    /**
     * The input must match "HH:mm:ss". For example, "14:05:00" with "h:mm a" in an English locale
     * gives "2:05 PM". A parse failure returns null.
     */
    public static String convertTimeFormat(String input, String format, Locale locale) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", locale);
        SimpleDateFormat outputFormat = new SimpleDateFormat(format, locale);
        String output = null;
        try {
            Date formattedTime = inputFormat.parse(input);
            output = outputFormat.format(formattedTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Uses the window token of the given view, so that view must be attached to a window for the
     * keyboard to close.
     */
    public static void hideKeyboard(Activity activity, View windowTokenProvider) {
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(windowTokenProvider.getWindowToken(), 0);
    }

    /**
     * Same digest as md5HexString. Setting bit 0x100 forces three hex digits before the first is
     * cut off: 0x0a becomes "10a" and then "0a".
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] byteData = messageDigest.digest(message.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte byteDatum : byteData) {
                sb.append(Integer.toHexString(byteDatum & 0xFF | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d("CommonUtils", "MD5 Error:" + e);
        }
        return null;
    }

    /**
     * Always true when preferences are unloaded or no custom ID is set. Only a custom ID lets the
     * "customIsLiveServer" flag, default false, pick the other host.
     */
    public static boolean isLiveServerEnabled() {
        if (preferences == null) return true;
        if (!preferences.getString("customMobileID","").equalsIgnoreCase("")) {
            return preferences.getBoolean("customIsLiveServer",false);
        }
        return true;
    }

    /**
     * Follows the same live-server choice, so the same preference rules apply.
     */
    public static boolean useFilesBucket() {
        return isLiveServerEnabled();
    }

    /**
     * True only when Bluetooth is switched on and the GPS provider is enabled. A missing service
     * or any exception gives false.
     */
    public static boolean isBluetoothAndGpsEnabled(Context context) {
        try {
            //Check for Bluetooth Connection
            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager != null ? btManager.getAdapter() : null;
            boolean btEnabled = btAdapter != null && btAdapter.isEnabled();
            if (!btEnabled)
                return false;

            //Check for Location Service
            boolean locationEnabledgps = false;
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null)
                locationEnabledgps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            return locationEnabledgps;
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Fixed dialog asking for Bluetooth and GPS to be turned on; OK only dismisses it.
     */
    public static void showBluetoothGpsDialog(Context context) {
        final Dialog dialog = new Dialog(context);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ImageView dialogIcon = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView dialogMessage = dialog.findViewById(R.id.tv_dialog_message);
        Button confirmButton = dialog.findViewById(R.id.dialog_button);
        dialogIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1));
        dialogMessage.setText(context.getString(R.string.dialog_bluetooth_gps_is_not_turned_on));
        confirmButton.setText(context.getString(android.R.string.ok));
        confirmButton.setOnClickListener(new CloseDialogListener(dialog));
        dialog.show();
    }

    /**
     * Keeps returnHomeEnabled and its file in step. If the file is missing, the current value is
     * written to it. If it exists, the file wins: a case-insensitive mismatch loads the file's
     * value into the field and rewrites the file. Errors are only logged.
     */
    public static void syncReturnHomeSetting() {
        File sd = new File(PrefsUtils.buildPath(new StringBuilder(), "/QFMasterApp"));
        File listfile = new File(sd,"qfmasterapp_returnHome.txt");
        if (!listfile.exists()) {
            // mkdir creates only the last directory level and ignores its result; a failed write
            // is then caught and logged.
            sd.mkdir();
            try {
                FileWriter fw = new FileWriter(listfile);
                fw.append(String.valueOf(returnHomeEnabled));
                fw.flush();
                fw.close();
            } catch (Exception e) {
                Log.d("commonutils","error: " + e.getMessage());
            }
        } else {
            //Read from file
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(listfile));
                String line;
                // Lines are joined without separators, so a value split across lines is read as
                // one string.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                if (!text.toString().equalsIgnoreCase(String.valueOf(returnHomeEnabled))) {
                    // Any text other than "true" (ignoring case) parses as false. For example,
                    // "yes" becomes false and the file is rewritten as "false", while "TRUE"
                    // matches and nothing changes.
                    returnHomeEnabled = Boolean.parseBoolean(text.toString());
                    //Update file
                    FileWriter fw = new FileWriter(listfile);
                    // new FileWriter truncates the file, so only the normalized value remains.
                    fw.append(String.valueOf(returnHomeEnabled));
                    fw.flush();
                    fw.close();
                }
            } catch (Exception e) {
                Log.d("commonutils","error: " + e.getMessage());
            }
        }
    }

    /**
     * Same file-wins sync as syncReturnHomeSetting, applied to motionDetectEnabled and its own
     * file.
     */
    public static void syncMotionDetectSetting() {
        File sd = new File(PrefsUtils.buildPath(new StringBuilder(), "/QFMasterApp"));
        File listfile = new File(sd,"qfmasterapp_motiondetect.txt");
        if (!listfile.exists()) {
            sd.mkdir();
            try {
                FileWriter fw = new FileWriter(listfile);
                fw.append(String.valueOf(motionDetectEnabled));
                fw.flush();
                fw.close();
            } catch (Exception e) {
                Log.d("commonutils","error: " + e.getMessage());
            }
        } else {
            //Read from file
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(listfile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                if (!text.toString().equalsIgnoreCase(String.valueOf(motionDetectEnabled))) {
                    motionDetectEnabled = Boolean.parseBoolean(text.toString());

                    //Update file
                    FileWriter fw = new FileWriter(listfile);
                    fw.append(String.valueOf(motionDetectEnabled));
                    fw.flush();
                    fw.close();
                }
            } catch (Exception e) {
                Log.d("commonutils","error: " + e.getMessage());
            }
        }
    }

    /**
     * Same file-wins sync for scheme. A changed value here alters the scheme base uses for every
     * service URL when no server setting is held.
     */
    public static void syncSchemeSetting() {
        File sd = new File(PrefsUtils.buildPath(new StringBuilder(), "/QFMasterApp"));
        File schemeFile = new File(sd,"qfmasterapp_scheme.txt");
        if (!schemeFile.exists()) {
            sd.mkdir();
            try {
                FileWriter fw = new FileWriter(schemeFile);
                fw.append(scheme);
                fw.flush();
                fw.close();
            } catch (Exception e) {
                Log.d("commonutils","error: " + e.getMessage());
            }
        } else {
            //Read from file
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(schemeFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                if (!text.toString().equalsIgnoreCase(scheme)) {
                    // The file text is taken as it is, without checking it against any known
                    // scheme.
                    scheme = text.toString();
                    //Update file
                    FileWriter fw = new FileWriter(schemeFile);
                    fw.append(scheme);
                    fw.flush();
                    fw.close();
                }
            } catch (Exception e) {
                Log.d("commonutils","error: " + e.getMessage());
            }
        }
    }

    /**
     * Same file-wins sync for unlockTimer, which is stored and compared as plain text.
     */
    public static void syncUnlockTimerSetting() {
        File sd = new File(PrefsUtils.buildPath(new StringBuilder(), "/QFMasterApp"));
        File listfile = new File(sd,"qfmasterapp_unlocktimer.txt");
        if (!listfile.exists()) {
            sd.mkdir();
            try {
                FileWriter fw = new FileWriter(listfile);
                fw.append(unlockTimer);
                fw.flush();
                fw.close();
            } catch (Exception e) {
                Log.d("commonutils","error: " + e.getMessage());
            }
        } else {
            //Read from file
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(listfile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                if (!text.toString().equalsIgnoreCase(unlockTimer)) {
                    unlockTimer = text.toString();

                    //Update file
                    FileWriter fw = new FileWriter(listfile);
                    fw.append(unlockTimer);
                    fw.flush();
                    fw.close();
                }
            } catch (Exception e) {
                Log.d("commonutils","error: " + e.getMessage());
            }
        }
    }

    /**
     * Like showIconDialog, but runs the callback after dismissal and takes the icon as a resource
     * ID.
     */
    public static void showAlertDialog(Context c, final Callback callback, String desc, int iconId) {
        final Dialog dialog = new Dialog(c);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ImageView dialogIcon = (ImageView) PrefsUtils.inflateView(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon);
        TextView dialogMessage = dialog.findViewById(R.id.tv_dialog_message);
        Button confirmButton = dialog.findViewById(R.id.dialog_button);
        dialogIcon.setImageResource(iconId);
        dialogMessage.setText(Html.fromHtml(desc));
        confirmButton.setText(c.getString(android.R.string.ok));
        confirmButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) {
                callback.onConfirm();
            }
        });
        dialog.show();

        //Auto dismiss after 5 second.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The isShowing check stops the auto-click after a manual tap, so the callback
                // runs only once.
                if (dialog.isShowing()) {
                    confirmButton.performClick();
                }
            }
        }, 5000);
    }
}
