/*
 * Shows a group's blacklist as a paged list, using the token and group_id kept in default shared
 * preferences. Page 1 is requested once on creation. Pull-to-refresh requests page 1 again and
 * replaces the adapter's items, while load-more advances pageIndex and appends the next page.
 * pageIndex is shared by all three paths: refresh resets it to 1, and a failed or non-200
 * load-more steps it back so the next scroll asks for the same page again. Each reply overwrites
 * groupBlacklistModeByPage.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.BlackMemberListAdapter;
import com.telsarel.shiyu.ShiYuModel.GroupBlacklistModeByPage;
import com.zhouyou.recyclerview.XRecyclerView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlackMemberListPage extends AppCompatActivity {

    private String token;
    private String groupId;
    /**
     * 1-based page number sent with each request; only onLoadMore moves it past 1.
     */
    private int pageIndex=1;
    /**
     * Records requested per page; sent unchanged with every call.
     */
    private int pageSize=20;

    private XRecyclerView blacklistRecyclerView;
    private BlackMemberListAdapter blackMemberListAdapter;

    /**
     * Holds the most recent reply body; it is replaced on every request and is null after a
     * non-2xx HTTP response.
     */
    private GroupBlacklistModeByPage groupBlacklistModeByPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.search_group_member_page);
        // Only this later layout stays in place, since each setContentView replaces the content
        // view; the views below are looked up in it.
        setContentView(R.layout.black_name_list_page);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        token=sharedPreferences.getString("token","");
        // Both values default to an empty string when nothing has been stored.
        groupId=sharedPreferences.getString("group_id","");


        blacklistRecyclerView=findViewById(R.id.blacklist_recycler_view);
        blackMemberListAdapter=new BlackMemberListAdapter(this,R.layout.black_name_member);

        blacklistRecyclerView.setLayoutManager(new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false));
        blacklistRecyclerView.setAdapter(blackMemberListAdapter);
        // Enables the pull-down refresh header and the bottom load-more footer that drive the
        // listener below.
        blacklistRecyclerView.setPullRefreshEnabled(true);
        blacklistRecyclerView.setLoadingMoreEnabled(true);
        // Footer texts for the loading state and for the state when no more items are available.
        blacklistRecyclerView.setFootViewText("拼命加载中","已经全部");

        groupBlacklistModeByPage = new GroupBlacklistModeByPage();
        pageIndex=1;
        // This first load runs before the listener is attached, so page 1 fills without user
        // action.
        AppConstantContract.appInterfaceService.getGroupBlacklistByPage(token,groupId,pageIndex,pageSize)
                .enqueue(new Callback<GroupBlacklistModeByPage>() {
                    @Override
                    public void onResponse(Call<GroupBlacklistModeByPage> call,
                                           Response<GroupBlacklistModeByPage> response) {
                        // A non-2xx reply only raises a toast; the body is then null and the
                        // branch below is skipped.
                        if (!response.isSuccessful()) {
                            Toast.makeText(BlackMemberListPage.this,
                                    "当前网络不畅，请稍后尝试！",Toast.LENGTH_SHORT).show();
                        }
                        groupBlacklistModeByPage= response.body();
                        if(groupBlacklistModeByPage!= null && groupBlacklistModeByPage.getCode()==200) {
                            // setListAll replaces whatever the adapter held with the page 1
                            // records.
                            blackMemberListAdapter.setListAll(groupBlacklistModeByPage.getData().getRecords());
                            Log.e("blacklist size", groupBlacklistModeByPage.getData().getRecords().size()+"");
                            blacklistRecyclerView.refreshComplete();

                        }

                    }

                    @Override
                    public void onFailure(Call<GroupBlacklistModeByPage> call, Throwable t) {
                        Toast.makeText(BlackMemberListPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        blacklistRecyclerView.refreshComplete();
                    }
                });


        blacklistRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh always restarts at page 1, so a later load-more continues from page 2.
                groupBlacklistModeByPage = new GroupBlacklistModeByPage();
                pageIndex=1;
                AppConstantContract.appInterfaceService.getGroupBlacklistByPage(token,groupId,pageIndex,pageSize)
                        .enqueue(new Callback<GroupBlacklistModeByPage>() {
                            @Override
                            public void onResponse(Call<GroupBlacklistModeByPage> call,
                                                   Response<GroupBlacklistModeByPage> response) {
                                if (!response.isSuccessful()) {
                                    Toast.makeText(BlackMemberListPage.this,
                                            "当前网络不畅，请稍后尝试！",Toast.LENGTH_SHORT).show();
                                }
                                groupBlacklistModeByPage= response.body();
                                if(groupBlacklistModeByPage!= null && groupBlacklistModeByPage.getCode()==200) {
                                    blackMemberListAdapter.setListAll(groupBlacklistModeByPage.getData().getRecords());

                                }
                                // refreshComplete runs for every reply, successful or not, so the
                                // pull header is always dismissed.
                                blacklistRecyclerView.refreshComplete();

                            }

                            @Override
                            public void onFailure(Call<GroupBlacklistModeByPage> call, Throwable t) {
                                Toast.makeText(BlackMemberListPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                blacklistRecyclerView.refreshComplete();
                            }
                        });

            }

            @Override
            public void onLoadMore() {
                groupBlacklistModeByPage=new GroupBlacklistModeByPage();
                // The page number is advanced before the request; after page 1 is shown, the first
                // load-more asks for page 2.
                pageIndex++;
                AppConstantContract.appInterfaceService.getGroupBlacklistByPage(token,groupId,pageIndex,pageSize)
                        .enqueue(new Callback<GroupBlacklistModeByPage>() {
                            @Override
                            public void onResponse(Call<GroupBlacklistModeByPage> call,
                                                   Response<GroupBlacklistModeByPage> response) {
                                if (!response.isSuccessful()) {
                                    Toast.makeText(BlackMemberListPage.this,
                                            "当前网络不畅，请稍后尝试！",Toast.LENGTH_SHORT).show();
                                }
                                groupBlacklistModeByPage= response.body();
                                if(groupBlacklistModeByPage!= null && groupBlacklistModeByPage.getCode()==200) {

                                    // Appends the new page after the existing items instead of
                                    // replacing them.
                                    blackMemberListAdapter.addItemsToLast(groupBlacklistModeByPage.getData().getRecords());

                                }else {
                                    // Undoing the increment keeps pageIndex at the last page
                                    // actually shown: a rejected page 3 leaves it at 2, so the
                                    // next scroll requests page 3 again.
                                    pageIndex--;
                                }
                                // Called on every reply so the footer leaves its loading state.
                                blacklistRecyclerView.loadMoreComplete();

                            }

                            @Override
                            public void onFailure(Call<GroupBlacklistModeByPage> call, Throwable t) {
                                Toast.makeText(BlackMemberListPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                // Same rollback as for a rejected reply, applied when the call
                                // fails outright.
                                pageIndex--;
                                blacklistRecyclerView.loadMoreComplete();
                            }
                        });

            }
        });



    }
}
