/*
 * Runnable that copies the current height of the fragment's bottomView into its bottomMargin
 * field; a view reports height 0 until it has been laid out.
 */
package app.checkin.result;

public class ViewHeightUpdater implements Runnable {
    public final FaceScanFragment fragment;

    public ViewHeightUpdater(FaceScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.bottomMargin = fragment.bottomView.getHeight();
    }
}
