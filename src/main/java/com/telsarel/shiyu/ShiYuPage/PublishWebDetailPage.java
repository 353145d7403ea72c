/*
 * Shows the single web page passed in the "publish_detail_web_url" extra, in a full-screen
 * activity with a transparent status bar. Every link tapped inside that page loads in the same
 * view.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.telsarel.shiyu.R;

public class PublishWebDetailPage extends AppCompatActivity {
    private WebView publishWebView;
    private String webAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.bottom_in, R.anim.bottom_silent);
        //去掉APP标题
        Window window=getWindow();
        // requestFeature must run before setContentView, or the framework throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        //取消半透明状态栏，布局延伸到状态栏并使用浅色状态栏样式
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //给状态栏设置成透明色
        window.setStatusBarColor(Color.TRANSPARENT);

        setContentView(R.layout.publish_detail_page);

        publishWebView = findViewById(R.id.publish_webview);

        Intent intent = getIntent();
        // This is null when the launching intent carries no such extra.
        webAddress = intent.getStringExtra("publish_detail_web_url");

        publishWebView.getSettings().setJavaScriptEnabled(true);
        publishWebView.getSettings().setDomStorageEnabled(true);
        publishWebView.addJavascriptInterface(this, "androidObject");
        publishWebView.getSettings().setSupportMultipleWindows(true);
        publishWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // There is no origin check here, unlike PublishPage: a URL on any host is reloaded
                // in this WebView.
                view.loadUrl(url);
                return true;
            }
        });
        publishWebView.loadUrl(webAddress);
    }
}
