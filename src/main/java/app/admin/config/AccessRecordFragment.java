/*
 * Lets an admin browse access history: the user picks a start date, an end date, optional times
 * and a name keyword, and each complete choice calls loadRecords. loadRecords sends a GET request
 * to the VMS service, and when the reply arrives it replaces the shared records list on the UI
 * thread. onCreate must run first, because it creates the HTTP client, session, records list and
 * both calendars that the view listeners read. The picker listeners and SearchTextWatcher all pass
 * the current text of the five input views to loadRecords and create the RecordAdapter on first
 * use. endCalendar carries the chosen start date, so the end-date picker cannot go earlier.
 */
package app.admin.config;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformVMS.admin.VMSAdminActivity;
import com.ixririx.qfmaster.utils.object.Record;

import common.PrefsUtils;
import vms.data.VmsSession;
import app.alerts.CommonUtils;
import app.access.schedule.RecordAdapter;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessRecordFragment extends Fragment{
    public static final String TAG = AccessRecordFragment.class.getCanonicalName();
    public OkHttpClient httpClient;
    public EditText searchInput;
    public TextView startTimeView, endTimeView, startDateView, endDateView;
    public ImageButton cancelButton;
    public RecyclerView recordList;
    public VmsSession deviceManager;
    /**
     * Backing list of RecordAdapter. Each request fills its own buffer on the network thread, and
     * the copy into this list happens on the UI thread.
     */
    public ArrayList<Record> records;
    public RecordAdapter recordAdapter;
    public TextView statusBarText;
    public TimePickerDialog.OnTimeSetListener timeSetListener;
    public DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Set by a click handler just before its dialog opens, so the one shared listener knows
     * whether to fill the start view or the end view.
     */
    public boolean pickingStartTime, pickingStartDate;
    /**
     * Becomes true when the start-date view is clicked. Until then a click on the end-date view
     * opens nothing.
     */
    public boolean dateRangeChosen = false;
    /**
     * startCalendar is the creation time in the default zone and is the upper limit for both date
     * pickers. endCalendar becomes midnight of the chosen start date and is the lower limit of the
     * end picker.
     */
    public Calendar startCalendar, endCalendar;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public AccessRecordFragment(){

    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // immersive sticky full screen
        view.setSystemUiVisibility(5894);
        // Puts the flags back whenever the system clears the fullscreen bit, for example after the
        // user swipes the bars into view.
        view.setOnSystemUiVisibilityChangeListener(visibility -> {
            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                view.setSystemUiVisibility(3846);
        });

        searchInput = view.findViewById(R.id.et_search);
        startTimeView = view.findViewById(R.id.tv_startTime);
        endTimeView = view.findViewById(R.id.tv_endTime);
        startDateView = view.findViewById(R.id.tv_startDate);
        endDateView = view.findViewById(R.id.tv_endDate);
        cancelButton = view.findViewById(R.id.btn_cancelInput);
        // The status bar belongs to the host activity's layout, not to this view, so the fragment
        // must be attached here.
        statusBarText = getActivity().findViewById(R.id.tv_adminStatusbar);
        recordList = view.findViewById(R.id.rv_adminrecord);
        recordList.setLayoutManager(new LinearLayoutManager(getContext()));

        searchInput.setHint(R.string.label_record_search_nameonly);
        statusBarText.setText(getString(R.string.label_statusbar_record));

        cancelButton.setOnClickListener(new ClearSearchListener(this));

        // One listener serves both time views. The hour is zero-padded by hand, so 9 gives "09"
        // and 14 gives "14". The minute goes to PrefsUtils.pad with a "0" prefix below 10 and an
        // empty prefix otherwise.
        timeSetListener = (view1, hourOfDay, minute) -> {
            String hour, min;
            if (hourOfDay < 10) {
                hour = new StringBuilder()
                        .append("0")
                        .append(hourOfDay)
                        .toString();
            } else {
                hour = new StringBuilder()
                        .append("")
                        .append(hourOfDay)
                        .toString();
            }

            if (minute < 10) {
                min = PrefsUtils.pad("0", minute);
            } else {
                min =  PrefsUtils.pad("", minute);
            }

            if (pickingStartTime) {
                startTimeView.setText(new StringBuilder().append(hour).append(":").append(min).toString());
            } else {
                endTimeView.setText(new StringBuilder().append(hour).append(":").append(min).toString());
            }

            // A query is sent only when both dates are filled. The times may still be empty, and
            // then each range bound is a date followed by a lone space.
            if (!startDateView.getText().toString().equalsIgnoreCase("")
                    && !endDateView.getText().toString().equalsIgnoreCase("")) {
                loadRecords(
                        startDateView.getText().toString(),
                        endDateView.getText().toString(),
                        startTimeView.getText().toString(),
                        endTimeView.getText().toString(),
                        searchInput.getText().toString());
                // The adapter wraps the same records list, so the in-place replacement done later
                // by showRecords becomes visible. loadRecords returns before the reply, so this
                // notify shows the old rows, and the new ones appear when showRecords notifies
                // again.
                if (recordAdapter == null) {
                    recordAdapter = new RecordAdapter(getContext(), records);
                    recordList.setAdapter(recordAdapter);
                }

                recordAdapter.notifyDataSetChanged();
            }
        };

        // The picker's month is zero-based, hence the +1. No part is zero-padded, so month index 2
        // with day 7 ends the text in "-3-7".
        dateSetListener = (view12, year, month, dayOfMonth) -> {
            String y, m, d;

            y = String.valueOf(year);
            m = String.valueOf(month + 1);
            d = String.valueOf(dayOfMonth);

            if (pickingStartDate) {
                startDateView.setText(y + "-" + m + "-" + d);
                // set(...) leaves the millisecond field alone, so clearing the whole time first
                // makes endCalendar exactly midnight of the chosen start date.
                endCalendar.setTimeInMillis(0);
                endCalendar.set(year,month, dayOfMonth, 0, 0, 0);
            } else {
                endDateView.setText(y + "-" + m + "-" + d);
            }

            if (!startDateView.getText().toString().equalsIgnoreCase("")
                    && !endDateView.getText().toString().equalsIgnoreCase("")) {
                loadRecords(
                        startDateView.getText().toString(),
                        endDateView.getText().toString(),
                        startTimeView.getText().toString(),
                        endTimeView.getText().toString(),
                        searchInput.getText().toString());
                if (recordAdapter == null) {
                    recordAdapter = new RecordAdapter(getContext(), records);
                    recordList.setAdapter(recordAdapter);
                }

                recordAdapter.notifyDataSetChanged();
            }
        };

        searchInput.addTextChangedListener(new SearchTextWatcher(this));

        startTimeView.setOnClickListener((view1) -> {
            pickingStartTime = true;
            // The dialog always opens at 00:00 in 12-hour mode, not at the time already shown.
            new TimePickerDialog(getActivity(), timeSetListener, 0, 0, false).show();
        });

        endTimeView.setOnClickListener((view1) -> {
            pickingStartTime = false;
            new TimePickerDialog(getActivity(), timeSetListener, 0, 0, false).show();
        });

        // startCalendar holds the moment this fragment's state was set up in onCreate(Bundle). It is both
        // the initial selection and the latest allowed date.
        startDateView.setOnClickListener((view1) -> {
            pickingStartDate = true;
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                    R.style.TimePickerTheme,
                    dateSetListener,
                    startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DATE));
            // Back press and outside touches do not close the dialog.
            datePicker.setCancelable(false);
            datePicker.getDatePicker().setMaxDate(startCalendar.getTime().getTime()); //prevent user from future dates
            datePicker.show();

            // The flag is set when the dialog opens, not when a date is confirmed.
            dateRangeChosen = true;
        });

        endDateView.setOnClickListener((view1) -> {
            pickingStartDate = false;
            if (dateRangeChosen) {
                DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                        R.style.TimePickerTheme,
                        dateSetListener,
                        startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DATE));
                datePicker.setCancelable(false);
                // The end date is limited to the range from midnight of the start date up to the
                // creation time in startCalendar.
                datePicker.getDatePicker().setMinDate(endCalendar.getTime().getTime());
                datePicker.getDatePicker().setMaxDate(startCalendar.getTime().getTime()); //prevent user from future dates
                datePicker.show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        ((VMSAdminActivity)getActivity()).setRefreshVisibility(View.GONE);
        root = inflater.inflate(R.layout.fragment_admin_access_record, container, false);
        return root;
    }

    /**
     * Cuts name to its first threshold characters and passes the cut text with an ellipsis to
     * PrefsUtils.concat. Shorter text comes back unchanged, and a null name throws
     * NullPointerException.
     */
    public final String truncateText(String name, int threshold) {
        String result = name;
        // Uses >=, so text exactly threshold long is also marked. With 42, a 42-character name
        // keeps its 42 characters plus the ellipsis.
        if(result.length() >= threshold) {
            result = result.substring(0, threshold);
            return PrefsUtils.concat(result, "\u2026");
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView and onViewCreated, so every field the view listeners use exists
        // by then.
        httpClient = new OkHttpClient();
        deviceManager = VmsSession.loadSession(getContext());
        records = new ArrayList<>();
        startCalendar = Calendar.getInstance(TimeZone.getDefault());
        endCalendar = Calendar.getInstance();
    }

    /**
     * Builds the history query from the given text values and enqueues it. It returns at once, and
     * records is replaced later from the callback.
     */
    public final void loadRecords(final String fromDate, final String toDate,
                               final String fromTime, final String toTime,
                               final String key) {
        final String tag = "RECORD";

        // Each call makes a new client and stores it in the field.
        httpClient = new OkHttpClient();

        final HttpUrl.Builder builder = CommonUtils.createVmsServiceUrl();
        builder.addQueryParameter("sAction", "getQFMasterEntryHistory");
        builder.addQueryParameter("iQFMasterId", deviceManager.masterId);
        builder.addQueryParameter("sKeyword", key);
        // Each bound is the date text, a space, then the time text, e.g. a date with "09:05"
        // becomes "<date> 09:05".
        builder.addQueryParameter("sDateFrom", new StringBuilder()
                .append(fromDate)
                .append(" ")
                .append(fromTime)
                .toString());
        builder.addQueryParameter("sDateTo", new StringBuilder()
                .append(toDate)
                .append(" ")
                .append(toTime)
                .toString());
        final HttpUrl url = builder.build();
        Log.d(tag, url.toString());

        // plain GET request
        Request r = new Request.Builder().url(url).build();

        Call c = httpClient.newCall(r);
        // OkHttp runs these callbacks on its own worker thread, not on the UI thread.
        c.enqueue(new Callback() {
            // Buffer for this request only. showRecords copies it into records, so an empty buffer
            // clears the list.
            private ArrayList<Record> mtaRecords = new ArrayList<>();

            // The adapter reads records, so records changes only on the UI thread, together with
            // the notify (also for an empty reply, a non-success status or an error).
            private void showRecords() {
                getActivity().runOnUiThread(() -> {
                    records.clear();
                    records.addAll(mtaRecords);
                    recordAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onFailure(Call call, IOException exc) {
                // Failure callbacks run off the UI thread, so the dialog is posted with
                // runOnUiThread. It is shown only when getActivity() is non-null and isAdded() is true.
                final Runnable alert = () -> {
                    final String bold = new StringBuilder()
                            .append("<b>")
                            .append(Objects.requireNonNull(getActivity()).getResources()
                                    .getString(R.string.txt_no_internet_connection))
                            .append("</b><br/><br/>")
                            .toString();
                    // String.valueOf on the Spanned yields its plain text, so the dialog receives
                    // the message without the tags.
                    final Spanned message = Html.fromHtml(bold + getActivity().getResources()
                            .getString(R.string.txt_please_check_internet));
                    CommonUtils.showIconDialog(getActivity(),
                            String.valueOf(message),
                            R.drawable.icn_alert_cone);
                };

                // A timeout and any other I/O error show the same dialog; only the log line
                // differs.
                if(exc instanceof SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception");
                    if(getActivity() != null && isAdded())
						getActivity().runOnUiThread(alert);
                } else if(exc instanceof IOException) {
                    Log.e(TAG, "IO Exception");
                    if(getActivity() != null && isAdded())
						getActivity().runOnUiThread(alert);
                } else {
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(),
                            "Fail to scan the QR Code.",
                            Toast.LENGTH_LONG).show());
                }
            }

            @Override
            public void onResponse(Call call, Response r) throws IOException {
                try {
                    // With a null body, nothing is updated and records keeps its previous rows.
                    if(r.body() != null) {
                        try {
                            // reading the body can throw IOException, caught below
                            if (false) {
                                throw (IOException) null;
                            }
                            JSONObject jsonObject = new JSONObject(r.body().string());
                            String status = jsonObject.getString("status");

                            // The status is compared without regard to case. Any other value is
                            // treated as "no records".
                            if (status.equalsIgnoreCase("success")) {
                                // The data field is read as a string. A doubled backslash before
                                // "u" is collapsed to one, so JSONArray reads it as a unicode
                                // escape instead of literal text.
                                JSONArray array = new JSONArray(jsonObject.getString("data")
                                        .replace("\\\\u", "\\u"));

                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        String dateAndTime = array
                                                .getJSONObject(i)
                                                .getString("time");
                                        // "time" is expected as a date and a time separated by a
                                        // space: index 0 is the date and index 1 is the time. A
                                        // value without a space throws
                                        // ArrayIndexOutOfBoundsException, which the outer catch
                                        // only logs, leaving records unchanged.
                                        String[] splitTime = dateAndTime.split(" ");
                                        String name = array.getJSONObject(i).getString("name");
                                        String person = array.getJSONObject(i).getString("unit");
                                        // Both name and unit are cut at 42 characters before
                                        // display.
                                        final String TRUNCATION = truncateText(name, 42);
                                        final String WHO = truncateText(person, 42);

                                        Record record = new Record(
                                                TRUNCATION,
                                                WHO,
                                                splitTime[1],
                                                splitTime[0]);
                                        mtaRecords.add(record);
                                    }
                                    r.close();
                                }
                                // Also runs for an empty array, which clears the list.
                                showRecords();
                            } else {
                                // there is no results.
                                showRecords();
                                getActivity().runOnUiThread(() -> {
                                    Toast.makeText(getActivity(), getString(R.string.desc_norecord), Toast.LENGTH_SHORT).show();
                                });
                                Log.d(TAG, "no record");
                            }
                        } catch (JSONException | IOException | NetworkOnMainThreadException e) {
                            e.printStackTrace();
                            Log.d(TAG, "error2: " + e.getMessage());
                            showRecords();
                            getActivity().runOnUiThread(() -> Toast.makeText(getActivity(),
                                    getString(R.string.desc_norecord),
                                    Toast.LENGTH_SHORT).show());
                            r.close();
                        }
                    }
                } catch(Exception exc) {
                    exc.printStackTrace();
                    Log.d(TAG, PrefsUtils.builder("error: ")
                            .append(exc.getMessage())
                            .toString());
                    r.close();
                }
            }
        });
    }
}
