/*
 * Shows notification titles in a RecyclerView, from a list that setNotificationList replaces
 * wholesale before every row is redrawn.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.NotificationModel;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ItemView> {
    private Context context;
    /**
     * Starts empty, so no rows show before the first setNotificationList. It must never be null,
     * because getItemCount calls isEmpty on it.
     */
    private List<NotificationModel.Data> notificationList;

    public NotificationAdapter(Context context) {
        this.context = context;
        notificationList = new ArrayList<>();
    }

    @NonNull
    @Override
    public NotificationAdapter.ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.notification_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationAdapter.ItemView holder, int position) {
        holder.notificationTitle.setText(notificationList.get(holder.getAdapterPosition()).getTitle());
        // Only the title gets text here. The content view is just selected, which lets a TextView
        // whose layout uses marquee ellipsizing scroll.
        holder.notificationContent.setSelected(true);
    }

    @Override
    public int getItemCount() {
        // Returns the list size; the empty branch gives the same value, 0.
        if (!notificationList.isEmpty()) {
            return notificationList.size();
        } else {
            return 0;
        }
    }

    /**
     * Keeps the caller's list object rather than a copy, so later edits to it appear only after
     * another notify. This call rebinds every row.
     */
    public void setNotificationList(List<NotificationModel.Data> notificationList) {
        this.notificationList = notificationList;
        notifyDataSetChanged();
    }

    /**
     * Looks up the title and content views once for each inflated row.
     */
    static class ItemView extends RecyclerView.ViewHolder {
        private TextView notificationTitle,notificationContent;


        public ItemView(@NonNull View itemView) {
            super(itemView);
            notificationTitle = itemView.findViewById(R.id.notification_title);
            notificationContent = itemView.findViewById(R.id.notification_content);
        }
    }
}
