/*
 * Sets up the endless scanner-bar sweep over VisitorScannerFragment's textureView once that view
 * has been laid out.
 */
package app.scanner.screen;

import android.animation.ObjectAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

public class SlideAnimationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final VisitorScannerFragment fragment;

    public SlideAnimationLayoutListener(VisitorScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself first makes this run once; otherwise every later layout pass would start
        // another animator.
        fragment.textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The height is known only after layout. A 1000 px view gives a 990 px sweep, run down and
        // back in 4000 ms each way because of REVERSE.
        float translationXVal = (float) (fragment.textureView.getHeight() * 0.99);
        fragment.scanAnimator = ObjectAnimator.ofFloat(fragment.scannerBar, "translationY", 0, translationXVal);
        fragment.scanAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        fragment.scanAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        fragment.scanAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fragment.scanAnimator.setDuration(4000);
        fragment.scanAnimator.start();
    }
}
