/*
 * A clickable FrameLayout that keeps a checked flag, flips it on each click and reports real
 * changes to one listener, guarding against nested notifications.
 */
package app.ui.checkable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.nex3z.togglebuttongroup.button.OnCheckedChangeListener;

/**
 * Provides a {@link FrameLayout} that can function as a checkbox.
 */
public abstract class CheckableFrameLayout extends FrameLayout
        implements CheckableWidget {

    public boolean checked;
    /**
     * True while the listener is being called; a setChecked call made from inside the listener
     * updates the state but sends no second notification.
     */
    public boolean dispatching;
    public OnCheckedChangeListener listener;


    public CheckableFrameLayout(Context context) {
        super(context);
        // Made clickable so taps reach performClick and toggle the state.
        setClickable(true);
    }


    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }


    @Override
    public boolean isChecked() {
        return checked;
    }


    @Override
    public void setChecked(boolean checked) {
        // Setting the same value is a no-op, so the listener only hears real changes.
        if (this.checked == checked) {
            return;
        }

        this.checked = checked;

        if (dispatching) {
            return;
        }

        dispatching = true;
        if (listener != null) {
            listener.onCheckedChanged(this, this.checked);
        }
        dispatching = false;
    }


    /*
     * -------------------------------------------------------------------------
     * Click Support
     * -------------------------------------------------------------------------
     */


    @Override
    public void toggle() {
        setChecked(!checked);
    }


    /**
     * Toggles before calling super so click listeners and accessibility events see the new state.
     */
    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }


    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

}
