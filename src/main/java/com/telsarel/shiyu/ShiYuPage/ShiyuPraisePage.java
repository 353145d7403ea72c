/*
 * Collects a praise report through three text inputs on a screen that draws under a status bar
 * with dark icons. onCreate sets the window flags, inflates the layout, binds the toolbar children
 * and the input views, and then attaches three listeners. The back arrow closes the screen. A
 * watcher on the details field keeps the counter current and caps that field at 500 characters.
 * The submit button checks the fields for emptiness in a fixed order. Every listener reads the
 * view fields, so all views must be bound before any listener is attached.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telsarel.shiyu.R;

import java.util.Locale;

// 表扬界面
public class ShiyuPraisePage extends AppCompatActivity {

    // UI控件变量

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView chatBackImg;                                 //聊天界面返回键
    private EditText praiseThemeText,
            regionText,
            praiseDetailsText;                                  //表扬主题、区域、详情输入框
    private TextView confirmSubmitButton,                         //确认提交按钮
            wordCountCheckText;                              //字数统计

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 取消半透明状态栏
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 布局延伸到状态栏下方，状态栏使用深色图标
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // 由窗口绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 布局不受屏幕边界限制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The version check gates only this flag; the flags set above are applied on every
            // version.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // 设置显示的布局页面
        setContentView(R.layout.shiyu_praise_page);

        // 默认toolbar控件
        toolbar = findViewById(R.id.conversation_detail_toolbar);
        // The back arrow and title are searched for only inside the toolbar's subtree, not the
        // whole layout.
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        toolbarTitle = toolbar.findViewById(R.id.conversation_chat_title_text);

        // 其它控件
        praiseThemeText = findViewById(R.id.shiyu_suggested_topics);
        // Region and details are looked up by ids shared with the proposal layout; only the layout
        // inflated above decides which views they resolve to.
        regionText = findViewById(R.id.shiyu_occurrence_area);
        praiseDetailsText = findViewById(R.id.shiyu_problem_description);
        confirmSubmitButton = findViewById(R.id.shiyu_confirm_submit);
        wordCountCheckText = findViewById(R.id.shiyu_wordCountCheckText);

        // 标题名称
        toolbarTitle.setText("表扬");

        // 点击左上角返回键，直接结束当前界面
        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 表扬详情框字数统计
        praiseDetailsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count uses trimmed text, so leading and trailing spaces are not counted; 12
                // letters plus 3 trailing spaces shows "12/500".
                int countNumber = s.toString().trim().length();
                if (countNumber <= 500) {
                    // 当前文字长度不超过500，正常显示所输入的文字
                    wordCountCheckText.setText(String.format(Locale.CHINA, "%d/500", countNumber));
                } else {

                    // 当前文字长度超过500，则截取
                    praiseDetailsText.setText(s.toString().substring(0, 500));
                    // setText re-enters this watcher with at most 500 characters, which refreshes
                    // the counter. Replacing the text moves the cursor, so it is put back at the
                    // end. The cut is made on the untrimmed text, so pasting 520 characters keeps
                    // the first 500 exactly as typed. Index 500 is always valid here because the
                    // raw text is at least as long as its trimmed form, which is over 500.
                    praiseDetailsText.setSelection(500);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 提交按钮的点击事件
        confirmSubmitButton.setOnClickListener(new View.OnClickListener() {
            // Fields are read fresh on each click and trimmed, so input made only of spaces counts
            // as empty.
            @Override
            public void onClick(View v) {

                // 获取输入文字框中的输入内容
                String praiseThemeString = praiseThemeText.getText().toString().trim();
                String regionString = regionText.getText().toString().trim();
                String praiseDetailsString = praiseDetailsText.getText().toString().trim();

                // 判断输入内容是否为空
                if (praiseThemeString.equals("")) {
                    // Checks run in the order theme, region, details, and a click shows a toast
                    // only for the first empty field; when all three are filled, nothing in this
                    // handler runs.
                    Toast.makeText(ShiyuPraisePage.this,
                            "表扬主题不能为空！",
                            Toast.LENGTH_SHORT)
                            .show();
                } else if(regionString.equals("")) {
                    Toast.makeText(ShiyuPraisePage.this,
                            "表扬所在区县不能为空！",
                            Toast.LENGTH_SHORT)
                            .show();
                } else if (praiseDetailsString.equals("")) {
                    Toast.makeText(ShiyuPraisePage.this,
                            "表扬详细内容不能为空！",
                            Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });


    }
}
