/*
 * Runnable that copies the anchor view's current height into the fragment's bottomMargin; if it
 * runs before layout, it stores 0.
 */
package app.scanner.screen;

public class ToolbarHeightUpdater implements Runnable {
    public final FaceScanFragment scanner;

    public ToolbarHeightUpdater(final FaceScanFragment scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        this.scanner.bottomMargin = this.scanner.anchorView.getHeight();
    }
}
