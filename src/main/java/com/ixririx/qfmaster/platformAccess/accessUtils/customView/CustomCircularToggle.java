package com.ixririx.qfmaster.platformAccess.accessUtils.customView;

import android.content.Context;
import android.util.AttributeSet;

import com.nex3z.togglebuttongroup.button.CircularToggle;

/**
 * Day toggle of the door-info page (the holiday choice); a CircularToggle that the layout names
 * by this class.
 */
public class CustomCircularToggle extends CircularToggle {

    public CustomCircularToggle(Context context) {
        super(context);
    }

    public CustomCircularToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
