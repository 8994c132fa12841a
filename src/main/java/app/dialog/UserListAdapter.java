/*
 * Shows a list of users in a RecyclerView, each row with an ID, a name and credential icons, in
 * one of two layouts picked by viewMode. The view holder looks up the row views once and wires
 * taps to OnUserClickListener, and binding fills the text and tints the icons from the user at
 * that position. The adapter keeps a reference to the caller's list, so changes to it need the
 * usual notify calls to show.
 */
package app.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.User;

import java.util.ArrayList;

public class UserListAdapter extends RecyclerView.Adapter {

    public Context context;
    public ArrayList<User> users;
    public OnUserClickListener listener;
    public boolean useEmployeeId;
    public int viewMode;

    public UserListAdapter(Context context, ArrayList<User> users,
                           OnUserClickListener listener, int viewMode, boolean useEmployeeId) {
        this.context = context;
        this.users = users;
        this.useEmployeeId = useEmployeeId;
        this.listener = listener;
        this.viewMode = viewMode;
    }

    public interface OnUserClickListener {
        void onItemClick(View view, int position, ArrayList<User> users);
        void onItemLongClick(View view, int position, ArrayList<User> users);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // viewMode 0 inflates the full row with a face icon and 1 the QR-only row. Any other value
        // leaves view null, which RecyclerView.ViewHolder rejects, so only 0 and 1 are valid.
        switch (viewMode){
            case 0:
                view = inflater.inflate(R.layout.rv_user, parent, false);
                break;
            case 1:
                view = inflater.inflate(R.layout.rv_user_qronly, parent, false);
                break;
        }
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderObj, final int position) {

        UserViewHolder holder = (UserViewHolder) holderObj;

        TextView nameView = holder.nameView;
        TextView idView = holder.idView;
        ImageView faceView =holder.faceView ;
        ImageView qrView = holder.qrView ;

        StringBuilder stringBuilder = new StringBuilder();
        if (useEmployeeId){
            stringBuilder.append(users.get(position).getEmployee_ID());
        } else {
            stringBuilder.append(users.get(position).getUserID());
        }
        idView.setText(stringBuilder.toString());
        nameView.setText(users.get(position).getName());

        switch (viewMode){
            case 0:
                // A template count of 0 shows the no-face icon; any other count, including more
                // than one, shows the has-face icon.
                faceView.setImageResource(users.get(position).getTemplateCount() == 0
                        ? R.drawable.icn_noface : R.drawable.icn_hasface);

                // Only a QR count of exactly 1 gets the green tint; the else branch clears it
                // because recycled holders keep the previous row's filter.
                if (users.get(position).getQrCount() == 1)
                    qrView.setColorFilter(ContextCompat.getColor(context,
                            R.color.mediumgreen), PorterDuff.Mode.MULTIPLY);
                else
                    qrView.clearColorFilter();
                break;

            case 1:
                if (users.get(position).getQrCount() == 1)
                    qrView.setColorFilter(ContextCompat.getColor(context,
                            R.color.mediumgreen), PorterDuff.Mode.MULTIPLY);
                else
                    qrView.clearColorFilter();
                break;
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        public ImageView faceView;
        public ImageView qrView;
        public TextView nameView, idView;

        public UserViewHolder(View itemView) {
            super(itemView);

            idView = (TextView) itemView.findViewById(R.id.tv_id);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            qrView = (ImageView) itemView.findViewById(R.id.ivCredential_qr) ;

            // faceView is only looked up and wired in mode 0; in mode 1 it stays null, which
            // binding tolerates because it reads faceView only in mode 0.
            switch (viewMode){
                case 0:
                    faceView = (ImageView)itemView.findViewById(R.id.ivCredential) ;
                    faceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the
                            // row is being removed, so the listener may receive -1 along with the
                            // full list.
                            listener.onItemClick(v, getAdapterPosition(), users);
                        }
                    });

                    break;
            }

            // A plain tap on the name is reported through onItemLongClick, not onItemClick.
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemLongClick(v, getAdapterPosition(), users);
                }
            });
        }


    }
}
