/*
 * Once layout completes, starts an endless up-and-down animation of the fragment's scanner bar
 * line over the QR frame and stores the animator on the fragment.
 */
package app.home;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

public class TitleAnimationStarter implements ViewTreeObserver.OnGlobalLayoutListener{
        public final HorusScannerFragment fragment;

        public TitleAnimationStarter(HorusScannerFragment fragment) {
        this.fragment = fragment;
       }

        @Override
        public void onGlobalLayout() {
             /*
                    THIS PART IS EXECUTED WHEN THE LAYOUT IS COMPLETE
                    RECIPE : obtain the Y value of the target and animate!!
                */
                fragment.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Removing the listener first makes this run only once; the height is valid
                // because layout has finished. Example: a frame 500 px tall gives a travel of 395
                // px.
                float _targetY = (float) (fragment.qrFrame.getHeight()*0.79);


                fragment.animator = ObjectAnimator.ofFloat( fragment.scannerBarLine, "translationY",0f, _targetY );
                // REVERSE with INFINITE sends the line down over 4 seconds and back over 4
                // seconds, without end.
                fragment.animator.setRepeatMode(ValueAnimator.REVERSE);
                fragment.animator.setRepeatCount(ValueAnimator.INFINITE);
                fragment.animator.setInterpolator(new AccelerateDecelerateInterpolator());
                fragment.animator.setDuration(4000);

        fragment.animator.start();
        }
}
