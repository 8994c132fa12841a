/*
 * Shows this device's users, fetched from the server, in a searchable list with pull-to-refresh,
 * and opens an enrollment screen for the selected user. onCreate loads preferences and the
 * database. onViewCreated binds views, wires listeners, and then either shows users already held
 * or fetches them through loadUserList. Fetched users are appended to users, and filterUsers
 * narrows that same list in place against the search text while keeping the full set in
 * filteredUsers. The resync button blanks the sync timestamps and clears the local tables.
 */
package admin.login;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.User;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import common.PrefsUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import app.dialog.UserListAdapter;
import app.network.ApiService;
import app.network.ApiServiceFactory;
import app.syvazo.FaceEngine;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class UserListFragment
  extends Fragment
  implements UserListAdapter.OnUserClickListener
{
  /**
   * Full, unfiltered copy of the users, taken on the first filter. It is null until then and is
   * set back to null after each successful load, so the next filter starts from the fresh data.
   */
  public ArrayList<User> filteredUsers;
  public TextView idLabel;
  public Button resyncButton;
  public EditText searchEditText;
  /**
   * Pending search delay, null until the first edit. Each edit cancels it and starts a new one.
   */
  public CountDownTimer searchTimer = null;
  public SwipeRefreshLayout swipeRefreshLayout;
  public LinearLayout templateCountLayout;
  public TextView templateCountText;
  public TextView totalUserText;
  public UserListAdapter userListAdapter;
  public RecyclerView userRecyclerView;
  public ProgressBar progressBar;
  public TextView noUserView;
  /**
   * List handed to the adapter. Loading, refreshing and filtering change it in place, then call
   * notifyDataSetChanged.
   */
  public ArrayList<User> users;
  public android.content.SharedPreferences preferences;
  public DatabaseHelper databaseHelper;
  public SQLiteDatabase database;
  
  /**
   * Called from the resync button. It reopens the writable database, blanks both sync timestamps,
   * sets ReinitSync, and then clears all tables.
   */
  public static void resetData(UserListFragment fragment)
  {
    fragment.databaseHelper = DatabaseHelper.getInstance(fragment.requireContext());
    fragment.database = fragment.databaseHelper.getWritableDatabase();
    PrefsUtils.putString(fragment.preferences, "sync_lastRequestTime", "");
    PrefsUtils.putString(fragment.preferences, "sync_lastRequestTime_ta", "");
    PrefsUtils.putBoolean(fragment.preferences, "ReinitSync", true);

    // The timestamp was just written as empty, so when it reads back empty, clearAllTable runs.
    // The toast appears only if clearAllTable reports success.
    if ((fragment.preferences.getString("sync_lastRequestTime", "").equalsIgnoreCase("")) &&
        ((fragment.databaseHelper.clearAllTable(fragment.database)))) {
      Toast.makeText(fragment.requireContext(), "Reinitialize data in next scheduled sync.", Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * Must run after bindViews, because it uses searchEditText and swipeRefreshLayout; onViewCreated
   * keeps that order.
   */
  public void setupListeners()
  {
    searchEditText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void afterTextChanged(final Editable editable)
      {
        // Restart the delay so filtering runs only after typing pauses
        if (searchTimer == null) {
          // Example: typing "a" and then "b" within 200 ms cancels the first timer, so filterUsers
          // runs once, with "ab", 200 ms after the last key. Both branches build the same timer;
          // the else branch only cancels the old one first.
          searchTimer = new CountDownTimer(200L, 200L)
          {
            @Override
            public void onFinish()
            {
              // editable is read when the timer ends, so the filter uses the text as it is at that
              // moment.
              filterUsers(UserListFragment.this, editable.toString());
            }
            
            @Override
            public void onTick(long millisUntilFinished) {}
          }
          .start();
        } else {
          searchTimer.cancel();
          searchTimer = new CountDownTimer(200L, 200L)
          {
            @Override
            public void onFinish()
            {
              filterUsers(UserListFragment.this, editable.toString());
            }
            
            @Override
            public void onTick(long millisUntilFinished) {}
          }
          .start();
        }
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
    swipeRefreshLayout.setColorSchemeResources(R.color.statusbar);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      @Override
      public void onRefresh()
      {
        // After a 500 ms delay the list is emptied and fetched again. Clearing comes first because
        // loadUserList appends to users. setRefreshing(false) runs at once, before the request
        // returns, and progressBar then shows the load.
        new Handler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            users.clear();
            userListAdapter.notifyDataSetChanged();
            loadUserList();
            swipeRefreshLayout.setRefreshing(false);
          }
        }, 500L);
      }
    });
  }
  
  /**
   * Accepts anything Double.parseDouble parses: "42" is numeric, while "" and "ab" are not. A null
   * string returns false instead of throwing.
   */
  public static boolean isNumeric(String str)
  {
    try { 
        Double.parseDouble(str);
        return true; 
    }   
    catch(NumberFormatException e)
    {  
        return false; 
    }   
    catch(NullPointerException e)
    {
        return false;
    }

  }
  
  /**
   * Narrows users in place to the entries that match query, and shows noUserView when nothing is
   * left. A numeric query is matched against the user ID as text; any other query is matched
   * against the name, ignoring case.
   */
  public static void filterUsers(UserListFragment fragment, String query)
  {
    // Rebuild the visible list from the full list before applying the query
    if (fragment.filteredUsers == null)
    {
      // First call only: the current users become the full list that later queries restore from.
      fragment.filteredUsers = new ArrayList();
      fragment.filteredUsers.addAll(fragment.users);
    }
    else
    {
      fragment.users.clear();
      fragment.users.addAll(fragment.filteredUsers);
    }
    // Matches are taken from a copy, so users can be cleared now and refilled with the result at
    // the end.
    ArrayList<User> clonedList = new ArrayList();
    clonedList.addAll(fragment.users);
    
    fragment.users.clear();
    
    fragment.userListAdapter.notifyDataSetChanged();
    if (isNumeric(query))
    {
      // Example: query "12" keeps ID 3124 and drops ID 45. Removing at i and then stepping i back
      // keeps the next element, which has shifted into slot i, from being skipped.
      for (int i = 0; i < clonedList.size(); i++) {
        String str = Integer.toString(clonedList.get(i).getUserID());
        if (!str.contains(query))
        {
          clonedList.remove(i);
          i--;
        }
      }
    }
    else
    {
        if (!isNumeric(query)) {
          // An empty query is not numeric, so it lands here, and every name contains "", so all
          // users stay.
          for (int j = 0; j < clonedList.size(); j++) {
            String lowerCaseStr = clonedList.get(j).getName().toLowerCase();
            String lowerCaseQuery = query.toLowerCase();
            if (!lowerCaseStr.contains(lowerCaseQuery))
            {
              clonedList.remove(j);
              j--;
            }
          }
        }
    }
    fragment.users.addAll(clonedList);
    fragment.noUserView.setVisibility(fragment.users.isEmpty() ? View.VISIBLE : View.GONE);
    
    fragment.userListAdapter.notifyDataSetChanged();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // preferences is set in onCreate, which runs before onCreateView, so it is already available
    // here.
    PrefsUtils.putString(preferences, "admin_atFragment", "MANAGEMENT");
    return inflater.inflate(R.layout._face_fragment_management, container, false);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The system_preference file supplies the mobile id, login token and display flags used
    // throughout this fragment.
    preferences = requireActivity().getSharedPreferences("system_preference", android.content.Context.MODE_PRIVATE);
    databaseHelper = DatabaseHelper.getInstance(requireContext());
    database = databaseHelper.getWritableDatabase();
    // An existing list is kept, so users loaded earlier are not replaced by an empty one.
    if (users == null) {
      users = new ArrayList();
    }
  }
  
  /**
   * A tap and a long press both open the detail screen with isEnrollClick set to true.
   */
  @Override
  @SuppressLint("ResourceType")
  public void onItemClick(View v, int position, ArrayList<User> list)
  {
    openUserDetail(position, list, true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    bindViews(view);
    updateIdLabel();
    setupListeners();
    // The third argument is 0 when isFaceActivate is true and 1 otherwise. The last argument is
    // the same employee-ID flag that updateIdLabel reads.
    userListAdapter = new UserListAdapter(requireContext(), users, this, preferences.getBoolean("isFaceActivate", false) ? 0 : 1, preferences.getBoolean("isDisplayEmployeeID", false));
    // An empty list starts a fetch, and its success path attaches the adapter; otherwise the users
    // already held are shown straight away.
    if (users.size() == 0) {
      loadUserList();
    } else {
      userRecyclerView.setAdapter(userListAdapter);
    }

  }
  
  @Override
  @SuppressLint("ResourceType")
  public void onItemLongClick(View v, int position, ArrayList<User> list)
  {
    openUserDetail(position, list, true);
  }
  
  /**
   * Opens EnrollFaceFragment for the user at position in the list passed in by the adapter,
   * replacing this fragment in fragment_container. The back-stack entry lets Back return to this
   * list. isLongClicked becomes the isEnrollClick argument. progressBar is made visible here and
   * is not hidden by this method.
   */
  public final void openUserDetail(int position, ArrayList<User> list, boolean isLongClicked)
  {
    String mobileId = preferences.getString("mobileid", null);
    progressBar.setVisibility(View.VISIBLE);
    androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment newFragment = new EnrollFaceFragment(list.get(position).getName(), list.get(position).getUserID(), list.get(position).getAccessGroupName(), list.get(position).getTemplateCount(), list.get(position).getQrCount(), null, list.get(position).getUID(), list.get(position).getEmployee_ID());
    Bundle bundle = new Bundle();
    bundle.putBoolean("isEnrollClick", isLongClicked);
    newFragment.setArguments(bundle);
    
    ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
    ft.replace(R.id.fragment_container, newFragment, null);
    ft.addToBackStack(null);
    ft.commit();
  }
  
  /**
   * The column header matches the ID the adapter displays, whether employee ID or user ID.
   */
  public void updateIdLabel()
  {
    if (preferences.getBoolean("isDisplayEmployeeID", false)) {
      idLabel.setText(requireActivity().getText(R.string.label_record_employee_id));
    } else {
      idLabel.setText(requireActivity().getText(R.string.label_record_user_id));
    }
  }
  
  /**
   * Fetches this device's users with its mobile id and login token, and appends them to users;
   * callers that want a full reload clear users first. Only response code 0 with a body counts as
   * success. Other codes and HTTP errors show noUserView and an error dialog, while a network
   * failure shows only noUserView.
   */
  public void loadUserList()
  {
    noUserView.setVisibility(View.GONE);

    progressBar.setVisibility(View.VISIBLE);

    String mobileid = preferences.getString("mobileid", null);
    String LoginToken = preferences.getString("loginToken", null);
    
    Log.e(UserListFragment.class.getSimpleName(), mobileid);
    
    ApiService service = new ApiServiceFactory().createPublicService(requireActivity().getApplicationContext());
    
    service.getUser(mobileid, LoginToken, "2").enqueue(new Callback<ReturnValue>()
    {
      @Override
      public void onFailure(Call<ReturnValue> call, Throwable t)
      {
        progressBar.setVisibility(View.GONE);
        noUserView.setVisibility(View.VISIBLE);
        noUserView.bringToFront();
        
        Log.d("getUserList", "" + t.getMessage());
      }
      
      @Override
      public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response)
      {
        progressBar.setVisibility(View.GONE);
        
        if ((response.isSuccessful()) && (response.body() != null))
        {
          if (response.body().getCode().intValue() == 0) {
            try
            {
              Gson gsonHelper = new Gson();
              
              Log.d("getUserList", response.body().getReturnValue().toString());
              
              // The generic returnValue is turned back into JSON and parsed as User[] to get typed
              // users. Data that does not fit lands in the JsonSyntaxException branch.
              String userString = gsonHelper.toJson(response.body().getReturnValue());
              User[] userArr = gsonHelper.fromJson(userString, User[].class);
              users.addAll(Arrays.asList(userArr));
              int totalUserFace = 0;
              // The sum covers every user in the list. The face engine then writes its own stored
              // template count into the one-element array.
              for (User user : users) {
                totalUserFace += user.getTemplateCount();
              }
              FaceEngine faceEngine = FaceEngine.getInstance();
              int[] dbcount = new int[1];
              ZKSyvaZoService.dbCount(faceEngine.handle, dbcount);
              
              // Show the counts only when the device templates differ from the server total
              if (dbcount[0] != totalUserFace) {
                templateCountLayout.setVisibility(View.VISIBLE);
                totalUserText.setText("(" + users.size() + " Users)");
                
                // Example: 8 templates on the device against 10 expected shows "8/10" next to "(5
                // Users)".
                templateCountText.setText(dbcount[0] + "/" + totalUserFace);
              } else {
                templateCountLayout.setVisibility(View.GONE);
              }

              if (users.size() == 0)
              {
                noUserView.setVisibility(View.VISIBLE);
                noUserView.bringToFront();
              }
              else
              {
                // Clearing filteredUsers makes filterUsers take the freshly loaded users as the
                // full list. Otherwise it would restore the previous load and drop the new data.
                filteredUsers = null;
                // Reapplies whatever search text is still in the box to the new list.
                filterUsers(UserListFragment.this, searchEditText.getText().toString());
              }
              // The adapter is attached only after the list is filled, on the success path.
              userRecyclerView.setAdapter(userListAdapter);
            }
            catch (JsonSyntaxException e)
            {
              noUserView.setVisibility(View.VISIBLE);
              noUserView.bringToFront();
              
              Log.d("getUserList", Objects.requireNonNull(e.getMessage()));
            }
            return;
          }
          // A body with a non-zero code ends here: the empty text and a network error dialog are
          // shown.
          noUserView.setVisibility(View.VISIBLE);
          noUserView.bringToFront();
          
          Log.d("getUserList", response.body().getCode() + "");
          requireActivity().runOnUiThread(() -> new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE)
                      .setTitleText(requireActivity().getString(R.string.label_error))
                      .setContentText(requireActivity().getString(R.string.dialog_network_error_message)).show());

        }
        else
        {
          noUserView.setVisibility(View.VISIBLE);
          noUserView.bringToFront();
          
          Log.d("getUserList", "" + response.code());

              requireActivity().runOnUiThread(() -> new KAlertDialog(requireContext(), KAlertDialog.ERROR_TYPE)
                      .setTitleText(requireActivity().getString(R.string.label_error))
                      .setContentText(requireActivity().getString(R.string.dialog_network_error_message)).show());
        }
      }
    });
  }
  
  public void bindViews(View view)
  {
    // Starts in sticky immersive mode, with the status and navigation bars hidden.
    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
    {
      @Override
      public void onSystemUiVisibilityChange(int i)
      {
        // Hide the system bars again once they become visible
        if ((i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
          view.setSystemUiVisibility(view.SYSTEM_UI_FLAG_LAYOUT_STABLE | view.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | view.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | view.SYSTEM_UI_FLAG_HIDE_NAVIGATION | view.SYSTEM_UI_FLAG_FULLSCREEN | view.SYSTEM_UI_FLAG_IMMERSIVE);
        }
      }
    });
    // Every later view access depends on these lookups, which is why onViewCreated calls bindViews
    // before anything else.
    swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
    userRecyclerView = (RecyclerView)view.findViewById(R.id.rv_userlist);
    userRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
    progressBar = (ProgressBar)view.findViewById(R.id.pb_login);
    
    noUserView = ((TextView)view.findViewById(R.id.tvNoUser));
    idLabel = ((TextView)view.findViewById(R.id.tv_id));
    totalUserText = ((TextView)view.findViewById(R.id.tvTotalUser));
    templateCountText = ((TextView)view.findViewById(R.id.tv_templateCount));
    templateCountLayout = ((LinearLayout)view.findViewById(R.id.ll_templateCount));
    resyncButton = ((Button)view.findViewById(R.id.btn_resync));
    searchEditText = ((EditText)view.findViewById(R.id.et_search));
    // The resync button only resets sync state and local tables; it does not reload this list.
    resyncButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        resetData(UserListFragment.this);
      }
    });
  }
}
