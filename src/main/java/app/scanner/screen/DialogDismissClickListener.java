/*
 * Click handler that closes the passcode fragment's dialog and then empties its passcode input, so
 * the next entry starts blank.
 */
package app.scanner.screen;

import android.view.View;

public class DialogDismissClickListener implements View.OnClickListener {
    public final PasscodeFragment fragment;

    public DialogDismissClickListener(PasscodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.dialog.dismiss();
        fragment.passcodeInput.getText().clear();
    }
}
