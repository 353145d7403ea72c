/*
 * Lets a user search the members of the group whose id is in shared preferences and lists the
 * matches with an adapter that also gets the group name from the launching intent. The search
 * button trims the keyword and rejects an empty one. Otherwise it sends the token, group id and
 * keyword in one asynchronous request, and a successful reply replaces the adapter's rows. The
 * toolbar back arrow closes the page, and the blacklist label opens BlackMemberListPage with no
 * extras. The "token" and "group_id" preferences are read only once in onCreate, so a group id
 * saved later is not seen until the page is created again.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.Intent;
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
import com.telsarel.shiyu.ShiYuAdapter.SearchAndKickMemberAdapter;
import com.telsarel.shiyu.ShiYuModel.GroupMemberInfoModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchAndKickMemberPage extends AppCompatActivity{

    private EditText searchMemberText;
    private RecyclerView searchMemberRecycler;

    private SearchAndKickMemberAdapter searchGroupMemberAdapter;

    /**
     * token and groupId default to an empty string when their preference key is absent; groupName
     * is the "group_name" extra and is null if the caller leaves it out.
     */
    private String token, groupId, groupName;
    private GroupMemberInfoModel groupMemberInfoModel;

    private Toolbar toolbar;
    private ImageView chatBackImg;
    private TextView chatTitleText, searchText, groupBlacklistText;

    @Override
    protected void onCreate(Bundle savedInstanceStat){
        super.onCreate(savedInstanceStat);
        // Clears translucent status, lays content under the status bar with dark status icons,
        // lets the window draw the bar background, and lets the layout extend past the screen
        // limits.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.search_group_member_page);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        token = sharedPreferences.getString("token", "");
        groupId = sharedPreferences.getString("group_id", "");
        // Read once here and handed to the adapter below; nothing else in this class uses it.
        groupName = getIntent().getStringExtra("group_name");

        searchMemberText = findViewById(R.id.search_group_member_edit);
        searchMemberRecycler = findViewById(R.id.search_group_member_recycler_view);

        toolbar = findViewById(R.id.group_members_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText = toolbar.findViewById(R.id.conversation_chat_title_text);
        groupBlacklistText = toolbar.findViewById(R.id.black_name_list_text);
        searchText = findViewById(R.id.search_text);

        chatTitleText.setText("踢出群成员");

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        groupBlacklistText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SearchAndKickMemberPage.this, BlackMemberListPage.class);
                startActivity(intent);
            }
        });

        // The adapter starts empty and is filled only by a successful search.
        searchGroupMemberAdapter = new SearchAndKickMemberAdapter(this, groupName);

        searchMemberRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        searchMemberRecycler.setAdapter(searchGroupMemberAdapter);

        //搜索群成员
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming means a keyword made only of spaces counts as empty, so no request is
                // sent.
                String searchContent = searchMemberText.getText().toString().trim();
                if (searchContent.equals("")){
                    Toast.makeText(SearchAndKickMemberPage.this, "搜索关键字不能为空！", Toast.LENGTH_SHORT).show();
                }else{
                    groupMemberInfoModel = new GroupMemberInfoModel();
                    // On Android, Retrofit delivers onResponse and onFailure on the main thread,
                    // so the callbacks can update the adapter and show toasts directly.
                    AppConstantContract.appInterfaceService.getGroupMemberByGroupId(token, groupId,
                            searchContent).enqueue(new Callback<GroupMemberInfoModel>() {
                        @Override
                        public void onResponse(Call<GroupMemberInfoModel> call, Response<GroupMemberInfoModel> response) {
                            if (!response.isSuccessful()){
                                Toast.makeText(SearchAndKickMemberPage.this, "当前网络不畅，请稍后尝试！", Toast.LENGTH_SHORT).show();
                            }

                            // For a non-2xx status Retrofit's body() is null, so after the toast
                            // above the null check skips the rest.
                            groupMemberInfoModel = response.body();
                            if (groupMemberInfoModel != null){
                                int responseCode = groupMemberInfoModel.getCode();
                                // Only an application code of 200 updates the list; any other code
                                // is dropped without a message.
                                if (responseCode == 200){
                                    int size = groupMemberInfoModel.getData().size();
                                    // An empty result only shows a toast and keeps the earlier
                                    // rows; for example, a search that finds nothing after one
                                    // that found 3 members still shows those 3.
                                    if (size > 0){
                                        searchGroupMemberAdapter.setUserDataList(groupMemberInfoModel.getData());
                                    }else{
                                        Toast.makeText(SearchAndKickMemberPage.this, "暂无搜索结果，请替换关键字后重试！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<GroupMemberInfoModel> call, Throwable t) {
                            // Transport failures such as a missing connection only show a toast
                            // and leave the list unchanged.
                            Toast.makeText(SearchAndKickMemberPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

}
