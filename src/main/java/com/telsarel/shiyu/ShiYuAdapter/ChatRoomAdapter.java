/*
 * Lists chat rooms with their name and member count, and joins a room when its row is tapped. A
 * tap stores the conversation type and room id in default SharedPreferences and asks RongIM to
 * join the existing room; on success it opens that room's conversation, and a join error is only
 * logged. setChatRoomList replaces the list and redraws every row.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.ChatRoomModel;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomAdapter extends RecyclerView.Adapter<ChatRoomAdapter.ItemView> {

    //上下文
    private Context context;

    //聊天室List
    private List<ChatRoomModel.Data> chatRoomList;

    //加载聊天列表子项的视图
    static class ItemView extends RecyclerView.ViewHolder {

        //聊天室名称
        private TextView chatRoomName;
        //聊天室人数
        private TextView chatRoomCount;

        //构造函数
        public ItemView(View view) {
            super(view);
            // Both views are found once per holder, when it is inflated, and reused on every bind.
            chatRoomName = view.findViewById(R.id.chat_room_item_name);
            chatRoomCount = view.findViewById(R.id.chat_room_item_count);

        }
    }

    //构造函数
    public ChatRoomAdapter(Context context) {
        this.context = context;
        chatRoomList = new ArrayList<>();
    }

    @Override
    public ItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.chat_room_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemView holder, int position) {
        // Each label is a fixed prefix plus the model value; the count is turned into text by
        // string concatenation, whatever its type.
        holder.chatRoomName.setText("聊天室名称：" + chatRoomList.get(holder.getAdapterPosition()).getName());
        holder.chatRoomCount.setText("聊天室人数：" + chatRoomList.get(holder.getAdapterPosition()).getCount());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "准备加入中！", Toast.LENGTH_SHORT).show();
                // The tapped room is read once here for the success callback, while the writes and
                // the join below look it up again by the current position.
                ChatRoomModel.Data chatRoom = chatRoomList.get(holder.getAdapterPosition());
                SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
                // Two separate edits each apply one key, and both happen before the join starts,
                // so the stored type and room id are set whether or not the join succeeds.
                sharedPreferences.edit().putString("conversation_type", Conversation.ConversationType.CHATROOM.getName()).apply();
                sharedPreferences.edit().putString("chat_room_id", chatRoomList.get(holder.getAdapterPosition()).getId()).apply();
                RongIM.getInstance().joinExistChatRoom(chatRoomList.get(holder.getAdapterPosition()).getId(), 0, new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(context, "加入聊天室成功！", Toast.LENGTH_SHORT).show();
                        // Opens the room that was tapped, even if the list changed while joining.
                        RongIM.getInstance().startConversation(context, Conversation.ConversationType.CHATROOM, chatRoom.getId(), chatRoom.getName());

                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        // A failed join only logs the error's message; no further toast is shown
                        // and no conversation opens.
                        Log.e("error code", errorCode.getMessage());
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns the list size, and 0 for an empty list. A null list is not accepted, since
        // isEmpty is called on it directly.
        if (!chatRoomList.isEmpty()) {
            return chatRoomList.size();
        }
        return 0;
    }

    public void setChatRoomList(List<ChatRoomModel.Data> chatRoomList) {
        // The caller's list is stored as given, not copied, and notifyDataSetChanged then rebinds
        // every visible row.
        this.chatRoomList = chatRoomList;
        notifyDataSetChanged();
    }
}
