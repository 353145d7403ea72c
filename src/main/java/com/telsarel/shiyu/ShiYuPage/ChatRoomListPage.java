/*
 * Shows the user's chat rooms in a vertical list. onCreate sets up the window and toolbar,
 * attaches an empty ChatRoomAdapter, reads the token from the default SharedPreferences and
 * requests the room list. When the response carries code 200, its data list is handed to the
 * adapter. Any other outcome leaves the list empty.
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
import com.telsarel.shiyu.ShiYuAdapter.ChatRoomAdapter;
import com.telsarel.shiyu.ShiYuModel.ChatRoomModel;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatRoomListPage extends AppCompatActivity {

    private Toolbar toolbar;
    private ImageView chatBackImg, chatMenuImg;
    private TextView chatTitleText;
    private RecyclerView chatRoomRecyclerView;

    private ChatRoomAdapter chatRoomAdapter;

    private ChatRoomModel chatRoomModel;
    private List<ChatRoomModel.Data> chatRoomList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //实现状态栏图标和文字颜色为暗色
        Window window = getWindow();
        // Requested before setContentView, as Android requires for window features.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Clearing the translucent flag and drawing system bar backgrounds lets the transparent
        // colour below take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.chat_room_list_page);

        // Starts empty and is replaced by the server's list on a successful response.
        chatRoomList = new ArrayList<>();

        //初始化控件
        toolbar = findViewById(R.id.conversation_detail_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText = toolbar.findViewById(R.id.conversation_chat_title_text);
        chatMenuImg = toolbar.findViewById(R.id.conversation_chat_menu_img);

        chatTitleText.setText("聊天室列表");
        chatRoomRecyclerView = findViewById(R.id.chat_room_list_recycler_view);
        // The adapter is attached before the request goes out, so the response only has to pass it
        // the list.
        chatRoomAdapter = new ChatRoomAdapter(this);
        chatRoomRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        chatRoomRecyclerView.setAdapter(chatRoomAdapter);

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatRoomListPage.this.finish();
            }
        });

        //获取用户的token
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty string when no token has been stored; it is sent to the server as is.
        String token = preferences.getString("token", "");

        chatRoomModel = new ChatRoomModel();

        //获取聊天室列表
        Call<ChatRoomModel> chatRoomModelCall = AppConstantContract.appInterfaceService.getChatRoomList(token);
        // The callback runs on the main thread, so it can touch the adapter and show toasts
        // directly.
        chatRoomModelCall.enqueue(new Callback<ChatRoomModel>() {
            @Override
            public void onResponse(Call<ChatRoomModel> call, Response<ChatRoomModel> response) {
                // For a non-2xx response body() is null, so after this toast nothing else happens.
                if(!response.isSuccessful()) {
                    Toast.makeText(ChatRoomListPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                chatRoomModel = response.body();

                // Only a parsed body whose code is 200 fills the list. Otherwise the list stays as
                // it was.
                if(chatRoomModel != null && chatRoomModel.getCode() == 200) {
                    chatRoomList = chatRoomModel.getData();
                    // Logs the number of rooms received at error level under the tag "chat room".
                    Log.e("chat room", chatRoomList.size() + "");
                    chatRoomAdapter.setChatRoomList(chatRoomList);
                }
            }

            // Transport failures show a toast, and the list stays empty.
            @Override
            public void onFailure(Call<ChatRoomModel> call, Throwable t) {
                Toast.makeText(ChatRoomListPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
            }
        });

    }

}
