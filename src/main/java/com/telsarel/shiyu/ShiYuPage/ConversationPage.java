package com.telsarel.shiyu.ShiYuPage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.ChatRoomMemberModel;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.GroupNickNameModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as the kit's location provider, but onStartLocation has an empty body, so no location
 * is ever delivered through its callback.
 */
public class ConversationPage extends FragmentActivity implements RongIM.LocationProvider{

    /**
     * Built in onCreate from the conversation type and the matching target id; it stays null when
     * the type matches none of the three cases.
     */
    private Uri uri;

    // 会话类型
    private String conversationType;

    private Toolbar toolbar;

    // 群/私聊昵称
    private String userNicknameString;
    // 用户头像地址
    private String userPortraitString;

    private ImageView chatBackImg;
    private TextView chatTitleText;
    private ImageView chatMenuImg;

    /**
     * Kept as a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver changeGroupNameReceiver;

    private Context context;

    // 用户实体
    private UserInfo userInfo;

    // 私聊id
    private String privateId;

    // 群组id
    private String groupId;

    // 群名
    private String groupName;

    // 聊天室id
    private String chatRoomId;

    // token
    private String token;

    // 身份识别码
    private String identifyString;

    // 用户名
    private String userTitle;

    // 真名
    private String realNameTitle;

    /**
     * Replaced by the response body when the chat-room request returns, so it can become null.
     */
    private ChatRoomMemberModel chatRoomMemberModel;

    /**
     * Holds the last group-member response; groupName is read from its data.
     */
    private GroupMemberModel groupMemberModel;

    // 当前群组用户列表
    private List<GroupMemberModel.UserMsg> userDataList;

    // 群成员id列表
    private List<String> groupMemberList;
    private UserModel userModel;
    private GroupNickNameModel groupNickNameModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // requestFeature must run before setContentView, otherwise Android throws when the feature
        // is requested.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Unlike the other pages here, the status bar is painted the platform's holo light blue
        // rather than transparent.
        window.setStatusBarColor(getResources().getColor(android.R.color.holo_blue_light));

        /**
         * WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS 设置透明状态栏，即状态栏处于不占用主界面布局空间，主界面全屏显示
         * decorView.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
         * 让主界面布局内容占用状态栏绘制空间，同时效果和上一个参数效果一致也能起到全屏到效果，两者区别是
         * 当设置了decorView.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) 后
         * 不需要设置参数WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS 也能达到全屏效果
         * 设置以上两者之一完成全屏效果后可以调用 window.setStatusBarColor(Color.TRANSPARENT)设置状态栏颜色为透明色
         */
        setContentView(R.layout.chat_detail_page);

        groupMemberList = new ArrayList<>();

        // A missing key reads as an empty string; an empty conversation type skips the whole URI
        // block below, which leaves the fragment with no conversation set.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        conversationType = sharedPreferences.getString("conversation_type", "");
        token = sharedPreferences.getString("token", "");
        groupId = sharedPreferences.getString("group_id", "");
        privateId = sharedPreferences.getString("private_id", "");
        chatRoomId = sharedPreferences.getString("chat_room_id", "");

        toolbar = findViewById(R.id.conversation_detail_toolbar);
        // The three controls are looked up inside the toolbar view, not the whole layout.
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText = toolbar.findViewById(R.id.conversation_chat_title_text);
        chatMenuImg = toolbar.findViewById(R.id.conversation_chat_menu_img);

        // The new name replaces the entire title, so the " (count)" suffix set by the group
        // response is dropped after a rename.
        changeGroupNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String newGroupName = intent.getStringExtra("new_group_name");
                chatTitleText.setText(newGroupName);
            }
        };
        // The action is the package name joined directly to "change_group_name" with no separator,
        // e.g. "com.telsarel.shiyuchange_group_name"; a sender must build exactly the same string.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeGroupNameReceiver, new IntentFilter(getPackageName() + "change_group_name"));

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        chatMenuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the chat-room and group types open a menu page; private or empty types
                // ignore the tap. The group page receives groupName, which is still null if the
                // member response has not arrived yet.
                if (conversationType != null) {
                    if (!conversationType.equals("")) {
                        if (conversationType.equals(Conversation.ConversationType.CHATROOM.getName())) {
                            Intent intent = new Intent(ConversationPage.this, ChatRoomMenuPage.class);
                            startActivity(intent);
                        }
                        if (conversationType.equals(Conversation.ConversationType.GROUP.getName())) {
                            Intent intent = new Intent(ConversationPage.this, ChatGroupMenuPage.class);
                            intent.putExtra("group_name", groupName);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        // Runs for every conversation type, with groupId possibly empty. For a non-2xx response
        // Retrofit's body() is null, so only the toast appears. groupName is stored whenever the
        // code is 200, but the title changes only in group mode.
        AppConstantContract.appInterfaceService.getGroupMemberInfo(token, groupId).enqueue(new Callback<GroupMemberModel>() {
            @Override
            public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(ConversationPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                groupMemberModel = response.body();
                if (groupMemberModel != null) {
                    if (groupMemberModel.getCode() == 200) {
                        groupName = groupMemberModel.getData().getName();
                        if (conversationType.equals(Conversation.ConversationType.GROUP.getName())) {
                            // For example, a group named "Team" with 5 entries in userMsgs shows
                            // the title "Team (5)".
                            chatTitleText.setText(groupName + " (" + groupMemberModel.getData().getUserMsgs().size() + ")");
                            Log.e("group name yy", groupName);
                        }
                    }

                }
            }

            // A failure is silent; the title keeps whatever it already showed.
            @Override
            public void onFailure(Call<GroupMemberModel> call, Throwable t) {

            }
        });


        // The fragment comes from the layout under the id conversation, and the cast assumes that
        // it is a ConversationFragment.
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);


        // TextUtils.isEmpty treats both null and "" as empty.
        if (!TextUtils.isEmpty(conversationType)) {


            // Matching uses the enum's getName(), while the URI path uses its lower-cased form.
            if (conversationType.equals(Conversation.ConversationType.PRIVATE.getName())) {
                // INVISIBLE rather than GONE keeps the menu icon's space, so the toolbar layout
                // does not shift.
                chatMenuImg.setVisibility(View.INVISIBLE);
                chatTitleText.setText("聊天");
                uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                        .appendPath("conversation").appendPath(Conversation.ConversationType.PRIVATE.getName().toLowerCase())
                        .appendQueryParameter("targetId", privateId).build();
                fragment.setUri(uri);
            } else if (conversationType.equals(Conversation.ConversationType.GROUP.getName())) {
                uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                        .appendPath("conversation").appendPath(Conversation.ConversationType.GROUP.getName().toLowerCase())
                        .appendQueryParameter("targetId", groupId).build();
                fragment.setUri(uri);
            } else if (conversationType.equals(Conversation.ConversationType.CHATROOM.getName())) {
                uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                        .appendPath("conversation").appendPath(Conversation.ConversationType.CHATROOM.getName().toLowerCase())
                        .appendQueryParameter("targetId", chatRoomId).build();
                fragment.setUri(uri);
                // The group response never overwrites this title, because it only writes the title
                // in group mode; a rename broadcast still would.
                chatTitleText.setText("聊天室");
                chatRoomMemberModel = new ChatRoomMemberModel();
                // The chat-room result is only stored and logged (the room name); nothing on
                // screen uses it.
                AppConstantContract.appInterfaceService.getChatRoomMember(token, chatRoomId).enqueue(new Callback<ChatRoomMemberModel>() {
                    @Override
                    public void onResponse(Call<ChatRoomMemberModel> call, Response<ChatRoomMemberModel> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(ConversationPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        chatRoomMemberModel = response.body();
                        if (chatRoomMemberModel != null) {
                            if (chatRoomMemberModel.getCode() == 200) {
                                Log.e("chat room name", chatRoomMemberModel.getChatRoomData().getName());
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<ChatRoomMemberModel> call, Throwable t) {

                    }
                });
            }

        }

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that no broadcast reaches the destroyed
        // activity's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeGroupNameReceiver);
        super.onDestroy();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Left empty: the callback is never invoked, so any location request made through this
     * provider gets no answer.
     */
    @Override
    public void onStartLocation(Context context, LocationCallback callback) {

    }
}
