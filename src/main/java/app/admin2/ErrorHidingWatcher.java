package app.admin2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**Hides the error view whenever the watched text is changed,
 * <br>which is handled by its onTextChanged method*/
public class ErrorHidingWatcher implements TextWatcher {
    public final AdminLoginFragment parent;
    public ErrorHidingWatcher(AdminLoginFragment parent){
        this.parent = parent;
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change, including text set in code. parent.errorView must already be
        // assigned when that happens.
        parent.errorView.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
