// The app's own link card page, missing from the first commit: UrlCustomMessageProvider opens it
// when a UrlCustomMessage is tapped.
package com.telsarel.shiyu.ShiYuPage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telsarel.shiyu.R;

/**
 * Shows web_title in the shared toolbar and loads web_url in a WebView.
 */
public class CustomMessageWebViewPage extends AppCompatActivity {

    private Toolbar toolbar;
    private ImageView chatBackImg, chatMenuImg;
    private TextView chatTitleText;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // requestFeature must be called before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Lets the layout extend under the status bar and switches its icons to dark; combined
        // with the transparent colour below, the page background shows through.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.custom_message_web_view_page);

        Intent intent = getIntent();
        // Both extras are null if the caller did not set them; null is passed straight to setText
        // and loadUrl.
        String webUrl = intent.getStringExtra("web_url");
        String webTitle = intent.getStringExtra("web_title");

        toolbar = findViewById(R.id.conversation_detail_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText = toolbar.findViewById(R.id.conversation_chat_title_text);
        chatMenuImg = toolbar.findViewById(R.id.conversation_chat_menu_img);
        chatTitleText.setText(webTitle);
        // INVISIBLE rather than GONE keeps the menu icon's space in the shared toolbar layout
        // while hiding it on this page.
        chatMenuImg.setVisibility(View.INVISIBLE);

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomMessageWebViewPage.this.finish();
            }
        });

        webView = findViewById(R.id.custom_message_web_view);
        // JavaScript and DOM storage are both off by default in a WebView; pages that depend on
        // them would not work without these settings.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps each link inside this WebView
                // instead of passing it to an external browser.
                view.loadUrl(url);
                return true;
            }
        });
        // Loads the first page only after the client is set, so links on it are already handled by
        // the client above.
        webView.loadUrl(webUrl);
    }
}
