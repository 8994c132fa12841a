/*
 * Reloads the access records whenever the search field ends up non-empty after an edit. It uses
 * the owner's current date and time texts, then makes sure the list has an adapter and notifies
 * it. Clearing the field to empty sends no request, so the last results stay on screen.
 */
package app.admin.config;

import android.text.Editable;
import android.text.TextWatcher;

import app.access.schedule.RecordAdapter;

public class SearchTextWatcher implements TextWatcher {
    public final AccessRecordFragment owner;

    public SearchTextWatcher(AccessRecordFragment owner) {
        this.owner = owner;
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* nop */
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        /* nop */
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Reads the field again instead of using the editable argument, so it always sees the
        // final text after the edit.
        String keyword = owner.searchInput.getText().toString();
        if (!keyword.equalsIgnoreCase("")) {
            // The date fields are not checked here, so empty dates are sent as they are. This
            // differs from the picker listeners, which wait for both dates.
            owner.loadRecords(
                    owner.startDateView.getText().toString(),
                    owner.endDateView.getText().toString(),
                    owner.startTimeView.getText().toString(),
                    owner.endTimeView.getText().toString(),
                    owner.searchInput.getText().toString());
            if (owner.recordAdapter == null) {
                owner.recordAdapter = new RecordAdapter(owner.getContext(), owner
                        .records);
                owner.recordList.setAdapter(owner.recordAdapter);
            }

            // tell the list that its data changed
            owner.recordAdapter.notifyDataSetChanged();
        }
    }
}
