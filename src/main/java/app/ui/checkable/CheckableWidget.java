package app.ui.checkable;

import android.widget.Checkable;

/**
 * Defines methods for widgets that function as checkboxes.
 */
public interface CheckableWidget extends Checkable {
    public void setOnCheckedChangeListener(CheckedChangeListener listener);
}
