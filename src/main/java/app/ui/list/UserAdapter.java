/*
 * Lists access users in a RecyclerView, each row showing a name, an id, a QR credential icon and,
 * when the face feature is on, a face credential icon. The static flags CommonUtils.enabledFlag
 * and CommonUtils.faceAlgoReady are read when a row is created and again when it is bound. They
 * choose between the full layout and a QR-only layout, and decide whether the face icon is set and
 * made clickable. Clicks on the face icon go to the OnUserClickListener passed to the constructor.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;
import app.itt.data.AccessStatus.AccessUser;

import java.util.ArrayList;

public class UserAdapter extends RecyclerView.Adapter {
    /**
     * Per adapter, so each UserAdapter keeps the listener it was given.
     */
    public OnUserClickListener clickListener;
    public Context context;
    public ArrayList<AccessUser> users;

    public UserAdapter(Context context, ArrayList<AccessUser> dataSet, OnUserClickListener onUserClickListener) {
        super();
        this.context = context;
        this.users = dataSet;
        clickListener = onUserClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.e("adapter", "onCreateViewHolder");

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // rv_user is used only when both flags are true; otherwise it is rv_user_qronly, so
        // enabledFlag true with faceAlgoReady false still gives the QR-only row.
        View v = (CommonUtils.enabledFlag && CommonUtils.faceAlgoReady) ? inflater.inflate(R.layout.rv_user, parent, false) : inflater.inflate(R.layout.rv_user_qronly, parent, false);

        return new UserViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.e("adapter", "onBindViewHolder");
        UserViewHolder viewHolder = (UserViewHolder) holder;
        TextView nameView = viewHolder.nameView;
        TextView idView = viewHolder.idView;
        ImageView credentialView = viewHolder.credentialView;
        ImageView qrCredentialView = viewHolder.qrCredentialView;

        nameView.setText(users.get(position).userName);
        // Concatenating with "" makes a String whatever userId's type is, so the CharSequence
        // overload of setText is used rather than the one taking a resource id.
        idView.setText("" + users.get(position).userId);

        if (CommonUtils.enabledFlag && CommonUtils.faceAlgoReady) {
            credentialView.setImageResource(users.get(position).isFaceEnrolled() ? R.drawable.icn_hasface : R.drawable.icn_noface);
        }

        // Holders are reused, so the tint must be cleared for users without QR; otherwise a row
        // could keep the green of the user it showed before.
        if (users.get(position).isQrEnabled()) {
            qrCredentialView.setColorFilter(ContextCompat.getColor(context, R.color.mediumgreen), PorterDuff.Mode.MULTIPLY);
        } else {
            qrCredentialView.clearColorFilter();
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public interface OnUserClickListener {
        /**
         * Receives the clicked view, its adapter position and the whole user list, so the receiver
         * can index the list itself.
         */
        void onItemClick(View v, int pos, ArrayList<AccessUser> users);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView idView;
        public TextView nameView;
        public ImageView credentialView, qrCredentialView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            this.idView = itemView.findViewById(R.id.tv_id);
            this.nameView = itemView.findViewById(R.id.tv_name);
            this.credentialView = itemView.findViewById(R.id.ivCredential);
            this.qrCredentialView = itemView.findViewById(R.id.ivCredential_qr);
            LinearLayout l = itemView.findViewById(R.id.ll_resultBar);

            if (CommonUtils.enabledFlag && CommonUtils.faceAlgoReady) {
                // Set once per holder; the position is read at click time, so it follows the row
                // as holders are recycled.
                credentialView.setOnClickListener(v -> clickListener.onItemClick(v, getAdapterPosition(), users));
            }

            nameView.setClickable(false);
            qrCredentialView.setClickable(false);
        }
    }

}
