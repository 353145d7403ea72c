// The app's own logged-in home screen, missing from the first commit: WebLoginPage opens it after
// a login, ChatGroupMenuPage after dismissing a group, SealNotificationReceiver on a tapped push.
package com.telsarel.shiyu.ShiYuPage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuFragment.CreateChatRoomDialog;
import com.telsarel.shiyu.ShiYuFragment.InteractiveFragment;
import com.telsarel.shiyu.ShiYuFragment.JoinCustomGroupDialog;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.model.Conversation;

/**
 * Hosts the conversation list (InteractiveFragment) and the logged-in entries: appeal,
 * announcements, app feedback, creating and joining a group, creating a chat room. A clicked
 * conversation is recorded in prefs (conversation_type and its id) and in
 * AppConstantContract.uiConversation before the IM kit opens it.
 */
public class IndexPage extends AppCompatActivity {

    /**
     * The six entry rows; each gets one click listener in onCreate and is not used again.
     */
    private TextView adviceText, publishText, feedbackText, createGroupText, joinGroupText, createChatRoomText;
    /**
     * Default preferences, the same store the conversation click listener writes to through its
     * own context.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Role handed on to AdviceCatalogPage; after onCreate it is never null, since it comes from
     * the intent or is mapped from the stored identity.
     */
    private String whoClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window calls come before setContentView because requestFeature fails once content is
        // set; the status bar is made transparent with dark icons and the layout drawn under it.
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.index_page);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // who_click comes from WebLoginPage. Without it (dismissed group, tapped push) the role is
        // taken from the stored identity, mapped the way WebLoginPage maps it.
        whoClick = getIntent().getStringExtra("who_click");
        // Any stored value other than the three listed, including the empty default when nothing
        // is stored, gives government; for example, identify 0,1 gives company.
        if (whoClick == null) {
            String identifyString = sharedPreferences.getString("identify", "");
            if (identifyString.equals("0")) {
                whoClick = "common_person";
            } else if (identifyString.equals("0,1")) {
                whoClick = "company";
            } else if (identifyString.equals("0,2")) {
                whoClick = "base_government";
            } else {
                whoClick = "government";
            }
        }

        // 会话列表
        if (savedInstanceState == null) {
            // Only on a fresh start: after a recreation the fragment manager restores
            // InteractiveFragment itself, and adding it again would put a second list in the
            // container.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.index_fragment_container, InteractiveFragment.newInstance())
                    .commit();
        }

        // 点击会话时记录会话类型和会话ID，供会话页和设置页读取
        RongIM.setConversationListBehaviorListener(new RongIM.ConversationListBehaviorListener() {
            @Override
            public boolean onConversationClick(Context context, View view, UIConversation conversation) {
                Conversation.ConversationType type = conversation.getConversationType();
                String targetId = conversation.getConversationTargetId();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // conversation_type is written for every click, but only group, private and chat
                // room also store an id; any other type leaves all three id keys as they were.
                preferences.edit().putString("conversation_type", type.getName()).apply();
                // Each id key keeps the last id of its own type, so opening a group and then a
                // private chat leaves group_id pointing at that group.
                if (type == Conversation.ConversationType.GROUP) {
                    preferences.edit().putString("group_id", targetId).apply();
                } else if (type == Conversation.ConversationType.PRIVATE) {
                    preferences.edit().putString("private_id", targetId).apply();
                } else if (type == Conversation.ConversationType.CHATROOM) {
                    preferences.edit().putString("chat_room_id", targetId).apply();
                }
                // Static field read by other pages; it keeps the last clicked conversation until
                // the next click replaces it.
                AppConstantContract.uiConversation = conversation;
                // false: the IM kit then opens the conversation itself.
                return false;
            }
        });

        adviceText = findViewById(R.id.index_advice_text);
        publishText = findViewById(R.id.index_publish_text);
        feedbackText = findViewById(R.id.index_feedback_text);
        createGroupText = findViewById(R.id.index_create_group_text);
        joinGroupText = findViewById(R.id.index_join_group_text);
        createChatRoomText = findViewById(R.id.index_create_chat_room_text);

        // 我要诉求
        adviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndexPage.this, AdviceCatalogPage.class);
                // The role is passed on under the same extra this page reads, so the catalog page
                // gets values such as company or government.
                intent.putExtra("who_click", whoClick);
                startActivity(intent);
            }
        });

        // 公告
        publishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IndexPage.this, PublishPage.class));
            }
        });

        // 意见反馈
        feedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IndexPage.this, AppAdviceFeedbackPage.class));
            }
        });

        // 创建群聊
        createGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IndexPage.this, SetupGovernmentGroupChat.class));
            }
        });

        // 加入群聊
        joinGroupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joining a group and creating a chat room stay on this page as dialogs; the tags
                // name them in the fragment manager.
                JoinCustomGroupDialog joinCustomGroupDialog = JoinCustomGroupDialog.newInstance();
                joinCustomGroupDialog.show(getSupportFragmentManager(), "join_custom_group");
            }
        });

        // 创建聊天室
        createChatRoomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateChatRoomDialog createChatRoomDialog = CreateChatRoomDialog.newInstance();
                createChatRoomDialog.show(getSupportFragmentManager(), "create_chat_room");
            }
        });
    }
}
