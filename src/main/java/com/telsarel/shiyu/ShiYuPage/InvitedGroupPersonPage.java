// The app's own call invitation page, missing from the first commit: the app's video and voice
// plugins open it in a group conversation.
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
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.InvitedGroupAdapter;
import com.telsarel.shiyu.ShiYuModel.CompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the members of the group stored under "group_id". The checked members are invited to a
 * video or audio call (by the "tag" extra) with pushNotice, then the page closes.
 */
public class InvitedGroupPersonPage extends AppCompatActivity implements InvitedGroupAdapter.SelectedGroup {

    /**
     * Toolbar views; the menu image is hidden because the page has no menu.
     */
    private Toolbar toolbar;
    private ImageView chatBackImg, chatMenuImg;
    private TextView chatTitleText, confirmText;
    private RecyclerView memberRecyclerView;
    private InvitedGroupAdapter invitedGroupAdapter;
    /**
     * Body of the member-list answer; its user list is what the adapter shows.
     */
    private GroupMemberModel groupMemberModel;
    /**
     * Usernames checked in the adapter; it starts empty and is replaced as a whole by
     * setSelectedGroupList, so confirming with nothing checked sends no invitation but still shows
     * the sent toast and closes the page.
     */
    private List<String> selectedMemberList;
    /**
     * token and groupId are read once from prefs; group_id is the last group clicked in the
     * conversation list, or empty if none was.
     */
    private String token, groupId, tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.invited_group_person_page);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        token = preferences.getString("token", "");
        groupId = preferences.getString("group_id", "");
        // create_new_video_group or create_new_audio_group
        tag = getIntent().getStringExtra("tag");
        selectedMemberList = new ArrayList<>();

        toolbar = findViewById(R.id.conversation_detail_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText = toolbar.findViewById(R.id.conversation_chat_title_text);
        chatMenuImg = toolbar.findViewById(R.id.conversation_chat_menu_img);
        // Only create_new_video_group gives the video title; null or any other tag counts as
        // audio, here and in the invitation type.
        chatTitleText.setText("create_new_video_group".equals(tag) ? "邀请视频通话成员" : "邀请语音通话成员");
        chatMenuImg.setVisibility(View.INVISIBLE);

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InvitedGroupPersonPage.this.finish();
            }
        });

        memberRecyclerView = findViewById(R.id.invited_group_person_recycler_view);
        memberRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The page is passed twice: as the context and as the SelectedGroup that receives the
        // checked usernames.
        invitedGroupAdapter = new InvitedGroupAdapter(this, this);
        memberRecyclerView.setAdapter(invitedGroupAdapter);

        // 获取群成员
        AppConstantContract.appInterfaceService.getGroupMemberInfo(token, groupId).enqueue(new Callback<GroupMemberModel>() {
            @Override
            public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                // After an unsuccessful answer Retrofit gives a null body, so the check below
                // leaves the list unfilled.
                if (!response.isSuccessful()) {
                    Toast.makeText(InvitedGroupPersonPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                groupMemberModel = response.body();
                // Only code 200 fills the list; any other code leaves it empty with no message.
                if (groupMemberModel != null && groupMemberModel.getCode() == 200) {
                    invitedGroupAdapter.setMemberList(groupMemberModel, groupMemberModel.getData().getUserMsgs());
                }
            }

            @Override
            public void onFailure(Call<GroupMemberModel> call, Throwable t) {
                Toast.makeText(InvitedGroupPersonPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
            }
        });

        confirmText = findViewById(R.id.invited_group_person_confirm_text);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = "create_new_video_group".equals(tag) ? "video" : "audio";
                // 逐个邀请选中的群成员
                for (String phone : new ArrayList<>(selectedMemberList)) {
                    // One pushNotice per checked member with the same token, groupId and type;
                    // three checked members make three separate calls, each answering on its own.
                    AppConstantContract.appInterfaceService.pushNotice(token, phone, groupId, type).enqueue(new Callback<CompanyInfoModel>() {
                        @Override
                        public void onResponse(Call<CompanyInfoModel> call, Response<CompanyInfoModel> response) {
                            // A successful answer is not inspected further; only a failed or
                            // unsuccessful call shows the network toast.
                            if (!response.isSuccessful()) {
                                Toast.makeText(InvitedGroupPersonPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<CompanyInfoModel> call, Throwable t) {
                            Toast.makeText(InvitedGroupPersonPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The sent toast and finish run as soon as the calls are queued, not after they
                // answer, so a network toast from a callback can appear after the page has closed.
                Toast.makeText(InvitedGroupPersonPage.this, "邀请已发送！", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * InvitedGroupAdapter hands over its whole list of checked usernames after every tap.
     */
    @Override
    public void setSelectedGroupList(List<String> selectedGroupList) {
        // Keeps the list object as given, without copying it.
        selectedMemberList = selectedGroupList;
    }
}
