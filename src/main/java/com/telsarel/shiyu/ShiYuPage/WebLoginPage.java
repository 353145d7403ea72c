/*
 * Hosts the web login page in a WebView and connects it to the app. The page calls two methods
 * through the "androidObject" bridge. getToken saves the token, fetches the account, stores the
 * username, identity and chat token in the default preferences, connects the RongIM client, then
 * opens IndexPage with a role extra and closes. webloginclose only closes. Links on the web base
 * origin stay in the WebView, and other links go to an external activity. Opening and finishing
 * each play a bottom slide animation.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.GroupNickNameModel;
import com.telsarel.shiyu.ShiYuModel.IdentityModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebLoginPage extends AppCompatActivity {

    private WebView webView;
    private SharedPreferences sharedPreferences;
    private Group group;
    private GroupUserInfo groupUserInfo;
    private List<UserInfo> userInfoList;
    private IdentityModel identityModel;
    private UserInfo userInfo;
    /**
     * Of these fields, getToken fills identityString and rongTokenString and then reads them back;
     * it does not set the rest.
     */
    private String groupName,commonPersonName,governmentName,userPortraitString,commonPersonPortrait,governmentPortrait,rongTokenString,identifyString,identityString;
    private GroupNickNameModel groupNickNameModel;
    private GroupMemberModel groupMemberModel;
    private List<GroupMemberModel.UserMsg> userDataList;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;
    private UserModel userModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the bottom-in animation applies to this activity's entry.
        overridePendingTransition(R.anim.bottom_in,R.anim.bottom_silent);
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the window extend past the screen decorations. It only runs on KitKat or later.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        setContentView(R.layout.weblogin);
        userInfoList = new ArrayList<UserInfo>();
        userDataList = new ArrayList<GroupMemberModel.UserMsg>();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        webView = findViewById(R.id.webview_weblogin);
        WebSettings settings = webView.getSettings();
        // Gives the page working DOM storage, such as localStorage.
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);//是否允许执行js，默认为false。设置true时，会提醒可能造成XSS漏洞
        settings.setSupportMultipleWindows(true);//是否支持多窗口

        // Exposes only this activity's @JavascriptInterface methods, getToken and webloginclose,
        // to page scripts as androidObject. The WebView calls them on its own thread, not the UI
        // thread.
        webView.addJavascriptInterface(this,"androidObject");
        // The login page is the "login" path appended to the web base URL.
        webView.loadUrl(AppConstantContract.WEB_BASE_URL+"login");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation that stays on the web base origin is loaded inside this WebView.
                if (isWebBaseOrigin(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        // Any other URL goes to whatever app handles ACTION_VIEW. If none exists,
                        // the error is only logged and the page stays put.
                        WebLoginPage.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.e("weblogin", "no activity for url");
                    }
                }
                // Returning true means the WebView never navigates on its own; both branches above
                // handle the load themselves.
                return true;
            }
        });
    }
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
    @JavascriptInterface
    public void getToken(String token){
        // The token is saved before the lookup, so it is stored even if the request below fails.
        sharedPreferences.edit().putString("token",token).apply();
        identityModel = new IdentityModel();
        Call<IdentityModel> identityModelCall = AppConstantContract.appInterfaceService.getAppUserInfoByToken(token);
        identityModelCall.enqueue(new Callback<IdentityModel>() {
            @Override
            public void onResponse(Call<IdentityModel> call, Response<IdentityModel> response) {
                // The same pattern as elsewhere: a toast is shown, and the null body that follows
                // stops further work.
                if(!response.isSuccessful()){
                    Toast.makeText(WebLoginPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                identityModel = response.body();
                if(identityModel !=null){
                    if(identityModel.getCode()==200){
                        // The identity and chat token are kept in fields because the navigation
                        // below and the connect call both read them.
                        identityString = identityModel.getPersonalData().getUser().getIdentity();
                        rongTokenString = identityModel.getPersonalData().getUser().getRongyunToken();
                        sharedPreferences.edit().putString("username",identityModel.getPersonalData().getUser().getUsername()).apply();
                        sharedPreferences.edit().putString("identify",identityString).apply();
                        sharedPreferences.edit().putString("rong_token",rongTokenString).apply();
                        // The connect call is started but not awaited. Navigation below runs
                        // whatever the outcome, and the callbacks only log.
                        RongIM.connect(rongTokenString, new RongIMClient.ConnectCallback() {
                            @Override
                            public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
                                Log.e("login code",databaseOpenStatus.name());
                            }

                            @Override
                            public void onSuccess(String userId) {
                                Log.e("login 登录状态",userId);
                            }

                            @Override
                            public void onError(RongIMClient.ConnectionErrorCode connectionErrorCode) {
                                Log.e("errorCode",connectionErrorCode.name());
                                if(connectionErrorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT)){

                                }else{
                                    Log.e("errorCode",connectionErrorCode.name());
                                }
                            }
                        });
                        Intent intent = new Intent(WebLoginPage.this , IndexPage.class);
                        // Identity "0" maps to common_person, "0,1" to company and "0,2" to
                        // base_government; any other value maps to government.
                        if(identityString.equals("0")){
                            intent.putExtra("who_click","common_person");
                        }else if(identityString.equals("0,1")){
                            intent.putExtra("who_click","company");
                        }else if(identityString.equals("0,2")){
                            intent.putExtra("who_click","base_government");
                        }else{
                            intent.putExtra("who_click","government");
                        }
                        startActivity(intent);
                        // Goes through the overridden finish, so the exit animation plays.
                        WebLoginPage.this.finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<IdentityModel> call, Throwable t) {
                Toast.makeText(WebLoginPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back moves through the web history only while the WebView has focus and has a previous
        // page; otherwise the activity closes.
        if (webView.isFocused() && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @JavascriptInterface
    public void webloginclose(){
        // Lets the page close the login screen. The overridden finish adds the exit animation.
        finish();
    }
    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the exit slide covers every way this activity closes.
        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out);
    }
}
