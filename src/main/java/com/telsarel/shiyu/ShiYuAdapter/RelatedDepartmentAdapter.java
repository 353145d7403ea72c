/*
 * Lists related department names, followed by one extra last row with a fixed label. Tapping that
 * last row opens CallRelatedGovernmentPage for a result, which comes back to the hosting activity
 * under request code CALL_NEW_PERSON.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuPage.CallRelatedGovernmentPage;

import java.util.ArrayList;
import java.util.List;

public class RelatedDepartmentAdapter extends RecyclerView.Adapter<RelatedDepartmentAdapter.ItemView> {
    private Context context;
    private List<String> relatedDepartmentList;
    /**
     * Request code passed to startActivityForResult. The activity's onActivityResult receives 10
     * for this launch.
     */
    private static final int CALL_NEW_PERSON = 10;

    public RelatedDepartmentAdapter(Context context) {
        this.context = context;
        relatedDepartmentList = new ArrayList<>();
    }

    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.related_department_item,
                parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
        // Selection lets the text scroll when the item layout uses marquee ellipsizing.
        holder.relatedDepartmentText.setSelected(true);
        // Positions below the list size show names, and the one position equal to the size is the
        // add row. Example: three names give rows 0 to 2, and row 3 is the add row.
        if (position < relatedDepartmentList.size()) {
            holder.relatedDepartmentText.setText(relatedDepartmentList.get(position));
        } else {
            holder.relatedDepartmentText.setText("添加相关部门");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be an AppCompatActivity, because it is cast to one to start
                    // the page for a result.
                    Intent intent = new Intent(context, CallRelatedGovernmentPage.class);
                    ((AppCompatActivity)context).startActivityForResult(intent,CALL_NEW_PERSON);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list size, to make room for the add row. An empty list still yields 1,
        // so the add row always shows.
        if (!relatedDepartmentList.isEmpty()) {
            return relatedDepartmentList.size() +1;
        } else {
            return 1;
        }
    }

    /**
     * Keeps the caller's list itself, which must not be null because getItemCount calls isEmpty on
     * it. Every row is then redrawn.
     */
    public void setRelatedDepartmentList(List<String> relatedDepartmentList) {
        this.relatedDepartmentList = relatedDepartmentList;
        notifyDataSetChanged();
    }

    static class ItemView extends RecyclerView.ViewHolder {
        private TextView relatedDepartmentText;

        public ItemView(@NonNull View itemView) {
            super(itemView);
            relatedDepartmentText = itemView.findViewById(R.id.related_department_item_text);
        }
    }
}
