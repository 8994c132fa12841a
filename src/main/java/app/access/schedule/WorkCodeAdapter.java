/*
 * Feeds a list of WorkCodeInfo entries to a list view, one row per entry. Rows are inflated once
 * and their four child views cached in a ViewHolder stored as the view's tag, so later calls only
 * rebind text and visibility. An entry with no children is shown as a leaf with its work code
 * visible. An entry with children shows its child count in the remark and an arrow instead of the
 * work code.
 */
package app.access.schedule;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.WorkCodeInfo;

import java.util.List;

public class WorkCodeAdapter extends BaseAdapter {

    public final Context context;
    public final List<WorkCodeInfo> workCodes;

    public WorkCodeAdapter(Context context, List<WorkCodeInfo> workCodes) {
        this.context      = context;
        this.workCodes    = workCodes;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        if( workCodes == null )
        {
            return 0;
        }
        else
        {
            return workCodes.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return workCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell entries apart.
        return 0;
    }

    public class ViewHolder {
        public TextView    remarkView;
        public TextView    workCodeView;
        public TextView    idView;
        public ImageView   arrowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        WorkCodeInfo infoAtPosition;

        // With no row to reuse, inflate one without attaching it to parent, cache its children and
        // tag it; otherwise the holder tagged earlier is read back.
        if (convertView == null ) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_workcode, parent, false);

            mViewHolder = new ViewHolder();

            mViewHolder.remarkView      = convertView.findViewById(R.id.tv_dialog_remark);
            mViewHolder.workCodeView    = convertView.findViewById(R.id.tv_dialog_workcode);
            mViewHolder.idView          = convertView.findViewById(R.id.tv_dialog_id);
            mViewHolder.arrowView       = convertView.findViewById(R.id.imgNextItem);
            convertView.setTag(mViewHolder);
        }
        else
        {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        infoAtPosition = workCodes.get(position);

        // A null entry skips all binding, so the row keeps whatever text and visibility it was
        // inflated or recycled with.
        if( infoAtPosition != null )
        {
            if( infoAtPosition.childcount == 0 )    // is leaf
            {
                mViewHolder.remarkView.setText(infoAtPosition.remark);
                mViewHolder.workCodeView.setVisibility(View.VISIBLE);
                mViewHolder.workCodeView.setText(Integer.toString(infoAtPosition.workcode));
                mViewHolder.idView.setText(Integer.toString(infoAtPosition.id));
                mViewHolder.arrowView.setVisibility(View.GONE);
            }
            else
            {
                // For example, remark "Break" with childcount 3 shows "Break (3)"; the work code
                // text is still set but hidden.
                mViewHolder.remarkView.setText(infoAtPosition.remark + " (" + infoAtPosition.childcount + ")");
                mViewHolder.workCodeView.setText(Integer.toString(infoAtPosition.workcode));
                mViewHolder.workCodeView.setVisibility(View.GONE);
                mViewHolder.idView.setText(Integer.toString(infoAtPosition.id));
                mViewHolder.arrowView.setVisibility(View.VISIBLE);
            }

            // Applied after either branch, so leaf and parent rows end with the same text color.
            mViewHolder.remarkView.setTextColor(Color.parseColor("#333333"));
            mViewHolder.workCodeView.setTextColor(Color.parseColor("#333333"));
        }

        return convertView;
    }
}
