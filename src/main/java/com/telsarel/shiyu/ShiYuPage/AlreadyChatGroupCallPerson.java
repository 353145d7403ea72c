/*
 * A screen for adding members to an existing group chat, in two steps: pick departments, then pick
 * people within those departments. Local broadcasts from the list adapters launch
 * CallRelatedGovernmentPage for a result, with a "tag" extra telling it which step is running.
 * onActivityResult splits the comma-separated answer into a list and hands it to the matching
 * adapter, and choosing departments again clears the earlier person selection. Tapping join reads
 * token and group_id from default SharedPreferences, fetches the group's name, and then calls
 * joinGroupChat with relatedPersonList. On code 200 it opens the group conversation in RongIM, and
 * both receivers are unregistered in onDestroy.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.RelatedDepartmentAdapter;
import com.telsarel.shiyu.ShiYuAdapter.RelatedPersonAdapter;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.JoinGroupModel;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlreadyChatGroupCallPerson extends AppCompatActivity {
    private Toolbar toolbar;
    private ImageView chatBackImg;
    private TextView chatTitleText;
    private ImageView chatMenuImg;

    private RecyclerView relatedDepartRecyclerView;
    private RelatedDepartmentAdapter relatedDepartmentAdapter;
    private List<String> relatedDepartmentList;
    /**
     * The raw comma-separated department result. It stays null until the first department result
     * comes back, and the person picker is blocked until it holds text.
     */
    private String relatedDepartmentString;
    private RecyclerView relatedPersonRecyclerView;
    private RelatedPersonAdapter relatedPersonAdapter;
    private List<String> relatedPersonList;
    /**
     * The raw comma-separated person result. It is reset to empty whenever a new department
     * selection starts.
     */
    private String relatedPersonString;
    /**
     * Request codes that let onActivityResult tell a department result from a person result.
     */
    private static final int REQUEST_RELATED_DEPARTMENT_CODE=10;
    private static final int REQUEST_RELATED_PERSON_CODE=20;

    private BroadcastReceiver checkRelatedDepartmentReceiver;
    private BroadcastReceiver addRelatedDepartmentReceiver;
    private ImageView joinChatGroup;
    /**
     * The group name taken from the server. It is sent with the join request and used as the
     * conversation title.
     */
    private String chatTitleString;
    private GroupMemberModel groupMemberModel;
    private JoinGroupModel joinGroupModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window=getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Dark status-bar icons on a light background, with content laid out behind the status
        // bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setContentView(R.layout.already_chat_group_call_person);

        // Both lists start empty, so tapping join before choosing anyone sends an empty member
        // list.
        relatedPersonList=new ArrayList<>();
        relatedDepartmentList=new ArrayList<>();
        checkRelatedDepartmentReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stops the person picker from opening until a department result has been stored.
                if (relatedDepartmentString==null||TextUtils.isEmpty(relatedDepartmentString)){
                    Toast.makeText(context,"请先添加相关部门！",Toast.LENGTH_SHORT).show();
                }else{
                    Intent intentToCallRelatedGovernmentPage=new Intent(context,CallRelatedGovernmentPage.class);
                    // "call_new_person" plus the department string tell the picker to list people
                    // from those departments.
                    intentToCallRelatedGovernmentPage.putExtra("tag","call_new_person");
                    intentToCallRelatedGovernmentPage.putExtra("related_department_string",relatedDepartmentString);
                    startActivityForResult(intentToCallRelatedGovernmentPage,REQUEST_RELATED_PERSON_CODE);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(checkRelatedDepartmentReceiver,
                new IntentFilter(getPackageName()+"check_related_department"));
        addRelatedDepartmentReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clears any stale people before departments are chosen again, since those people
                // belonged to the previous department choice.
                relatedPersonString="";
                relatedPersonList=new ArrayList<>();
                relatedPersonAdapter.setRelatedPersonList(relatedPersonList);
                Intent intentToCallDepartmentPage=new Intent(context,CallRelatedGovernmentPage.class);
                // "call_new_department" asks the picker for departments; its result arrives under
                // REQUEST_RELATED_DEPARTMENT_CODE.
                intentToCallDepartmentPage.putExtra("tag","call_new_department");
                startActivityForResult(intentToCallDepartmentPage,REQUEST_RELATED_DEPARTMENT_CODE);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(addRelatedDepartmentReceiver,
                new IntentFilter(getPackageName()+"related_department"));
        toolbar=findViewById(R.id.conversation_detail_toolbar);
        chatBackImg=toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText=toolbar.findViewById(R.id.conversation_chat_title_text);
        chatMenuImg=toolbar.findViewById(R.id.conversation_chat_menu_img);
        chatTitleText.setText("添加群聊成员");
        // INVISIBLE rather than GONE, so the menu icon still takes up its space and the title
        // keeps its position.
        chatMenuImg.setVisibility(View.INVISIBLE);
        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        relatedDepartRecyclerView=findViewById(R.id.related_department_recycler_view);
        relatedDepartmentAdapter=new RelatedDepartmentAdapter(this);
        relatedDepartRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        relatedDepartRecyclerView.setAdapter(relatedDepartmentAdapter);

        relatedPersonRecyclerView=findViewById(R.id.related_person_recycler_view);
        relatedPersonAdapter=new RelatedPersonAdapter(this);
        // Selected people are shown in a grid of two columns.
        relatedPersonRecyclerView.setLayoutManager(new GridLayoutManager(this,2,GridLayoutManager.VERTICAL,false));
        relatedPersonRecyclerView.setAdapter(relatedPersonAdapter);
        joinChatGroup=findViewById(R.id.join_chat_group);
        joinChatGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(AlreadyChatGroupCallPerson.this);
                // Both values fall back to an empty string when absent, and are then sent to the
                // server unchanged.
                String token=sharedPreferences.getString("token","");
                String groupChatId=sharedPreferences.getString("group_id","");
                // Two chained requests: the group info call supplies the group name, and only its
                // successful callback starts the join request.
                AppConstantContract.appInterfaceService.getGroupMemberInfo(token,groupChatId).enqueue(new Callback<GroupMemberModel>() {
                    @Override
                    public void onResponse(Call<GroupMemberModel> call, Response<GroupMemberModel> response) {
                        if (!response.isSuccessful()){
                            Toast.makeText(AlreadyChatGroupCallPerson.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        }
                        groupMemberModel=response.body();
                        // The code is an Integer here, unboxed for the comparison, unlike the int
                        // code of the join response.
                        if (groupMemberModel!=null&&groupMemberModel.getCode().intValue()==200){
                            chatTitleString=groupMemberModel.getData().getName();
                            joinGroupModel=new JoinGroupModel();
                            // Sends whatever relatedPersonList holds at tap time: the list parsed
                            // from the last person result, or empty.
                            AppConstantContract.appInterfaceService.joinGroupChat(token,groupChatId,chatTitleString,relatedPersonList).enqueue(new Callback<JoinGroupModel>() {
                                @Override
                                public void onResponse(Call<JoinGroupModel> call, Response<JoinGroupModel> response) {
                                    if (!response.isSuccessful()){
                                        Toast.makeText(AlreadyChatGroupCallPerson.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                    }
                                    joinGroupModel=response.body();
                                    if (joinGroupModel!=null&&joinGroupModel.getCode()==200){
                                        Toast.makeText(AlreadyChatGroupCallPerson.this,"加入群聊成功",Toast.LENGTH_SHORT).show();
                                        // Opens the group conversation with the same group id and
                                        // the fetched name as its title.
                                        RongIM.getInstance().startConversation(AlreadyChatGroupCallPerson.this, Conversation.ConversationType.GROUP,groupChatId,chatTitleString);
                                    }
                                }

                                @Override
                                public void onFailure(Call<JoinGroupModel> call, Throwable t) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<GroupMemberModel> call, Throwable t) {

                    }
                });
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the picker closes without setting a result intent. resultCode is not
        // checked, so any returned intent is accepted.
        if (requestCode==REQUEST_RELATED_DEPARTMENT_CODE&&data!=null){
            relatedDepartmentString=data.getStringExtra("related_department");
            // For example, "A,B" becomes a fixed-size list ["A","B"] backed by the split array.
            relatedDepartmentList=Arrays.asList(relatedDepartmentString.split(","));
            relatedDepartmentAdapter.setRelatedDepartmentList(relatedDepartmentList);
        }
        if (requestCode==REQUEST_RELATED_PERSON_CODE&&data!=null){
            // An empty string splits into a single empty entry, so the adapter would receive a
            // list of one blank name.
            relatedPersonString=data.getStringExtra("related_person");
            // Logs the raw person string at error level under the tag "relatedPersonString".
            Log.e("relatedPersonString",relatedPersonString);
            relatedPersonList=Arrays.asList(relatedPersonString.split(","));
            relatedPersonAdapter.setRelatedPersonList(relatedPersonList);
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered on the same LocalBroadcastManager in onCreate and are
        // removed here before the superclass destroys the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(checkRelatedDepartmentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addRelatedDepartmentReceiver);
        super.onDestroy();
    }


}
