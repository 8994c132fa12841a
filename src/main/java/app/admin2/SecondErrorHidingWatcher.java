/*
 * Watches a login field of AdminLoginFragment, so that any edit hides the fragment's error view
 * and clears an error from a failed attempt; the before and after hooks do nothing.
 */
package app.admin2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class SecondErrorHidingWatcher implements TextWatcher {
    public final AdminLoginFragment parent;
    public SecondErrorHidingWatcher(AdminLoginFragment parent){
        this.parent = parent;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    //If the text is changed, hide the errorView
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        parent.errorView.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
