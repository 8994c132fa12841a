/*
 * Shows the outcome of a QR or face verification as a full-screen dialog with a sound, and for
 * granted face access records an attendance transaction. One shared instance from getInstance
 * carries the state. show or showWithMask fills in preferences, database, activity and ids, then
 * showResultDialog picks a layout by status code. Access grants run AccessGrantTask, then
 * postTransaction. Offline mode stores the record in preferences. Otherwise the record is queued,
 * encrypted and sent through PostTransactionCallback, whose response handler either clears the
 * queue or falls back to saveOfflineTransaction. A static flag blocks new dialogs until
 * scheduleReopen's timer clears it.
 */
package com.ixririx.qfmaster.platformTA.taUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.DateTimeHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import app.ui.dialog.DialogShowRunnable;
import app.ui.dialog.DismissCountdown;
import app.ui.dialog.DismissCountdownAlt;
import app.ui.dialog.LoadUserPhoto;
import app.network.ResultCallback;
import app.api.PayloadEncryptor;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultDialog {

    /**
     * This flag is static, so it is shared by every instance. show and showWithMask return at once
     * while it is true. It is reset only by scheduleReopen's timer or by setDialogOpened.
     */
    public static boolean isDialogOpened = false;

    public MediaPlayer mediaPlayer;
    public AlertDialog dialog;
    /**
     * The handler is created only in getInstance. Every post to it, such as dismiss timers, photo
     * loading and showing the dialog, needs getInstance to have run at least once.
     */
    public static Handler mainHandler;
    public SharedPreferences preferences;
    public DatabaseHelper databaseHelper;
    public SQLiteDatabase database;
    public Activity activity;
    public Context context;
    public int uid;
    public int verifyMode;

    public LinearLayout contentLayout;
    public ImageView statusImage;
    public TextView cardNameText;
    public TextView card1Text;
    public TextView card3Text;
    public TextView accessText;
    public TextView userIdText;
    public TextView workCodeText;
    public TextView cardTimeText;
    public TextView errorText;
    public Group cardInboundGroup;
    public Group checkoutGroup;
    public Group errorGroup;
    public ImageView userImage;
    public View cardView;
    /**
     * The value is copied into MaskStatus of each posted transaction. Only showWithMask sets it,
     * and show does not reset it, so a plain show after showWithMask posts the earlier mask
     * status.
     */
    public int maskStatus=0;


    /**
     * These are "HH:mm" strings that formatTime reads to fill the time window on the status-1
     * card.
     */
    public String startTime = "";
    public String endTime = "";

    public static ResultDialog instance;

    public static ResultDialog getInstance(){
        if(instance == null){
            instance = new ResultDialog();
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return instance;
    }

    /**
     * postTransaction adds to this queue at index pendingCount, and a successful server reply
     * empties it. pendingJson is a JSON copy of it, rebuilt on every add. saveOfflineTransaction
     * writes that copy back when the stored list cannot be updated.
     */
    public ArrayList<PostTransaction> pendingTransactions = new ArrayList<>();
    public int pendingCount = 0;
    public JsonArray pendingJson;

    /**
     * Parses an "HH:mm" value onto the epoch day, reformats it, and passes it to DateTimeHelper
     * for display. For example "08:30" becomes "1970-01-01 08:30:00". A parse failure is printed
     * and leaves date2 null.
     */
    public final String formatTime(Context context, String time) {
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        Date date2 = null;
        try {
            date2 = sdf2.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateSDF1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1 = dateSDF1.format(date2);

        DateTimeHelper dateTimeHelper = new DateTimeHelper(context, date1);
        String formattedStr = dateTimeHelper.getTimeString(context);
        return formattedStr;
    }

    /**
     * Audio is always stopped. When a dialog exists, it is cancelled, every pending runnable on
     * the shared handler is removed, and activity and context are cleared. A dismiss timer that is
     * already running then sees a null activity and does nothing.
     */
    public void destroy()
    {
        stopMediaPlayer();
        if(dialog==null){
            return;
        }else {
            Log.e(ResultDialog.class.getSimpleName(),"destroy");
            dialog.cancel();
            mainHandler.removeCallbacksAndMessages(null);
            activity = null;
            context = null;
        }
    }

    /**
     * verifyMode does two jobs: it is passed to showResultDialog as the result status, and it is
     * stored as the VerifyMode sent with a transaction. Writing "fromResult" to preferences
     * happens before anything is shown.
     */
    public void show(final Activity activity, final Context context, final int verifyMode, int uid, final boolean showWorkCodeDialog) {
        if (isDialogOpened) {
            Log.e(ResultDialog.class.getSimpleName(),"isDialogOpened true");
            return;
        }
        isDialogOpened=true;
        this.preferences = activity.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("fromResult", true).apply();
        this.databaseHelper = DatabaseHelper.getInstance(context);
        this.database = databaseHelper.getWritableDatabase();
        this.activity = activity;
        this.context = context;
        this.verifyMode = verifyMode;
        this.uid = uid;
        showResultDialog(activity, context, verifyMode, uid, showWorkCodeDialog);
    }

    /**
     * This matches show, except that it also records the mask status later sent as MaskStatus.
     */
    public void showWithMask(final Activity activity, final Context context, final int verifyMode, int uid, final boolean showWorkCodeDialog,int workCode,int status) {
        if (isDialogOpened) {
            return;
        }

        isDialogOpened = true;

        this.preferences = activity.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("fromResult", true).apply();
        this.databaseHelper = DatabaseHelper.getInstance(context);
        this.database = databaseHelper.getWritableDatabase();
        this.activity = activity;
        this.context = context;
        this.verifyMode = verifyMode;
        this.uid = uid;
        this.maskStatus = status;

        showResultDialog(activity, context, verifyMode, uid, showWorkCodeDialog);
    }

    /**
     * The layout follows the status code. 1 uses the QR layout styled as denied with a time
     * window. 2 is face access granted and posts a transaction. 3 is face denied. 4 uses the QR
     * layout with an invalid-access error. 7 is face denied with the offline time-exceeded
     * message. Any other value leaves dialogView null.
     */
    public final void showResultDialog(final Activity activity, final Context context, final int resultStatus, int uid, final boolean showWorkCodeDialog) {
        String fullName = databaseHelper.getNameByUID(database, uid);

        View dialogView=null;

        LayoutInflater inflater = activity.getLayoutInflater();

        if (resultStatus == 1) {
            dialogView = inflater.inflate(R.layout.dialog_qr_verified, null);
            bindViews(dialogView);

            updateView(context, resultStatus, fullName);

            stopMediaPlayer();
            mediaPlayer = MediaPlayer.create(context, R.raw.verified);
            mediaPlayer.start();

        } else if (resultStatus == 2) {
            dialogView = inflater.inflate(R.layout.dialog_face_granted, null);
            dialogView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            userImage = dialogView.findViewById(R.id.iv_user);
            accessText = dialogView.findViewById(R.id.tvAccess);
            userIdText = dialogView.findViewById(R.id.tvUserID);
            workCodeText = dialogView.findViewById(R.id.tv_display_workcode);
            cardView = dialogView.findViewById(R.id.v_card);

            TextView tvTitle = dialogView.findViewById(R.id.tvTitleAntipassback);
            TextView tvDesc = dialogView.findViewById(R.id.tvDescAntipassback);


            // The prefix is the employee ID or the user ID, depending on the preference, followed
            // by the name, for example "1024 - Name".
            if(preferences.getBoolean("isDisplayEmployeeID",false)){
                userIdText.setText(databaseHelper.getEmployeeIDbyUID(database, uid)+" - "+fullName);
            }else{
                userIdText.setText(databaseHelper.getUserIDbyUID(database, uid)+" - "+fullName);
            }

            String path = databaseHelper.getPhotoURLbyUID(database, uid);
            String gender = databaseHelper.getGenderbyUserID(database, uid);
            // The photo is loaded on the main thread, using the path and gender read from the
            // database.
            mainHandler.post(new LoadUserPhoto(ResultDialog.this, path, gender, context));

            boolean WorkCodeCheck = preferences.getBoolean("workcodeselected", false);

            // For example, work code 5 with remark "Overtime" reads "5 - Overtime". It is shown
            // only when a code is selected and the caller asked for it. Otherwise the stored
            // selection is cleared so it does not carry over to the next record.
            String workCodeDisplay = preferences.getInt("workcodeid", 0) + " - " + preferences.getString("workcoderemark", "");
            if (WorkCodeCheck && (showWorkCodeDialog)) {
                workCodeText.setVisibility(View.VISIBLE);
                workCodeText.setText(workCodeDisplay);
                workCodeText.setTextColor(Color.parseColor("#30ADDC"));

            } else {
                clearWorkCodePrefs();
            }

            accessText.setText(R.string.label_accessgranted);
            accessText.setTextColor(Color.parseColor("#14b856"));
            cardView.setBackgroundColor(Color.parseColor("#E1ECF2"));
            mediaPlayer = MediaPlayer.create(context, R.raw.verified);
            mediaPlayer.start();
            // In offline mode the record is made only when both automatic time and automatic time
            // zone are on. A missing setting stays 0 and counts as off. In that case nothing is
            // recorded and only a log line is written.
            if (preferences.getBoolean("isOfflineModeEnable", false)) {
                int autoTime = 0;
                int autoTimezone = 0;

                try {
                    autoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME);
                    if (autoTime > 0) {
                        autoTime = 1;
                    } else {
                        autoTime = 0;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                if (autoTime != 0) {
                    try {
                        autoTimezone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
                        if (autoTimezone > 0) {
                            autoTimezone = 1;
                        } else {
                            autoTimezone = 0;
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (autoTimezone != 0) {
                        // The record is built on a background thread, with status 6 and the stored
                        // verifyMode and uid.
                        new AccessGrantTask().execute("ACCESS_GRANTED");
                    } else {
                        Log.e("Date Time", "not set to auto");
                    }
                } else {
                    Log.e("Date Time", "not set to auto");
                }
            } else {
                new AccessGrantTask().execute("ACCESS_GRANTED");
            }
            // The dialog is dismissed after 2 seconds. The open gate is released after 2.5 to 6.5
            // seconds, depending on the verification interval setting.
            scheduleDismiss();
            scheduleReopen();

            // The player created above is released here and a new one plays the same sound from
            // the start.
            stopMediaPlayer();
            mediaPlayer = MediaPlayer.create(context, R.raw.verified);
            mediaPlayer.start();
        } else if (resultStatus == 3) {
            dialogView = inflater.inflate(R.layout.dialog_face_denied, null);

            stopMediaPlayer();
            mediaPlayer = MediaPlayer.create(context, R.raw.access_denied);
            mediaPlayer.start();

            // Status 3 only shows, sounds and times out; it posts no transaction.
            scheduleDismiss();
            scheduleReopen();

        } else if (resultStatus == 4) {
            dialogView = inflater.inflate(R.layout.dialog_qr_verified, null);
            bindViews(dialogView);

            updateView(context, resultStatus, fullName);

            stopMediaPlayer();
            mediaPlayer = MediaPlayer.create(context, R.raw.access_denied);
            mediaPlayer.start();
        } else if (resultStatus == 7) {
            dialogView = inflater.inflate(R.layout.dialog_face_denied, null);

            TextView tvAccess = dialogView.findViewById(R.id.tvAccess);
            tvAccess.setText(preferences.getString("msg_offline_access_time_exceeded",""));

            // Status 7 neither posts a transaction nor calls scheduleReopen here. Dismissal is
            // left to DismissCountdown.
            mainHandler.post(new DismissCountdown(this));

        }

        //show Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // The dialog cannot be cancelled by the user. It is built and shown through a runnable
        // posted to the main thread.
        builder.setCancelable(false);

        mainHandler.post(new DialogShowRunnable(this,builder));

    }

    /**
     * Appends one transaction to the JSON array stored under "localTransaction", then clears the
     * work-code selection. preferences must already be set by show or showWithMask. If reading or
     * writing the list throws, the stored value is replaced by pendingJson when that exists.
     */
    public final void saveOfflineTransaction(Gson gsonHelper, PostTransaction postTrans) {
        if (preferences.getString("localTransaction", null) == null) {
            // apply() updates the in-memory preferences at once, so the read below sees "" rather
            // than null. Gson turns an empty string into null, which the null check then replaces
            // with a new list.
            preferences.edit().putString("localTransaction", "").apply();
        }
        String jsonObj = preferences.getString("localTransaction", null);
        if (jsonObj != null) {
            try {
                ArrayList<PostTransaction> localTransactionList = gsonHelper.fromJson(jsonObj, new TypeToken<ArrayList<PostTransaction>>() {
                }.getType());

                if (localTransactionList == null) {
                    localTransactionList = new ArrayList<>();
                }

                // Drop null entries from the stored list
                for (int i = 0; i < localTransactionList.size(); i++) {
                    if (localTransactionList.get(i) == null) {
                        localTransactionList.remove(i);
                        // Stepping back re-checks the element that moved into slot i. In [a, null,
                        // null, b], both nulls are removed and b is kept.
                        i--;
                    }
                }

                localTransactionList.add(localTransactionList.size(), postTrans);
                // The list is written back whole, as one JSON array string that replaces the
                // earlier value.
                JsonElement jsonArray = gsonHelper.toJsonTree(localTransactionList).getAsJsonArray();
                preferences.edit().putString("localTransaction", jsonArray.toString()).apply();
                clearWorkCodePrefs();

            } catch (Exception e) {
                Log.i("", e.toString());
                if (pendingJson != null) {
                    preferences.edit().putString("localTransaction", pendingJson.toString()).apply();
                }
            }
        }
    }

    public void setDialogOpened(boolean dialogOpened) {
        isDialogOpened = dialogOpened;
    }

    /**
     * The countdown is created on the main thread, because CountDownTimer needs a looper. After
     * 2000 ms it stops the sound and dismisses the dialog. It does nothing if destroy cleared
     * activity or the activity is destroyed. Exceptions are only printed.
     */
    public final void scheduleDismiss() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new CountDownTimer(2000, 1000) {
                    @Override
                    @SuppressLint("ResourceType")
                    public void onFinish() {
                        try {
                            if (activity == null) {
                                return;
                            } else if (!activity.isDestroyed()){
                                stopMediaPlayer();
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                }.start();
            }
        });
    }

    public final void scheduleReopen() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Interval settings 0 to 4 map to 2500 + 1000 × index ms, so 2 gives 4500 ms. Any
                // other value leaves the delay at 0.
                int interval = preferences.getInt("verification_interval", 0);
                int milllis = 0;
                switch (interval) {
                    case 0:
                        milllis = 2500;
                        break;
                    case 1:
                        milllis = 3500;
                        break;
                    case 2:
                        milllis = 4500;
                        break;
                    case 3:
                        milllis = 5500;
                        break;
                    case 4:
                        milllis = 6500;
                        break;
                }
                new CountDownTimer(milllis, 1000) {
                    @Override
                    @SuppressLint("ResourceType")
                    public void onFinish() {
                        // Clearing the static gate lets the next show or showWithMask open a
                        // dialog.
                        isDialogOpened = false;

                    }

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }
                }.start();
            }

        });

    }

    /**
     * Runs postTransaction off the main thread, but only for the "ACCESS_GRANTED" argument,
     * matched without regard to case. Any exception from building or sending is logged and the
     * task returns "Interrupted".
     */
    public class AccessGrantTask extends AsyncTask {
        @Override
        public Object doInBackground(Object[] params) {
            try {
                String ag = (String) params[0];
                if (ag.equalsIgnoreCase("ACCESS_GRANTED")) {
                    Log.d("PostTATransaction", "ACCESS_GRANTED");
                    postTransaction(6, context, verifyMode, uid);
                }
                return "Executed";
            } catch (Exception e) {
                Log.e("VerifyOperation", "Interrupted", e);
                return "Interrupted";
            }
        }

        @Override
        public void onPostExecute(Object result) {
            String text = (String) result;
        }
    }

    /**
     * Builds the transaction JSON and converts it to a PostTransaction through Gson, which works
     * because the JSON keys match its field names. In offline mode the record goes straight to the
     * offline store. Otherwise it is queued, encrypted and handed to PostTransactionCallback, and
     * any encryption error sends it to the offline store.
     */
    public final void postTransaction(int status, Context context, int verify_mode, int uid) {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("UID", uid);
            jsonObj.put("UserID", "" + databaseHelper.getUserIDbyUID(database, uid));
            jsonObj.put("MobileID", preferences.getString("mobileid", "null"));
            jsonObj.put("CompanyID", "" + databaseHelper.getCompanyID(database, uid));
            jsonObj.put("DoorID", "");
            jsonObj.put("SerialNo", "");
            jsonObj.put("Status", "" + status);
            jsonObj.put("InOutMode", preferences.getInt("inOutMode", 0));
            jsonObj.put("LoginKey", preferences.getString("loginKey", ""));
            // The value is seconds since the epoch, which Gson later places in the int field
            // TimeStamp.
            jsonObj.put("TimeStamp", System.currentTimeMillis() / 1000);

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // CheckTime is the device's local time at the moment of posting, in "yyyy-MM-dd
            // HH:mm:ss" form.
            jsonObj.put("CheckTime", simpleDateFormat.format(calendar.getTime()));

            jsonObj.put("VerifyMode", verify_mode);
            jsonObj.put("WorkCode", preferences.getInt("workcodeid", 0));
            jsonObj.put("AntipassbackMode", 0);
            jsonObj.put("AntipassbackModeReset", "");
            jsonObj.put("MaskStatus",maskStatus);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Gson gsonHelper = new Gson();
        // Numbers written as strings, such as Status "6", land in the String fields. TimeStamp's
        // long becomes the int field.
        PostTransaction postTrans = gsonHelper.fromJson(jsonObj.toString(), PostTransaction.class);

        if (preferences.getBoolean("isOfflineModeEnable", false)) {

            saveOfflineTransaction(gsonHelper, postTrans);

        } else {

            // pendingCount stays equal to the queue size, because only this method adds and a
            // server success resets both. After two posts in a row, pendingCount is 2.
            pendingTransactions.add(pendingCount, postTrans);
            pendingCount++;
            // This snapshot is the fallback saveOfflineTransaction writes if the stored list
            // cannot be parsed.
            pendingJson = gsonHelper.toJsonTree(this.pendingTransactions).getAsJsonArray();
            String message = jsonObj.toString();

            ResultCallback callback = new PostTransactionCallback(this, context, gsonHelper, postTrans);

            try {
                byte[] iv = new byte[16];
                // A fresh random 16-byte IV is made for each message and sent in front of the
                // ciphertext.
                new SecureRandom().nextBytes(iv);

                // aes
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                // The key is the UTF-8 bytes of PayloadEncryptor.KEY. AES accepts only 16, 24 or
                // 32 key bytes; any other length makes init throw, which leads to onError and
                // offline storage.
                aes.init(
                        Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(PayloadEncryptor.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                        new IvParameterSpec(iv)
                );

                // append null characters to the string to make sure string can be divide by block size
                while (message.getBytes().length % 16 != 0){
                    message += '\0';
                }

                // encrypt
                byte[] encryptedString = aes.doFinal(message.getBytes(StandardCharsets.UTF_8));

                // concat iv + encrypted string
                byte[] combinedBytes = new byte[iv.length + encryptedString.length];
                for (int i = 0; i < combinedBytes.length; i++){
                    combinedBytes[i] = (i < iv.length) ? iv[i] : encryptedString[i - iv.length];
                }

                byte[] encryptedByteArray = combinedBytes;

                String base64String = Base64.encodeToString(encryptedByteArray, Base64.NO_WRAP);

                // The encrypted request is sent from here. If anything above throws, the
                // callback's onError saves this transaction offline.
                callback.onSuccess(base64String);

            } catch (Exception e){
                callback.onError(e);
            }
        }
    }

    /**
     * Needs bindViews to have run on the current layout, because it writes to the bound fields.
     * Status 1 shows denied styling with the allowed time window, and status 4 shows an
     * invalid-access error. Every call ends by posting DismissCountdownAlt, whatever the status.
     */
    @SuppressLint("ResourceAsColor")
    public final void updateView(final Context context, int resultStatus, String fullName) {
        if (resultStatus == 1) {
            contentLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            cardView.setBackgroundColor(Color.parseColor("#FFFFFF"));

            statusImage.setVisibility(View.VISIBLE);
            statusImage.setImageResource(R.drawable.icn_deny);
            accessText.setText(R.string.label_accessdeny);
            accessText.setTextColor(Color.parseColor("#cb0000"));

            try {
                cardTimeText.setText(formatTime(context, startTime) + " - " + formatTime(context, endTime));
            } catch (NullPointerException e) {
                // A NullPointerException from formatTime shows "-" instead of a time window.
                cardTimeText.setText("-");
            }
            cardInboundGroup.setVisibility(View.VISIBLE);
            checkoutGroup.setVisibility(View.GONE);
            errorGroup.setVisibility(View.GONE);
            cardNameText.setText(fullName);
            accessText.setVisibility(View.VISIBLE);
            cardTimeText.setVisibility(View.VISIBLE);

        } else if (resultStatus == 4) {
            errorGroup.setVisibility(View.VISIBLE);
            statusImage.setVisibility(View.VISIBLE);
            statusImage.setImageResource(R.drawable.icn_alert);
            cardNameText.setVisibility(View.GONE);
            card1Text.setVisibility(View.GONE);
            card3Text.setVisibility(View.GONE);
            accessText.setVisibility(View.GONE);
            cardTimeText.setVisibility(View.GONE);
            contentLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            cardView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.desc_result_invalid_access);
        }

        mainHandler.post(new DismissCountdownAlt(this));
    }

    /**
     * Binds the shared view fields to the QR result layout. The checkout name and time views are
     * looked up but kept only as locals.
     */
    public final void bindViews(View dialogView) {
        dialogView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        checkoutGroup = dialogView.findViewById(R.id.group_checkout);
        cardInboundGroup = dialogView.findViewById(R.id.group_card_inb);
        errorGroup = dialogView.findViewById(R.id.group_error);
        contentLayout = dialogView.findViewById(R.id.llContent);
        card1Text = dialogView.findViewById(R.id.tv_card_1);
        card3Text = dialogView.findViewById(R.id.tv_card_3);

        TextView cardCheckoutNameText = dialogView.findViewById(R.id.tv_card_checkout_name);
        TextView cardCheckoutTimeText = dialogView.findViewById(R.id.tv_card_checkout_time);
        cardNameText = dialogView.findViewById(R.id.tv_card_name);
        cardTimeText = dialogView.findViewById(R.id.tv_card_time);
        statusImage = dialogView.findViewById(R.id.ivStatus);
        accessText = dialogView.findViewById(R.id.tvAccess);
        errorText = dialogView.findViewById(R.id.tv_error);

        cardView = dialogView.findViewById(R.id.v_card);
    }

    /**
     * Stops and releases the player, then sets it to null, so calling this again is harmless.
     */
    public final void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The field names match the keys built in postTransaction, and Gson uses the same names when
     * writing the list to "localTransaction" and pendingJson.
     */
    public class PostTransaction implements Serializable
    {
        public int UID;
        public String UserID;
        public String MobileID;
        public String CompanyID;
        public String DoorID;
        public String SerialNo;
        public String Status;
        public int InOutMode;
        public String LoginKey;
        public int TimeStamp;
        public String CheckTime;
        public int VerifyMode;
        public int WorkCode;
        public int AntipassbackMode;
        public String AntipassbackModeReset;
        public int MaskStatus;
    }
    public boolean isDialogOpened() {
        return isDialogOpened;
    }

    /**
     * Removes the five work-code keys, each in its own apply(). preferences must have been set by
     * show or showWithMask.
     */
    public void clearWorkCodePrefs() {
        preferences.edit().remove("workcodeselected").apply();
        preferences.edit().remove("workcodeid").apply();
        preferences.edit().remove("workcoderemark").apply();
        preferences.edit().remove("workcodelist").apply();
        preferences.edit().remove("isworkcodedialogshow").apply();

    }


}
