/*
 * ViewPager that ignores all swipe gestures, so pages change only when code selects them.
 */
package com.ixririx.qfmaster.utils.object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false means the pager never takes touch streams away from its child views, so they
     * still receive their own taps.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never allow swiping to switch between pages
        return false;
    }

    /**
     * Touches that reach the pager itself are not consumed, so no drag can move between pages;
     * page changes must come from setCurrentItem.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Never allow swiping to switch between pages
        return false;
    }

    /**
     * Only delegates to ViewPager, so sizing is unchanged.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
