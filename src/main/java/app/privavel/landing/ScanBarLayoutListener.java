/*
 * Starts the scanner-line animation once ScannerFragment's layout has been measured, because
 * qrFrame's height is 0 until then. The animator is stored on the fragment so that onDestroyView
 * can cancel it.
 */
package app.privavel.landing;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ScanBarLayoutListener implements  ViewTreeObserver.OnGlobalLayoutListener {
    public final ScannerFragment fragment;

    public ScanBarLayoutListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Removed on the first callback, so later layout passes do not create and start more
        // animators.
        fragment.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        float topX = (float) 0;
        float topY = topX;
        // The end offset is the frame height. For example, a 600 px frame moves the line from 0 to
        // 600 px.
        float orientation = (float) fragment.qrFrame.getHeight();
        // Move the scanner bar up and down across the QR frame
        fragment.scanBarAnimator =
                ObjectAnimator.ofFloat(fragment.scannerBarLine, "translationY", topY, orientation);
        // REVERSE with INFINITE repeats gives a 4000 ms sweep down, then 4000 ms back up, until
        // the animator is cancelled.
        fragment.scanBarAnimator.setRepeatMode(ValueAnimator.REVERSE);
        fragment.scanBarAnimator.setRepeatCount(ValueAnimator.INFINITE);
        fragment.scanBarAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fragment.scanBarAnimator.setDuration(4000);
        fragment.scanBarAnimator.start();
    }
}
