/*
 * Implements load-on-scroll paging for AccessRecordFragment's list. onScroll caches the latest
 * visible range. When scrolling stops, onScrollStateChanged uses those cached values to tell
 * whether the last row is visible and, if the fragment says more records exist, moves pageOffset
 * on by 100 and calls loadRecords.
 */
package app.admin.menu;

import android.widget.AbsListView;

import app.alerts.AbstractScrollListener;

public class ListScrollListener extends AbstractScrollListener {

    public final AccessRecordFragment fragment;
    public int totalItemCount;
    public int firstVisibleItem;
    public int visibleItemCount;
    public int scrollState;

    public ListScrollListener(AccessRecordFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        this.scrollState = scrollState;
        // visibleItemCount stays 0 until onScroll has reported a laid-out list, so a stop before
        // that never triggers a load.
        if (visibleItemCount > 0 && this.scrollState == SCROLL_STATE_IDLE) {
            // Is the last item of the list visible?
            if (totalItemCount == (firstVisibleItem + visibleItemCount) && fragment.hasMore) {
                // Load more records
                fragment.pageOffset += 100;
                // Example: with 100 rows, first visible row 92 and 8 rows showing, 92 + 8 = 100,
                // so the next page at offset 100 is requested.
                fragment.loadRecords();
            }
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }
}
