/*
 * Lists a group's members page by page, loads which members are muted, and offers buttons that
 * mute or unmute the whole group at once. Everything is set up in onCreate, which reads the token
 * and group id from the default SharedPreferences. It then starts the page-1 member request and
 * the muted-member request, and only after that creates the adapter and the XRecyclerView.
 * Retrofit on Android delivers these callbacks on the main thread after onCreate returns, so the
 * adapter and the list view exist by the time they run. Pull-to-refresh and load-more share cPage,
 * pSize and the adapter. Refresh replaces the adapter's list, and load-more appends to it.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.ChatBlacklistAdapter2;
import com.telsarel.shiyu.ShiYuModel.BannedGroupModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.zhouyou.recyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatBlacklistPage extends AppCompatActivity {

    private Toolbar toolbar;
    private ImageView chatBackImg;
    private XRecyclerView blacklistRecyclerView;

    private ChatBlacklistAdapter2 chatBlacklistAdapter;

    private GroupMemberModel groupMemberModel;
    private List<GroupMemberModel.UserMsg> userDataList;

    /**
     * Current member page, starting at 1. Pull-to-refresh resets it to 1, and load-more raises it
     * before each request and lowers it again when that request fails.
     */
    private int cPage = 1;
    /**
     * Page size sent with every member request, so each page asks for at most 20 members.
     */
    private int pSize = 20;

    /**
     * Muted members from the muted-member request, passed to the adapter as soon as that request
     * succeeds with code 200.
     */
    private List<BannedGroupModel.Data> bannedMemberList;
    private BannedGroupModel bannedGroupMemberModel;

    private TextView mutedAllMember, unmutedAllMember;
    /**
     * Both come from the default SharedPreferences and are an empty string when the key is absent;
     * every request below sends them unchanged.
     */
    private String token, groupId;
    private ArrayList<String> checkBlacklist;
    private List<String> unbannedGroupMember, memberList, bannedAllMemberList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //实现状态栏图标和文字颜色为暗色
        Window window = getWindow();
        // A window feature must be requested before setContentView below, or Android throws when
        // it is requested afterwards.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // setStatusBarColor only takes effect when the translucent flag is cleared and system bar
        // backgrounds are drawn by the window, hence these two steps before it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.chat_blacklist_page);

        checkBlacklist = new ArrayList<>();

        unbannedGroupMember = new ArrayList<>();
        memberList = new ArrayList<>();

        toolbar = findViewById(R.id.conversation_detail_toolbar);
        // The back arrow lives inside the toolbar layout, so it is looked up from the toolbar
        // rather than the whole content view.
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatBlacklistPage.this.finish();
            }
        });

        mutedAllMember = findViewById(R.id.muted_all_member_text);
        unmutedAllMember = findViewById(R.id.unmuted_all_member_text);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        token = preferences.getString("token", "");
        groupId = preferences.getString("group_id", "");

        //禁言全体群成员
        mutedAllMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute-all call: a response with JSON field "code" equal to 200 shows a toast and
                // closes the page, and a transport failure ends in the empty onFailure, leaving
                // the page open.
                Call<JsonObject> muteAllCall = AppConstantContract.appInterfaceService.muteAllGroupMember(token, groupId);
                muteAllCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // For a non-2xx response Retrofit leaves body() null, so only this toast
                        // appears and the check below is skipped.
                        if (!response.isSuccessful()) {
                            Toast.makeText(ChatBlacklistPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        // Success needs both a parsed body and "code" 200 inside it; HTTP 200
                        // alone is not enough.
                        if(response.body() != null && response.body().get("code").getAsInt() == 200) {
                            Toast.makeText(ChatBlacklistPage.this, "禁言所有人成功！",Toast.LENGTH_SHORT).show();
                            ChatBlacklistPage.this.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        });

        //解禁全体群成员
        unmutedAllMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as mute-all, using the unmute endpoint and a different success
                // message.
                Call<JsonObject> unMuteAllCall = AppConstantContract.appInterfaceService.unMuteAllGroupMember(token, groupId);
                unMuteAllCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(ChatBlacklistPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        if(response.body() != null && response.body().get("code").getAsInt() == 200) {
                            Toast.makeText(ChatBlacklistPage.this, "解禁所有人成功！",Toast.LENGTH_SHORT).show();
                            ChatBlacklistPage.this.finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        });

        //获取群成员信息
        groupMemberModel = new GroupMemberModel();
        // First page is requested with cPage still at 1, before the list view is built.
        Call<GroupMemberModel> memberModelCall = AppConstantContract.appInterfaceService.getGroupMemberInfoByPage(token, groupId, cPage, pSize);
        memberModelCall.enqueue(new Callback<GroupMemberModel>() {
            @Override
            public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(ChatBlacklistPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                groupMemberModel = response.body();

                // On code 200 the adapter's rows are replaced by this page. refreshComplete is
                // only called on this path and in onFailure.
                if(groupMemberModel != null && groupMemberModel.getCode() == 200) {
                    userDataList = new ArrayList<>();
                    userDataList = groupMemberModel.getData().getUserMsgs();
                    chatBlacklistAdapter.setListAll(userDataList);
                    blacklistRecyclerView.refreshComplete();
                }
            }

            @Override
            public void onFailure(Call<GroupMemberModel> call, Throwable t) {
                Toast.makeText(ChatBlacklistPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                blacklistRecyclerView.refreshComplete();
            }
        });

        bannedGroupMemberModel = new BannedGroupModel();
        // The muted-member list is requested once, without paging, and handed to the adapter
        // separately from the member pages.
        Call<BannedGroupModel> bannedGroupModelCall = AppConstantContract.appInterfaceService.bannedGroupMember2(token, groupId);
        bannedGroupModelCall.enqueue(new Callback<BannedGroupModel>() {
            @Override
            public void onResponse(Call<BannedGroupModel> call, Response<BannedGroupModel> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(ChatBlacklistPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                bannedGroupMemberModel = response.body();

                if(bannedGroupMemberModel != null && bannedGroupMemberModel.getCode() == 200) {
                    bannedMemberList = bannedGroupMemberModel.getData();
                    chatBlacklistAdapter.setBannedMemberList(bannedMemberList);
                }
            }

            @Override
            public void onFailure(Call<BannedGroupModel> call, Throwable t) {

            }
        });

        blacklistRecyclerView = findViewById(R.id.blacklist_recycler_view);
        // The adapter starts empty until the page-1 callback calls setListAll.
        chatBlacklistAdapter = new ChatBlacklistAdapter2(this, R.layout.chat_blacklist_item);
        blacklistRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        blacklistRecyclerView.setAdapter(chatBlacklistAdapter);
        blacklistRecyclerView.setPullRefreshEnabled(true);
        blacklistRecyclerView.setLoadingMoreEnabled(true);
        // Footer text shown while a page is loading and after the list reports that all data is
        // loaded.
        blacklistRecyclerView.setFootViewText("拼命加载中", "已经全部");

        blacklistRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh always restarts from page 1, so after it a load-more requests page 2
                // again.
                cPage = 1;
                groupMemberModel = new GroupMemberModel();
                Call<GroupMemberModel> memberModelCall1 = AppConstantContract.appInterfaceService.getGroupMemberInfoByPage(token, groupId, cPage, pSize);
                memberModelCall1.enqueue(new Callback<GroupMemberModel>() {
                    @Override
                    public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(ChatBlacklistPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        groupMemberModel = response.body();

                        if(groupMemberModel != null && groupMemberModel.getCode() == 200) {
                            userDataList = new ArrayList<>();
                            userDataList = groupMemberModel.getData().getUserMsgs();
                            // setListAll replaces the adapter's rows, unlike addItemsToLast in
                            // load-more.
                            chatBlacklistAdapter.setListAll(userDataList);
                        }
                        // Called on every response path, so the pull header stops spinning even
                        // when the body is null or the code is not 200.
                        blacklistRecyclerView.refreshComplete();
                    }

                    @Override
                    public void onFailure(Call<GroupMemberModel> call, Throwable t) {
                        Toast.makeText(ChatBlacklistPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        blacklistRecyclerView.refreshComplete();
                    }
                });
            }

            @Override
            public void onLoadMore() {
                groupMemberModel = new GroupMemberModel();
                // The page number is raised before the request. Example: with page 1 shown, cPage
                // becomes 2 and page 2 is requested.
                cPage++;

                Call<GroupMemberModel> memberModelCall1 = AppConstantContract.appInterfaceService.getGroupMemberInfoByPage(token, groupId, cPage, pSize);
                memberModelCall1.enqueue(new Callback<GroupMemberModel>() {
                    @Override
                    public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(ChatBlacklistPage.this, "当前网络不畅，请稍后尝试！", Toast.LENGTH_SHORT).show();
                        }
                        groupMemberModel = response.body();

                        if(groupMemberModel != null && groupMemberModel.getCode() == 200) {
                            userDataList = new ArrayList<>();
                            userDataList = groupMemberModel.getData().getUserMsgs();
                            // Rows from this page are appended after the ones already shown.
                            chatBlacklistAdapter.addItemsToLast(userDataList);
                        } else {
                            // A null body or non-200 code undoes the increment: cPage goes from 2
                            // back to 1, so the next load-more asks for page 2 again.
                            cPage--;
                        }
                        // Ends the footer's loading state whatever the outcome, so load-more can
                        // be triggered again.
                        blacklistRecyclerView.loadMoreComplete();
                    }

                    @Override
                    public void onFailure(Call<GroupMemberModel> call, Throwable t) {
                        Toast.makeText(ChatBlacklistPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        // Transport failure rolls the page back the same way as a non-200
                        // response.
                        cPage--;
                        blacklistRecyclerView.loadMoreComplete();
                    }
                });
            }
        });
    }
}
