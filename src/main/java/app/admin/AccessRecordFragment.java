/*
 * Shows an admin's entry history for a chosen date and time range, optionally narrowed by a name
 * keyword. onCreate builds the HTTP client, session and calendars that the view listeners later
 * read, so it must run first, which the fragment lifecycle ensures before onViewCreated. Picker
 * dialogs write formatted text into the four range fields, and each pick reloads once both dates
 * are filled, while SearchTextWatcher reloads as the user types. loadRecords enqueues one request
 * per call, and its callback parses the reply on the UI thread, refilling the records list and
 * notifying whichever adapter is in recordAdapter at that moment.
 */
package app.admin;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformINB.admin.INBAdminActivity;
import com.ixririx.qfmaster.utils.object.Record;

import common.PrefsUtils;
import app.access.schedule.RecordAdapter;
import app.alerts.CommonUtils;
import app.settings.MasterSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public because ClearSearchClickListener and SearchTextWatcher in this package read
 * and replace them directly, including searchInput, the range fields, records and recordAdapter.
 */
public class AccessRecordFragment extends Fragment {

    public OkHttpClient httpClient;
    public MasterSession masterInfo;

    public TextView startTimeText, endTimeText, startDateText, endDateText, statusBarText;
    public ImageButton clearButton;
    public EditText searchInput;
    public RecyclerView recordList;
    public ArrayList<Record> records;
    public RecordAdapter recordAdapter;
    public TimePickerDialog.OnTimeSetListener timeSetListener;
    public DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * The click handlers set these just before opening a dialog, and the single shared time and
     * date listeners read them to decide which field to fill. startDatePicked becomes true once
     * the start date dialog has been shown, and it gates the end date dialog.
     */
    public boolean pickingStartTime;
    public boolean pickingStartDate;
    public boolean startDatePicked = false;

    /**
     * startDateCalendar holds the chosen start day at midnight and becomes the end picker's
     * minimum. nowCalendar is captured once in onCreate, so both pickers' initial day and maximum
     * stay at the fragment's creation time.
     */
    public Calendar startDateCalendar;
    public Calendar nowCalendar;

    public AccessRecordFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((INBAdminActivity) getActivity()).setRefreshVisibility(View.GONE);
        return inflater.inflate(R.layout.fragment_admin_access_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Hide status bar
        view.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        // When the system bars reappear, the reported flags have the fullscreen bit cleared, so
        // the bars are hidden again, this time with IMMERSIVE rather than the IMMERSIVE_STICKY
        // used above.
        view.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                view.setSystemUiVisibility(
                        /* hide status bar */ View.SYSTEM_UI_FLAG_FULLSCREEN |
                        /* hide navigation bar */ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        });
        searchInput     = (EditText) view.findViewById(R.id.et_search);
        startTimeText   = (TextView) view.findViewById(R.id.tv_startTime);
        endTimeText     = (TextView) view.findViewById(R.id.tv_endTime);
        startDateText   = (TextView) view.findViewById(R.id.tv_startDate);
        endDateText     = (TextView) view.findViewById(R.id.tv_endDate);
        clearButton     = (ImageButton) view.findViewById(R.id.btn_cancelInput);
        // The status bar label is part of the activity layout, so it is looked up on the activity
        // rather than on this fragment's view.
        statusBarText   = (TextView) getActivity().findViewById(R.id.tv_adminStatusbar);
        recordList      = (RecyclerView) view.findViewById(R.id.rv_adminrecord);
        recordList.setLayoutManager(new LinearLayoutManager(getContext()));
        searchInput.setHint(R.string.label_record_search_nameonly);
        statusBarText.setText(getString(R.string.label_statusbar_record));

        // SearchInput: Button to clear search input
        clearButton.setOnClickListener(new ClearSearchClickListener(this));

        // The dialog reports hourOfDay in the 0 to 23 range even in 12-hour mode, and both parts
        // are zero padded: 9 and 5 give 09:05, and 14 and 30 give 14:30.
        timeSetListener = (view1, hour, minute) -> {
            StringBuilder time = new StringBuilder();
            time.append((hour < 10) ? "0" : "").append(hour);
            String m = minute < 10 ? PrefsUtils.concatInt("0", minute) : PrefsUtils.concatInt("", minute);
            if (pickingStartTime) { startTimeText.setText(time.toString()+":"+m); } else { endTimeText.setText(time.toString()+":"+m); }
            // Only the two dates are required. Empty time fields still trigger a load, and sDateTo
            // then becomes the end date followed by a single space.
            if (!startDateText.getText().toString().equalsIgnoreCase("") && !endDateText.getText().toString().equalsIgnoreCase("")) {
                loadRecords(startDateText.getText().toString(), endDateText.getText().toString(), startTimeText.getText().toString(), endTimeText.getText().toString(), searchInput.getText().toString());
                // loadRecords only enqueues the request, so this adapter is bound to the records
                // list before any reply arrives. The callback later fills that list and notifies
                // the adapter stored in recordAdapter.
                recordAdapter = new RecordAdapter(getContext(), records);
                recordList.setAdapter(recordAdapter);
            }
        };
        dateSetListener = (view1, year, month, dayOfMonth) -> {
            // DatePicker months are 0-based, hence the +1. Parts are not padded, so month index 0
            // and day 5 appear in the text as 1 and 5.
            String startYear = String.valueOf(year), startMonth = String.valueOf(month + 1), startDay = String.valueOf(dayOfMonth);
            if (pickingStartDate) {
                startDateText.setText(startYear + "-" + startMonth + "-" + startDay);
                // Calendar.set with six fields leaves milliseconds untouched, so the time is
                // zeroed first. This makes the end picker's minimum exactly midnight of the start
                // day.
                startDateCalendar.setTimeInMillis(0);
                startDateCalendar.set(year, month, dayOfMonth, 0,0,0);
            } else {
                endDateText.setText(startYear + "-" + startMonth + "-" + startDay);
            }
            if (!startDateText.getText().toString().equalsIgnoreCase("") && !endDateText.getText().toString().equalsIgnoreCase("")) {
                loadRecords(startDateText.getText().toString(), endDateText.getText().toString(), startTimeText.getText().toString(), endTimeText.getText().toString(), searchInput.getText().toString());
                recordAdapter = new RecordAdapter(getContext(), records);
                recordList.setAdapter(recordAdapter);
            }
        };
        searchInput.addTextChangedListener(new SearchTextWatcher(this));
        startTimeText.setOnClickListener(view12 -> {
            pickingStartTime = true;
            TimePickerDialog dialog;
            // Each time dialog opens at 00:00 in 12-hour display, whatever the field currently
            // shows.
            dialog = new TimePickerDialog(getActivity(), timeSetListener, 0, 0, false);
            dialog.show();
        });
        endTimeText.setOnClickListener(view13 -> {
            pickingStartTime = false;
            TimePickerDialog dialog;
            dialog = new TimePickerDialog(getActivity(), timeSetListener, 0, 0, false);
            dialog.show();
        });
        startDateText.setOnClickListener(view14 -> {
            pickingStartDate = true;
            // The start date dialog opens on the creation-time day and does not allow later days.
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.TimePickerTheme, dateSetListener, nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.DAY_OF_MONTH));
            dialog.setCancelable(false);
            dialog.getDatePicker().setMaxDate(nowCalendar.getTime().getTime());
            dialog.show();
            startDatePicked = true;
        });
        endDateText.setOnClickListener(view15 -> {
            pickingStartDate = false;
            // Taps on the end date do nothing until the start date dialog has been opened. After
            // that, the end dialog is bounded between the start day and the creation-time day.
            if (startDatePicked) {
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.TimePickerTheme, dateSetListener, nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.setCancelable(false);
                dialog.getDatePicker().setMinDate(startDateCalendar.getTime().getTime());
                dialog.getDatePicker().setMaxDate(nowCalendar.getTime().getTime());
                dialog.show();
            }
        });
    }

    /**
     * Joins each date and time with a space to form the range bounds, and sends them with the
     * master id and keyword as query parameters. It returns before any reply, and the results
     * reach records through the callback.
     */
    public final void loadRecords(String startDate, String endDate, String startTime, String endTime, String name) {
        String timestampFrom = PrefsUtils.appendAll(new StringBuilder(), startDate, " ", startTime);
        String timestampTo = endDate+" "+endTime;

        // Build request
        HttpUrl.Builder urlBuilder = CommonUtils.createServiceUrl();
        urlBuilder.addQueryParameter("sAction", "getEntryHistory");
        urlBuilder.addQueryParameter("iQrMasterId", masterInfo.qfMasterId);
        urlBuilder.addQueryParameter("sKeyword", name);
        urlBuilder.addQueryParameter("sDateFrom", timestampFrom);
        urlBuilder.addQueryParameter("sDateTo", timestampTo);
        HttpUrl httpUrl = urlBuilder.build();
        LinkedHashMap data = PrefsUtils.createTagMap("RECORD", httpUrl.toString());
        Headers.Builder headerBuilder = new Headers.Builder();
        if (httpUrl == null) {
            throw new IllegalStateException("url == null");
        }
        Headers headers = headerBuilder.build();
        Map tags = Util.toImmutableMap(data);
        Request request = new Request.Builder().url(httpUrl).headers(headers).build();
        Call call = httpClient.newCall(request);
        Callback callback = new Callback() {

            ArrayList<Record> records = new ArrayList<>();

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls this on a background thread. If the fragment has already left its
                // activity, the reply is dropped without any message.
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (response.body() != null && activity != null) {
                    // Read off the UI thread: OkHttp may still be fetching the body.
                    String responseText = response.body().string();
                    activity.runOnUiThread(() -> {
                        // The fragment can detach between posting and running, so this check
                        // repeats on the UI thread before any view or adapter is touched.
                        if (!isAdded()) return;
                        // Remove the previously listed records
                        RecordAdapter adapter = recordAdapter;
                        // The size is taken before removing because each remove(0) shrinks the
                        // list. A single range notification then covers every removed row.
                        int size = adapter.records.size();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                adapter.records.remove(0);
                            }
                            adapter.notifyItemRangeRemoved(0, size);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(responseText);
                            String status = jsonObject.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                // data is read as text and parsed again. The backslash, backslash,
                                // u sequence is reduced to backslash, u so that double-escaped
                                // unicode escapes decode into characters.
                                JSONArray arrayData = new JSONArray(jsonObject.getString("data").replace("\\" + "\\u", "\\u"));
                                if (arrayData.length() >= 0) {
                                    for (int i = 0; i < arrayData.length(); i++) {
                                        String time = arrayData.getJSONObject(i).getString("time");
                                        // Each time value must hold a date and a time separated by
                                        // a space. Element 0 is the date and element 1 is the time
                                        // passed to Record.
                                        String[] timeElement = time.split(" ");
                                        String name1 = arrayData.getJSONObject(i).getString("name");
                                        String unit = arrayData.getJSONObject(i).getString("unit");
                                        name1 = ellipsize(name1, 42);
                                        unit = ellipsize(unit, 42);
                                        Record record = new Record(name1, unit, timeElement[1], timeElement[0]);
                                        // Rows are added to the fragment's records list, the same
                                        // list the current adapter was constructed with. The
                                        // adapter is notified once, after the loop.
                                        AccessRecordFragment.this.records.add(record);
                                    }
                                    Log.d("dataRecord", "" + AccessRecordFragment.this.records.size());
                                    recordAdapter.notifyDataSetChanged();
                                    response.close();
                                }
                            } else {
                                // A non-success status leaves the list empty, because the old rows
                                // were already removed above, and shows the no-record message.
                                Toast.makeText(getActivity(), getString(R.string.desc_norecord), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.desc_norecord), Toast.LENGTH_SHORT).show();
                            response.close();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                androidx.fragment.app.FragmentActivity activity = getActivity();
                // A network failure only shows a long toast. The list keeps its previous rows
                // because clearing happens only in onResponse.
                if (activity != null) activity.runOnUiThread(() -> Toast.makeText(activity, "Fail to retrieve records.", Toast.LENGTH_LONG).show());
            }
        };
        Call asyncCall = call;
        asyncCall.enqueue(callback);
    }

    /**
     * Strings of maxChar characters or more are cut to maxChar and an ellipsis is appended. With a
     * limit of 42, a 50-character name becomes 42 characters plus the ellipsis, a 42-character
     * name keeps all 42 characters plus the ellipsis, and a 41-character name is unchanged.
     */
    public final String ellipsize(String str, int maxChar) {
        if (str.length() >= maxChar) {
            str = PrefsUtils.concat(str.substring(0, maxChar), "\u2026");
        }
        return str;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance has its own client. masterInfo supplies the iQrMasterId sent with
        // every request.
        httpClient = new OkHttpClient();
        masterInfo = MasterSession.load(getContext());
        records = new ArrayList<>();
        nowCalendar = Calendar.getInstance(TimeZone.getDefault());
        startDateCalendar = Calendar.getInstance();
    }
}
