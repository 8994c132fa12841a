/*
 * Shows lift levels as a three-column grid of buttons and calls a lift over BLE when one is
 * tapped. onCreate reads the startActivityAs extra: ADMIN lists every board from
 * VmsSettings.loadLiftBoards, while USER lists only boards whose boardId and levelId pair appears
 * in the JSON array passed as WS_LEVEL_DATA. A tap builds a BleGateOpener for that channel's MAC
 * address and starts it with the channel number. The activity-wide levelBusy flag, set while a
 * scan runs, makes other taps do nothing. On connection, USER mode returns the level number to the
 * caller and closes, and ADMIN mode only shows a toast.
 */
package com.ixririx.qfmaster.platformVMS.lift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleGateOpener;

import com.ixririx.qfmaster.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import vms.data.LiftChannel;
import vms.data.VmsSettings;

public class VMSLiftActivity extends AppCompatActivity {

    /**
     * One boardId and levelId pair parsed from the WS_LEVEL_DATA JSON, used only to pick matching
     * LiftChannel entries.
     */
    public class LiftLevel {
        public String boardId;
        public String levelId;

        public LiftLevel(String boardId, String levelId) {
            this.boardId = boardId;
            this.levelId = levelId;
        }
    }
    /**
     * Shared by every view holder: onScanStarted sets it, onFailure and onConnected clear it, and
     * onClick ignores taps while it is true.
     */
    public boolean levelBusy = false;

    public TextView toolbarTitle;
    public ImageView backButton;
    public RecyclerView levelsRecyclerView;
    /**
     * The list the adapter shows; ADMIN mode replaces it with the loaded boards, while USER mode
     * appends matches to this initially empty list.
     */
    public ArrayList<LiftChannel> levels = new ArrayList<>();
    public String startMode;
    public String levelData;
    public VmsSettings liftManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so these window
        // calls must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set Navigation ui visibility to hidden so that it applies to activity's layout.
        final int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View decorView = getWindow().getDecorView();
        // Set the decorview system ui visibility to newUiOptions.
        decorView.setSystemUiVisibility(newUiOptions);


        setContentView(R.layout.activity_lift);

        liftManager = VmsSettings.load(this);
        backButton = (ImageView) findViewById(R.id.btn_back);
        toolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        levelsRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_levels);

        String TrimmedTitle = liftManager.deviceName;
        // Names longer than 30 characters are cut to 29 plus an ellipsis, so a 35-character name
        // shows as 30 characters.
        if (TrimmedTitle.length() > 30)
            TrimmedTitle = TrimmedTitle.substring(0,29) + "…";
        toolbarTitle.setText(TrimmedTitle);

        // The lambda reads startMode when clicked, by which time onCreate has assigned it below;
        // only USER mode reports RESULT_CANCELED to the caller.
        backButton.setOnClickListener(view -> {
            if (startMode.contentEquals("USER")) {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });

        startMode = getIntent().getStringExtra("startActivityAs");
        levelData = getIntent().getStringExtra("WS_LEVEL_DATA");

        // If the extra is null, empty or any value other than ADMIN or USER, populateLevels is
        // never called and the grid has no adapter.
        if(startMode != null && !startMode.isEmpty()) {

            if (startMode.equals("ADMIN")){
                backButton.setVisibility(View.VISIBLE);
                // On a JSONException only a toast is shown and populateLevels is skipped, so the
                // grid stays empty.
                try {
                    levels = VmsSettings.loadLiftBoards(this);
                    populateLevels();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Failed to load lift levels", Toast.LENGTH_SHORT).show();
                }
            }
            else if (startMode.equals("USER")) {
                // Without level data, USER mode shows nothing at all, not even an empty grid
                // adapter.
                if (levelData != null && !levelData.isEmpty()) {
                    String lifts = levelData;

                    try {
                        ArrayList<LiftChannel> levelButtons = VmsSettings.loadLiftBoards(this);

                        ArrayList<LiftLevel> JsonLevels = new ArrayList<>();
                        // This inner catch keeps the pairs parsed before the error: if the third
                        // entry lacks levelId, the first two are still matched below.
                        try {
                            JSONArray liftJsonLevels = new JSONArray(lifts);
                            for(int i = 0; i<liftJsonLevels.length(); i++) {
                                JSONObject level = liftJsonLevels.getJSONObject(i);
                                LiftLevel jsonLevel = new LiftLevel(level.getString("boardId"),level.getString("levelId"));
                                JsonLevels.add(jsonLevel);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Result order follows the JSON order, and each pair adds every board
                        // channel that matches both IDs, so duplicate pairs or duplicate channels
                        // add the same button more than once.
                        for (LiftLevel userLevel: JsonLevels) {
                            for (LiftChannel level : levelButtons) {
                                if (level.boardId.contentEquals(userLevel.boardId) && level.levelId.contentEquals(userLevel.levelId)) {
                                    levels.add(level);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed to load lift levels", Toast.LENGTH_SHORT).show();
                    }
                    // Runs even after the outer catch, showing whatever matched so far, possibly
                    // an empty grid.
                    populateLevels();
                }
            }
        }
    }
    public final void populateLevels(){
        // Three columns per row; each call creates a new adapter over the same levels list rather
        // than a copy.
        levelsRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        LiftLevelAdapter adapter = new LiftLevelAdapter(this, levels);
        levelsRecyclerView.setAdapter(adapter);
    }



    public class LiftLevelAdapter extends RecyclerView.Adapter<LiftLevelAdapter.LiftLevelViewHolder> {

        public ArrayList<LiftChannel> levels;
        public LayoutInflater inflater;
        public Context context;

        public LiftLevelAdapter(Context context, ArrayList<LiftChannel> data) {
            inflater = LayoutInflater.from(context);
            this.levels = data;
            this.context = context;
        }

        @Override
        public LiftLevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.lift_button_item, parent, false);
            return new LiftLevelViewHolder(view);
        }



        @Override
        public void onBindViewHolder(LiftLevelViewHolder holder, int position) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Each button is a square a quarter of the screen width: on a 1080-pixel-wide display
            // it is 270 by 270, so a row of three uses 810 pixels.
            int width = displayMetrics.widthPixels/4;
            holder.liftButton.getLayoutParams().width = width;
            holder.liftButton.getLayoutParams().height = width;
            LiftChannel level = levels.get(position);
            holder.levelNumberText.setText(level.getLevelNo());
        }

        @Override
        public int getItemCount() {
            return levels.size();
        }
        public class LiftLevelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView levelNumberText;
            public LinearLayout liftButton;

            public LiftLevelViewHolder(View itemView) {
                super(itemView);
                levelNumberText = (TextView) itemView.findViewById(R.id.tv_lift_item_level_no);
                liftButton = (LinearLayout) itemView.findViewById(R.id.linear_lift_item);
                liftButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (!levelBusy) {
                    // The channel is taken from the holder's current adapter position, so the tap
                    // acts on whatever item is bound to this row now.
                    LiftChannel channel = levels.get(getAdapterPosition());
                    BleGateOpener opener = new BleGateOpener(context, channel.macAddress, new BleGateOpener.BleGateListener() {
                        @Override
                        public void onFailure() {
                            levelBusy = false;
                            // Every UI change in these callbacks goes through runOnUiThread, so
                            // the listener may be invoked from any thread.
                            runOnUiThread(() -> {
                                liftButton.setBackground(getDrawable(R.drawable.icn_lift_off));
                                Toast.makeText(context, "Failed To Connect To BLE, Please try again",Toast.LENGTH_SHORT).show();
                            });
                        }

                        @Override
                        public void onScanStarted() {
                            levelBusy = true;
                            runOnUiThread(() -> {
                                liftButton.setBackground(getDrawable(R.drawable.icn_lift_on));
                            });
                        }

                        @Override
                        public void onConnected() {
                            levelBusy = false;
                            runOnUiThread(() -> {
                                // USER mode hands the tapped button's text back under the levelNo
                                // extra and closes; any other mode resets the button image and
                                // stays open.
                                if (startMode.equalsIgnoreCase("USER")) {
                                    Intent intent = new Intent();
                                    intent.putExtra("levelNo", levelNumberText.getText().toString());
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                } else {
                                    liftButton.setBackground(getDrawable(R.drawable.icn_lift_off));
                                    Toast.makeText(context, "Going to level " + channel.levelNo,Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });

                    // If the opener is not ready, nothing starts and levelBusy stays false.
                    // channelNo must parse as an integer, or parseInt throws
                    // NumberFormatException.
                    if (opener.isReady()) {
                        opener.start(Integer.parseInt(channel.channelNo));
                    }
                }
            }
        }
    }
}
