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
        // Removed first so the animation is set up once, since global layout fires on every layout
        // pass.
        fragment.scanFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The height is known only after layout. A 400 px frame gives 396 px of travel.
        float translationXVal = (float) (fragment.scanFrame.getHeight() * 0.99);
        fragment.scanLineAnimator = ObjectAnimator.ofFloat(fragment.scanLine, "translationY", 0, translationXVal);
        fragment.scanLineAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        fragment.scanLineAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        fragment.scanLineAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // 4000 ms each way. REVERSE with INFINITE moves the line down and up until it is stopped.
        fragment.scanLineAnimator.setDuration(4000);
        fragment.scanLineAnimator.start();
    }
}
