/*
 * Runs a full-screen screen on which the user given by the "uid" intent extra picks a work code.
 * onCreate fills the header from the database, starts fetchWorkCodes and arms the screen-saver
 * timer. fetchWorkCodes encrypts the login key and mobile id into a Base64 payload and hands it to
 * WorkcodeRequestCallback, which sends it through Retrofit. A successful reply is flattened by
 * parseWorkCodes into the "workcodelist" preference, which the parent fragment reads once
 * showWorkcodeFragment("0") runs; a failed call is retried every five seconds. The activity, its
 * callbacks and the fragment share the preferences, the handler, the spinner and the dialogShown
 * flag.
 */
package com.ixririx.qfmaster.platformTA.home.workcode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.ybq.android.spinkit.SpinKitView;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.WorkCodeInfo;

import app.home.face.HomeFaceFragment;
import app.landing.workcode.WorkcodeAddClickListener;
import app.network.ApiServiceFactory;
import app.network.ResultCallback;
import app.api.PayloadEncryptor;
import app.alerts.AppConfig;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkcodeActivity extends FragmentActivity {

    /**
     * Static pointer to the live activity, set at the start of onCreate and cleared again in
     * onNewIntent and onDestroy.
     */
    public static WorkcodeActivity instance = null;

    public Context context;
    public String title, userName;
    public int uid;
    private LinearLayout pageWorkcode;
    public TextView titleTV, employeeNameTV;
    public ImageView backBtn;
    public SpinKitView sp_landing;

    public DatabaseHelper databaseHelper;
    public SQLiteDatabase mSqLiteDatabase;
    public WorkcodeParentFragment parentFragment;

    public SharedPreferences preferences;

    public ArrayList<WorkCodeInfo> workCodes;

    public Handler handler;
    public Runnable screenSaverRunnable;

    /**
     * Becomes true once any server reply arrives; until then onTouchEvent ignores outside touches,
     * so the screen cannot be dismissed while the spinner is up.
     */
    public boolean dialogShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;

        super.onCreate(savedInstanceState);
        context = this;

        dialogShown = false;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // NOT_TOUCH_MODAL lets touches outside the window reach windows behind it, and
        // WATCH_OUTSIDE_TOUCH makes this activity receive them as ACTION_OUTSIDE in onTouchEvent.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        setContentView(R.layout.activity_workcode);

        preferences = this.getSharedPreferences("system_preference", MODE_PRIVATE);
        databaseHelper = databaseHelper.getInstance(getApplicationContext());
        mSqLiteDatabase = this.databaseHelper.getWritableDatabase();

        sp_landing = findViewById(R.id.sp_landing);

        title = getString(R.string.label_select_work_code);

        // The launching intent must carry extras: getExtras() returns null without them and this
        // line throws, while a missing "uid" key reads as 0.
        uid = getIntent().getExtras().getInt("uid");
        userName = databaseHelper.getNameByUID(mSqLiteDatabase, uid);

        pageWorkcode = findViewById(R.id.page_workcode);

        parentFragment = (WorkcodeParentFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentParent);

        titleTV = findViewById(R.id.tv_dialog_title);
        employeeNameTV = findViewById(R.id.tv_dialog_employee_name);
        backBtn = findViewById(R.id.img_workcode_back);
        backBtn.setOnClickListener(new WorkcodeAddClickListener(this));

        titleTV.setText(title);
        // The header shows the employee ID when isDisplayEmployeeID is set, otherwise the user ID,
        // in both cases followed by " - " and the name.
        if(preferences.getBoolean("isDisplayEmployeeID", false)){
            employeeNameTV.setText(databaseHelper.getEmployeeIDbyUID(mSqLiteDatabase, uid) + " - " + userName);
        }else{
            employeeNameTV.setText(databaseHelper.getUserIDbyUID(mSqLiteDatabase, uid) + " - " + userName);
        }

        fetchWorkCodes(this);

        handler = new Handler();
        // Opens ScreenSaverActivity in a new task unless isVideoPlay is already true, then sets
        // that flag, so later timer runs do nothing until the flag is cleared.
        screenSaverRunnable = () ->{

            boolean videoPlay = preferences.getBoolean("isVideoPlay", false);
            if (!videoPlay) {
                Intent senserIntent = new Intent(getApplicationContext(), ScreenSaverActivity.class);
                senserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                senserIntent.putExtra("platform", "ta");
                startActivity(senserIntent);
                preferences.edit().putBoolean("isVideoPlay", true).apply();
            }
        };
        resetScreenSaverTimer();
    }

    // Counts all work codes below the given parent, at any depth.
    public static int countDescendants(List<WorkCodeInfo> list, int parentId) {
        // Recurses once per direct child and adds that child's subtree. For example, ids 1, 2, 3
        // with parents 0, 1, 2 give countDescendants(list, 1) = 1 + countDescendants(list, 2) = 1
        // + 1 = 2. Parent links must form a tree: an item that is its own ancestor recurses until
        // the stack overflows.
        List<WorkCodeInfo> filteredWorkCodeInfos = new ArrayList<>();

        for (WorkCodeInfo info : list) {
            if (info.parentid == parentId) {
                filteredWorkCodeInfos.add(info);
            }
        }

        int count = 0;
        if (filteredWorkCodeInfos.size() > 0) {
            for (int x = 0; x < filteredWorkCodeInfos.size();) {
                ++count;
                int subCount = countDescendants(list, filteredWorkCodeInfos.get(x).id);
                if (subCount > 0) {
                    count += subCount;
                }
                ++x;
            }
        }
        return count;
    }

    /**
     * Expects a JSON array of objects with id, workCode, remark, parentID and level. A missing key
     * or wrong type throws JSONException, which is only printed, so "workcodelist" keeps its
     * earlier value.
     */
    public final void parseWorkCodes(String jsonString) {
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray.length() == 0) {
                Log.e("GetWorkCode", "JSON empty!");
                // No work codes now: an earlier list is not shown again.
                preferences.edit().putString("workcodelist", "[]").apply();
            } else {
                workCodes = new ArrayList<>();
                for (int x = 0; x < jsonArray.length(); ++x) {
                    JSONObject jsonObject = jsonArray.getJSONObject(x);
                    // Entries with workCode 0 are dropped before counting, so they add nothing to
                    // any ancestor's child count, while their children stay in the list.
                    if (jsonObject.getInt("workCode") != 0) {
                        WorkCodeInfo workCodeObj = new WorkCodeInfo();
                        workCodeObj.id = jsonObject.getInt("id");
                        workCodeObj.workcode = jsonObject.getInt("workCode");
                        workCodeObj.remark = jsonObject.getString("remark");
                        workCodeObj.parentid = jsonObject.getInt("parentID");
                        workCodeObj.level = jsonObject.getInt("level");
                        workCodes.add(workCodeObj);
                    }
                }
                for (int x = 0; x < workCodes.size(); ++x) {
                    WorkCodeInfo info = workCodes.get(x);
                    info.setChildcount(countDescendants(workCodes, info.id));
                }

                Gson gson = new Gson();
                String listAllWorkCode = gson.toJson(workCodes);
                Log.d("GetWorkCode", "listAllWorkCode: " + listAllWorkCode);
                preferences.edit().putString("workcodelist", listAllWorkCode).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner and builds {"LoginKey", "MobileID"} from preferences, with empty strings
     * when they are unset. The network call itself starts from the callback's onSuccess.
     */
    public void fetchWorkCodes(Context context) {
        if (sp_landing != null) {
            sp_landing.setVisibility(View.VISIBLE);
            sp_landing.bringToFront();
        }
        String MobileID = preferences.getString("mobileid", "");
        String LoginKey = preferences.getString("loginKey", "");
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("LoginKey", LoginKey);
            jsonObj.put("MobileID", MobileID);
        } catch (Exception e) {
            Log.e("GetWorkCode_jsonObject_put_error", e.toString());
        }
        Log.d("GetWorkCode_jsonToString", "Work code request prepared");
        String jsonToString = jsonObj.toString();

        ResultCallback requestWorkcodeFromServer = new WorkcodeActivity.WorkcodeRequestCallback(this, context);
        try {
            byte[] encrypted;
            byte[] iv = new byte[16];
            // A fresh random 16-byte IV per call, sent in front of the ciphertext.
            SecureRandom secRandom = new SecureRandom();
            secRandom.nextBytes(iv);
            // With NoPadding, doFinal throws unless the input is a multiple of 16 bytes, hence the
            // padding below; that exception, or a key whose length AES rejects, ends in onError.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(PayloadEncryptor.KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            // pad with NUL characters up to the AES block size
            while (jsonToString.getBytes().length % 16 != 0) {
                jsonToString += (char) 0;
            }
            encrypted = cipher.doFinal(jsonToString.getBytes(StandardCharsets.UTF_8));
            // IV followed by the ciphertext
            byte[] mergenedDecrypt = new byte[iv.length + encrypted.length];
            for (int a = 0; a < mergenedDecrypt.length; ++a) {
                if (a < iv.length) {
                    mergenedDecrypt[a] = iv[a];
                } else {
                    mergenedDecrypt[a] = encrypted[a - iv.length];
                }
            }
            // The finished payload travels through onSuccess. A failure goes to onError, which
            // only logs it, so no request or retry follows and the spinner stays visible.
            requestWorkcodeFromServer.onSuccess(Base64.encodeToString(mergenedDecrypt, Base64.NO_WRAP));
        } catch (Exception ex) {
            requestWorkcodeFromServer.onError(ex);
        }
    }

    class WorkcodeRequestCallback implements ResultCallback {
        final Context context;
        final WorkcodeActivity activity;

        WorkcodeRequestCallback(WorkcodeActivity workCodeActivity, Context context) {
            this.activity = workCodeActivity;
            this.context = context;
        }

        @Override
        public void onError(Exception exception) {
            Log.e("requestWorkcodeFromServer", exception.getMessage());
        }

        @Override
        public void onSuccess(String url) {
            // The string argument is the encrypted payload, wrapped in EncryptedData as the body
            // of getWorkCode; enqueue returns at once, and the reply arrives in
            // WorkcodeResponseCallback.
            new ApiServiceFactory().createPublicService(context).getWorkCode(new EncryptedData(url)).enqueue(new WorkcodeRequestCallback.WorkcodeResponseCallback(this));
        }

        class WorkcodeResponseCallback implements Callback<ReturnValue> {
            final WorkcodeRequestCallback requestCallback;

            WorkcodeResponseCallback(WorkcodeRequestCallback requestCallback) {
                this.requestCallback = requestCallback;
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable throwable) {
                // Asked again after a pause while the screen is open; onDestroy drops a pending retry.
                if (!requestCallback.activity.isDestroyed()) {
                    // There is no retry limit: while the activity lives, each failure re-runs
                    // fetchWorkCodes, which shows the spinner again.
                    requestCallback.activity.handler.postDelayed(() -> requestCallback.activity.fetchWorkCodes(requestCallback.context), 5000);
                }
            }

            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                // Any reply, including an HTTP error, hides the spinner and enables outside-touch
                // dismissal; only a successful reply with a body fills the list and opens the
                // first page.
                requestCallback.activity.dialogShown = true;
                if (requestCallback.activity.sp_landing != null) {
                    requestCallback.activity.sp_landing.setVisibility(View.GONE);
                }
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        Log.d("GetWorkCode_bodycontent", response.body().getReturnValue().toString());
                        Gson gson = new Gson();
                        // The return value is serialised again with Gson so parseWorkCodes can
                        // read it as a JSON array; if it is not an array, parsing fails there and
                        // the stored list is left as it was.
                        String getWorkCodeGswon = gson.toJson(response.body().getReturnValue());
                        requestCallback.activity.parseWorkCodes(getWorkCodeGswon);
                        requestCallback.activity.preferences.edit().putBoolean("isworkcodedialogshow", true).apply();
                        // Runs after parseWorkCodes so that the empty-list check in
                        // showWorkcodeFragment sees the new value, because apply updates the
                        // in-memory preferences at once.
                        requestCallback.activity.parentFragment.showWorkcodeFragment("0");
                    }
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent); instance = null;
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives because of the window flags set in onCreate. Leaving this way
        // removes isworkcodedialogshow and returns result code 123, distinct from the RESULT_OK
        // set by the fragment.
        if (dialogShown && MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            Log.d("live", "OUTSIDE TOUCH DETECTED!!");
            HomeFaceFragment.sFirstRun = true;
            preferences.edit().remove("isworkcodedialogshow").apply();
            setResult(123);
            finish();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Left empty without calling super, so the system back key does not close this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        cancelScreenSaverTimer();
        // Also drops a pending five-second fetch retry, which shares this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelScreenSaverTimer();
    }

    /**
     * Cancels first so that at most one screen-saver launch is pending; the delay comes from
     * AppConfig.idleTimeoutMs.
     */
    public void resetScreenSaverTimer() {
        int counter;
        Log.d("Screensaver", "RESET!");
        cancelScreenSaverTimer();
        switch (preferences.getInt("screenSaver", 0)) {
            case 0:
                counter = 5;
                break;
            case 1:
                counter = 10;
                break;
            case 2:
                counter = 15;
                break;
            case 3:
                counter = 20;
                break;
            case 4:
                counter = 25;
                break;
            case 5:
                counter = 30;
                break;
            case 6:
                counter = 35;
                break;
            case 7:
                counter = 40;
                break;
            case 8:
                counter = 45;
                break;
            default:
                counter = 0;
        }
        handler.postDelayed(screenSaverRunnable, AppConfig.idleTimeoutMs);
    }

    public void cancelScreenSaverTimer() {
        handler.removeCallbacks(screenSaverRunnable);
    }
}
