/*
 * Shows conversation rows in a custom layout on top of the RongCloud conversation list adapter,
 * whose data supplies the UIConversation bound to each row. Most overrides hand straight back to
 * the base class; newView and bindView are the ones that change behaviour. bindView tags the row
 * with the conversation target id, blanks its title, then asks the app's Retrofit service for that
 * group's info. The reply fills the row only if the row still carries the same tag. The title and
 * model fields are shared by every row, and each reply overwrites them.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.ConversationListAdapter;
import io.rong.imlib.model.Conversation;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 会话列表的 Adapter 实现。
 */
public class CustomConversationListAdapter extends ConversationListAdapter {
    /**
     * Kept for reading preferences and showing toasts from inside the network callbacks, which run
     * after bindView has returned.
     */
    private Context context;
    /**
     * Shared by all rows, so after several replies it holds only the body of the most recent one.
     */
    private GroupMemberModel groupMemberModel;
    private LayoutInflater layoutInflater;
    private String conversationTitle;
    private List<Conversation> conversationList;

    public CustomConversationListAdapter(Context context) {
        super(context);
        this.context=context;
        // Built once here and reused by every newView call.
        layoutInflater=LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int findGatheredItem(Conversation.ConversationType type) {
        return super.findGatheredItem(type);
    }


    @Override
    public int findPosition(Conversation.ConversationType type, String targetId) {
        return super.findPosition(type, targetId);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        // Every position gets the same layout. attachToRoot is false because the list adds the row
        // to its parent itself.
        return layoutInflater.inflate(R.layout.test_conversation_list_item,group,false);
    }

    /**
     * Looks up the group behind this conversation on every bind, using the stored token and the
     * conversation target id. The row is filled in only when the response arrives, so until then
     * its title is blank; a response for a conversation the row no longer shows is dropped.
     */
    @Override
    protected void bindView(View v, int position, UIConversation data) {
        // The key is the name view's id, and the value is the target id that onResponse compares
        // against.
        v.setTag(R.id.conversation_list_item_group_name, data.getConversationTargetId());
        ((TextView) v.findViewById(R.id.conversation_list_item_group_name)).setText("");
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored token the empty string is sent, and the request still goes out.
        String token=preferences.getString("token","");
        AppConstantContract.appInterfaceService.getGroupMemberInfo(token,data.getConversationTargetId()).enqueue(new Callback<GroupMemberModel>() {
            @Override
            public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                // Example: a row bound to group A is recycled for group B before A's reply
                // arrives. The tag now reads B, so A's reply returns here and B's title is left
                // alone.
                if (!data.getConversationTargetId().equals(v.getTag(R.id.conversation_list_item_group_name))){
                    return;
                }
                // The toast does not stop the flow. For a non-2xx reply Retrofit's body() is null,
                // so the check below fills nothing.
                if (!(response.isSuccessful())){
                    Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                }
                groupMemberModel=response.body();
                // An HTTP success is not enough; the body's own code must also equal 200 before
                // any view is touched.
                if (groupMemberModel!=null && groupMemberModel.getCode()==200){
                    conversationTitle=groupMemberModel.getData().getName();
                    ImageView conversationAvatarImg=v.findViewById(R.id.conversation_list_item_avatar);
                    // Each row gets the same fixed drawable, and the last-message view gets a
                    // fixed string rather than content from the conversation.
                    conversationAvatarImg.setImageResource(R.drawable.test_avatar);
                    TextView conversationNameText=v.findViewById(R.id.conversation_list_item_group_name);
                    conversationNameText.setText(conversationTitle);
                    TextView conversationLastMsg=v.findViewById(R.id.conversation_list_item_chat_content);
                    conversationLastMsg.setText("xxxx");
                }
            }

            @Override
            public void onFailure(Call<GroupMemberModel> call, Throwable t) {

            }
        });



    }

    @Override
    protected void setUnReadViewLayoutParams(View unreadView, UIConversation.UnreadRemindType type) {
        super.setUnReadViewLayoutParams(unreadView, type);
    }

    @Override
    public void setOnPortraitItemClick(OnPortraitItemClick portraitItemClick) {
        super.setOnPortraitItemClick(portraitItemClick);
    }


    /**
     * conversations must be non-null because its size is logged first. The list reference is
     * stored as given, then the whole list is redrawn.
     */
    public void setConversations(List<Conversation> conversations){
        Log.e("conversationList",""+conversations.size());
        conversationList=conversations;
        notifyDataSetChanged();
    }
}
