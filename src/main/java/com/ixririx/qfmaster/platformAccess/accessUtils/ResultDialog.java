/*
 * Runs one access check at a time for the shared instance from getInstance, whose first call also
 * creates the static main-thread handler that every popup, photo load and close is posted to.
 * showResult records the flow's mode, user and mask status and loads preferences and database
 * through init. It then takes one of three paths: an invalid-code popup, a local decision by
 * hasAccess when offline, or an encrypted permission request whose answer goes to
 * PermissionCallback. handleAccessResult shows the popup and then builds the transaction from the
 * same per-flow fields. scheduleDismiss is what finally clears isProcessing and showing.
 */
package com.ixririx.qfmaster.platformAccess.accessUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.AccessTime;
import com.ixririx.qfmaster.utils.object.AntiPassbackData;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.kinda.alert.KAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.alerts.AppConfig;
import app.alerts.CommonUtils;
import app.api.PayloadEncryptor;
import app.ble.BleGateOpener;
import app.ble.SmartLockOpener;
import app.dialog.DialogShowTask;
import app.dialog.DoorAccessTask;
import app.dialog.PermissionCallback;
import app.dialog.PostTransactionCallback;
import app.dialog.UserPhotoLoader;

/**
 * Result popup of the door-access platform (one instance). A recognised user (face or QR) is sent
 * to the server's permission check; a grant opens the door, and the result is shown, sounded and
 * posted as a transaction (queued under "localTransaction" when it cannot be sent). The showing
 * flag is also the one global "result shown" flag the other platforms' scanners use.
 */
public class ResultDialog {

    /** Verify modes of show(): 1 QR code, 2 face, 4 unknown QR code. */
    public static final int MODE_QR = 1;
    public static final int MODE_FACE = 2;
    public static final int MODE_INVALID_QR = 4;

    /** True from the permission request until its result popup closes. */
    public static boolean isProcessing = false;
    /**
     * Main-looper handler, created only by the first getInstance call. showPopup and
     * scheduleDismiss post to it, so getInstance must have run before any result is shown.
     */
    public static Handler handler;

    private static ResultDialog instance;

    /** True while a result (or an error in its place) is on screen; scanners pause meanwhile. */
    public boolean showing = false;

    /**
     * Dismissed by the scheduled close when non-null; showPopup only posts DialogShowTask with
     * this instance and does not assign the field itself.
     */
    public AlertDialog alertDialog;
    public KAlertDialog progressDialog;
    public boolean awaitingResponse = false;
    /**
     * "1" for a grant and "0" for a denial on the offline path, empty until decided.
     * postTransaction sends it as Status, and showResult resets it for each flow.
     */
    public String permissionResult = "";
    /**
     * Cleared for each flow; when present it supplies the minutes in the anti-passback text and
     * the anti-passback fields of the transaction.
     */
    public AntiPassbackData antiPassbackData;

    public SharedPreferences preferences;
    public DatabaseHelper databaseHelper;
    public SQLiteDatabase database;
    public BleGateOpener bleGateOpener;
    public SmartLockOpener smartLock;
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Each online post is inserted at index pendingCount, the counter is then raised, and
     * pendingData is rebuilt from the whole list.
     */
    public ArrayList<PostTransaction> pendingTransactions = new ArrayList<>();
    public int pendingCount = 0;
    public JsonArray pendingData = new JsonArray();

    public ImageView userPhotoView;
    /** True once the result popup of the current flow is shown. */
    public boolean popupShown;
    /**
     * Per-flow values stored by showResult and read again by postTransaction, which runs after the
     * decision is known.
     */
    public int verifyMode;
    public int uid;
    public int maskStatus;

    public static ResultDialog getInstance() {
        if (instance == null) {
            instance = new ResultDialog();
            handler = new Handler(Looper.getMainLooper());
        }
        return instance;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public void show(Activity activity, Context context, int verifyMode, int uid, int maskStatus) {
        showResult(activity, context, verifyMode, uid, maskStatus);
    }

    /**
     * Starts the result flow for a recognised user (mode 1 QR, 2 face) or shows the invalid-code
     * popup (mode 4). Online, the server decides through checkPermission; offline, the local
     * access times decide when the door allows offline access, otherwise access is denied.
     */
    public void showResult(Activity activity, Context context, int verifyMode, int uid, int maskStatus) {
        // A result arriving while a flow is open is dropped, not queued. A second face seen before
        // the popup closes does nothing until scheduleDismiss or the progress dialog's dismissal
        // clears the flag.
        if (isProcessing) {
            return;
        }
        isProcessing = true;
        showing = true;
        // init must come first because the name lookup, hasAccess and showPopup all use the
        // preferences and database it sets.
        init(activity, context);
        this.verifyMode = verifyMode;
        this.uid = uid;
        this.maskStatus = maskStatus;
        // Reset so that a decision or anti-passback data from the previous flow cannot leak into
        // this popup or transaction.
        permissionResult = "";
        antiPassbackData = null;

        // An unknown code only sounds the denial and shows the popup: there is no server call and
        // no transaction, and the popup's scheduled close clears the flags.
        if (verifyMode == MODE_INVALID_QR) {
            new PromptTask(null).execute("ACCESS_DENIED");
            showPopup(activity, context, MODE_INVALID_QR, "");
            return;
        }

        String name = databaseHelper.getNameByUID(database, uid);

        if (!CommonUtils.isNetworkValidated(context)) {
            awaitingResponse = false;
            int type;
            // Both the door setting and a matching local time window are needed; with
            // doorOfflineAccess 0, every offline scan is denied.
            if (preferences.getInt("doorOfflineAccess", 0) == 1 && hasAccess(uid)) {
                permissionResult = "1";
                openDoor(activity, uid);
                // The popup type is the verify mode itself, so 1 shows the QR grant and 2 the face
                // grant; a denial uses type 5.
                type = verifyMode;
            } else {
                permissionResult = "0";
                new PromptTask(null).execute("ACCESS_DENIED");
                type = 5;
            }
            handleAccessResult(activity, context, type, uid, name);
            return;
        }

        // Cleared so the dismiss listener below can tell a round trip that ended in a result popup
        // from one that did not.
        popupShown = false;
        progressDialog = new KAlertDialog(activity, KAlertDialog.PROGRESS_TYPE);
        progressDialog.setCancelable(false);
        // Every end of the permission round trip dismisses the progress dialog. When it ended
        // without a result popup (network error, code 13, door deactivated), scanning goes on.
        progressDialog.setOnDismissListener(d -> {
            if (!popupShown) {
                isProcessing = false;
                showing = false;
            }
        });
        progressDialog.setTitleText(context.getString(R.string.label_verifying_access));
        progressDialog.show();
        awaitingResponse = true;

        JSONObject json = new JSONObject();
        try {
            json.put("LoginKey", preferences.getString("loginKey", ""));
            json.put("MobileID", preferences.getString("mobileid", ""));
            json.put("UID", uid);
            json.put("UserID", "" + databaseHelper.getUserIDbyUID(database, uid));
            // DoorID is the stored integer as text, or an empty string when no door is saved.
            // TimeStamp is in seconds, and CheckTime is local device time formatted with the US
            // locale so the digits stay ASCII.
            json.put("DoorID", preferences.contains("doorID") ? "" + preferences.getInt("doorID", 0) : "");
            json.put("SerialNo", preferences.getString("serialNo", ""));
            json.put("InOutMode", preferences.getInt("inOutMode", 0));
            json.put("VerifyMode", verifyMode);
            json.put("TimeStamp", System.currentTimeMillis() / 1000);
            json.put("CheckTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The answer reaches PermissionCallback, which gets this instance together with the flow's
        // mode, uid and the name looked up above.
        new PayloadEncryptor(json.toString(), new PermissionCallback(this, context, activity, verifyMode, uid, name));
    }

    private void init(Activity activity, Context context) {
        preferences = activity.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        // fromResult is set to true on every flow, before any branch is taken.
        preferences.edit().putBoolean("fromResult", true).apply();
        databaseHelper = DatabaseHelper.getInstance(context);
        database = databaseHelper.getWritableDatabase();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Opens the configured door for a granted user. DoorAccessTask runs on the main thread
     * because the BLE opener creates its Handler when it is constructed.
     */
    public void openDoor(Activity activity, int uid) {
        activity.runOnUiThread(new DoorAccessTask(this, activity, uid));
    }

    /**
     * True when the user's access group has a time window covering now on today's day (1 Monday
     * .. 7 Sunday, or 8 on one of the user's holidays).
     */
    public boolean hasAccess(int uid) {
        if (databaseHelper == null || database == null) {
            return false;
        }
        int group = databaseHelper.getAccessGroupID(database, uid);
        Calendar now = Calendar.getInstance();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now.getTime());
        // Calendar numbers Sunday 1 to Saturday 7, so Monday 2 becomes 1, Saturday 7 becomes 6 and
        // Sunday becomes 7. A holiday for this user overrides the weekday with 8.
        int day = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
        if (databaseHelper.isHoliday(database, today, uid)) {
            day = 8;
        }
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(now.getTime());
        for (AccessTime accessTime : databaseHelper.getAccessTime(database, group, day)) {
            String start = hhmm(accessTime.getStartTime());
            String end = hhmm(accessTime.getEndTime());
            // Zero-padded HH:mm strings compare like times, and both ends are inclusive: for a
            // window of 08:00 to 17:30, 17:30 passes and 17:31 fails. A window whose end is
            // earlier than its start matches no time.
            if (time.compareTo(start) >= 0 && time.compareTo(end) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalises a stored time to HH:mm for the string comparison: "8:30" becomes "08:30" and
     * "08:30:00" becomes "08:30". Null becomes an empty string, so a window with a null end never
     * matches.
     */
    private static String hhmm(String t) {
        if (t == null) {
            return "";
        }
        if (t.length() == 4 && t.charAt(1) == ':') {
            t = "0" + t;
        }
        return t.length() > 5 ? t.substring(0, 5) : t;
    }

    /**
     * Shows the outcome (type 1 QR granted, 2 face granted, 5 denied, 6 anti-passback, 0 no
     * decision) and posts the transaction.
     */
    public void handleAccessResult(Activity activity, Context context, int type, int uid, String text) {
        // The popup is built first; postTransaction then reads permissionResult, antiPassbackData
        // and the mode set earlier in the flow.
        showPopup(activity, context, type, text);
        postTransaction(context, uid);
    }

    private void showPopup(Activity activity, Context context, int type, String text) {
        // Set before anything else so the progress dialog's dismiss listener leaves the flags
        // alone; from here on, scheduleDismiss owns their reset.
        popupShown = true;
        View view = LayoutInflater.from(activity).inflate(R.layout.access_dialog_result, null);
        ImageView statusImage = view.findViewById(R.id.iv_access_status);
        TextView resultText = view.findViewById(R.id.tv_access_result);
        TextView userText = view.findViewById(R.id.tv_access_user);
        TextView detailText = view.findViewById(R.id.tv_access_detail);
        userPhotoView = view.findViewById(R.id.iv_access_user);

        // The detail line reads "building/ door" from the saved names, with a missing part left
        // blank.
        String door = preferences.getString("buildingName", "") + "/ " + preferences.getString("doorName", "");
        if (type == 1 || type == 2) {
            statusImage.setImageResource(R.drawable.icn_msg_success);
            resultText.setText(R.string.label_accessgranted);
            resultText.setTextColor(Color.parseColor("#14b856"));
            detailText.setText(door);
        } else if (type == 6) {
            statusImage.setImageResource(R.drawable.icn_msg_alert);
            resultText.setText(R.string.label_antipassback_access);
            resultText.setTextColor(Color.parseColor("#cb0000"));
            if (antiPassbackData != null) {
                // The description's @number@ placeholder takes the anti-passback minutes; without
                // data, the detail line is left untouched.
                detailText.setText(context.getString(R.string.desc_antipassback_access).replace("@number@", "" + antiPassbackData.antipassbackMinutes));
            }
        } else if (type == MODE_INVALID_QR) {
            statusImage.setImageResource(R.drawable.icn_msg_alert);
            resultText.setText(R.string.desc_result_invalid_access);
            resultText.setTextColor(Color.parseColor("#cb0000"));
        } else {
            statusImage.setImageResource(R.drawable.icn_msg_alert);
            resultText.setText(R.string.label_accessdeny);
            resultText.setTextColor(Color.parseColor("#cb0000"));
            detailText.setText(door);
        }
        if (type != MODE_INVALID_QR) {
            // Shows the employee ID when isDisplayEmployeeID is on, otherwise the numeric user ID,
            // followed by the name, for example "42 - name".
            String id = preferences.getBoolean("isDisplayEmployeeID", false)
                    ? databaseHelper.getEmployeeIDbyUID(database, uid) : "" + databaseHelper.getUserIDbyUID(database, uid);
            userText.setText(id + " - " + text);
            // Posted so the photo loads on the main thread into the userPhotoView just found in
            // this inflated view.
            handler.post(new UserPhotoLoader(this, databaseHelper.getPhotoURLbyUID(database, uid), databaseHelper.getGenderbyUserID(database, uid), context));
        } else {
            userPhotoView.setVisibility(View.GONE);
            userText.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(false);
        // Show and close are both posted from here, so the close delay counts from this call, not
        // from when the dialog appears.
        handler.post(new DialogShowTask(this, builder));
        scheduleDismiss(activity);
    }

    /**
     * Closes the popup after the configured verification interval (2.5 s to 6.5 s) and lets the
     * scanners go on.
     */
    private void scheduleDismiss(final Activity activity) {
        // The interval setting is clamped to 0..4 seconds on top of 2.5 s: 0 gives 2500 ms, 2
        // gives 4500 ms, 9 is held at 4 for 6500 ms, and -3 is held at 0 for 2500 ms.
        int millis = 2500 + 1000 * Math.max(0, Math.min(4, preferences.getInt("verification_interval", 0)));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (alertDialog != null && !activity.isDestroyed()) {
                        alertDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The flags are cleared even when the dialog was never set or dismissing it threw,
                // so scanning always resumes.
                isProcessing = false;
                showing = false;
            }
        }, millis);
    }

    /**
     * Sends the transaction of the last result, or queues it when offline or when sending fails.
     */
    public void postTransaction(Context context, int uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("UID", uid);
            json.put("UserID", "" + databaseHelper.getUserIDbyUID(database, uid));
            json.put("MobileID", preferences.getString("mobileid", ""));
            json.put("CompanyID", "" + databaseHelper.getCompanyID(database, uid));
            json.put("DoorID", preferences.contains("doorID") ? "" + preferences.getInt("doorID", 0) : "");
            json.put("SerialNo", preferences.getString("serialNo", ""));
            json.put("Status", permissionResult);
            json.put("InOutMode", preferences.getInt("inOutMode", 0));
            json.put("LoginKey", preferences.getString("loginKey", ""));
            json.put("TimeStamp", System.currentTimeMillis() / 1000);
            json.put("CheckTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime()));
            json.put("VerifyMode", verifyMode);
            json.put("WorkCode", 0);
            // Without anti-passback data, the mode is 0 and the reset value is an empty string.
            json.put("AntipassbackMode", antiPassbackData != null ? antiPassbackData.antipassbackMode : 0);
            json.put("AntipassbackModeReset", antiPassbackData != null && antiPassbackData.antipassbackModeReset != null ? antiPassbackData.antipassbackModeReset : "");
            json.put("MaskStatus", maskStatus);
        } catch (JSONException e) {
            e.printStackTrace();
            // If the JSON cannot be built, nothing is sent or queued.
            return;
        }
        Gson gson = new Gson();
        // Gson fills PostTransaction by matching the JSON keys to its field names exactly.
        PostTransaction transaction = gson.fromJson(json.toString(), PostTransaction.class);
        // Offline, the transaction is stored as plain JSON in the local queue.
        if (!CommonUtils.isNetworkValidated(context)) {
            storeTransaction(gson, transaction);
            return;
        }
        pendingTransactions.add(pendingCount, transaction);
        pendingCount++;
        pendingData = gson.toJsonTree(pendingTransactions).getAsJsonArray();
        // PostTransactionCallback is handed the Gson instance and the transaction object, the same
        // pair storeTransaction takes.
        new PayloadEncryptor(json.toString(), new PostTransactionCallback(this, context, gson, transaction));
    }

    /**
     * Appends the transaction to the offline queue in prefs "localTransaction" (a JSON array that
     * HomeFragment uploads on the next sync).
     */
    public void storeTransaction(Gson gson, PostTransaction transaction) {
        ArrayList<PostTransaction> list = null;
        String stored = preferences.getString("localTransaction", "");
        try {
            if (stored != null && !stored.isEmpty()) {
                list = gson.fromJson(stored, new TypeToken<ArrayList<PostTransaction>>() {
                }.getType());
            }
        } catch (Exception e) {
            // A stored queue that cannot be parsed is logged and replaced by a new list holding
            // only this transaction.
            Log.i("storeTransaction", e.toString());
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        // Null entries, which a JSON null in the stored array would produce, are dropped before
        // appending.
        list.removeIf(t -> t == null);
        list.add(transaction);
        // The whole queue is serialised again on each append, and apply writes it asynchronously.
        preferences.edit().putString("localTransaction", gson.toJsonTree(list).getAsJsonArray().toString()).apply();
    }

    /**
     * Sounds the prompt for ACCESS_GRANTED, ACCESS_DENIED, ANTIPASSBACK or BLE_CONNECTION_FAILED;
     * each BLE failure also counts towards the Bluetooth reset (AppConfig.retryCount).
     */
    public class PromptTask extends AsyncTask<String, Void, String> {

        public PromptTask(Object unused) {
        }

        @Override
        public String doInBackground(String... params) {
            // A missing or null argument becomes an empty prompt and so gets the denial tone.
            String prompt = params.length > 0 && params[0] != null ? params[0] : "";
            int tone;
            // ACCESS_GRANTED gets the acknowledge tone and BLE_CONNECTION_FAILED the error tone;
            // every other prompt, ACCESS_DENIED and ANTIPASSBACK included, gets the
            // negative-acknowledge tone.
            switch (prompt) {
                case "ACCESS_GRANTED":
                    tone = ToneGenerator.TONE_PROP_ACK;
                    break;
                case "BLE_CONNECTION_FAILED":
                    AppConfig.retryCount++;
                    tone = ToneGenerator.TONE_SUP_ERROR;
                    break;
                default:
                    tone = ToneGenerator.TONE_PROP_NACK;
                    break;
            }
            try {
                // Plays at full volume on the music stream. Sleeping the tone's 400 ms keeps
                // release from cutting it short, and finally releases the generator even if
                // startTone throws; a generator that cannot be created is only logged.
                ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                try {
                    generator.startTone(tone, 400);
                    SystemClock.sleep(400);
                } finally {
                    generator.release();
                }
            } catch (RuntimeException e) {
                Log.e("PromptTask", prompt + " " + e);
            }
            return prompt;
        }
    }

    /**
     * The field names are the JSON keys of the transaction; renaming one breaks the Gson mapping
     * in postTransaction and the reading of queues already stored under localTransaction.
     */
    public class PostTransaction implements Serializable {
        public int UID;
        public String UserID;
        public String MobileID;
        public String CompanyID;
        public String DoorID;
        public String SerialNo;
        public String Status;
        public int InOutMode;
        public String LoginKey;
        public long TimeStamp;
        public String CheckTime;
        public int VerifyMode;
        public int WorkCode;
        public int AntipassbackMode;
        public String AntipassbackModeReset;
        public int MaskStatus;
    }
}
