/*
 * Backs the group chat settings screen. On creation it reads the session values (token, username,
 * group id, conversation type) from the default SharedPreferences and starts Retrofit calls that
 * find whether the current user is the group host, load the group's join scope and the user's
 * group nickname, and load the first page of members. Rename, mute, kick and dismiss/quit each ask
 * the server for host status again on every click before acting. The first load, pull-to-refresh
 * and load-more all share cPage and pSize. Title and nickname changes arrive through two local
 * broadcasts whose receivers live from onCreate to onDestroy, and members picked in
 * CallRelatedGovernmentPage come back through onActivityResult to be added to the group.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.ChatGroupMemberAdapter2;
import com.telsarel.shiyu.ShiYuFragment.UpdateChatGroupNameDialog;
import com.telsarel.shiyu.ShiYuFragment.UpdateChatGroupNickNameDialog;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.GroupNickNameModel;
import com.telsarel.shiyu.ShiYuModel.GroupStatusModel;
import com.zhouyou.recyclerview.XRecyclerView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity holding all the screen's state in fields; every server reply is handled in Retrofit
 * callbacks on the main thread, so these fields are only read and written from that thread.
 */
public class ChatGroupMenuPage extends AppCompatActivity {

    /**
     * Clickable cards that trigger the group actions; joinGroupSwitch is only made visible when
     * the host check at creation says the user is host.
     */
    private CardView updateChatGroupTitleContainer,mutedMemberContainer,dismissGroupContainer,updateChatGroupNickNameContainer,joinGroupSwitch,kickOutGroupChat;
    private TextView updateChatTitleText,updateGroupChatNickName, addGroupMemberText, searchMemberText,chatId,chatTitleText;
    /**
     * Member list with a pull-to-refresh header and a load-more footer driven by the
     * LoadingListener set in onCreate.
     */
    private XRecyclerView memberListRecyclerView;
    private Toolbar toolbar;
    private ImageView chatBackImg, chatMenuImg, copyChatId;
    private ChatGroupMemberAdapter2 chatGroupMemberAdapter;
    private GroupMemberModel groupMemberModel;
    /**
     * Holds the most recent page returned by the server; each reply replaces the reference rather
     * than appending to it.
     */
    private List<GroupMemberModel.UserMsg> userDataList;
    /**
     * cPage is the 1-based page index sent to getGroupMemberInfoByPage and pSize the fixed page
     * size; for example, after the first load and two load-mores, cPage is 3 and the request asks
     * for members 41 to 60.
     */
    private int cPage = 1, pSize = 20;
    private GroupNickNameModel groupNickNameModel;
    /**
     * username and userName both come from the same "username" preference; targetId is only set by
     * the conversation-type block near the end of onCreate and stays null when no type matches.
     */
    private String userName,groupName,targetId,username,token,conversationType,groupId,newGroupNickName;
    private Switch benAddGroupChatSwitch;
    private GroupStatusModel groupStatusModel;
    /**
     * groupUUID is fetched from the server from groupId each time it is needed and is required by
     * the group-info and join-state calls, which take the UUID rather than groupId.
     */
    private String groupStatus,groupUUID;
    /**
     * Join state sent to updateGroupStateType: 0 when the switch is checked, 1 when it is not.
     */
    private int groupState;
    /**
     * Request code used to open CallRelatedGovernmentPage and matched in onActivityResult.
     */
    private static final int CALL_NEW_PERSON = 10;
    private String governmentNameString,governmentPhoneString,companyPhoneString,companyNameString;
    /**
     * Start as empty lists and are replaced by fixed-size lists built from the comma-split phone
     * strings in onActivityResult.
     */
    private List<String> governmentPhoneList,companyPhoneList;
    private SharedPreferences sharedPreferences;
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy, so they only
     * deliver while this activity exists.
     */
    private BroadcastReceiver changeGroupNameReceiver,changeGroupNickNameReceiver;
    /**
     * Sets up the window, reads preferences, binds the views, registers the receivers and all
     * click and loading listeners, and starts the initial server calls; nothing waits for those
     * calls, so their replies can arrive in any order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // requestFeature must run before setContentView, otherwise Android throws; together with
        // the lines below it lets the layout draw under a transparent status bar with dark status
        // icons.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.chat_group_menu);
        userDataList = new ArrayList<>();
        governmentPhoneList = new ArrayList<>();
        companyPhoneList = new ArrayList<>();
        // The title text only changes through this receiver and the first member load; the
        // broadcast's action is the package name followed by "change_group_name", so senders must
        // build the same string.
        changeGroupNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateChatTitleText.setText(intent.getStringExtra("new_group_name"));
            }
        };
        // LocalBroadcastManager keeps these broadcasts inside the app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeGroupNameReceiver,new IntentFilter(getPackageName()+"change_group_name"));
        // Besides showing the new nickname, it pushes it into RongIM's group user cache under
        // groupId and userName, which onCreate fills from preferences below before any broadcast
        // can be handled.
        changeGroupNickNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                newGroupNickName = intent.getStringExtra("new_nick_name");
                updateGroupChatNickName.setText(newGroupNickName);
                GroupUserInfo groupUserInfo = new GroupUserInfo(groupId,userName,newGroupNickName);
                RongIM.getInstance().refreshGroupUserInfoCache(groupUserInfo);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(changeGroupNickNameReceiver,new IntentFilter(getPackageName()+"change_group_nick_name"));
        // Each read uses an empty-string default, so a missing key yields "" rather than null;
        // groupName comes from the launching intent and is null if that extra is absent.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        conversationType = sharedPreferences.getString("conversation_type","");
        username = sharedPreferences.getString("username","");
        token = sharedPreferences.getString("token","");
        groupId = sharedPreferences.getString("group_id","");
        groupName = getIntent().getStringExtra("group_name");
        userName = sharedPreferences.getString("username","");
        updateChatGroupTitleContainer = findViewById(R.id.update_chat_group_title_container);
        mutedMemberContainer = findViewById(R.id.muted_member_container);
        dismissGroupContainer = findViewById(R.id.dismiss_quit_group_container);
        updateChatTitleText = findViewById(R.id.update_group_chat_name);
        memberListRecyclerView = findViewById(R.id.chat_member_recycler_view);
        updateChatGroupNickNameContainer = findViewById(R.id.update_group_nick_name_container);
        updateGroupChatNickName = findViewById(R.id.update_group_nick_name_text);
        kickOutGroupChat = findViewById(R.id.kick_out_group_chat_card_view);
        chatId = findViewById(R.id.chat_id);
        copyChatId = findViewById(R.id.copy_chat_id);
        toolbar = findViewById(R.id.conversation_detail_toolbar);
        // These three views are looked up inside the toolbar layout rather than the whole content
        // view.
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText = toolbar.findViewById(R.id.conversation_chat_title_text);
        chatMenuImg = toolbar.findViewById(R.id.conversation_chat_menu_img);
        chatTitleText.setText("聊天信息");
        // INVISIBLE keeps the menu icon's space in the toolbar, so the title stays where it would
        // be with the icon shown.
        chatMenuImg.setVisibility(View.INVISIBLE);
        addGroupMemberText = findViewById(R.id.chat_menu_add_group_member);
        searchMemberText = findViewById(R.id.chat_menu_search_group_member);
        benAddGroupChatSwitch = findViewById(R.id.ban_join_group_chat_switch);
        joinGroupSwitch = findViewById(R.id.join_group_switch);
        // Decides at startup whether the host-only join switch card is shown; it is hidden for
        // non-hosts and for any reply code other than 200.
        AppConstantContract.appInterfaceService.checkGroupHost(token,groupId,username).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // For a non-2xx reply Retrofit leaves body() null, so after the toast the null
                // check below skips all handling. Network failures go to onFailure, which is empty
                // in this call, so they show nothing and leave the views unchanged.
                if (!response.isSuccessful()){
                    Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                }
                if (response.body() != null){
                    // The reply is expected to carry an integer "code"; "data" is only read as a
                    // boolean when the code is 200.
                    int code = response.body().get("code").getAsInt();
                    Log.e("code host",code+"");
                    if (code == 200){
                        boolean isHost = response.body().get("data").getAsBoolean();
                        if (isHost){
                            joinGroupSwitch.setVisibility(View.VISIBLE);
                        }else {
                            joinGroupSwitch.setVisibility(View.INVISIBLE);
                        }
                    }else {
                        joinGroupSwitch.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
        // Two chained calls: the first resolves the group's UUID from groupId, the second loads
        // the group info by that UUID, and only then is the switch set.
        AppConstantContract.appInterfaceService.getGroupUUIDByGroupId(token,groupId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()){
                    Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                }
                if (response.body() != null){
                    int groupStatusResponse = response.body().get("code").getAsInt();
                    if (groupStatusResponse == 200){
                        groupUUID = response.body().get("data").getAsString();
                        Log.e("groupUUID",groupUUID);
                        groupStatusModel = new GroupStatusModel();
                        // Nested so it starts only after groupUUID has been filled by the outer
                        // reply.
                        AppConstantContract.appInterfaceService.getGroupChatInfo(token,groupUUID).enqueue(new Callback<GroupStatusModel>() {
                            @Override
                            public void onResponse(Call<GroupStatusModel> call, Response<GroupStatusModel> response) {
                                if (!response.isSuccessful()){
                                    Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                }
                                // The placeholder model made before the call is replaced by the
                                // response body, which is null on non-2xx replies.
                                groupStatusModel = response.body();
                                if (groupStatusModel != null){
                                    int code = groupStatusModel.getCode();
                                    Log.e("code status",""+code);
                                    if (code == 200){
                                        groupStatus = groupStatusModel.getData().getScope();
                                        Log.e("groupStatus",groupStatus+"");
                                        // The switch is checked only when scope is exactly "0"; a
                                        // scope of "1", any other value or null leaves it
                                        // unchecked.
                                        benAddGroupChatSwitch.setChecked(groupStatus != null && groupStatus.equals("0"));
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<GroupStatusModel> call, Throwable t) {

                            }
                        });
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
        // Programmatic setChecked calls, such as the one made when the group info arrives, also
        // reach this listener when they change the state, so they send an update too.
        benAddGroupChatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fetches the UUID again on every toggle instead of reusing groupUUID, so the
                // update still has a UUID when the startup lookup has not finished or failed.
                AppConstantContract.appInterfaceService.getGroupUUIDByGroupId(token,groupId).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        }
                        if (response.body() != null){
                            int groupStatusResponse = response.body().get("code").getAsInt();
                            if (groupStatusResponse == 200){
                                groupUUID = response.body().get("data").getAsString();
                                // isChecked is captured by the nested callbacks, so the reply
                                // handling below uses the state of the toggle that started the
                                // request.
                                if (isChecked){
                                    groupState = 0;
                                }else {
                                    groupState = 1;
                                }
                                AppConstantContract.appInterfaceService.updateGroupStateType(token,groupUUID,groupState).enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        if (!response.isSuccessful()){
                                            Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                        }
                                        if (response.body() != null){
                                            int code = response.body().get("code").getAsInt();
                                            // On code 200 only the change to state 1 shows a
                                            // toast; the change to state 0 is only logged.
                                            if (code == 200){
                                                if (isChecked){
                                                    Log.e("groupUUID",groupUUID);
                                                }else {
                                                    Log.e("groupUUID",groupUUID);
                                                    Toast.makeText(ChatGroupMenuPage.this,"已禁止入群！",Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<JsonObject> call, Throwable t) {

                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        });
        // Opens the contact picker for a result; the picked people come back through
        // onActivityResult under CALL_NEW_PERSON.
        addGroupMemberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String identify = PreferenceManager.getDefaultSharedPreferences(ChatGroupMenuPage.this).getString("identify","");
                Intent addGroupMemberIntent = new Intent(ChatGroupMenuPage.this,CallRelatedGovernmentPage.class);
                // Only the exact identify strings "0,2" and "0,3" set a call_tag; any other value,
                // including the "" default, sends no call_tag.
                if (identify.equals("0,2")){
                    addGroupMemberIntent.putExtra("call_tag","base_person_tag");
                }else if (identify.equals("0,3")){
                    addGroupMemberIntent.putExtra("call_tag","government_tag");
                }
                // The flag is passed as the string "true", not a boolean extra.
                addGroupMemberIntent.putExtra("already_chat_group","true");
                startActivityForResult(addGroupMemberIntent,CALL_NEW_PERSON);
            }
        });
        searchMemberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchMemberIntent = new Intent(ChatGroupMenuPage.this,SearchGroupMemberPage.class);
                startActivity(searchMemberIntent);
            }
        });
        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Loads the user's nickname in this group; a null or empty nickname, or any reply code
        // other than 200, shows the tap-to-set prompt, while a null body leaves the text as the
        // layout set it.
        groupNickNameModel = new GroupNickNameModel();
        AppConstantContract.appInterfaceService.getGroupNickName(token,groupId,username).enqueue(new Callback<GroupNickNameModel>() {
            @Override
            public void onResponse(Call<GroupNickNameModel> call, Response<GroupNickNameModel> response) {
                if (!response.isSuccessful()){
                    Toast.makeText(ChatGroupMenuPage.this,"当前网络不畅，请稍后尝试！",Toast.LENGTH_SHORT).show();
                }
                groupNickNameModel = response.body();
                if (groupNickNameModel != null){
                    int code = groupNickNameModel.getCode();
                    Log.e("code",""+code);
                    if (code == 200){
                        String groupNickName = groupNickNameModel.getData().getGroupNickName();
                        if (groupNickName != null){
                            if (groupNickName.equals("")){
                                updateGroupChatNickName.setText("点击设置群聊昵称");
                            }else {
                                updateGroupChatNickName.setText(groupNickName);
                            }
                        }else {
                            updateGroupChatNickName.setText("点击设置群聊昵称");
                        }

                    }else {
                        updateGroupChatNickName.setText("点击设置群聊昵称");
                    }
                }
            }

            @Override
            public void onFailure(Call<GroupNickNameModel> call, Throwable t) {

            }
        });
        // Adapter is created empty; the first page is filled in by the GROUP branch of the
        // conversation-type block below.
        chatGroupMemberAdapter = new ChatGroupMemberAdapter2(ChatGroupMenuPage.this,R.layout.chat_group_item);
        memberListRecyclerView.setLayoutManager(new LinearLayoutManager(ChatGroupMenuPage.this,RecyclerView.VERTICAL,false));
        memberListRecyclerView.setAdapter(chatGroupMemberAdapter);
        memberListRecyclerView.setPullRefreshEnabled(true);
        memberListRecyclerView.setLoadingMoreEnabled(true);
        memberListRecyclerView.setFootViewText("拼命加载中","已经全部");
        // Refresh and load-more both use targetId, which is assigned later in onCreate; these
        // callbacks only run on user gestures after onCreate returns, so they see that value.
        memberListRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                groupMemberModel = new GroupMemberModel();
                // A refresh always restarts from page 1 and replaces the whole list through
                // setListAll.
                cPage = 1;
                AppConstantContract.appInterfaceService.getGroupMemberInfoByPage(token,targetId,cPage,pSize).enqueue(new Callback<GroupMemberModel>() {
                    @Override
                    public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(ChatGroupMenuPage.this,"当前网络不畅，请稍后尝试！",Toast.LENGTH_SHORT).show();
                        }
                        groupMemberModel = response.body();
                        if (groupMemberModel != null){
                            if (groupMemberModel.getCode() == 200){
                                userDataList = new ArrayList<>();
                                // The adapter receives the list object from the reply; the
                                // ArrayList made just before is discarded.
                                userDataList = groupMemberModel.getData().getUserMsgs();
                                chatGroupMemberAdapter.setListAll(userDataList);
                            }
                        }
                        // Called for every reply, successful or not, so the refresh header always
                        // stops spinning.
                        memberListRecyclerView.refreshComplete();
                    }

                    @Override
                    public void onFailure(Call<GroupMemberModel> call, Throwable t) {
                        Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        memberListRecyclerView.refreshComplete();
                    }
                });
            }

            @Override
            public void onLoadMore() {
                groupMemberModel = new GroupMemberModel();
                // cPage is advanced before the request so the next page is asked for; it is rolled
                // back below when the page cannot be used.
                cPage = cPage + 1;
                AppConstantContract.appInterfaceService.getGroupMemberInfoByPage(token,targetId,cPage,pSize).enqueue(new Callback<GroupMemberModel>() {
                    @Override
                    public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(ChatGroupMenuPage.this,"当前网络不畅，请稍后尝试！",Toast.LENGTH_SHORT).show();
                        }
                        groupMemberModel = response.body();
                        if (groupMemberModel != null){
                            if (groupMemberModel.getCode() == 200){
                                userDataList = new ArrayList<>();
                                userDataList = groupMemberModel.getData().getUserMsgs();
                                // Appends the page to the end of what the adapter already shows.
                                chatGroupMemberAdapter.addItemsToLast(userDataList);
                            }
                        }
                        // Rolls back on the same test that decides success above, so a failed page
                        // is requested again next time; for example, cPage 2 becomes 3 for the
                        // request, the request fails, cPage returns to 2, and the next load-more
                        // again asks for page 3.
                        if (groupMemberModel == null || groupMemberModel.getCode() != 200){
                            cPage = cPage - 1;
                        }
                        memberListRecyclerView.loadMoreComplete();
                    }

                    @Override
                    public void onFailure(Call<GroupMemberModel> call, Throwable t) {
                        Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        // A transport failure rolls back the page the same way as an unusable
                        // reply.
                        cPage = cPage - 1;
                        memberListRecyclerView.loadMoreComplete();
                    }
                });

            }
        });
        // The shown chat id is the group id from preferences, so the copy button puts that value
        // on the clipboard.
        chatId.setText(groupId);
        copyChatId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(chatId.getText());
                Toast.makeText(ChatGroupMenuPage.this,"复制成功",Toast.LENGTH_LONG).show();
            }
        });

        // Host status is asked for again on each click rather than reusing the startup result;
        // only a host gets the rename dialog, seeded with groupId and the groupName from the
        // launching intent.
        updateChatGroupTitleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConstantContract.appInterfaceService.checkGroupHost(token,groupId,username).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        }
                        if (response.body() != null){
                            int code = response.body().get("code").getAsInt();
                            Log.e("code host",code+"");
                            if (code == 200){
                                boolean isHost = response.body().get("data").getAsBoolean();
                                if (isHost){
                                    // Within this screen the new name only reaches the title text
                                    // through the change_group_name receiver registered above.
                                    UpdateChatGroupNameDialog dialog = UpdateChatGroupNameDialog.newInstance(groupId,groupName);
                                    dialog.show(getSupportFragmentManager(),"update_group_name");
                                }else {
                                    Toast.makeText(ChatGroupMenuPage.this,"当前用户不是群主，无法修改群名称！",Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(ChatGroupMenuPage.this,"当前用户不是群主，无法修改群名称！",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        });
        // Any member may open this dialog; within this screen the result is shown through the
        // change_group_nick_name receiver.
        updateChatGroupNickNameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateChatGroupNickNameDialog updateChatGroupNickNameDialog = UpdateChatGroupNickNameDialog.newInstance(groupId, username);
                updateChatGroupNickNameDialog.show(getSupportFragmentManager(),"show_update_nick_name_dialog");
            }
        });

        // Chooses where targetId comes from by comparing the stored conversation type with
        // RongIM's type names; only the GROUP case loads members, and for it targetId reads the
        // same "group_id" key as groupId.
        if (conversationType != null){
            if (conversationType.equals(Conversation.ConversationType.PRIVATE.getName())){
                targetId = sharedPreferences.getString("private_id","");
            }
            if (conversationType.equals(Conversation.ConversationType.GROUP.getName())){
                targetId = sharedPreferences.getString("group_id","");
                groupMemberModel = new GroupMemberModel();
                // First member load, made with cPage still at 1; on code 200 it also sets the
                // title to the group name from the reply.
                AppConstantContract.appInterfaceService.getGroupMemberInfoByPage(token,targetId,cPage,pSize).enqueue(new Callback<GroupMemberModel>() {
                    @Override
                    public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        }
                        groupMemberModel = response.body();
                        if (groupMemberModel != null){
                            if (groupMemberModel.getCode() == 200){
                                updateChatTitleText.setText(groupMemberModel.getData().getName());
                                userDataList = new ArrayList<>();
                                userDataList = groupMemberModel.getData().getUserMsgs();
                                chatGroupMemberAdapter.setListAll(userDataList);
                                memberListRecyclerView.refreshComplete();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GroupMemberModel> call, Throwable t) {
                        Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        memberListRecyclerView.refreshComplete();
                    }
                });

            }
            // A chat-room type only sets targetId; no members are loaded for it here.
            if (conversationType.equals(Conversation.ConversationType.CHATROOM.getName())){
                targetId = sharedPreferences.getString("chat_room_id","");
            }
        }

        // Reads the username from preferences again at click time; a host is sent to
        // ChatBlacklistPage, anyone else gets a toast.
        mutedMemberContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = PreferenceManager.getDefaultSharedPreferences(ChatGroupMenuPage.this).getString("username","");
                AppConstantContract.appInterfaceService.checkGroupHost(token,groupId,username).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        }
                        if (response.body() != null){
                            int code = response.body().get("code").getAsInt();
                            Log.e("code host",code+"");
                            if (code == 200){
                                boolean isHost = response.body().get("data").getAsBoolean();
                                if (isHost){
                                    Intent chatBlackListIntent = new Intent(ChatGroupMenuPage.this,ChatBlacklistPage.class);
                                    startActivity(chatBlackListIntent);
                                }else {
                                    Toast.makeText(ChatGroupMenuPage.this,"当前用户不是群主，无法进行禁言操作！",Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(ChatGroupMenuPage.this,"当前用户不是群主，无法进行禁言操作！",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        });
        // Same host check as the mute card; a host opens SearchAndKickMemberPage with the
        // groupName from the launching intent.
        kickOutGroupChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = PreferenceManager.getDefaultSharedPreferences(ChatGroupMenuPage.this).getString("username","");
                AppConstantContract.appInterfaceService.checkGroupHost(token,groupId,username).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        }
                        if (response.body() != null){
                            int code = response.body().get("code").getAsInt();
                            Log.e("code host",code+"");
                            if (code == 200){
                                boolean isHost = response.body().get("data").getAsBoolean();
                                if (isHost){
                                    Intent searchAndKickGroupMember = new Intent(ChatGroupMenuPage.this,SearchAndKickMemberPage.class);
                                    searchAndKickGroupMember.putExtra("group_name",groupName);
                                    startActivity(searchAndKickGroupMember);
                                }else {
                                    Toast.makeText(ChatGroupMenuPage.this,"当前用户不是群主，无法进行禁言操作！",Toast.LENGTH_SHORT).show();
                                }
                            }else {
                                Toast.makeText(ChatGroupMenuPage.this,"当前用户不是群主，无法进行禁言操作！",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        });
        // Nothing is sent until the user confirms in the dialog; the negative button only closes
        // it.
        dismissGroupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatGroupMenuPage.this);
                builder.setMessage("确定解散/退出群聊？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String username = PreferenceManager.getDefaultSharedPreferences(ChatGroupMenuPage.this).getString("username","");
                        // The dismiss and quit calls both take a list of usernames; here it always
                        // holds just the current user.
                        List<String> usernameList = new ArrayList<>();
                        usernameList.add(username);
                        // The group host dismisses the group; any other member quits it
                        AppConstantContract.appInterfaceService.checkGroupHost(token,groupId,username).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (!response.isSuccessful()){
                                    Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                }
                                if (response.body() != null){
                                    int code = response.body().get("code").getAsInt();
                                    Log.e("code quit",""+code);
                                    if (code == 200){
                                        // For the host, this branch dismisses the group on the
                                        // server and then removes the local RongIM conversation of
                                        // this group. Once that succeeds, it opens IndexPage with
                                        // the dismiss_group extra. This activity is not finished
                                        // here, and a RongIM error is only logged.
                                        boolean dismiss = response.body().get("data").getAsBoolean();
                                        if (dismiss){
                                            AppConstantContract.appInterfaceService.dismissGroupChat(token,groupId,usernameList).enqueue(new Callback<JsonObject>() {
                                                @Override
                                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                    if (!response.isSuccessful()){
                                                        Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                                    }
                                                    // Success needs both a body and a code of 200; only
                                                    // then is the local conversation removed.
                                                    if (response.body() != null && response.body().get("code").getAsInt() == 200){
                                                        Toast.makeText(ChatGroupMenuPage.this,"解散群聊成功！",Toast.LENGTH_SHORT).show();
                                                        RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, groupId,
                                                                new RongIMClient.ResultCallback<Boolean>() {
                                                                    @Override
                                                                    public void onSuccess(Boolean aBoolean) {
                                                                        Log.e("update","true");
                                                                        Intent intent = new Intent(ChatGroupMenuPage.this, IndexPage.class);
                                                                        intent.putExtra("dismiss_group","dismiss_group");
                                                                        startActivity(intent);
                                                                    }
                                                                    @Override
                                                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                                                        Log.e("error code",errorCode.getMessage());
                                                                    }
                                                                });
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<JsonObject> call, Throwable t) {

                                                }
                                            });
                                        }else {
                                            // The group name sent with the quit request is the
                                            // one shown in the menu, which the first member load
                                            // and a rename set.
                                            AppConstantContract.appInterfaceService.quitGroupChat(token,updateChatTitleText.getText().toString(),groupId,usernameList).enqueue(new Callback<JsonObject>() {
                                                @Override
                                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                    if (!response.isSuccessful()){
                                                        Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                                    }
                                                    if (response.body() != null){
                                                        int code = response.body().get("code").getAsInt();
                                                        if (code == 200){
                                                            Toast.makeText(ChatGroupMenuPage.this,"退出群聊成功！",Toast.LENGTH_SHORT).show();
                                                            finish();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Call<JsonObject> call, Throwable t) {

                                                }
                                            });
                                        }
                                    }else {
                                        // When the host check itself returns a code other than
                                        // 200, the user is treated as a normal member and quits.
                                        AppConstantContract.appInterfaceService.quitGroupChat(token,updateChatTitleText.getText().toString(),groupId,usernameList).enqueue(new Callback<JsonObject>() {
                                            @Override
                                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                if (!response.isSuccessful()){
                                                    Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                                }
                                                if (response.body() != null){
                                                    int code = response.body().get("code").getAsInt();
                                                    if (code == 200){
                                                        Toast.makeText(ChatGroupMenuPage.this,"退出群聊成功！",Toast.LENGTH_SHORT).show();
                                                        finish();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<JsonObject> call, Throwable t) {

                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {

                            }
                        });
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Handles the members picked after the add-member click; only CALL_NEW_PERSON with non-null
     * data is handled, and resultCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CALL_NEW_PERSON && data != null){
            List<String> usernameList = new ArrayList<>();
            governmentNameString = data.getStringExtra("related_department");
            governmentPhoneString = data.getStringExtra("contact_phone_number");
            companyPhoneString = data.getStringExtra("company_contact_phone");
            companyNameString = data.getStringExtra("company_name");
            // Government phones are added only when a department name came back, company phones
            // only when a company name came back; if neither did, an empty list is still sent.
            if (!governmentNameString.equals("")){
                // Each phone string is split on commas, so "x,y" yields two usernames;
                // Arrays.asList gives a fixed-size view, and addAll copies its items into the
                // growable usernameList.
                governmentPhoneList = Arrays.asList(governmentPhoneString.split(","));
                usernameList.addAll(governmentPhoneList);
            }
            if (!companyNameString.equals("")){
                companyPhoneList = Arrays.asList(companyPhoneString.split(","));
                usernameList.addAll(companyPhoneList);
            }
            // Adds the collected usernames to this group; on code 200 the screen shows a toast and
            // closes.
            AppConstantContract.appInterfaceService.joinExistChatGroup(token,groupId,usernameList,"1122").enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (!response.isSuccessful()){
                        Toast.makeText(ChatGroupMenuPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                    }
                    if(response.body() != null){
                        int code = response.body().get("code").getAsInt();
                        if (code == 200){
                            Toast.makeText(ChatGroupMenuPage.this,"添加群成员成功！",Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Unregisters the two receivers registered in onCreate so they are not kept by
     * LocalBroadcastManager after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeGroupNameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeGroupNickNameReceiver);
    }
}
