// The app's own public start screen, missing from the first commit: SplashPage opens it and
// GovernmentBusinessPage's Back returns to it.
package com.telsarel.shiyu.ShiYuPage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telsarel.shiyu.R;

/**
 * Start screen before login: logging in, the government services and the AI robot.
 */
public class HomePage extends AppCompatActivity {

    private TextView loginText, governmentBusinessText, aiRobotText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Must be requested before setContentView, otherwise Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Draws the layout under the status bar with dark icons; together with the transparent
        // status bar colour, the screen runs edge to edge.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.home_page);

        // Each button's listener starts its own page on top of HomePage. HomePage is not finished,
        // so Back returns to it.
        loginText = findViewById(R.id.home_login_text);
        governmentBusinessText = findViewById(R.id.home_government_business_text);
        aiRobotText = findViewById(R.id.home_ai_robot_text);

        // 登录
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login happens in WebLoginPage; what follows a successful login is handled there.
                startActivity(new Intent(HomePage.this, WebLoginPage.class));
            }
        });

        // 政务服务
        governmentBusinessText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The government services page opens without a login.
                startActivity(new Intent(HomePage.this, GovernmentBusinessPage.class));
            }
        });

        // 智能机器人
        aiRobotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The AI robot page also opens without a login.
                startActivity(new Intent(HomePage.this, AiRobotPage.class));
            }
        });
    }
}
