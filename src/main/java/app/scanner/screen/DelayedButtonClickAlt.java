/*
 * Runnable that clicks the button given at construction when run; the fragment argument is not
 * kept.
 */
package app.scanner.screen;

import android.widget.Button;

public class DelayedButtonClickAlt implements Runnable {
    public final Button button;

    public DelayedButtonClickAlt(final FaceScanFragment scanner, final Button button) {
        this.button = button;
    }

    @Override
    public void run() {
        this.button.performClick();
    }
}
