/*
 * Runnable that, when run, calls performClick on the stored button, so the button's click handling
 * fires as if it were tapped.
 */
package app.scanner.screen;

import android.widget.Button;

public class ButtonClickRunnable implements Runnable {
    public final Button button;
    public ButtonClickRunnable(PasscodeFragment fragment, Button button) {
        this.button = button;
    }

    @Override
    public void run() {
        this.button.performClick();
    }
}
