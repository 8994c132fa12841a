/*
 * After the scanner layout has been laid out, starts an endless up-and-down animation of the
 * scanner bar line over the QR frame. The line is kept on a hardware layer only while the
 * animation runs.
 */
package app.scanner.screen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

public class LayoutAnimationListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ScannerFragment fragment;

    // Once the layout is measured, sweeps the scanner line up and down over the QR frame
    @Override
    public void onGlobalLayout() {
        // Removed first so this runs only once; a global layout listener fires on every layout
        // pass and would otherwise create a new animator each time.
        fragment.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The line travels from 33 px down to 88% of the frame height, e.g. a 500 px frame gives
        // 440 px.
        float toY = (float) (fragment.ivQRFrame.getHeight() * 0.88);
        fragment.anim = ObjectAnimator.ofFloat(fragment.v_scannerBarLine, "translationY",
                new float[]{33.0f, toY});
        // REVERSE with INFINITE repeats makes each 4 second pass alternate between moving down and
        // moving up.
        fragment.anim.setRepeatMode(ValueAnimator.REVERSE);
        fragment.anim.setRepeatCount(ValueAnimator.INFINITE);
        fragment.anim.setInterpolator(new AccelerateDecelerateInterpolator());
        fragment.anim.setDuration(4000);
        fragment.anim.addListener(new Animator.AnimatorListener() {
            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
                fragment.v_scannerBarLine.post(() ->
                    fragment.v_scannerBarLine.setLayerType(View.LAYER_TYPE_NONE, null)
                );
            }

            public void onAnimationCancel(Animator animation) {
                fragment.v_scannerBarLine.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            public void onAnimationStart(Animator animation) {
                fragment.v_scannerBarLine.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        });
        fragment.anim.start();
    }

    public LayoutAnimationListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }
}
