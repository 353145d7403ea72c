/*
 * Lists related person names, followed by one fixed add row, using the department item layout.
 * Tapping the add row sends an in-process broadcast instead of opening a page, so the reaction is
 * up to whichever component registered for it.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.R;

import java.util.ArrayList;
import java.util.List;

public class RelatedPersonAdapter extends RecyclerView.Adapter<RelatedPersonAdapter.ItemView> {
    private Context context;
    private List<String> relatedPersonList;

    public RelatedPersonAdapter(Context context) {
        this.context = context;
        relatedPersonList = new ArrayList<>();
    }

    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the department item layout, so the text view id below is the department one.
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.related_department_item,
                parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
        holder.relatedPersonText.setSelected(true);
        // Positions below the list size show names, and the position equal to the size is the add
        // row. Example: two names give rows 0 and 1, and row 2 is the add row.
        if (position < relatedPersonList.size()) {
            holder.relatedPersonText.setText(relatedPersonList.get(position));
        } else {
            holder.relatedPersonText.setText("添加相关人员");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is the package name plus "check_related_department", with no
                    // extras. A receiver must register for it through LocalBroadcastManager.
                    Intent intent = new Intent(context.getPackageName()+"check_related_department");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list size for the add row. An empty list still yields 1.
        if (!relatedPersonList.isEmpty()) {
            return relatedPersonList.size() +1;
        } else {
            return 1;
        }
    }

    /**
     * Keeps the caller's list itself, which must not be null because getItemCount calls isEmpty on
     * it. Every row is then redrawn.
     */
    public void setRelatedPersonList(List<String> relatedPersonList) {
        this.relatedPersonList = relatedPersonList;
        notifyDataSetChanged();
    }

    static class ItemView extends RecyclerView.ViewHolder {
        private TextView relatedPersonText;

        public ItemView(@NonNull View itemView) {
            super(itemView);
            relatedPersonText = itemView.findViewById(R.id.related_department_item_text);
        }
    }
}
