/*
 * Runnable that simulates a tap on the button passed at construction, firing its click listener
 * through performClick.
 */
package app.scanner.screen;

import android.widget.Button;

public class CheckInButtonClick implements Runnable {
    public final Button button;

    public CheckInButtonClick(PasscodeFragment fragment, Button loginButton) {
        this.button = loginButton;
    }

    @Override
    public void run() {
        button.performClick();
    }
}
