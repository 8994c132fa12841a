package app.ui.checkable;

import android.widget.Checkable;

import com.nex3z.togglebuttongroup.button.OnCheckedChangeListener;

/**
 * Defines methods for widgets that function as checkboxes.
 */
public interface CheckableWidget extends Checkable {
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
