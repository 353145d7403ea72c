/*
 * Shows details of one chat room, whose id is read from the default SharedPreferences along with
 * the user's token. onCreate sets up the window and a toolbar with a back arrow and a hidden menu
 * icon. It then requests the room's info and, when the response carries code 200, writes the room
 * name and member count into two labels. On any other outcome the labels keep whatever the layout
 * gives them.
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
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.SingleChatRoomModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatRoomMenuPage extends AppCompatActivity {

    private Toolbar toolbar;
    private ImageView chatBackImg, chatMenuImg;
    private TextView chatTitleText;
    private TextView chatRoomName, chatRoomCount;
    private RecyclerView chatRoomMemberRecyclerView;

    private String token, chatRoomId, identifyString;

    private SingleChatRoomModel singleChatRoomModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //实现状态栏图标和文字颜色为暗色
        Window window = getWindow();
        // Must come before setContentView, as Android requires for window features.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.chat_room_menu);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        token = preferences.getString("token", "");
        // The room id is read from preferences rather than from the launching intent, so it must
        // be stored before this page opens.
        chatRoomId = preferences.getString("chat_room_id", "");
        identifyString = preferences.getString("identify", "");

        chatRoomName = findViewById(R.id.chat_room_item_name);
        chatRoomCount = findViewById(R.id.chat_room_item_count);
        chatRoomMemberRecyclerView = findViewById(R.id.chat_member_recycler_view);

        //初始化控件
        toolbar = findViewById(R.id.conversation_detail_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText = toolbar.findViewById(R.id.conversation_chat_title_text);
        chatMenuImg = toolbar.findViewById(R.id.conversation_chat_menu_img);

        chatTitleText.setText("聊天信息");
        // INVISIBLE rather than GONE keeps the icon's space, so the title stays where it would be
        // with the menu icon shown.
        chatMenuImg.setVisibility(View.INVISIBLE);

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatRoomMenuPage.this.finish();
            }
        });

        // This placeholder model is replaced by the response body in the callback.
        singleChatRoomModel = new SingleChatRoomModel();

        //获取聊天室信息
        Call<SingleChatRoomModel> singleChatRoomModelCall = AppConstantContract.appInterfaceService.getSingleChatRoomInfo(token, chatRoomId);
        // The callback runs on the main thread, so it can update the labels directly.
        singleChatRoomModelCall.enqueue(new Callback<SingleChatRoomModel>() {
            @Override
            public void onResponse(Call<SingleChatRoomModel> call, Response<SingleChatRoomModel> response) {
                // A non-2xx response has a null body, so after this toast the labels are left
                // unchanged.
                if(!response.isSuccessful()) {
                    Toast.makeText(ChatRoomMenuPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                singleChatRoomModel = response.body();

                // Only a parsed body with code 200 updates the labels.
                if(singleChatRoomModel != null && singleChatRoomModel.getCode() == 200) {
                    chatRoomName.setText("聊天室名称：" + singleChatRoomModel.getData().getName());
                    // String concatenation turns the count into text, so setText shows it as
                    // characters rather than treating it as a resource id.
                    chatRoomCount.setText("聊天室人数：" + singleChatRoomModel.getData().getCount());
                }


            }

            // A transport failure does nothing, so the labels keep their layout values.
            @Override
            public void onFailure(Call<SingleChatRoomModel> call, Throwable t) {

            }
        });

    }
}
