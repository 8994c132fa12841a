package app.main.core.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * List of records in sections (one section a date). It is an ExpandableListView whose sections
 * always stay open: every group is expanded when the adapter is set or its data changes, and a
 * tap on a section header does not collapse it.
 */
public class GroupedListView extends ExpandableListView {

    public GroupedListView(Context context) {
        super(context);
        init();
    }

    public GroupedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGroupIndicator(null);
        setOnGroupClickListener((parent, v, groupPosition, id) -> true);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof GroupedListAdapter) {
            ((GroupedListAdapter) adapter).listView = this;
        }
        expandAll();
    }

    /** Opens every section. */
    public void expandAll() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    /**
     * Adapter of a GroupedListView: subclasses give the rows of a section through getRealChildView
     * and getRealChildrenCount.
     */
    public static abstract class GroupedListAdapter extends BaseExpandableListAdapter {

        GroupedListView listView;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (listView != null) {
                listView.expandAll();
            }
        }
    }
}
