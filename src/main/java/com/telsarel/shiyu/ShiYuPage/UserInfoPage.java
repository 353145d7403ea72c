/*
 * Shows another user's profile: it reads the stored login token and the "user_id" extra, requests
 * that user's record, and fills the name, avatar, identity label, certification text and type
 * icon. The identity string picks the branch. Some branches use only the first response. Others
 * start a second request for a company or government name and portrait, and fill the views from
 * that reply. The fields hold the views and the latest responses, and are shared by onCreate and
 * the nested callbacks. A card at the bottom opens a private chat with the same user id.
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
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.squareup.picasso.Picasso;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoPage extends AppCompatActivity {
    private Toolbar toolbar;
    private ImageView userInfoBack,userInfoMore,userAvatar,personType,officialIcon;
    /**
     * Holds the reply of whichever second lookup ran (company or government); it is replaced by
     * the response body each time.
     */
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;
    private TextView userInfoTitle,userName,officialText,identificationText;
    /**
     * The first lookup's reply. The government callback reads it again later, so it must still
     * hold that reply when the second response arrives.
     */
    private UserModel userModel;
    //底部发消息的卡片
    private CardView sendMessageContainer;
    /**
     * userId is the profile being shown and is also the chat target. token is sent only with the
     * second lookups, not the first.
     */
    private String userId,token;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Feature requests must come before setContentView, or the platform throws; that is why
        // this runs before the layout is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Layout-fullscreen lets the content draw under the status bar. The light-status-bar flag
        // asks for dark status icons so they show on the transparent bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.setStatusBarColor(Color.TRANSPARENT);//设置状态栏颜色

        setContentView(R.layout.user_info_page);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(UserInfoPage.this);
        // Falls back to an empty string when no login has stored a token, and that value is sent
        // unchanged with the second lookups.
        token = sharedPreferences.getString("token", "");

        userName = findViewById(R.id.chat_detail_name);
        userAvatar = findViewById(R.id.chat_detail_head_portrait);
        sendMessageContainer = findViewById(R.id.send_message_container);
        toolbar = findViewById(R.id.user_info_toolbar);
        // These three views are looked up inside the toolbar rather than the whole layout.
        userInfoBack = toolbar.findViewById(R.id.user_info_conversation_back_arrow_img);
        userInfoMore = toolbar.findViewById(R.id.user_info_conversation_chat_menu_img);
        userInfoTitle = toolbar.findViewById(R.id.user_info_conversation_chat_title_text);
        // Reused for the first lookup, both second lookups and the chat button, so all of them
        // refer to the same user.
        userId = getIntent().getStringExtra("user_id");

        personType = findViewById(R.id.person_type_img);
        //人员身份text
        identificationText = findViewById(R.id.identification_text);
        //是否为官方认证
        officialText = findViewById(R.id.official_text);
        //是否为官方认证的图标
        officialIcon = findViewById(R.id.official_icon);

        Log.e("user id",userId);
        userInfoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Only a placeholder; the callback replaces it with response.body().
        userModel = new UserModel();
        // The first lookup is keyed by userId alone; no token is attached.
        Call<UserModel> userModelCall = AppConstantContract.appInterfaceService.getUserInfoByPhone(userId);
        userModelCall.enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                // A failed HTTP status shows a toast but does not return. Retrofit's body() is
                // null for such responses, so the null check below skips every view update.
                if(!response.isSuccessful()){
                    Toast.makeText(UserInfoPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                userModel = response.body();
                if(userModel !=null){
                    // The code inside the body is checked on its own, apart from the HTTP status;
                    // any value other than 200 leaves the layout's defaults showing.
                    if(userModel.getCode()==200){
                        Log.e("getAliveIdentity",userModel.getData().getAliveIdentity());
                        Log.e("getIdentity",userModel.getData().getIdentity());
                        // Identity "0" is filled entirely from the first reply, and the
                        // certification text and icon are hidden.
                        if(userModel.getData().getIdentity().equals("0")){
                            userName.setText(userModel.getData().getNickname());
                            Picasso.get().load(userModel.getData().getPortrait()).into(userAvatar);
                            identificationText.setText("群众");
                            officialText.setVisibility(View.INVISIBLE);
                            officialIcon.setVisibility(View.INVISIBLE);
                            personType.setImageResource(R.drawable.common_person_item);
                        }else if(userModel.getData().getIdentity().equals("0,1")){
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            Call<GovernmentAndCompanyInfoModel> governmentAndCompanyInfoModelCall = AppConstantContract.appInterfaceService.getCompanyNameByPhone(token, userId);
                            governmentAndCompanyInfoModelCall.enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    if(!response.isSuccessful()){
                                        Toast.makeText(UserInfoPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }
                                    governmentAndCompanyInfoModel = response.body();
                                    if(governmentAndCompanyInfoModel !=null){
                                        if(governmentAndCompanyInfoModel.getCode() ==200){
                                            userName.setText(governmentAndCompanyInfoModel.getData().getName());
                                            Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into(userAvatar);
                                            // In this branch the certification text is always
                                            // "未认证" with the unofficial icon.
                                            officialText.setText("未认证");
                                            officialIcon.setImageResource(R.drawable.unofficial_icon);
                                            identificationText.setText("企业");
                                            personType.setImageResource(R.drawable.company_item);
                                        }
                                    }
                                }

                                // A failed company lookup shows nothing, and the views keep the
                                // values from the layout.
                                @Override
                                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                                }
                            });
                        }else{
                            // Every identity other than "0" and "0,1" lands here and branches on
                            // aliveIdentity.
                            Log.e("alive identity",userModel.getData().getAliveIdentity());
                            // When aliveIdentity is "1", the first reply alone is used and the
                            // name is built by joining several fields. For example, area "X",
                            // street "Y" and nickname "Z" give "XYZ". If the identity is neither
                            // "0,2" nor "0,3", nothing is changed.
                            if(userModel.getData().getAliveIdentity().equals("1")){
                                if(userModel.getData().getIdentity().equals("0,2")){
                                    userName.setText(userModel.getData().getArea()+userModel.getData().getStreet()+userModel.getData().getNickname());
                                    Picasso.get().load(userModel.getData().getPortrait()).into(userAvatar);
                                    officialText.setText("未认证");
                                    officialIcon.setImageResource(R.drawable.unofficial_icon);
                                    identificationText.setText("基层");
                                    personType.setImageResource(R.drawable.base_government_item);
                                }else if(userModel.getData().getIdentity().equals("0,3")){
                                    // The government-style name is government, specific
                                    // government, department, profession and nickname joined in
                                    // that order, with no separators.
                                    userName.setText(userModel.getData().getGovernment()+userModel.getData().getSpecificGovernment()+userModel.getData().getDepartment()+userModel.getData().getProfession()+userModel.getData().getNickname());
                                    Picasso.get().load(userModel.getData().getPortrait()).into(userAvatar);
                                    officialText.setText("未认证");
                                    officialIcon.setImageResource(R.drawable.unofficial_icon);
                                    identificationText.setText("政府");
                                    personType.setImageResource(R.drawable.government_item);
                                }
                            }else{
                                // Any other aliveIdentity gets the name and portrait from a
                                // government lookup, and the labels become "官方认证".
                                governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                                Call<GovernmentAndCompanyInfoModel> governmentAndCompanyInfoModelCall = AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token, userId);
                                governmentAndCompanyInfoModelCall.enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                    @Override
                                    public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                        if(!response.isSuccessful()){
                                            Toast.makeText(UserInfoPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                        }
                                        governmentAndCompanyInfoModel = response.body();
                                        if(governmentAndCompanyInfoModel!=null){
                                            if(governmentAndCompanyInfoModel.getCode()==200){
                                                userName.setText(governmentAndCompanyInfoModel.getData().getName());
                                                Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into(userAvatar);
                                                // Reads the identity from the outer userModel field,
                                                // not from this reply. An identity other than "0,2"
                                                // or "0,3" gets the name and avatar but keeps the
                                                // layout's labels.
                                                if(userModel.getData().getIdentity().equals("0,2")){
                                                    officialText.setText("官方认证");
                                                    officialIcon.setImageResource(R.drawable.official_icon);
                                                    identificationText.setText("基层");
                                                    personType.setImageResource(R.drawable.base_government_item);
                                                }else if(userModel.getData().getIdentity().equals("0,3")){
                                                    officialText.setText("官方认证");
                                                    officialIcon.setImageResource(R.drawable.official_icon);
                                                    identificationText.setText("政府");
                                                    personType.setImageResource(R.drawable.government_item);
                                                }
                                            }
                                        }
                                    }
                                    // A failed government lookup shows nothing, and the views keep
                                    // the values from the layout.
                                    @Override
                                    public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {
                // A transport failure of the first lookup only shows a toast, and no second lookup
                // starts.
                Toast.makeText(UserInfoPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
            }
        });

        // This runs as soon as the call is queued, before any response arrives, because enqueue
        // does not block.
        userInfoMore.setVisibility(View.INVISIBLE);
        sendMessageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取SharedPreferences对象
                SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(UserInfoPage.this);
                // The private conversation type and the peer id are written to the default
                // preferences, each in its own apply, before the chat opens.
                sp.edit().putString("conversation_type", Conversation.ConversationType.PRIVATE.getName()).apply();
                sp.edit().putString("private_id",userId).apply();

                // Opens a private RongIM conversation with userId as the target and the fixed
                // title "you and me".
                RongIM.getInstance().startConversation(UserInfoPage.this, Conversation.ConversationType.PRIVATE, userId, "you and me");
            }
        });
    }
}
