/*
 * Creates a group chat from a title, a summary and contacts picked on another screen, then joins
 * the new group and opens its conversation. The picked departments and companies come back in
 * onActivityResult as comma-separated extras. These are split into name and phone lists, and the
 * names are shown through the adapter. On the create icon, the title and summary are checked, and
 * the stored username is placed first in a member phone list followed by the government and
 * company phones. A create request is then sent, and the group id it returns feeds a second join
 * request. When that join reports 200, the conversation type and group id are saved to shared
 * preferences and RongIM opens the group conversation.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.RelatedDepartmentAdapter;
import com.telsarel.shiyu.ShiYuModel.CreateGroupModel;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetupGovernmentGroupChat extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches; results with any other request code are ignored.
     */
    private static final int CALL_NEW_PERSON = 10;
    private static final int ALREADY_CALL_NEW_PERSON = 50;

    /**
     * These start as empty ArrayLists so a group can be created with no picked contacts.
     * onActivityResult replaces them with fixed-size Arrays.asList lists. Names and phones are
     * matched by position only; names "A,B" with phones "1,2" pair A with 1.
     */
    private List<String> governmentNameList, governmentPhoneList, companyNameList, companyPhoneList;

    private ImageView createChatGroup;
    private EditText chatTitle, chatContent;
    private RecyclerView relatedDepartRecyclerView;

    private RelatedDepartmentAdapter relatedDepartmentAdapter;
    private CreateGroupModel createGroupModel;

    private String token, governmentNameString, governmentPhoneString, companyPhoneString, companyNameString;

    @Override
    protected void onCreate(Bundle savedInstanceStat){
        super.onCreate(savedInstanceStat);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Clears translucent status and draws under a light status bar, without
        // FLAG_LAYOUT_NO_LIMITS.
        setContentView(R.layout.setup_base_government_chat_group);

        governmentNameList = new ArrayList<>();
        governmentPhoneList = new ArrayList<>();
        companyPhoneList = new ArrayList<>();
        companyNameList = new ArrayList<>();

        createChatGroup = findViewById(R.id.create_chat_group);
        chatTitle = findViewById(R.id.group_chat_name);
        chatContent = findViewById(R.id.group_chat_content);
        relatedDepartRecyclerView = findViewById(R.id.related_department_recycler_view);

        // Shows the picked department and company names; it is filled only from onActivityResult.
        relatedDepartmentAdapter = new RelatedDepartmentAdapter(this);
        relatedDepartRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        relatedDepartRecyclerView.setAdapter(relatedDepartmentAdapter);

        //创建群聊

        createChatGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String chatTitleString = chatTitle.getText().toString().trim();
                String chatContentString = chatContent.getText().toString().trim();
                // The title is checked before the summary, so with both empty only the title toast
                // appears, and either check returns before any request.
                if (TextUtils.isEmpty(chatTitleString)){
                    Toast.makeText(SetupGovernmentGroupChat.this, "群聊名称不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(chatContentString)){
                    Toast.makeText(SetupGovernmentGroupChat.this, "群聊简要不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Preferences are read at click time, so the token and username saved at that
                // moment are used.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SetupGovernmentGroupChat.this);
                String token = sharedPreferences.getString("token", "");
                String hostPhone = sharedPreferences.getString("username", "");
                Log.e("hostPhoneNumber", hostPhone + " xxxx");
                // Order is host phone, then government phones, then company phones; host "100",
                // government ["201"] and company ["301","302"] give ["100","201","301","302"].
                // Company names are not sent, only their phones.
                List<String> totalPhoneList = new ArrayList<>();
                totalPhoneList.add(hostPhone);
                totalPhoneList.addAll(governmentPhoneList);
                totalPhoneList.addAll(companyPhoneList);

                createGroupModel = new CreateGroupModel();
                // The title goes into both of the first two parameters, and the government names
                // are passed as the list from the last pick.
                AppConstantContract.appInterfaceService.createGroupChat(chatTitleString, chatTitleString, governmentNameList,
                        "", chatContentString, totalPhoneList, "0", token).enqueue(new Callback<CreateGroupModel>() {
                    @Override
                    public void onResponse(Call<CreateGroupModel> call, Response<CreateGroupModel> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(SetupGovernmentGroupChat.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }

                        // body() is null for a non-2xx status, so after the toast above no further
                        // work is done.
                        createGroupModel = response.body();
                        if (createGroupModel != null){
                            int responseCode = createGroupModel.getCode();
                            if (responseCode == 200){
                                Toast.makeText(SetupGovernmentGroupChat.this, "创建群聊成功！", Toast.LENGTH_SHORT).show();
                                //加入群聊
                                String groupId = createGroupModel.getData();
                                // Nested in the create success path, so the join is only sent once
                                // the group exists.
                                AppConstantContract.appInterfaceService.joinGroupHuiTiao(token,
                                        groupId, "群聊已建立，可以开始聊天了！").enqueue(new Callback<JsonObject>() {
                                    @Override
                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                        if (!response.isSuccessful()){
                                            Toast.makeText(SetupGovernmentGroupChat.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                        }

                                        JsonObject jsonObject = response.body();
                                        if (jsonObject != null){
                                            // Reads "code" straight from the raw JSON, so the
                                            // reply must carry it as a number for getAsInt.
                                            int code = jsonObject.get("code").getAsInt();
                                            Log.e("create group code", code + "");
                                            if (code == 200){
                                                Log.e("join group", "true");
                                                // The conversation type and group id are saved under
                                                // the same "group_id" key that the member search
                                                // pages read, so those pages then act on this new
                                                // group.
                                                sharedPreferences.edit().putString("conversation_type", Conversation.ConversationType.GROUP.getName()).apply();
                                                sharedPreferences.edit().putString("group_id", groupId).apply();
                                                // Opens the new group conversation, using the chat
                                                // title as the display name.
                                                RongIM.getInstance().startConversation(SetupGovernmentGroupChat.this,
                                                        Conversation.ConversationType.GROUP, groupId, chatTitleString);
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
                    public void onFailure(Call<CreateGroupModel> call, Throwable t) {

                    }
                });
                // Runs right after the create request is enqueued and before either reply arrives.
                // The callbacks still use this activity as the context for toasts and for starting
                // the conversation.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so only the null check on data filters results for this
        // request code.
        if (requestCode == CALL_NEW_PERSON){
            if (data != null){
                List<String> totalList = new ArrayList<>();
                // The two name extras must be present, because equals is called on them directly.
                governmentNameString = data.getStringExtra("related_department");
                governmentPhoneString = data.getStringExtra("contact_phone_number");
                companyPhoneString = data.getStringExtra("company_contact_phone");
                companyNameString = data.getStringExtra("company_name");

                // An empty string skips this block and keeps the lists from an earlier pick, or
                // the initial empty ones.
                if (!governmentNameString.equals("")){
                    // String.split(",") turns "A,B" into ["A","B"] and drops trailing empty
                    // entries, so "A," also gives ["A"].
                    governmentNameList = Arrays.asList(governmentNameString.split(","));
                    governmentPhoneList = Arrays.asList(governmentPhoneString.split(","));
                    totalList.addAll(governmentNameList);
                }

                if (!companyNameString.equals("")){
                    companyNameList = Arrays.asList(companyNameString.split(","));
                    companyPhoneList = Arrays.asList(companyPhoneString.split(","));
                    totalList.addAll(companyNameList);
                }

                // The adapter gets the government names followed by the company names, built only
                // from this result.
                relatedDepartmentAdapter.setRelatedDepartmentList(totalList);
            }
        }
    }
}
