/*
 * Starts an endless up-and-down sweep of the scan-bar view across the QR frame once the scanner
 * layout has been measured, and stores the animator in the host's scannerAnimator. The listener
 * removes itself on its first call, so each registration builds and starts one animator. The end
 * of the sweep comes from the frame's measured height, which is only known after layout. An
 * attached animator listener keeps the bar on a hardware layer while the sweep runs.
 */
package app.checkin.result;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

public class BobAnimationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ScannerFragment host;

    public BobAnimationLayoutListener(ScannerFragment host) {
        this.host = host;
    }

    @Override
    public void onGlobalLayout() {
        // Removed before anything else so later layout passes don't create and start a second
        // animator on top of this one.
        host.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The sweep ends at 88% of the frame height, so a 500 px frame gives 440 px; the start
        // stays fixed at 33 px.
        float bottomYTran = (float) (host.qrFrame.getHeight() * 0.88);

        // Sweep the scan line up and down over the QR frame
        host.scannerAnimator =
                ObjectAnimator.ofFloat(
                        host.scannerBarLine,
                        "translationY",
                        33.0f,
                        bottomYTran
                );

        // With REVERSE and INFINITE the bar moves from 33 px to the end and back forever, and each
        // leg lasts the 4000 ms set below.
        host.scannerAnimator.setRepeatMode(ValueAnimator.REVERSE);
        host.scannerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        host.scannerAnimator.setInterpolator(
                new AccelerateDecelerateInterpolator()
        );
        host.scannerAnimator.setDuration(4000);

        host.scannerAnimator.addListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        host.scannerBarLine.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // On end the layer reset is posted to the bar's message queue, while
                        // cancel resets it at once.
                        host.scannerBarLine.post(
                                new Runnable() {
                                    @Override public void run() {
                                        host.scannerBarLine.setLayerType(View.LAYER_TYPE_NONE, null);
                                    }
                                }
                        );
                    }

                    @Override public void onAnimationCancel(Animator animation) {
                        host.scannerBarLine.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override public void onAnimationRepeat(Animator animation) {}
                }
        );

        host.scannerAnimator.start();
    }
}
