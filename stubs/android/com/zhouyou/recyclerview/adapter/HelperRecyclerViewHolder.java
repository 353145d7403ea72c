// Small working replacement for HelperRecyclerViewHolder (com.zhouyou.recyclerview.adapter): a
// ViewHolder with a text setter for views inside its row.
package com.zhouyou.recyclerview.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HelperRecyclerViewHolder extends RecyclerView.ViewHolder {

    public HelperRecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /** Sets the text of the TextView with the given id in this row. */
    public HelperRecyclerViewHolder setText(int viewId, String text) {
        TextView textView = itemView.findViewById(viewId);
        textView.setText(text);
        return this;
    }
}
