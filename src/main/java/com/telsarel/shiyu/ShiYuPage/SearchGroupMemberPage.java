/*
 * Searches the members of the group whose id is in shared preferences and shows them with a plain
 * adapter that takes no group name. The trimmed keyword, the token and the group id go out in one
 * asynchronous request, and a reply with code 200 and at least one member replaces the adapter's
 * rows. The toolbar blacklist label is hidden and gets no listener, so only the back arrow and the
 * search button respond. Both preferences are read once in onCreate.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.SearchGroupMemberAdapter;
import com.telsarel.shiyu.ShiYuModel.GroupMemberInfoModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchGroupMemberPage extends AppCompatActivity {

    private EditText searchMemberText;
    private RecyclerView searchMemberRecycler;

    private SearchGroupMemberAdapter searchGroupMemberAdapter;

    /**
     * Both default to an empty string when the preference key is missing, and the request is still
     * sent with that value.
     */
    private String token, groupId;
    private GroupMemberInfoModel groupMemberInfoModel;

    private Toolbar toolbar;
    private ImageView chatBackImg;
    private TextView searchText, groupBlacklistText;

    @Override
    protected void onCreate(Bundle savedInstanceStat){
        super.onCreate(savedInstanceStat);
        // Clears translucent status, draws under a light status bar with dark icons, and lets the
        // layout go past the screen limits.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.search_group_member_page);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        token = sharedPreferences.getString("token", "");
        groupId = sharedPreferences.getString("group_id", "");

        searchMemberText = findViewById(R.id.search_group_member_edit);
        searchMemberRecycler = findViewById(R.id.search_group_member_recycler_view);

        toolbar = findViewById(R.id.group_members_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        searchText = findViewById(R.id.search_text);
        groupBlacklistText = toolbar.findViewById(R.id.black_name_list_text);
        // INVISIBLE hides the label but keeps its space in the toolbar. The title text is left as
        // the layout sets it.
        groupBlacklistText.setVisibility(View.INVISIBLE);

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Stays empty until the first successful search.
        searchGroupMemberAdapter = new SearchGroupMemberAdapter(this);

        searchMemberRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        searchMemberRecycler.setAdapter(searchGroupMemberAdapter);

        //搜索群成员
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A keyword of only spaces trims to empty and is rejected with a toast before any
                // request.
                String searchContent = searchMemberText.getText().toString().trim();
                if (searchContent.equals("")){
                    Toast.makeText(SearchGroupMemberPage.this, "搜索关键字不能为空！", Toast.LENGTH_SHORT).show();
                }else{
                    groupMemberInfoModel = new GroupMemberInfoModel();
                    AppConstantContract.appInterfaceService.getGroupMemberByGroupId(token, groupId,
                            searchContent).enqueue(new Callback<GroupMemberInfoModel>() {
                        @Override
                        public void onResponse(Call<GroupMemberInfoModel> call, Response<GroupMemberInfoModel> response) {
                            // Work continues after this toast, but body() is null for a non-2xx
                            // status, so the null check below ends it.
                            if (!response.isSuccessful()){
                                Toast.makeText(SearchGroupMemberPage.this, "当前网络不畅，请稍后尝试！", Toast.LENGTH_SHORT).show();
                            }

                            groupMemberInfoModel = response.body();
                            if (groupMemberInfoModel != null){
                                int responseCode = groupMemberInfoModel.getCode();
                                // Replies with any code other than 200 change nothing and show no
                                // message.
                                if (responseCode == 200){
                                    int size = groupMemberInfoModel.getData().size();
                                    // Zero results show a toast and keep whatever rows the
                                    // previous search left.
                                    if (size > 0){
                                        searchGroupMemberAdapter.setUserDataList(groupMemberInfoModel.getData());
                                    }else{
                                        Toast.makeText(SearchGroupMemberPage.this, "暂无搜索结果，请替换关键字后重试！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<GroupMemberInfoModel> call, Throwable t) {
                            // Called on transport errors; the list is left as it was.
                            Toast.makeText(SearchGroupMemberPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

}
