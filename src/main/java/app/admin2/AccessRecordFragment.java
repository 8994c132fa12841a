/*
 * Shows an admin screen that fetches entry records for a name keyword within a chosen date and
 * time range and lists them in a RecyclerView. onViewCreated wires up the search box, two time
 * views and two date views. The shared time and date listeners write each picked value into the
 * view chosen by the pickingStartTime or pickingStartDate flag, and once both date views hold text
 * they call loadRecords. loadRecords sends the query through OkHttp; its callback parses the reply
 * on a network thread, then replaces the shared records list on the main thread and refreshes the
 * adapter. SearchTextWatcher triggers the same load whenever the keyword changes.
 */
package app.admin2;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.admin.ITTAdminActivity;

import app.itt.data.SessionSettings;
import app.ui.list.RecordCardAdapter;
import app.data.schedule.RecordItem;
import app.alerts.CommonUtils;
import common.PrefsUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessRecordFragment extends Fragment
{
    public static final String TAG = AccessRecordFragment.class.getCanonicalName();
    
    /**
     * loadRecords replaces this with a new client before every request, so the client made in
     * onCreate never sends a call.
     */
    public OkHttpClient httpClient;
    /**
     * Loaded once in onCreate; its qfSettingId is sent with every record request.
     */
    public SessionSettings qfSettings;
    
    public ConstraintLayout rootLayout;
    
    public EditText searchInput;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView startDateView;
    public TextView endDateView;
    public ImageButton clearSearchButton;
    public TextView statusBarText;
    
    public TimePickerDialog.OnTimeSetListener timeSetListener;
    public DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Set by the start or end time view just before it opens its dialog; timeSetListener reads it
     * to decide which view receives the picked time.
     */
    public boolean pickingStartTime;
    /**
     * Plays the same role for the date dialogs, and only a start date pick also moves minCalendar.
     */
    public boolean pickingStartDate;
    /**
     * Turns true once the start date dialog has been opened and is never reset here; until then,
     * taps on the end date view open nothing.
     */
    public boolean startDateChosen = false;
    
    /**
     * Captured once in onCreate, so both date dialogs open on the moment this fragment was created
     * and cannot go past it.
     */
    public Calendar nowCalendar;
    /**
     * Holds the chosen start date at midnight and serves as the lower bound of the end date
     * dialog.
     */
    public Calendar minCalendar;
    
    /**
     * Backing list handed to the adapter; the network callback changes its contents only in
     * runnables posted to the main thread.
     */
    public ArrayList<RecordItem> records;
    /**
     * Created lazily by the first time, date or search trigger that loads records. Each caller
     * creates it on the main thread right after loadRecords returns, before any runnable posted by
     * the callback can run, so those runnables always find it set.
     */
    public RecordCardAdapter adapter;
    public RecyclerView recordList;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        httpClient = new OkHttpClient();
        qfSettings = SessionSettings.load(getContext());
        records = new ArrayList<>();
        nowCalendar = Calendar.getInstance(TimeZone.getDefault());
        minCalendar = Calendar.getInstance();
    }
    
    /**
     * Hides the host's refresh control while this screen is built; the cast requires the host to
     * be an ITTAdminActivity and throws ClassCastException otherwise.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((ITTAdminActivity) getActivity()).setRefreshVisibility(View.GONE);
        return inflater.inflate(R.layout.fragment_admin_access_record_itt, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Immersive full screen
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                               View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                               View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                               View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                               View.SYSTEM_UI_FLAG_FULLSCREEN |
                                               View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        
        // Re-applies the flags whenever the FULLSCREEN bit is cleared, but with IMMERSIVE in place
        // of the IMMERSIVE_STICKY used above.
        view.setOnSystemUiVisibilityChangeListener(visibility ->
                                                   {
                                                       // Detects when status bars/nav bars are restored.
                                                       if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                                                       {
                                                           // Hide the system bars again
                                                           view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                                                             View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                                                             View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                                                             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                                                             View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                                                             View.SYSTEM_UI_FLAG_IMMERSIVE);
                                                       }
                                                   });
        
        rootLayout = view.findViewById(R.id.cl_root);
        searchInput = view.findViewById(R.id.et_search);
        startTimeView = view.findViewById(R.id.tv_startTime);
        endTimeView = view.findViewById(R.id.tv_endTime);
        startDateView = view.findViewById(R.id.tv_startDate);
        endDateView = view.findViewById(R.id.tv_endDate);
        clearSearchButton = view.findViewById(R.id.btn_cancelInput);
        // Found in the activity layout rather than this fragment's view, because the status bar
        // belongs to the host.
        statusBarText = getActivity().findViewById(R.id.tv_adminStatusbar);
        recordList = view.findViewById(R.id.rv_adminrecord);
        recordList.setLayoutManager(new LinearLayoutManager(getContext()));
        
        searchInput.setHint(R.string.label_record_search_nameonly);
        statusBarText.setText(getString(R.string.label_statusbar_record));
        
        // Single press on background to hide keyboard
        rootLayout.setOnClickListener(v -> CommonUtils.hideKeyboard(getActivity(), v));
        // Emptying the box does not reload: SearchTextWatcher ignores empty text, so the list
        // keeps its last results.
        clearSearchButton.setOnClickListener(v -> {
            searchInput.setText("");
            searchInput.clearFocus();
            CommonUtils.hideKeyboard(getActivity(), v);
        });
        
        // Time selection dialog
        timeSetListener = (timePicker, hourOfDay, minute) ->
        {
            CommonUtils.hideKeyboard(getActivity(), timePicker);
            String sCurHour;
            String sCurMin;
            
            // Zero-pads both parts: hour 9 with minute 5 gives 09:05, and hour 14 with minute 30
            // gives 14:30.
            if (hourOfDay < 10)
            {
                sCurHour = "0" + hourOfDay;
            }
            else
            {
                sCurHour = "" + hourOfDay;
            }
            
            if (minute < 10)
            {
                sCurMin = "0" + minute;
            }
            else
            {
                sCurMin = "" + minute;
            }
            
            // The same listener serves both time views, so the flag set by the last tapped view
            // decides which view is updated.
            if (pickingStartTime)
            {
                startTimeView.setText(new StringBuilder()
                        .append(sCurHour).append(":").append(sCurMin));
            }
            else
            {
                endTimeView.setText(new StringBuilder()
                        .append(sCurHour).append(":").append(sCurMin));
            }
            
            // Loading waits until both dates are set; the two time texts are sent as they stand.
            if (!startDateView.getText().toString().equalsIgnoreCase("") && !endDateView.getText().toString().equalsIgnoreCase(""))
            {
                loadRecords(startDateView.getText().toString(),
                            endDateView.getText().toString(),
                            startTimeView.getText().toString(),
                            endTimeView.getText().toString(),
                            searchInput.getText().toString());
                
                if (adapter == null)
                {
                    adapter = new RecordCardAdapter(getContext(), records);
                    recordList.setAdapter(adapter);
                }
                // This runs before the asynchronous reply arrives, so it redraws the current list;
                // the callback refreshes again once the new records are in.
                adapter.notifyDataSetChanged();
            }
        };
        
        // Date selection dialog
        dateSetListener = (datePicker, year, monthOfYear, dayOfMonth) ->
        {
            CommonUtils.hideKeyboard(getActivity(), datePicker);
            String sCurDay = String.valueOf(dayOfMonth);
            // The picker month is zero-based, hence the +1. Month and day are not zero-padded, so
            // monthOfYear 0 and day 7 give the text year-1-7.
            String sCurMonth = String.valueOf(monthOfYear + 1);
            String sCurYear = String.valueOf(year);
            
            if (pickingStartDate)
            {
                startDateView.setText(new StringBuilder().append(sCurYear).append("-")
                        .append(sCurMonth).append("-").append(sCurDay));
                // The six-argument set leaves the MILLISECOND field untouched, so zeroing the time
                // first makes the bound exactly midnight of the chosen day.
                minCalendar.setTimeInMillis(0);
                minCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
            }
            else
            {
                endDateView.setText(new StringBuilder().append(sCurYear).append("-")
                        .append(sCurMonth).append("-").append(sCurDay));
            }
            
            if (!startDateView.getText().toString().equalsIgnoreCase("") && !endDateView.getText().toString().equalsIgnoreCase(""))
            {
                loadRecords(startDateView.getText().toString(),
                            endDateView.getText().toString(),
                            startTimeView.getText().toString(),
                            endTimeView.getText().toString(),
                            searchInput.getText().toString());
                
                if (adapter == null)
                {
                    adapter = new RecordCardAdapter(getContext(), records);
                    recordList.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
        };
        
        // Added after both listeners exist; every non-empty edit calls loadRecords with the
        // current view texts.
        searchInput.addTextChangedListener(new SearchTextWatcher(this));
        
        startTimeView.setOnClickListener(v ->
                                         {
                                             CommonUtils.hideKeyboard(getActivity(), v);
                                             
                                             pickingStartTime = true;
                                             
                                             // Each time dialog opens at 00:00 in 12-hour mode,
                                             // whatever was picked before.
                                             new TimePickerDialog(getActivity(), timeSetListener,
                                                                  0,
                                                                  0,
                                                                  false).show();
                                         });
        
        endTimeView.setOnClickListener(v ->
                                       {
                                           CommonUtils.hideKeyboard(getActivity(), v);
                                           
                                           pickingStartTime = false;
                                           
                                           new TimePickerDialog(getActivity(), timeSetListener,
                                                                0,
                                                                0,
                                                                false).show();
                                       });
        
        startDateView.setOnClickListener(v ->
                                         {
                                             CommonUtils.hideKeyboard(getActivity(), v);
                                             
                                             pickingStartDate = true;
                                             DatePickerDialog datePickerDialog =
                                                     new DatePickerDialog(
                                                             getActivity(), R.style.TimePickerTheme, dateSetListener,
                                                             nowCalendar.get(Calendar.YEAR),
                                                             nowCalendar.get(Calendar.MONTH),
                                                             nowCalendar.get(Calendar.DAY_OF_MONTH));
                                             // A back press or an outside touch cannot dismiss the
                                             // dialog, and days after the fragment's creation
                                             // moment cannot be chosen.
                                             datePickerDialog.setCancelable(false);
                                             datePickerDialog.getDatePicker().setMaxDate(nowCalendar.getTime().getTime());
                                             datePickerDialog.show();
                                             // show() does not wait for a pick, so this turns true
                                             // as soon as the dialog opens, even if its cancel
                                             // button is then used.
                                             startDateChosen = true;
                                         });
        
        endDateView.setOnClickListener(v ->
                                       {
                                           CommonUtils.hideKeyboard(getActivity(), v);
                                           
                                           pickingStartDate = false;
                                           
                                           // The end date dialog opens only after the start date
                                           // dialog has been opened at least once.
                                           if (startDateChosen)
                                           {
                                               DatePickerDialog datePickerDialog =
                                                       new DatePickerDialog(
                                                               getActivity(), R.style.TimePickerTheme, dateSetListener,
                                                               nowCalendar.get(Calendar.YEAR),
                                                               nowCalendar.get(Calendar.MONTH),
                                                               nowCalendar.get(Calendar.DAY_OF_MONTH));
                                               datePickerDialog.setCancelable(false);
                                               // Limits the end date to the range from the chosen
                                               // start day at midnight to the creation moment.
                                               datePickerDialog.getDatePicker().setMinDate(minCalendar.getTime().getTime());
                                               datePickerDialog.getDatePicker().setMaxDate(nowCalendar.getTime().getTime());
                                               datePickerDialog.show();
                                           }
                                       });
    }
    
    /**
     * Returns s cut to limit characters plus an ellipsis when s is at least limit long. With limit
     * 42, a 42-character name becomes 43 characters, and a 10-character name comes back unchanged.
     * s must not be null.
     */
    public final String truncateName(String s, int limit)
    {
        if (s.length() >= limit)
        {
            return s.substring(0, limit) + "\u2026";
        }
        else
        {
            return s;
        }
    }
    
    /**
     * Requests entry records by keyword and date/time range
     */
    public final void loadRecords(String startDate, String endDate, String startTime, String endTime, String name)
    {
        // Each request gets a fresh client; earlier calls still complete on their own clients, and
        // each reply replaces the list, so the last reply to arrive wins.
        httpClient = new OkHttpClient();
        // Each bound is the date text, a space, then the time text, for example a date followed by
        // 09:05; name is the raw search text and may be empty.
        HttpUrl httpUrl = CommonUtils.createServiceUrl()
                .addQueryParameter("sAction", "getQFMasterEntryHistory")
                .addQueryParameter("iQFSettingId", qfSettings.qfSettingId)
                .addQueryParameter("sKeyword", name)
                .addQueryParameter("sDateFrom", startDate + " " + startTime)
                .addQueryParameter("sDateTo", endDate + " " + endTime)
                .build();
        
        LinkedHashMap tagMap = PrefsUtils.createMap("RECORD", httpUrl.toString());
        Headers.Builder headersBuilder = new Headers.Builder();
        if (httpUrl == null)
        {
            throw new IllegalStateException("url == null");
        }
        Headers headers = headersBuilder.build();
        Map tags = Util.toImmutableMap(tagMap);
        Request request = new Request.Builder().url(httpUrl).headers(headers).build();
        
        // enqueue returns at once, and OkHttp calls onResponse or onFailure on a background
        // thread.
        Call record = httpClient.newCall(request);
        record.enqueue(new Callback()
        {
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    // A null body skips all handling and leaves the list as it was.
                    if (response.body() != null)
                    {
                        // Records are replaced on the main thread after parsing, so a non-success
                        // reply or a parse error leaves the list empty.
                        ArrayList<RecordItem> loaded = new ArrayList<>();
                        
                        try
                        {
                            JSONObject obj = new JSONObject(response.body().string());
                            
                            // A missing message field throws JSONException, which the inner catch
                            // turns into a cleared list and the no-record toast.
                            if (obj.getString("message").equalsIgnoreCase("success"))
                            {
                                // data holds the array as a string; turning each doubled backslash
                                // before u into a single one lets JSONArray decode those unicode
                                // escapes.
                                JSONArray jsonArray = new JSONArray(obj.getString("data").replace("\\\\u", "\\u"));
                                // An empty data array clears the records and posts a refresh.
                                if (jsonArray.length() > 0)
                                {
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        String sDateRecord = jsonArray.getJSONObject(i).getString("sCreatedTime");
                                        // Splits on spaces, so the first part is the date and the
                                        // second the time. A value without a space makes sDate[1]
                                        // throw ArrayIndexOutOfBoundsException, which only the
                                        // outer catch handles, so the list is left unchanged.
                                        String[] sDate = sDateRecord.split(" ");
                                        
                                        String tempStr = jsonArray.getJSONObject(i).getString("sUserName");
                                        String iRecord_ID = jsonArray.getJSONObject(i).getString("iRecordId");
                                        // Names of 42 or more characters keep their first 42
                                        // characters and gain an ellipsis.
                                        String sUser = truncateName(tempStr, 42);
                                        
                                        // The time part is passed before the date part.
                                        RecordItem item = new RecordItem(iRecord_ID, sUser, sDate[1], sDate[0]);
                                        loaded.add(item);
                                    }
                                    
                                    // Clearing and refilling in one main-thread runnable means the
                                    // adapter never redraws a half-filled list.
                                    getActivity().runOnUiThread(() -> {
                                        records.clear();
                                        records.addAll(loaded);
                                        adapter.notifyDataSetChanged();
                                    });
                                    
                                    response.close();
                                }
                                else
                                {
                                    getActivity().runOnUiThread(() -> {
                                        records.clear();
                                        adapter.notifyDataSetChanged();
                                    });
                                }
                            }
                            else
                            {
                                // A non-success message clears the list and shows the no-record
                                // toast; the message text itself is only logged as "no record".
                                getActivity().runOnUiThread(() -> {
                                    records.clear();
                                    Toast.makeText(getActivity(), getString(R.string.desc_norecord), Toast.LENGTH_SHORT).show();
                                    adapter.notifyDataSetChanged();
                                });
                                Log.d(TAG, "no record");
                            }
                        }
                        catch (JSONException | IOException | NetworkOnMainThreadException e)
                        {
                            e.printStackTrace();
                            Log.d(TAG, "error2: " + e.getMessage());
                            getActivity().runOnUiThread(() -> {
                                records.clear();
                                adapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), getString(R.string.desc_norecord), Toast.LENGTH_SHORT).show();
                            });
                            response.close();
                        }
                    }
                }
                catch (Exception e)
                {
                    // Catches anything else thrown while parsing or posting. When the fragment has
                    // been detached, getActivity() returns null and the resulting exception ends
                    // up here too.
                    e.printStackTrace();
                    Log.d(TAG, "error: " + e.getMessage());
                    response.close();
                }
            }
            
            // Timeouts and other I/O failures lead to the same no-connection dialog, and only
            // while the fragment is still attached.
            @Override
            public void onFailure(Call call, IOException e)
            {
                // The alert text is built on the main thread after the attach check below, using
                // requireActivity() and getActivity().
                Runnable scanError = () -> {
                    // String.valueOf turns the styled text into plain text, so the dialog gets
                    // both messages separated by the line breaks from the br tags.
                    Spanned alertMessage = (Spanned) Html.fromHtml("<b>" + requireActivity().getResources().getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + getActivity().getResources().getString(R.string.txt_please_check_internet));
                    CommonUtils.showIconDialog(getActivity(), String.valueOf(alertMessage), R.drawable.icn_alert_cone);
                };
                
                if (e instanceof SocketTimeoutException)
                {
                    Log.e(TAG, "Timeout Exception");
                    // Checked before posting, so a fragment that has left its activity shows no
                    // dialog.
                    if (getActivity() == null || (!AccessRecordFragment.this.isAdded()))
                    {
                        return;
                    }
                    
                    getActivity().runOnUiThread(scanError);
                }
                else if (e instanceof IOException)
                {
                    Log.e(TAG, "IO Exception");
                    if (getActivity() == null || (!AccessRecordFragment.this.isAdded()))
                    {
                        return;
                    }
                    getActivity().runOnUiThread(scanError);
                }
                else
                {
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Fail to scan the QR Code.", Toast.LENGTH_LONG).show());
                }
            }
        });
    }
}
