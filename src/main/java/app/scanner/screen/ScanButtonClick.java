/*
 * Runnable that, when run, performs a click on its stored button, invoking that button's click
 * listener.
 */
package app.scanner.screen;

import android.widget.Button;

public class ScanButtonClick implements Runnable {
    public final Button button;

    public ScanButtonClick(ScannerFragment fragment, Button button) {
        this.button = button;
    }

    @Override
    public void run() {
        button.performClick();
    }
}
