/*
 * Shows advice strings in a list inside an AdviceLocationDialog, with a check mark on the row
 * whose index matches the position given to the constructor. The constructor starts with an empty
 * list, so rows appear only after setAdviceList. Tapping a row sends a local broadcast with the
 * row's index and text, closes the dialog, then refreshes the list.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuFragment.AdviceLocationDialog;

import java.util.ArrayList;

public class AdviceLocationAdapter extends RecyclerView.Adapter<AdviceLocationAdapter.ItemView> {

    //定义上下文
    private Context context;
    //定义文本数据集合
    private ArrayList<String> adviceList;
    private int checkPosition = -1;//当前选中的项
    /**
     * Row that shows the check mark; only the constructor sets it, so rebinding after a tap still
     * marks this same row.
     */
    private int advicePosition;
    private AdviceLocationDialog adviceLocationDialog;
    public AdviceLocationAdapter(Context context, AdviceLocationDialog adviceLocationDialog, int advicePosition){
        this.context = context;
        this.adviceLocationDialog = adviceLocationDialog;
        this.advicePosition = advicePosition;
        this.adviceList = new ArrayList<>();
    }
    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.advice_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, @SuppressLint("RecyclerView") int position) {
        holder.adviceItemText.setText(adviceList.get(holder.getAdapterPosition()));
        // Both branches are needed because recycled holders keep their last visibility; INVISIBLE
        // keeps the icon's space so row text stays aligned.
        if(position == advicePosition){
            holder.adviceCheck.setVisibility(View.VISIBLE);
        }else {
            holder.adviceCheck.setVisibility(View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPosition  = holder.getAdapterPosition();
                // The action is the package name followed directly by the suffix, with no
                // separator; a receiver must register exactly that string.
                Intent intent = new Intent(context.getPackageName() + "advice_location_string");
                intent.putExtra("advice_position",checkPosition);
                intent.putExtra("advice_string",adviceList.get(checkPosition));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                adviceLocationDialog.dismiss();
                //刷新列表数据
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        if (!adviceList.isEmpty()){
            return adviceList.size();
        }else {
            return 0;
        }
    }

    public void setAdviceList(ArrayList<String> adviceList){
        // Keeps the caller's list object rather than a copy, so changes the caller makes to it
        // appear at the next rebind; a null list makes getItemCount throw.
        this.adviceList = adviceList;
        notifyDataSetChanged();
    }

    //定义item布局view层, 此处layout为本类中定义的静态内部类此时为一个对象
    static class ItemView extends RecyclerView.ViewHolder{

        private TextView adviceItemText;
        private ImageView adviceCheck;
        public ItemView(@NonNull View itemView) {
            super(itemView);
            this.adviceItemText = itemView.findViewById(R.id.advice_item_text);
            this.adviceCheck = itemView.findViewById(R.id.advice_item_check);
        }
    }
}
