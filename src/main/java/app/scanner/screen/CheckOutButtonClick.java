/*
 * Runnable that fires the click listener of the button passed in, by calling performClick when
 * run.
 */
package app.scanner.screen;

import android.widget.Button;

public class CheckOutButtonClick implements Runnable {
    public final Button button;

    public CheckOutButtonClick(PasscodeFragment fragment, Button button) {
        this.button = button;
    }

    @Override
    public void run() {
        button.performClick();
    }
}
