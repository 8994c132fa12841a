/*
 * Backs a spinner from a String array and overrides only the dropdown rows, so each open-list
 * entry is drawn in dark grey. The collapsed selection keeps the styling of the layout passed to
 * the constructor.
 */
package app.access.schedule;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ColoredSpinnerAdapter extends ArrayAdapter<String> {

    public ColoredSpinnerAdapter(Context context, int textViewResourceId,
                          String[] objects) {
        super(context, textViewResourceId, objects);
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    /// dropdown
    }


    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        if (view != null) {
            // Only TextView rows are recolored; any other view the superclass returns is passed
            // back unchanged.
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.parseColor("#333333"));
            }
        }
        return view;
    }

}
