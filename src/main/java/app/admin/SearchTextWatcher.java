/*
 * Reloads the record list whenever the search box text changes to something non-empty, using the
 * current text of the range fields. Clearing the box, as ClearSearchClickListener does, sends no
 * request. Every edit that leaves non-empty text sends its own request, and each reply clears and
 * refills the list.
 */
package app.admin;

import android.text.Editable;
import android.text.TextWatcher;

import app.access.schedule.RecordAdapter;

public class SearchTextWatcher implements TextWatcher {
    private final AccessRecordFragment fragment;

    public SearchTextWatcher(AccessRecordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (!fragment.searchInput.getText().toString().equalsIgnoreCase("")) {
            fragment.loadRecords(fragment.startDateText.getText().toString(),
                    fragment.endDateText.getText().toString(),
                    fragment.startTimeText.getText().toString(),
                    fragment.endTimeText.getText().toString(),
                    fragment.searchInput.getText().toString());
            fragment.recordAdapter = new RecordAdapter(fragment.getContext(), fragment.records);
            fragment.recordList.setAdapter(fragment.recordAdapter);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
