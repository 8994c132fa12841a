/*
 * Reloads access records for AccessRecordFragment each time its search text changes to a non-empty
 * value, using the current date and time view texts.
 */
package app.admin2;

import android.text.Editable;
import android.text.TextWatcher;

import app.ui.list.RecordCardAdapter;

public class SearchTextWatcher implements TextWatcher
{
    public final AccessRecordFragment owner;
    
    public SearchTextWatcher(AccessRecordFragment fragment)
    {
        this.owner = fragment;
    }
    
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    
    }
    
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    
    }
    
    @Override
    public void afterTextChanged(Editable editable)
    {
        // An empty search does nothing, so clearing the box keeps the last results. Dates are not
        // checked here, so a search typed before any date is picked sends whatever the date views
        // hold.
        if (!owner.searchInput.getText().toString().equalsIgnoreCase(""))
        {
            owner.loadRecords(owner.startDateView.getText().toString(),
                              owner.endDateView.getText().toString(),
                              owner.startTimeView.getText().toString(),
                              owner.endTimeView.getText().toString(),
                              owner.searchInput.getText().toString());
            
            // Creates the adapter on the main thread if no other trigger has done so yet, before
            // the callback's posted refresh can run.
            if (owner.adapter == null)
            {
                owner.adapter = new RecordCardAdapter(owner.getContext(), owner.records);
                owner.recordList.setAdapter(owner.adapter);
            }
            
            owner.adapter.notifyDataSetChanged();
        }
    }
}
