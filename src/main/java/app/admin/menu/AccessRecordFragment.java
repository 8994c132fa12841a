/*
 * Loads the access records of the door id stored in preferences for a chosen date and time window,
 * one page at a time through a Retrofit call, and shows them grouped by day behind a text filter.
 * onCreate sets a window of today 00:00 to 23:59 and the time-set listener. onViewCreated binds
 * the views, attaches the listeners and adapter, and starts the first load. Changing a date or
 * time calls reload, which resets the offset and bumps a generation counter so that replies to
 * older requests are dropped. Each accepted page extends or replaces records, and filterRecords
 * rebuilds the day groups that the adapter reads.
 */
package app.admin.menu;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.Gson;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.AccessRecord;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.Record_access;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.access.schedule.AccessRecordAdapter;
import app.alerts.CommonUtils;
import app.main.core.module.GroupedListView;
import app.network.ApiServiceFactory;
import common.PrefsUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Access records of this door (admin menu "record"). The records between a start and an end
 * date/time are loaded from the server 100 at a time (more when the list is scrolled to its end),
 * grouped by day and filtered by the search text (user id or name).
 */
public class AccessRecordFragment extends Fragment {

    /**
     * A page of exactly this many records sets hasMore, so any shorter page marks the end of the
     * period.
     */
    public static final int PAGE_SIZE = 100;

    // Picker state shared with the date/time listeners of this package
    public boolean dataLoaded;          // true: the date picker sets the start date
    public boolean refreshing;          // a start date has been picked, so the end may be picked
    public boolean pickingStartTime;    // true: the time picker sets the start time
    public boolean searchApplied;
    public boolean hasMore;
    public boolean viewReady;
    public String startDate, endDate, startTime, endTime;
    public TextView startDateView, endDateView, startTimeView, endTimeView, noRecordView;
    public EditText searchInput;
    public SpinKitView progress;
    public GroupedListView recordList;
    public Calendar startCalendar, endCalendar;
    public DatePickerDialog.OnDateSetListener startDateListener = new DatePickedListener(this);
    public TimePickerDialog.OnTimeSetListener startTimeListener;
    public SharedPreferences preferences;
    public CountDownTimer countDownTimer;
    /**
     * Sent as the request offset. reload sets it back to 0, and a reply for offset 0 replaces
     * records instead of extending them.
     */
    public int pageOffset = 0;
    /**
     * Each request captures this value, and reload increments it, so a callback whose captured
     * value differs is ignored and a slow reply for an old window cannot overwrite a newer one.
     */
    private int loadGeneration;

    /**
     * Every loaded record in server order, before the search filter is applied.
     */
    public ArrayList<Record_access> records = new ArrayList<>();
    /**
     * dates keeps days in order of first appearance and recordsByDate holds each day's records.
     * The adapter gets these same instances, so filterRecords clears and refills them rather than
     * replacing them.
     */
    public List<String> dates = new ArrayList<>();
    public HashMap<String, List<Record_access>> recordsByDate = new HashMap<>();
    public AccessRecordAdapter adapter;

    // getActivity(), under the name the listeners of this package use
    public androidx.fragment.app.FragmentActivity h() { return getActivity(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        // The US locale keeps this in yyyy-MM-dd with ASCII digits, matching the parse in
        // setDateText and the request strings built in loadRecords.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(startCalendar.getTime());
        startDate = today;
        endDate = today;
        startTime = "00:00";
        endTime = "23:59";
        startTimeListener = (view, hourOfDay, minute) -> {
            // Two-digit fields, so hour 9 and minute 5 give "09:05". pickingStartTime decides
            // whether the start or the end time is replaced.
            String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
            if (pickingStartTime) {
                startTime = time;
                startTimeView.setText(time);
            } else {
                endTime = time;
                endTimeView.setText(time);
            }
            reload();
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores in preferences that the admin menu is on the record screen.
        PrefsUtils.put(preferences, "admin_atFragment", "RECORD");
        return inflater.inflate(R.layout.access_fragment_admin_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        startDateView = view.findViewById(R.id.tv_startDate);
        endDateView = view.findViewById(R.id.tv_endDate);
        startTimeView = view.findViewById(R.id.tv_startTime);
        endTimeView = view.findViewById(R.id.tv_endTime);
        searchInput = view.findViewById(R.id.et_search);
        recordList = view.findViewById(R.id.lv_access_records);
        noRecordView = view.findViewById(R.id.tv_no_record);
        progress = view.findViewById(R.id.pb_records);

        // An index into the patterns of setDateText; any value outside 0 to 2 falls back to 0
        // there.
        int dateFormat = preferences.getInt("dateFormat", 0);
        // viewReady is still false, so these calls only set the text. The single loadRecords at
        // the end of this method does the first load.
        setDateText(startDateView, requireContext(), startDate, dateFormat);
        setDateText(endDateView, requireContext(), endDate, dateFormat);
        startTimeView.setText(startTime);
        endTimeView.setText(endTime);

        startDateView.setOnClickListener(new StartDateClickListener(this));
        endDateView.setOnClickListener(new EndDateClickListener(this));
        startTimeView.setOnClickListener(new StartTimeClickListener(this));
        endTimeView.setOnClickListener(new EndTimeClickListener(this));
        searchInput.addTextChangedListener(new DebouncedTextWatcher(this));
        recordList.setOnScrollListener(new ListScrollListener(this));

        adapter = new AccessRecordAdapter(requireContext(), dates, recordsByDate);
        recordList.setAdapter(adapter);

        // Set only once every view and the adapter exist, because reload ends in filterRecords,
        // which uses the adapter and noRecordView.
        viewReady = true;
        loadRecords();
    }

    /**
     * Shows a "yyyy-MM-dd" date in the chosen date format (0 "MMM dd, yyyy", 1 "dd MMM, yyyy",
     * 2 "yyyy, MMM dd"). Once the screen is up, a newly picked date reloads the records.
     */
    public void setDateText(TextView view, Context context, String date, int dateFormat) {
        String[] patterns = {"MMM dd, yyyy", "dd MMM, yyyy", "yyyy, MMM dd"};
        // An out-of-range format such as 5 picks index 0, "MMM dd, yyyy".
        String pattern = patterns[dateFormat >= 0 && dateFormat < patterns.length ? dateFormat : 0];
        Locale locale = new Locale(preferences.getString("languagecode", "en"));
        try {
            // Parses the stored date in the fixed US form, then formats it in the locale of the
            // saved language code. A string that does not parse is shown unchanged.
            view.setText(new SimpleDateFormat(pattern, locale).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)));
        } catch (ParseException e) {
            view.setText(date);
        }
        if (viewReady) {
            reload();
        }
    }

    public void reload() {
        // Restarts from the first page, and the new generation makes any reply still pending for
        // the old window be dropped.
        pageOffset = 0;
        loadGeneration++;
        loadRecords();
    }

    /**
     * Requests one page (from pageOffset) of this door's records in the chosen period.
     */
    public void loadRecords() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        // Copied now because pageOffset and loadGeneration can change before the callback runs.
        final int offset = pageOffset;
        final int generation = loadGeneration;
        // Start seconds are :00 and end seconds :59, so the end minute is inclusive: an end time
        // of 23:59 becomes "23:59:59". The door list has one id, 0 when none is stored.
        AccessRecord filter = new AccessRecord(startDate + " " + startTime + ":00", endDate + " " + endTime + ":59",
                offset, null, new int[]{preferences.getInt("doorID", 0)}, null, null);
        new ApiServiceFactory().createApi(requireContext().getApplicationContext())
                .getAccessRecords(filter, CommonUtils.getMobileId(requireContext()), preferences.getString("loginToken", ""))
                .enqueue(new Callback<ReturnValue>() {
                    @Override
                    public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                        // Drops replies for a detached fragment or a superseded window before any
                        // view is touched.
                        if (!isAdded() || generation != loadGeneration) {
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        if (response.isSuccessful() && response.body() != null && response.body().getCode() == 0) {
                            Gson gson = new Gson();
                            // Turns the untyped return value into records by writing it back to
                            // JSON and parsing that as a Record_access array. A null result adds
                            // nothing.
                            Record_access[] page = gson.fromJson(gson.toJson(response.body().getReturnValue()), Record_access[].class);
                            if (offset == 0) {
                                records.clear();
                            }
                            if (page != null) {
                                for (Record_access record : page) {
                                    records.add(record);
                                }
                            }
                            // For example, 100 records set hasMore to true, while 37 records or a
                            // null page set it to false.
                            hasMore = page != null && page.length == PAGE_SIZE;
                            // Reapplies the current search text so the new page is filtered like
                            // the rest.
                            filterRecords(searchInput.getText().toString());
                        } else {
                            // Logs the server code when the HTTP call succeeded, otherwise the
                            // HTTP status.
                            Log.e("getAccessRecords", response.isSuccessful() && response.body() != null ? "code " + response.body().getCode() : "http " + response.code());
                            showFailedPage(offset);
                        }
                    }

                    @Override
                    public void onFailure(Call<ReturnValue> call, Throwable t) {
                        Log.e("getAccessRecords", "" + t);
                        // The stale check comes first, so an outdated failure changes nothing, not
                        // even hasMore.
                        if (generation != loadGeneration) {
                            return;
                        }
                        if (isAdded()) {
                            progress.setVisibility(View.GONE);
                            showFailedPage(offset);
                        }
                        hasMore = false;
                    }
                });
    }

    /**
     * A page that failed loads nothing more: a failed first page leaves no record, which the screen says.
     */
    private void showFailedPage(int offset) {
        hasMore = false;
        // A failure on a later page keeps the records already shown.
        if (offset == 0) {
            records.clear();
        }
        filterRecords(searchInput.getText().toString());
    }

    /**
     * Shows the loaded records whose user id or name contains the text, grouped by day.
     */
    public void filterRecords(String text) {
        // Null or blank text leaves the query empty, which keeps every record. Matching is
        // case-insensitive under the root locale.
        String query = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        dates.clear();
        recordsByDate.clear();
        for (Record_access record : records) {
            String id = record.getUserID() == null ? "" : record.getUserID();
            String name = record.getUserFullName() == null ? "" : record.getUserFullName();
            // A record stays if its user id or full name contains the query, with a null id or
            // name treated as empty.
            if (!query.isEmpty() && !id.toLowerCase(Locale.ROOT).contains(query) && !name.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            String day = record.getDateString(requireContext());
            // Records of the same day are merged into one group even when they are not adjacent,
            // and groups keep the order in which their days first appear.
            if (!recordsByDate.containsKey(day)) {
                recordsByDate.put(day, new ArrayList<>());
                dates.add(day);
            }
            recordsByDate.get(day).add(record);
        }
        searchApplied = true;
        adapter.notifyDataSetChanged();
        // The empty message also shows when records were loaded but the search excluded all of
        // them.
        noRecordView.setVisibility(dates.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
