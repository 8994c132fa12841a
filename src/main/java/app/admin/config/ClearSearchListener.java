/*
 * Click handler that resets the search in an AccessRecordFragment: it empties its searchInput
 * field and removes focus from it.
 */
package app.admin.config;

import android.view.View;

public class ClearSearchListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {

        // reset search query
        searchFragment.searchInput.setText("");
        searchFragment.searchInput.clearFocus();

    }

    public ClearSearchListener(AccessRecordFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    public final AccessRecordFragment searchFragment;
}
