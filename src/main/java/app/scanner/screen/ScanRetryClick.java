/*
 * Runnable wrapping a button so that running it triggers the button's click listener via
 * performClick.
 */
package app.scanner.screen;

import android.widget.Button;

public class ScanRetryClick implements Runnable {
    public final Button button;

    public ScanRetryClick(ScannerFragment fragment, Button button) {
        this.button = button;
    }

    @Override
    public void run() {
        button.performClick();
    }
}
