/*
 * Lists recommended question texts. Tapping one sends an in-process broadcast carrying that text,
 * for whichever component registered for it. setTextList swaps the list wholesale.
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
import com.telsarel.shiyu.ShiYuModel.AiRobotMessageModel;

import java.util.ArrayList;
import java.util.List;

public class RecommendQuestionAdapter extends RecyclerView.Adapter<RecommendQuestionAdapter.ItemView> {
    private Context context;
    private List<AiRobotMessageModel.Text> textList;

    public RecommendQuestionAdapter(Context context) {
        this.context = context;
        textList = new ArrayList<>();
    }

    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.recommend_question_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
        holder.recommendQuestionText.setText(textList.get(position).getText());
        // A new listener is set on every bind, so a recycled row sends the text for the position
        // it was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is the package name plus "select_recommend_question", while the extra
                // uses the bare key. A receiver must register for the prefixed action through
                // LocalBroadcastManager, which delivers only within this app's process.
                Intent intent = new Intent(context.getPackageName()+"select_recommend_question");
                intent.putExtra("select_recommend_question",textList.get(position).getText());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (!textList.isEmpty()) {
            return textList.size();
        } else {
            return 0;
        }
    }

    /**
     * Only the list passed in is kept. It must not be null, since getItemCount calls isEmpty on
     * it. Every row is then redrawn.
     */
    public void setTextList(List<AiRobotMessageModel.Text> textList) {
        this.textList = new ArrayList<>();
        this.textList = textList;
        notifyDataSetChanged();
    }

    /**
     * Caches the single text view of each inflated row.
     */
    static class ItemView extends RecyclerView.ViewHolder {
        private TextView recommendQuestionText;

        public ItemView(@NonNull View itemView) {
            super(itemView);
            recommendQuestionText = itemView.findViewById(R.id.recommend_question_item_text);
        }
    }
}
