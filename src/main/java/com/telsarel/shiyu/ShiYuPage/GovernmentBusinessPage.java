/*
 * Shows a menu of seven government-service entries. Each tap opens GovernmentItemPage with a
 * "which_click" key that selects the web page to load there, so every key sent here must match a
 * case in that page's switch. Back skips the normal stack and restarts HomePage as the root of a
 * fresh task.
 */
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

public class GovernmentBusinessPage extends AppCompatActivity{

    private TextView queryBusiness;
    private TextView searchBusiness;
    private TextView businessCatalog;
    private TextView departmentService;
    private TextView dealBusiness;
    private TextView myAppointment;
    private TextView myQuery;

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
        setContentView(R.layout.examination_approval);

        // The view ids and the keys sent do not line up one-to-one by name; the key in each
        // listener decides which page opens.
        queryBusiness = findViewById(R.id.i_want_to_see);
        searchBusiness = findViewById(R.id.my_to_do_search);
        businessCatalog = findViewById(R.id.something_powder);
        departmentService = findViewById(R.id.department_service);
        dealBusiness = findViewById(R.id.my_office);
        myAppointment = findViewById(R.id.my_appointment);
        myQuery = findViewById(R.id.my_consultation);

        // Sends "i_want_to_see", which the item page maps to its notice page.
        queryBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GovernmentBusinessPage.this, GovernmentItemPage.class);
                intent.putExtra("which_click", "i_want_to_see");
                startActivity(intent);
            }
        });

        searchBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GovernmentBusinessPage.this, GovernmentItemPage.class);
                intent.putExtra("which_click", "search_business");
                startActivity(intent);
            }
        });

        businessCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GovernmentBusinessPage.this, GovernmentItemPage.class);
                intent.putExtra("which_click", "business_catalog");
                startActivity(intent);
            }
        });

        departmentService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GovernmentBusinessPage.this, GovernmentItemPage.class);
                intent.putExtra("which_click", "department_service");
                startActivity(intent);
            }
        });

        dealBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GovernmentBusinessPage.this, GovernmentItemPage.class);
                // The my_office view sends the key "my_query", which the item page maps to the
                // personal task page with the user's openId.
                intent.putExtra("which_click", "my_query");
                startActivity(intent);
            }
        });


        myAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends "my_appointment", one of the three keys that add the username as openId.
                Intent intent = new Intent(GovernmentBusinessPage.this, GovernmentItemPage.class);
                intent.putExtra("which_click", "my_appointment");
                startActivity(intent);
            }
        });

        myQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GovernmentBusinessPage.this, GovernmentItemPage.class);
                // The my_consultation view sends the same key, which also adds the username as
                // openId.
                intent.putExtra("which_click", "my_consultation");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent(this, HomePage.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so HomePage becomes its only
        // activity and back from there leaves the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
