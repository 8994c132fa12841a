/*
 * Empties the record search box and removes its focus. With the text empty, SearchTextWatcher
 * skips its reload, so the current list stays.
 */
package app.admin;

import android.view.View;

public class ClearSearchClickListener implements View.OnClickListener {
    private final AccessRecordFragment fragment;

    public ClearSearchClickListener(AccessRecordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.searchInput.setText("");
        fragment.searchInput.clearFocus();
    }
}
