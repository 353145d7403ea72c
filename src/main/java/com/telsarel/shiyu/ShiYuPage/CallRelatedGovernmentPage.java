/*
 * Hosts a web page built from the stored token and lets the page's script hand back contact
 * details. The page runs with JavaScript and DOM storage enabled, and this activity is exposed to
 * it as androidObject. When the script calls getRelatedGovernment, the four values become result
 * extras and the activity closes with RESULT_OK.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;

public class CallRelatedGovernmentPage extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.call_new_person_page);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = sharedPreferences.getString("token", "");
        webView = findViewById(R.id.call_new_person_webview);


        webView.getSettings().setJavaScriptEnabled(true);//如果需要js交互
        webView.getSettings().setDomStorageEnabled(true);//如果需要js交互
        webView.addJavascriptInterface(this, "androidObject");  //关键代码，添加js进行交互；
        webView.getSettings().setSupportMultipleWindows(true);
        // Every link the page follows is loaded in this same WebView instead of being passed to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The token is appended as a path segment, e.g. token abc gives WEB_BASE_URL +
        // "GroupChat/abc"; with no stored token the path ends at "GroupChat/".
        webView.loadUrl(AppConstantContract.WEB_BASE_URL + "GroupChat/" + token);

    }

    @JavascriptInterface
    public void getRelatedGovernment(String contactPhoneNumber, String relatedDepartment, String companyContactPhone,String companyName) {
        // The launching Intent is reused as the result, so any extras the caller sent come back
        // along with the four new ones.
        Intent newPersonCallIntent = getIntent();
        newPersonCallIntent.putExtra("contact_phone_number", contactPhoneNumber);
        newPersonCallIntent.putExtra("related_department", relatedDepartment);
        newPersonCallIntent.putExtra("company_contact_phone", companyContactPhone);
        newPersonCallIntent.putExtra("company_name",companyName);
        setResult(RESULT_OK, newPersonCallIntent);
        finish();

    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
