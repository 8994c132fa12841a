/*
 * Shows records in a RecyclerView, one card per record with name, unit, date and time. The holder
 * looks up its four TextViews once when it is created, and binding only copies the fields of the
 * record at that position into them. The list passed to the constructor is kept by reference, so
 * the item count and binding follow whatever that list holds.
 */
package app.access.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.Record;

import java.util.ArrayList;

public class RecordAdapter extends RecyclerView.Adapter {

    public ArrayList<Record> records;

    public class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView, unitView, dateView, timeView;
        public RecordViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tv_record_name);
            unitView = (TextView) itemView.findViewById(R.id.tv_record_unit);
            dateView = (TextView) itemView.findViewById(R.id.tv_record_date);
            timeView = (TextView) itemView.findViewById(R.id.tv_record_time);

        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached, since RecyclerView adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_recordcard_inb, parent, false);
        RecordViewHolder recordHolder = new RecordViewHolder(v);
        return recordHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecordViewHolder rHolder = (RecordViewHolder) holder;
        TextView nameView = rHolder.nameView, unitView = rHolder.unitView, dateView = rHolder.dateView, timeView = rHolder.timeView;
        nameView.setText(records.get(position).getName());
        unitView.setText(records.get(position).getUnit());
        dateView.setText(records.get(position).getDate());
        timeView.setText(records.get(position).getTime());
    }

    public RecordAdapter(Context context, ArrayList<Record> records) {
        this.records = records;
    }

    @Override
    public int getItemCount() {
        // The size is read on every call, so after a notify the adapter reflects the list's
        // current length.
        return records.size();
    }

}
