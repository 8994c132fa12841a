/*
 * Feeds access records into a grouped, expandable list. Each date string in dates is a group
 * header, and the records stored under that same date in recordsByDate are its children. Group and
 * child rows are inflated once and then reused, with their TextViews cached in a holder that is
 * set as the view's tag, so later calls only rebind text. Every child lookup goes through dates
 * first, so each date in the list needs a matching key in the map. The employee-ID preference is
 * read once, at construction.
 */
package app.access.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.Record_access;

import app.main.core.module.GroupedListView;

import java.util.HashMap;
import java.util.List;

public class AccessRecordAdapter extends GroupedListView.GroupedListAdapter {

    public List<String> dates;
    public HashMap<String, List<Record_access>> recordsByDate;
    public SharedPreferences prefs;
    public boolean displayEmployeeId;
    public Context context;

    public AccessRecordAdapter(Context context, List<String> dates, HashMap<String, List<Record_access>> recordsByDate) {
        this.context = context;
        this.dates = dates;
        this.recordsByDate = recordsByDate;
        // The preference is read only here, so a change made while this adapter exists is not seen
        // until a new adapter is built.
        prefs = context.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        displayEmployeeId = prefs.getBoolean("isDisplayEmployeeID", false);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Looks up the group's date, then indexes into that date's record list; HashMap.get
        // returns null for a date with no entry, so every listed date must have a list in the map.
        return this.recordsByDate.get(this.dates.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IDs are plain positions, which fits hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder item = new ChildViewHolder();

        // Only a fresh view is inflated and searched for its TextViews; a recycled view already
        // carries its holder in the tag set below.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.rv_recordcard_access, null);

            item.userIdView = (TextView) convertView.findViewById(R.id.tv_record_user_id);
            item.nameView = (TextView) convertView.findViewById(R.id.tv_record_name);
            item.timeView = (TextView) convertView.findViewById(R.id.tv_record_time);

            // The else branch reads the cached TextViews back from this tag; without it getTag
            // returns null and binding a reused row fails.
            convertView.setTag(item);
        } else {
            item = (ChildViewHolder) convertView.getTag();
        }

        Record_access record = (Record_access) getChild(groupPosition, childPosition);
        boolean isDisplayEmployeeID = displayEmployeeId;
        item.userIdView.setText(record.getUserID());
        // An empty full name is shown as "-" so the row never shows a blank name.
        item.nameView.setText(record.getUserFullName().equals("") ? "-" : record.getUserFullName());
        // The record formats its own time text and needs the context to do it.
        item.timeView.setText(record.getTimeString(context));


        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Uses the same date-then-map lookup as getChild, so the same rule holds: a listed date
        // with no map entry fails here.
        return this.recordsByDate.get(this.dates.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.dates.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.dates.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupViewHolder item = new GroupViewHolder();

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.rv_recordcard_access_parent, null);

            item.dateView = (TextView) convertView.findViewById(R.id.access_records_parent_section_date);
            convertView.setTag(item);
        } else {
            item = (GroupViewHolder) convertView.getTag();
        }

        String title = this.dates.get(groupPosition);
        // The header shows the date key string exactly as it is stored.
        item.dateView.setText(title);

        return convertView;
    }

    public class GroupViewHolder{
        public TextView dateView;
    }

    public class ChildViewHolder{
        public TextView userIdView;
        public TextView nameView;
        public TextView timeView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
