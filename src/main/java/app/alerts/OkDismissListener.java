/*
 * Click listener that dismisses the Dialog given to its constructor each time a view it is
 * attached to is clicked.
 */
package app.alerts;

import android.app.Dialog;
import android.view.View;

/*** 

Dismisses the dialog when clicked

**/   

public final class OkDismissListener implements View.OnClickListener {
    @Override public final void onClick(View view) {
        this.dialog.dismiss();
    }

    private final Dialog dialog;

    public OkDismissListener(Dialog dialog) {
        this.dialog = dialog;
    }
}
