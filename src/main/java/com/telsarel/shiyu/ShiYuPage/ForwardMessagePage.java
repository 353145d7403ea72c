/*
 * Lets the user pick groups and resend an existing IM message to each of them. onCreate takes the
 * group id and message id from the intent, and the token and username from preferences. It then
 * fills the RecyclerView with groups fetched for that username. The adapter reports the current
 * selection back through selectGroup, which replaces selectGroupList. The confirm button loads the
 * message by id from the IM client and sends its content once per selected group; the first send
 * that succeeds shows a toast and closes the page.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import com.telsarel.shiyu.ShiYuAdapter.ForwardGroupAdapter;
import com.telsarel.shiyu.ShiYuModel.ForwardGroupModel;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the adapter's callback so that group selections flow back into selectGroupList.
 */
public class ForwardMessagePage extends AppCompatActivity implements ForwardGroupAdapter.GetSelectGroup{

    private Toolbar toolbar;
    private ImageView chatBackImg;

    private String groupId;

    private RecyclerView groupRecycleView;

    private ForwardGroupAdapter forwardGroupAdapter;
    private ForwardGroupModel forwardGroupModel;

    private String token;

    private TextView confirmForwardText;

    /**
     * Initialised here, so a confirm tap before any selection iterates an empty list and sends
     * nothing.
     */
    private List<String> selectGroupList = new ArrayList<>();

    private String userName;

    /**
     * Defaults to 0 when the intent carries no message_id extra.
     */
    private int messageId;

    private Message message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Unlike ConversationPage, FLAG_LAYOUT_IN_SCREEN is not added; with the transparent status
        // bar, content is still drawn beneath it because of LAYOUT_FULLSCREEN.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        /**
         * WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS 设置透明状态栏，即状态栏处于不占用主界面布局空间，主界面全屏显示
         * decorView.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
         * 让主界面布局内容占用状态栏绘制空间，同时效果和上一个参数效果一致也能起到全屏到效果，两者区别是
         * 当设置了decorView.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) 后
         * 不需要设置参数WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS 也能达到全屏效果
         * 设置以上两者之一完成全屏效果后可以调用 window.setStatusBarColor(Color.TRANSPARENT)设置状态栏颜色为透明色
         */

        setContentView(R.layout.forward_message_page);

        toolbar = findViewById(R.id.conversation_detail_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);


        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        groupId = getIntent().getStringExtra("group_id");
        messageId = getIntent().getIntExtra("message_id", 0);
        Log.e("forward group id", groupId);

        // A missing token or username reads as an empty string and is still sent with the request
        // below.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        token = sharedPreferences.getString("token", "");
        userName = sharedPreferences.getString( "username", "");


        groupRecycleView = findViewById(R.id.group_recycle_view);
        // The activity is passed to the adapter and, as a GetSelectGroup, receives selections
        // through selectGroup.
        forwardGroupAdapter = new ForwardGroupAdapter(this, this);
        groupRecycleView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        groupRecycleView.setAdapter(forwardGroupAdapter);

        forwardGroupModel = new ForwardGroupModel();
        // Groups are requested by username; the list is filled only when the body exists and its
        // code is 200.
        AppConstantContract.appInterfaceService.getGroupIdByUserId(token, userName).enqueue(new Callback<ForwardGroupModel>() {
            @Override
            public void onResponse(Call<ForwardGroupModel> call, Response<ForwardGroupModel> response) {
                if (!response.isSuccessful()) {
                    // A non-2xx response still falls through to body(), which Retrofit returns as
                    // null, so only the toast shows.
                    Toast.makeText(ForwardMessagePage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                forwardGroupModel = response.body();
                if (forwardGroupModel != null) {
                    if (forwardGroupModel.getCode() == 200) {
                        forwardGroupAdapter.setGroupList(forwardGroupModel.getData());
                    }
                }
            }

            @Override
            public void onFailure(Call<ForwardGroupModel> call, Throwable t) {

            }
        });
        //获取消息实体


        confirmForwardText = findViewById(R.id.confirm_repeat_button);
        // The message and the selection are both read at tap time, so the latest selection
        // reported by the adapter is the one used.
        confirmForwardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks the message up by its local id; the content is then reused as is for every
                // target group.
                RongIMClient.getInstance().getMessage(messageId, new RongIMClient.ResultCallback<Message>() {
                    @Override
                    public void onSuccess(Message send) {

                        // One independent asynchronous send is made per selected group id, each as
                        // a GROUP conversation with no push content or push data.
                        for (String s : selectGroupList) {
                            RongIM.getInstance().sendMessage(Conversation.ConversationType.GROUP, s,
                                            send.getContent(), null, null, new IRongCallback.ISendMediaMessageCallback() {
                                                @Override
                                                public void onAttached(Message message) {

                                                }

                                                @Override
                                                public void onSuccess(Message message) {
                                                    // Each success shows a toast and calls finish, so
                                                    // the page closes on the first group that succeeds.
                                                    Toast.makeText(ForwardMessagePage.this, "转发消息成功！", Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }

                                                @Override
                                                public void onError(Message message, RongIMClient.ErrorCode errorCode) {

                                                }

                                                @Override
                                                public void onCanceled(Message message) {

                                                }

                                                @Override
                                                public void onProgress(Message message, int i) {

                                                }
                                            });
                        }
                    }

                    // If the message cannot be loaded, nothing is sent and the user gets no
                    // feedback.
                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {

                    }
                });

            }
        });


    }

    @Override
    public void selectGroup(List<String> groupIdList) {
        // A fresh list is made and filled, so later changes to the list object the adapter passed
        // in do not alter this selection.
        selectGroupList = new ArrayList<>();
        selectGroupList.addAll(groupIdList);
        Log.e("select group size", groupIdList.size() + "");
    }
}
