/*
 * Lists groups as selectable rows and reports the chosen group ids to a listener after each tap.
 * setGroupList replaces the rows. selectGroupList keeps the selection by group id, so a selection
 * survives a new list for as long as the same ids appear in it. Each tap toggles that row's id,
 * passes the list to the GetSelectGroup callback, and redraws every row so the check marks follow
 * the list.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.ForwardGroupModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ForwardGroupAdapter extends RecyclerView.Adapter<ForwardGroupAdapter.ItemView>{
    private Context context;
    private List<ForwardGroupModel.Data> groupList;
    /**
     * Holds group ids, not positions. setGroupList does not clear it.
     */
    private List<String> selectGroupList;
    private GetSelectGroup getSelectGroup;

    public ForwardGroupAdapter(Context context, GetSelectGroup getSelectGroup){
        this.context=context;
        this.getSelectGroup=getSelectGroup;
        groupList=new ArrayList<>();
        selectGroupList=new ArrayList<>();
    }
    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.confirm_repeat_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
        Log.e("group id",groupList.get(holder.getAdapterPosition()).getGroupId());
        // Every row loads the same fixed image path under IMAGE_URL. Only the name differs between
        // rows.
        Picasso.get().load(AppConstantContract.IMAGE_URL + "20210128-12:04:36-%E5%BE%AE%E4%BF%A1%E5%9B%BE%E7%89%87_20210128120620.png").into(holder.groupImage);
        holder.groupNameText.setText(groupList.get(holder.getAdapterPosition()).getName());
        if (selectGroupList.contains(groupList.get(holder.getAdapterPosition()).getGroupId())){
            holder.checkImage.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE, not GONE, so the row keeps its layout space whether or not it is checked.
            holder.checkImage.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Matching is by String equals on the group id. Two rows with the same id
                // therefore check and uncheck together, and remove drops only the first matching
                // entry.
                if (selectGroupList.contains(groupList.get(holder.getAdapterPosition()).getGroupId())){
                    selectGroupList.remove(groupList.get(holder.getAdapterPosition()).getGroupId());
                }else {
                    selectGroupList.add(groupList.get(holder.getAdapterPosition()).getGroupId());
                }
                // The listener gets the live list rather than a copy, so later taps change the
                // list it was handed.
                getSelectGroup.selectGroup(selectGroupList);
                // Redraws every row so that rows sharing an id also update their check mark.
                notifyDataSetChanged();
                Log.e("selectGroupList size",""+selectGroupList.size());
            }
        });
    }

    @Override
    public int getItemCount() {
        if (groupList!=null&&!groupList.isEmpty())
            return groupList.size();
        else
            return 0;
    }
    public void setGroupList(List<ForwardGroupModel.Data> groupList){
        // Copies the entries into a new list, so later edits to the caller's list do not show here
        // until this is called again.
        this.groupList=new ArrayList<>();
        this.groupList.addAll(groupList);
        notifyDataSetChanged();
    }
    static class ItemView extends RecyclerView.ViewHolder{
        private ImageView checkImage,groupImage;
        private TextView groupNameText;
        public ItemView(@NonNull View itemView) {
            super(itemView);
            groupNameText=itemView.findViewById(R.id.confirm_repeat_name);
            checkImage=itemView.findViewById(R.id.confirm_repeat_img);
            groupImage=itemView.findViewById(R.id.confirm_repeat_img_item_img);
        }
    }
    public interface GetSelectGroup{
        void selectGroup(List<String> selectGroupList);
    }
}
