/*
 * Shows advice strings in a list inside an AdviceCatalogDialog, with a check mark on the row whose
 * index matches the position given to the constructor. The constructor starts with an empty list,
 * so rows appear only after setAdviceList. Tapping a row sends a local broadcast with the row's
 * index and text, closes the dialog, then refreshes the list.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuFragment.AdviceCatalogDialog;

import java.util.ArrayList;

public class AdviceCatalogAdapter extends RecyclerView.Adapter<AdviceCatalogAdapter.ItemView> {

    //定义上下文
    private Context context;
    //定义文本数据集合
    private ArrayList<String> adviceList;
    /**
     * Index of the last tapped row, -1 until a tap; it supplies the index and text in the
     * broadcast extras.
     */
    private int checkPosition = -1;
    /**
     * Row that shows the check mark; only the constructor sets it, so rebinding after a tap still
     * marks this same row.
     */
    private int advicePosition;
    private AdviceCatalogDialog adviceCatalogDialog;
    public AdviceCatalogAdapter(Context context, AdviceCatalogDialog adviceCatalogDialog, int advicePosition){
        this.context = context;
        this.adviceCatalogDialog = adviceCatalogDialog;
        this.advicePosition = advicePosition;
        this.adviceList = new ArrayList<>();
    }
    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.advice_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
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
                Intent intent = new Intent(context.getPackageName() + "advice_catalog_string");
                intent.putExtra("advice_position",checkPosition);
                intent.putExtra("advice_string",adviceList.get(checkPosition));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                adviceCatalogDialog.dismiss();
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
        Log.e("adviceList size",""+adviceList.size() + "xxx");
        // Copies the given list, so later changes the caller makes to its own list are not shown
        // until the next call; a null list throws at the log line above.
        this.adviceList = new ArrayList<>(adviceList);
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
