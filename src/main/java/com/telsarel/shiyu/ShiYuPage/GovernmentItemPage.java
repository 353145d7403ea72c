/*
 * A WebView host that loads one of seven government-service pages chosen by the "which_click"
 * extra. For the three personal pages it appends the saved username as an openId query value.
 * Settings turn on JavaScript and DOM storage and turn off caching, and the WebViewClient keeps
 * link navigation inside this WebView instead of handing it to a browser.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.R;

public class GovernmentItemPage extends AppCompatActivity{

    private WebView webView;

    /**
     * Must hold one of the keys sent by GovernmentBusinessPage; any other value matches no case
     * and leaves the WebView empty.
     */
    private String whichClick;

    private String phoneNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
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
        setContentView(R.layout.government_item_page);

        webView = findViewById(R.id.government_item_web_view);

        whichClick = getIntent().getStringExtra("which_click");

        // Falls back to an empty string, which gives a bare "openId=" on the personal pages.
        phoneNumber = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Page scripts reach this activity under the name androidObject; only methods marked
        // @JavascriptInterface are exposed on current Android versions.
        webView.addJavascriptInterface(this, "androidObject");
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        webView.getSettings().setLoadWithOverviewMode(true);
        // With LOAD_NO_CACHE every load goes to the network, so pages do not open offline.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 调整图片至适合webview的大小
        webView.getSettings().setUseWideViewPort(true);
        // A fixed mobile user-agent string is sent, so servers that branch on the user agent serve
        // their mobile layout.
        webView.getSettings().setUserAgentString("Android Mozilla/5.0 AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().supportZoom();
        webView.setWebViewClient(new WebViewClient(){

            /**
             * 拦截加载的url，在当前 WebView 中打开
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // rather than opening an external browser.
                view.loadUrl(url);

                return true;
            }

        });

        Log.e("whichClick", whichClick);

        // The first four cases load fixed pages. The last three append the username unencoded, so
        // any reserved characters in it end up in the query as they are.
        switch (whichClick) {
            case "i_want_to_see":
                webView.loadUrl("http://spj.anshan.gov.cn:8080/wechat.dcloud.anshanzwfw/html/newsinfo/zwfw_notice.html");
                break;
            case "search_business":
                webView.loadUrl("http://spj.anshan.gov.cn/wechat.dcloud.anshanzwfw/html/service/ZWFW_ItemsSearch_parent.html");
                break;
            case "business_catalog":
                webView.loadUrl("http://spj.anshan.gov.cn/wechat.dcloud.anshanzwfw/html/service/ZWFW_PersonBusinessItems.html");
                break;
            case "department_service":
                webView.loadUrl("http://spj.anshan.gov.cn/wechat.dcloud.anshanzwfw/html/service/ZWFW_CommonService.html?type=department");
                break;
            case "my_query":
                webView.loadUrl("http://spj.anshan.gov.cn/wechat.dcloud.anshanzwfw/html/interaction/zwfw_mytask.html?openId=" + phoneNumber);
                break;
            case "my_appointment":
                webView.loadUrl("http://spj.anshan.gov.cn/wechat.dcloud.anshanzwfw/html/interaction/zwfw_myappointment.html?openId=" + phoneNumber);
                break;
            case "my_consultation":
                webView.loadUrl("http://spj.anshan.gov.cn/wechat.dcloud.anshanzwfw/html/interaction/zwfw_myconsult.html?openId=" + phoneNumber);
                break;
        }

    }
}
