/*
 * Collects a suggestion (topic, area, details) on the same full-bleed layout pattern as the praise
 * screen. onCreate applies the window flags, inflates the layout, and binds the toolbar's back
 * arrow and title plus the three inputs, the submit view and the counter. Three listeners then
 * share these fields. The back arrow finishes the activity. The details watcher updates an "n/500"
 * counter and trims overlong text back to 500 characters. The submit handler reports the first
 * empty field.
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

public class ShiyuProposalPage extends AppCompatActivity {

    // UI 控件变量
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView chatBackImg;                                 //聊天界面返回键
    private EditText suggestedTopicsText,
            occurrenceAreaText,
            detailsText;                                  //建议主题、区域、详情输入框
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
            // Only this flag sits behind the version check; the earlier flags are set
            // unconditionally.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // 设置显示的布局页面
        setContentView(R.layout.shiyu_proposal_page);

        // 默认toolbar控件
        toolbar = findViewById(R.id.conversation_detail_toolbar);
        // Both lookups search only within the toolbar, so they depend on the toolbar id above
        // resolving first.
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        toolbarTitle = toolbar.findViewById(R.id.conversation_chat_title_text);

        // 其它控件
        suggestedTopicsText = findViewById(R.id.shiyu_suggested_topics);
        occurrenceAreaText = findViewById(R.id.shiyu_occurrence_area);
        detailsText = findViewById(R.id.shiyu_problem_description);
        confirmSubmitButton = findViewById(R.id.shiyu_confirm_submit);
        // The submit control and counter are plain TextViews, so click handling comes only from
        // the listener set below.
        wordCountCheckText = findViewById(R.id.shiyu_wordCountCheckText);

        // 标题名称
        toolbarTitle.setText("建议");

        // 点击左上角返回键，直接结束当前界面
        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 建议详情框字数统计
        detailsText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming before counting means surrounding whitespace never counts toward the
                // limit; "  abc  " shows "3/500".
                int countNumber = s.toString().trim().length();
                if (countNumber <= 500) {
                    // 当前文字长度不超过500，正常显示所输入的文字
                    wordCountCheckText.setText(String.format(Locale.CHINA, "%d/500", countNumber));
                } else {

                    // 当前文字长度超过500，则截取
                    detailsText.setText(s.toString().substring(0, 500));
                    // Setting the text fires this watcher again with a 500-character string, which
                    // updates the counter on that second pass; the cursor is then placed at the
                    // end. Pasting 600 characters keeps the first 500 raw characters, spaces
                    // included. Position 500 exists because the untrimmed text is longer than its
                    // trimmed length, which exceeded 500.
                    detailsText.setSelection(500);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 提交按钮的点击事件
        confirmSubmitButton.setOnClickListener(new View.OnClickListener() {
            // Each click reads and trims all three inputs, so whitespace-only entries are treated
            // as empty.
            @Override
            public void onClick(View v) {

                // 获取输入文字框中的输入内容
                String suggestedTopicsString = suggestedTopicsText.getText().toString().trim();
                String occurrenceAreaString = occurrenceAreaText.getText().toString().trim();
                String suggestDetailsString = detailsText.getText().toString().trim();

                // 判断输入内容是否为空
                if (suggestedTopicsString.equals("")) {
                    // The else-if chain checks topic, then area, then details, and toasts only the
                    // first empty one; when all three are filled the handler does nothing further.
                    Toast.makeText(ShiyuProposalPage.this,
                            "建议主题不能为空！",
                            Toast.LENGTH_SHORT)
                            .show();
                } else if(occurrenceAreaString.equals("")) {
                    Toast.makeText(ShiyuProposalPage.this,
                            "问题发生区域不能为空！",
                            Toast.LENGTH_SHORT)
                            .show();
                } else if (suggestDetailsString.equals("")) {
                    Toast.makeText(ShiyuProposalPage.this,
                            "建议详情内容不能为空！",
                            Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });




    }
}
