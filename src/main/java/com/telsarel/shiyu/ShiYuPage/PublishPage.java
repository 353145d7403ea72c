/*
 * Hosts a web page in a full-screen activity and links it to native screens. The page is loaded
 * with the stored token. Links on the web base origin stay in this view, and other links open
 * PublishWebDetailPage. Page script calls the annotated methods through the "androidObject" name.
 * Those calls record the page depth that back handling reads, close the activity, open the chat
 * room list or a detail page, or join a chat room through the RongIM SDK. Joining first stores the
 * conversation type and room id in default preferences, and the conversation screen opens only
 * after the join succeeds.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.UserModel;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PublishPage extends AppCompatActivity {
    private WebView publishWebView;
    /**
     * Depth reported by page script through getCurrentPageLevel; it stays null until the page
     * reports one.
     */
    private String pageLevel;
    private String userPortraitString;
    private String userNicknameString;
    private UserModel userModel;
    private UserInfo userInfo;
    /**
     * Last room requested by joinChatRoom; the join callbacks use the method parameter of the same
     * name, not this field.
     */
    private String chatRoomId;
    private String tokenString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter animation is chosen before super.onCreate, and the matching exit pair is
        // applied in finish.
        overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent);
        super.onCreate(savedInstanceState);

        Window window=getWindow();
        //取消半透明状态栏，布局延伸到状态栏并使用浅色状态栏样式
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //允许窗口延伸到屏幕边界之外
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.publish_page);
        Log.e("count ++", "true");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to an empty string when no token is stored, so the page URL then ends in
        // "announce/".
        tokenString = prefs.getString("token", "");

        publishWebView = findViewById(R.id.publish_webview);
        publishWebView.getSettings().setJavaScriptEnabled(true);
        publishWebView.getSettings().setDomStorageEnabled(true);
        // Exposes this activity's @JavascriptInterface methods to page script as androidObject;
        // WebView invokes them on its own background thread, not the main thread.
        publishWebView.addJavascriptInterface(this, "androidObject");
        publishWebView.getSettings().setSupportMultipleWindows(true);
        publishWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both branches return true, so the WebView never follows a link on its own:
                // same-origin links are reloaded here and all others go to the detail activity.
                if (isWebBaseOrigin(url)) {
                    view.loadUrl(url);
                } else {
                    Intent detailIntent = new Intent(PublishPage.this, PublishWebDetailPage.class);
                    detailIntent.putExtra("publish_detail_web_url", url);
                    startActivity(detailIntent);
                }
                return true;
            }
        });
        publishWebView.loadUrl(AppConstantContract.WEB_BASE_URL + "announce/" + tokenString);
    }

    /**
     * Scheme and host must match case-insensitively and ports must be equal; the path is ignored.
     * Uri.getPort gives -1 when no port is written, so a URL spelling out :443 on https does not
     * match a base that omits it. A null URL, or a base without scheme or host, also yields false.
     */
    private static boolean isWebBaseOrigin(String url) {
        if (url == null) {
            return false;
        }
        Uri base = Uri.parse(AppConstantContract.WEB_BASE_URL);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the exit animation applies to this closing; webloginclose
        // closes through this same override.
        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out);
    }

    @JavascriptInterface
    public void getCurrentPageLevel(String page_level) {
        Log.e("page_level", page_level + "tttt");
        // The value is stored as given; anything other than null or "0" makes back walk the page
        // history instead of closing.
        this.pageLevel = page_level;
    }

    @JavascriptInterface
    public void webloginclose() {
        PublishPage.this.finish();
    }

    @Override
    public void onBackPressed() {
        if (pageLevel == null || pageLevel.equals("0")) {
            super.onBackPressed();
        } else {
            // At a nested level with no WebView history left, back does nothing.
            if (publishWebView.canGoBack()) {
                publishWebView.goBack();
            }
        }
    }

    @JavascriptInterface
    public void getChatRoomList() {
        Log.e("chat room list", "true");
        Intent chatRoomIntent = new Intent(PublishPage.this, ChatRoomListPage.class);
        startActivity(chatRoomIntent);
    }

    @JavascriptInterface
    public void openNewWeb(String url) {
        Log.e("webAddress", url);
        Intent intent = new Intent(PublishPage.this, PublishWebDetailPage.class);
        intent.putExtra("publish_detail_web_url", url);
        startActivity(intent);
    }

    @JavascriptInterface
    public void joinChatRoom(final String chatRoomId, final String name) {
        Log.e("chatRoomId", chatRoomId);
        this.chatRoomId = chatRoomId;
        // The provider answers SDK lookups for a user id by starting a server request and
        // returning null at once. The name and portrait reach the SDK later through
        // refreshUserInfoCache. Each joinChatRoom call installs a new provider.
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String s) {
                userModel = new UserModel();
                AppConstantContract.appInterfaceService.getUserInfoByPhone(s).enqueue(new Callback<UserModel>() {
                    @Override
                    public void onResponse(@NonNull Call<UserModel> userCall, @NonNull Response<UserModel> userResponse) {
                        // A failed HTTP status only shows a toast; Retrofit's body() is then null,
                        // so the check below skips the cache update.
                        if (!userResponse.isSuccessful()) {
                            Toast.makeText(PublishPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        userModel = userResponse.body();
                        // A code of 200 in the body is the server's own success flag, separate
                        // from the HTTP status.
                        if (userModel != null && userModel.getCode() == 200) {
                            userPortraitString = userModel.getData().getPortrait();
                            userNicknameString = userModel.getData().getNickname();
                            Uri uri = Uri.parse(userPortraitString);
                            userInfo = new UserInfo(s, userNicknameString, uri);
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<UserModel> call, @NonNull Throwable t) {

                    }
                });
                // Known only when the request above completes; the SDK gets it through
                // refreshUserInfoCache.
                return null;
            }

        }, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // These are two separate edits, and each one is applied asynchronously.
        sharedPreferences.edit().putString("conversation_type", Conversation.ConversationType.CHATROOM.getName()).apply();
        sharedPreferences.edit().putString("chat_room_id", chatRoomId).apply();
        // The conversation opens only from onSuccess, after the SDK confirms the join; on error
        // the code is only logged and the user stays on this page.
        RongIM.getInstance().joinExistChatRoom(chatRoomId, 0, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                Log.e("join status", "success");
                RongIM.getInstance().startConversation(PublishPage.this, Conversation.ConversationType.CHATROOM, chatRoomId, name);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.e("error", errorCode.getMessage());
            }
        });
    }
}
