/*
 * Shows the users fetched from the server in a searchable, swipe-to-refresh list and opens an
 * enrolment screen for the user tapped or long-pressed. onCreate sets up preferences, the database
 * and the list; onViewCreated binds views, wires listeners and either fetches users or shows the
 * list this fragment instance still holds. userList is the list the adapter displays, while
 * filteredUserList keeps an unfiltered snapshot that each search restores from before filtering
 * again. A resync button clears local tables and sync timestamps, and a count row appears when the
 * locally stored face template count differs from the server's total.
 */
package app.admin.menu;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentTransaction;

import com.github.ybq.android.spinkit.SpinKitView;
import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.DoorObject;
import com.ixririx.qfmaster.utils.object.User;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import app.dialog.UserListAdapter;
import app.network.ApiServiceFactory;
import app.syvazo.FaceEngine;
import common.PrefsUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class UserListFragment extends Fragment implements UserListAdapter.OnUserClickListener {

    public SpinKitView progressView;
    public SharedPreferences preferences;

    /**
     * The adapter is built on this same list object, so it is cleared and refilled in place rather
     * than reassigned.
     */
    public ArrayList<User> userList;

    /**
     * Despite its name, this holds the full unfiltered list once a search has run; null means no
     * snapshot yet, and loadUsers resets it to null so the next search takes a fresh one.
     */
    public ArrayList<User> filteredUserList;
    public UserListAdapter userAdapter;

    public RecyclerView userRecyclerView;
    public TextView noUserText, idLabel;
    public TextView totalUserText, templateCountText;
    public LinearLayout templateCountLayout;

    public DatabaseHelper databaseHelper;
    public SQLiteDatabase database;

    public SwipeRefreshLayout refreshLayout;
    public EditText searchInput;
    /**
     * Pending 200 ms debounce timer for the search box; null until the first text change.
     */
    public CountDownTimer searchTimer = null;

    public Button resyncButton;

    // Resets the sync timestamps and clears the local tables so the next sync reloads everything.
    public static void reinitializeData(UserListFragment userListFragment) {
        userListFragment.databaseHelper = DatabaseHelper.getInstance(userListFragment.getContext());
        userListFragment.database = userListFragment.databaseHelper.getWritableDatabase();
        // Emptying both sync timestamps and setting ReinitSync marks the data for a full reload on
        // the next sync.
        PrefsUtils.put(userListFragment.preferences, "sync_lastRequestTime", "");
        PrefsUtils.put(userListFragment.preferences, "sync_lastRequestTime_ta", "");
        PrefsUtils.put(userListFragment.preferences, "ReinitSync", true);
        // Because of the &&, clearAllTable runs only when the timestamp reads back empty, and the
        // toast shows only when it also reports success.
        if (userListFragment.preferences.getString("sync_lastRequestTime", "").equalsIgnoreCase("") && userListFragment.databaseHelper.clearAllTable(userListFragment.database)) {
            Toast.makeText(userListFragment.getContext(), "Reinitialize data in next scheduled sync.", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onItemClick(View v, int pos, ArrayList<User> userList) {

        // A tap opens the details with isEnrollClick true, while a long press passes false; the
        // flag reaches FaceEnrollFragment through its argument bundle.
        openUserDetails(pos, userList, true);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onItemLongClick(View v, int pos, ArrayList<User> userList) {
        openUserDetails(pos, userList, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Restores the full list, then keeps only users whose ID (numeric input) or name matches.
    public static void filterUsers(UserListFragment userListFragment, String filterStr) {
        // First search: snapshot the full list. Later searches: restore userList from the snapshot
        // so a new term filters all users, not the previous result; typing ab and then deleting
        // back to a widens the list again.
        if (userListFragment.filteredUserList == null) {
            userListFragment.filteredUserList = new ArrayList<>();
            userListFragment.filteredUserList.addAll(userListFragment.userList);
        } else {
            userListFragment.userList.clear();
            userListFragment.userList.addAll(userListFragment.filteredUserList);
        }
        // Filtering works on a copy; userList is emptied and the adapter notified first, then
        // refilled once at the end.
        List<User> list = new ArrayList<>();
        list.addAll(userListFragment.userList);
        userListFragment.userList.clear();
        userListFragment.userAdapter.notifyDataSetChanged();
        // Numeric input matches ID digits anywhere, so 12 keeps IDs 12, 120 and 312. Anything else
        // is a case-insensitive name substring; an empty box is not numeric, and every name
        // contains the empty string, so all users show.
        if (isNumeric(filterStr)) {
            int i = 0;
            while (i < list.size()) {
                if (!Integer.toString(list.get(i).getUserID()).contains(filterStr)) {
                    // Stepping the index back after a removal keeps it on the element that shifted
                    // into this slot.
                    list.remove(i);
                    i--;
                }
                i++;
            }
        } else if (!isNumeric(filterStr)) {
            int i2 = 0;
            while (i2 < list.size()) {
                if (!list.get(i2).getName().toLowerCase().contains(filterStr.toLowerCase())) {
                    list.remove(i2);
                    i2--;
                }
                i2++;
            }
        }
        userListFragment.userList.addAll(list);
        // An empty result shows the no-user text; a non-empty one hides it.
        userListFragment.noUserText.setVisibility(userListFragment.userList.isEmpty() ? View.VISIBLE : View.GONE);
        userListFragment.userAdapter.notifyDataSetChanged();
    }

    /**
     * Accepts anything Double.parseDouble accepts, so 1.5 or 1e3 count as numeric and are then
     * matched against ID text; null and the empty string both return false.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /**
     * Replaces the contents of userList with the loaded users when the response arrives.
     */
    public void loadUsers() {
        // Dropping the snapshot here makes the next filter pass take it from the freshly loaded
        // list.
        filteredUserList = null;
        noUserText.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        String session = preferences.getString("mobileid", null);
        String token = preferences.getString("loginToken", null);

        Log.e(UserListFragment.class.getSimpleName(), session + "");

        ApiServiceFactory sf = new ApiServiceFactory();
        Call<ReturnValue> call = sf.createApi(getActivity().getApplicationContext()).getUserList(session, token, "2");

        call.enqueue(new Callback<ReturnValue>() {
            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                progressView.setVisibility(View.GONE);
                Log.e("getUserList", response.raw().message() + "");
                if (response.isSuccessful() && response.body() != null) {

                    if (response.body().getCode() == 0) {
                        try {
                            Gson gson = new Gson();
                            Log.d("getUserList", response.body().getReturnValue().toString());
                            String json = gson.toJson(response.body().getReturnValue());
                            User[] userArray = gson.fromJson(json, User[].class);
                            // The list is cleared and refilled in place, so the adapter that
                            // already holds it sees the new users.
                            userList.clear();
                            userList.addAll(Arrays.asList(userArray));

                            int templateCount = 0;
                            for (User user : userList) {
                                // Adds up each user's template count from the server, to compare
                                // with the face engine's local count below.
                                templateCount = templateCount + user.getTemplateCount();
                            }
                            FaceEngine faceEngine = FaceEngine.getInstance();
                            int[] out = new int[1];
                            // dbCount is given the engine handle and a one-element array, and the
                            // count is read from that array on the next line.
                            ZKSyvaZoService.dbCount(faceEngine.handle, out);
                            int count = out[0];

                            // The count row appears only on a mismatch: 40 stored locally against
                            // 42 from the server shows "40/42". A match hides it again.
                            if (count != templateCount) {
                                templateCountLayout.setVisibility(View.VISIBLE);
                                totalUserText.setText("(" + userList.size() + " Users)");
                                templateCountText.setText(count + "/" + templateCount);
                            } else {
                                templateCountLayout.setVisibility(View.GONE);
                            }

                            if (userList.size() == 0) {
                                noUserText.setVisibility(View.VISIBLE);
                                noUserText.bringToFront();
                            } else {
                                // Reapplies the text still in the search box to the new data, so a
                                // refresh keeps the current filter; with an empty box every user
                                // stays.
                                filteredUserList = null;
                                filterUsers(UserListFragment.this, searchInput.getText().toString());
                            }
                            // The adapter is attached after the list is filled, whether or not the
                            // list is empty.
                            userRecyclerView.setAdapter(userAdapter);
                        } catch (JsonParseException e) {
                            // fromJson fails before userList is cleared, so the previous users
                            // stay in the list while the no-user text is brought to the front.
                            e.printStackTrace();
                            noUserText.setVisibility(View.VISIBLE);
                            noUserText.bringToFront();
                            Log.d("getUserList", Objects.requireNonNull(e.getMessage()));
                        }
                    } else {
                        // A nonzero code shows the no-user text and the error dialog, leaving
                        // userList unchanged.
                        noUserText.setVisibility(View.VISIBLE);
                        noUserText.bringToFront();
                        Log.d("getUserList", response.body().getCode() + "");
                        getActivity().runOnUiThread(() ->
                                new KAlertDialog(getContext(), KAlertDialog.ERROR_TYPE)
                                        .setTitleText(getActivity().getString(R.string.label_error))
                                        .setContentText(getActivity().getString(R.string.dialog_network_error_message))
                                        .show());
                    }
                } else {
                    noUserText.setVisibility(View.VISIBLE);
                    noUserText.bringToFront();
                    Log.d("getUserList", response.raw().message() + "");
                    getActivity().runOnUiThread(() ->
                            new KAlertDialog(getContext(), KAlertDialog.ERROR_TYPE)
                                    .setTitleText(getActivity().getString(R.string.label_error))
                                    .setContentText(getActivity().getString(R.string.dialog_network_error_message))
                                    .show());
                }
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                // A transport failure shows the no-user text but, unlike the error replies above,
                // no dialog.
                progressView.setVisibility(View.GONE);
                noUserText.setVisibility(View.VISIBLE);
                noUserText.bringToFront();
                Log.d("getUserList", t.getMessage() + "");
            }
        });
    }

    public void setupListeners() {
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                CountDownTimer countDownTimer;
                // Each text change cancels any pending timer and starts a new 200 ms one, so
                // filtering runs once, 200 ms after the last change; typing three letters 100 ms
                // apart filters only once.
                if (searchTimer == null) {
                    searchTimer = new CountDownTimer(200, 200) {
                        public void onFinish() {
                            // The Editable is read when the timer fires, so the filter uses the
                            // box's text at that moment.
                            filterUsers(UserListFragment.this, editable.toString());
                        }

                        public void onTick(long j) {
                        }
                    }.start();
                    return;
                }
                searchTimer.cancel();
                searchTimer = new CountDownTimer(200, 200) {
                    public void onFinish() {
                        filterUsers(UserListFragment.this, editable.toString());
                    }

                    public void onTick(long j) {
                    }
                }.start();
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        refreshLayout.setColorSchemeResources(R.color.statusbar);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After 500 ms the list is emptied and reloaded; the swipe indicator stops right
                // away because loadUsers is asynchronous and shows its own progress view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        userList.clear();
                        userAdapter.notifyDataSetChanged();

                        loadUsers();
                        refreshLayout.setRefreshing(false);
                    }
                }, 500L);
            }
        });
    }

    public void updateIdLabel() {
        // The column header follows the same isDisplayEmployeeID preference that onViewCreated
        // gives the adapter.
        if (preferences.getBoolean("isDisplayEmployeeID", false)) {
            idLabel.setText(getActivity().getText(R.string.label_record_employee_id));
        } else {
            idLabel.setText(getActivity().getText(R.string.label_record_user_id));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the preferences set in onCreate, which runs before onCreateView.
        PrefsUtils.put(preferences, "admin_atFragment", "MANAGEMENT_face");
        return inflater.inflate(R.layout._face_fragment_management, container, false);
    }

    // Loads the user's door access list, then opens the enrolment screen for that user.
    public final void openUserDetails(int pos, ArrayList<User> userList, boolean isEnrollClick) {
        // userList here is the parameter passed in by the adapter, not the field, and pos indexes
        // that list.
        String session = this.preferences.getString("mobileid", null);


        // Touch stays blocked until the request ends; both callbacks clear the flag, so the window
        // is unblocked on either outcome.
        progressView.setVisibility(View.VISIBLE);
        //disabletouch
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        String token = this.preferences.getString("loginToken", null);
        ApiServiceFactory sf = new ApiServiceFactory();

        // The selected user's access group ID chooses which door list is fetched.
        Call<ReturnValue> call = sf.createApi(getActivity().getApplicationContext())
                .getUserAccessDetails(userList.get(pos).getAccessGroupID(), session, token);

        call.enqueue(new Callback<ReturnValue>() {
            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                progressView.setVisibility(View.GONE);
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                if (response.isSuccessful() && response.body() != null) {

                    if (response.body().getCode() == 0) {
                        Gson gson = new Gson();
                        String json = gson.toJson(response.body().getReturnValue());
                        Log.e("getUserAccessDetails", json);
                        DoorObject[] doorObjects = gson.fromJson(json, DoorObject[].class);

                        // The door list and the selected user's fields go into
                        // FaceEnrollFragment's constructor; only isEnrollClick travels in the
                        // argument bundle.
                        ArrayList<DoorObject> doorList = new ArrayList<>(Arrays.asList(doorObjects));
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        Fragment nextFragment = new FaceEnrollFragment(userList.get(pos).getName(),
                                userList.get(pos).getUserID(),
                                userList.get(pos).getAccessGroupName(),
                                userList.get(pos).getTemplateCount(),
                                userList.get(pos).getQrCount(), doorList,
                                userList.get(pos).getUID(),
                                userList.get(pos).getEmployee_ID(),
                                userList.get(pos).getHierarchyDivisionIDs());

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isEnrollClick", isEnrollClick);
                        nextFragment.setArguments(bundle);

                        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
                        transaction.replace(R.id.fragment_container, nextFragment, null);
                        // Added to the back stack so Back returns here; this fragment instance
                        // keeps userList, so onViewCreated then shows it again instead of
                        // fetching.
                        transaction.addToBackStack(null);
                        transaction.commit();

                    } else {
                        // A nonzero code only logs the code and message; no screen opens and no
                        // dialog is shown.
                        Log.d("RESPONSEERROR: ", "" + response.body().getCode());
                        Log.d("RESPONSEERROR: ", response.body().getMessage() + "");
                    }
                }
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                t.printStackTrace();
                progressView.setVisibility(View.GONE);
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every preference key used in this class is read from and written to the
        // system_preference file.
        this.preferences = getActivity().getSharedPreferences("system_preference", android.content.Context.MODE_PRIVATE);

        this.databaseHelper = DatabaseHelper.getInstance(getContext());
        this.database = this.databaseHelper.getWritableDatabase();

        // Created once per instance, so later view recreations keep the same list and adapter
        // contents.
        if (this.userList == null) {
            this.userList = new ArrayList<>();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
        updateIdLabel();
        setupListeners();

        // isFaceActivate chooses the adapter's mode argument: 0 when true, 1 otherwise.
        if (this.preferences.getBoolean("isFaceActivate", false)) {
            this.userAdapter = new UserListAdapter(getContext(), this.userList, this, 0, this.preferences.getBoolean("isDisplayEmployeeID", false));
        } else {
            this.userAdapter = new UserListAdapter(getContext(), this.userList, this, 1, this.preferences.getBoolean("isDisplayEmployeeID", false));
        }


        // An empty list triggers a fetch, as on first display or after an empty result; otherwise
        // the kept list is shown again without a request.
        if (this.userList.size() == 0) {
            loadUsers();
        } else {
            userRecyclerView.setAdapter(this.userAdapter);
        }
    }

    public void bindViews(View layout) {
        // The root view gets flag value 5894, and the listener below sets 3846 whenever a reported
        // visibility has the bit with value 4 clear, so the flags are reapplied after a change.
        layout.setSystemUiVisibility(5894);
        layout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & 4) == 0) {
                    layout.setSystemUiVisibility(3846);
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout);
        userRecyclerView = (RecyclerView) layout.findViewById(R.id.rv_userlist);
        userRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        progressView = (SpinKitView) layout.findViewById(R.id.pb_login);
        noUserText = (TextView) layout.findViewById(R.id.tvNoUser);
        searchInput = (EditText) layout.findViewById(R.id.et_search);
        idLabel = layout.findViewById(R.id.tv_id);
        totalUserText = layout.findViewById(R.id.tvTotalUser);
        templateCountText = layout.findViewById(R.id.tv_templateCount);
        templateCountLayout = layout.findViewById(R.id.ll_templateCount);

        resyncButton = layout.findViewById(R.id.btn_resync);
        // The resync button only resets local sync data; the list on screen is not reloaded.
        resyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reinitializeData(UserListFragment.this);
            }
        });
    }
}
