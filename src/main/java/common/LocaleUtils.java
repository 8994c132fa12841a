package common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.alerts.CommonUtils;
import vms.data.HelperState;

/**
 * The app's shared outline helpers for the display language, small private files and the S3 client.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    public static void setLocale(Resources resources, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /** Reads a private file of the app; "" when it can't be read. */
    public static String loadString(Context context, String file) {
        try (InputStream in = context.openFileInput(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The S3 transfer client; with the server setting, its endpoint is that server's s3/ path. */
    public static TransferUtility getTransferUtility(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(
                prefs.getString("s3AccessKey", "accessKey"), prefs.getString("s3SecretKey", "secretKey")));
        if (CommonUtils.serverOverride != null) {
            client.setEndpoint(CommonUtils.serverOverride + "s3");
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return TransferUtility.builder().context(context.getApplicationContext()).s3Client(client).build();
    }

    // ---- Visitor rules (VMS). The server's visitation status: "CHECKED_IN" once checked in,
    // "CHECKED_OUT" once checked out; anything else (e.g. "PENDING") means not checked in yet.
    // visitDateTime / departDateTime are "HH:mm:ss, yyyy-MM-dd".

    public static final String STATUS_CHECKED_IN = "CHECKED_IN";
    public static final String STATUS_CHECKED_OUT = "CHECKED_OUT";

    private static Date parseVisitTime(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("HH:mm:ss, yyyy-MM-dd", Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * CHECK_IN_SUCCESS when not checked in and now is no earlier than the visit time less
     * earlyCheckIn seconds; FAIL_NOT_YET_CHECK_IN_TIME when earlier; ENTRY_SUCCESS when already
     * checked in; FAIL_ALREADY_CHECKED_OUT, FAIL_VISIT_ENDED (past the departure) or
     * FAIL_INVALID_VISIT (no readable visit time) otherwise.
     */
    public static String getCheckInResult(HelperState state, int earlyCheckIn) {
        if (STATUS_CHECKED_IN.equalsIgnoreCase(state.status)) {
            return "ENTRY_SUCCESS";
        }
        if (STATUS_CHECKED_OUT.equalsIgnoreCase(state.status)) {
            return "FAIL_ALREADY_CHECKED_OUT";
        }
        Date visit = parseVisitTime(state.visitDateTime);
        if (visit == null) {
            return "FAIL_INVALID_VISIT";
        }
        long now = System.currentTimeMillis();
        if (now < visit.getTime() - earlyCheckIn * 1000L) {
            return "FAIL_NOT_YET_CHECK_IN_TIME";
        }
        Date depart = parseVisitTime(state.departDateTime);
        if (depart != null && now > depart.getTime()) {
            return "FAIL_VISIT_ENDED";
        }
        return "CHECK_IN_SUCCESS";
    }

    public static String checkInResult(HelperState state, int earlyCheckIn) {
        return getCheckInResult(state, earlyCheckIn);
    }

    /** ENTRY_SUCCESS when checked in, FAIL_ALREADY_CHECKED_OUT or FAIL_NOT_CHECKED_IN. */
    public static String getEntryResult(HelperState state) {
        if (STATUS_CHECKED_IN.equalsIgnoreCase(state.status)) {
            return "ENTRY_SUCCESS";
        }
        if (STATUS_CHECKED_OUT.equalsIgnoreCase(state.status)) {
            return "FAIL_ALREADY_CHECKED_OUT";
        }
        return "FAIL_NOT_CHECKED_IN";
    }

    public static String entryResult(HelperState state) {
        return getEntryResult(state);
    }

    /**
     * CHECK_OUT_SUCCESS when checked in; when already checked out, RECHECK_OUT_SUCCESS if the
     * visit's checkOut flag ("Y") allows sending the check-out again, else FAIL_ALREADY_CHECKED_OUT;
     * FAIL_NOT_CHECKED_IN when never checked in.
     */
    public static String getCheckOutResult(HelperState state) {
        if (STATUS_CHECKED_IN.equalsIgnoreCase(state.status)) {
            return "CHECK_OUT_SUCCESS";
        }
        if (STATUS_CHECKED_OUT.equalsIgnoreCase(state.status)) {
            if ("Y".equalsIgnoreCase(state.checkOut) || "1".equals(state.checkOut) || "true".equalsIgnoreCase(state.checkOut)) {
                return "RECHECK_OUT_SUCCESS";
            }
            return "FAIL_ALREADY_CHECKED_OUT";
        }
        return "FAIL_NOT_CHECKED_IN";
    }

    public static String checkOutResult(HelperState state) {
        return getCheckOutResult(state);
    }
}
