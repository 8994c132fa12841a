/*
 * Runnable that triggers its stored button's click listener through performClick whenever it is
 * run.
 */
package app.scanner.screen;

import android.widget.Button;

public class CheckInRetryClick implements Runnable {
    public final Button button;

    public CheckInRetryClick(PasscodeFragment fragment, Button button) {
        this.button = button;
    }

    @Override
    public void run() {
        button.performClick();
    }
}
