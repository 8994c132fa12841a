/*
 * Shows a list of RecordItem objects in a RecyclerView, one rv_recordcard_itt card per item. The
 * adapter reads the caller's list directly in getItemCount and when binding. RecyclerView calls
 * onCreateViewHolder to inflate a card and wrap it in a RecordViewHolder, then onBindViewHolder to
 * fill that holder's three TextViews for a given position.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.qfmaster.R;

import app.data.schedule.RecordItem;

import java.util.ArrayList;

public class RecordCardAdapter extends RecyclerView.Adapter {

    public ArrayList<RecordItem> records;

    public RecordCardAdapter(Context context, ArrayList<RecordItem> dataSet) {
        super();
        // The list is kept by reference, so later changes to it appear only after the caller
        // notifies the adapter.
        records = dataSet;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the view to its parent itself.
        View v = inflater.inflate(R.layout.rv_recordcard_itt, parent, false);

        return new RecordViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a RecordViewHolder.
        RecordViewHolder viewHolder = (RecordViewHolder) holder;
        TextView nameView = viewHolder.nameView;
        TextView dateView = viewHolder.dateView;
        TextView timeView = viewHolder.timeView;

        nameView.setText(records.get(position).name);
        dateView.setText(records.get(position).time);
        timeView.setText(records.get(position).date);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }


    public class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView dateView;
        public TextView timeView;
        public TextView nameView;

        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);

            View.OnClickListener clickListener = v -> {
            };

            // Views are looked up once per holder, so binding a recycled holder needs no
            // findViewById calls.
            this.nameView = itemView.findViewById(R.id.tv_record_name);
            this.dateView = itemView.findViewById(R.id.tv_record_date);
            this.timeView = itemView.findViewById(R.id.tv_record_time);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
