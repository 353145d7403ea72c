/*
 * Shows a complaint form with four text fields, a live 500-character counter on the description,
 * and a submit button that checks the fields. A watcher on the description keeps the counter
 * current and cuts text back to 500 characters when its trimmed length goes over. Submit trims
 * each field and reports the first empty one, in form order, with a toast.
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

public class ShiyuComplaintPage extends AppCompatActivity {

    private EditText subjectComplaint, districtCounty, problemDescription, complainantsAddress;
    private TextView submitButtonText, toolbarTitle, wordCountCheckText;

    private Toolbar toolbar;
    private ImageView chatBackImg;

    @Override
    protected void onCreate(Bundle savedInstanceStat){
        super.onCreate(savedInstanceStat);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // FLAG_LAYOUT_NO_LIMITS is applied only on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        setContentView(R.layout.shiyu_complaint);

        subjectComplaint = findViewById(R.id.shiyu_complaint_theme);
        districtCounty = findViewById(R.id.shiyu_occurrence_area);
        problemDescription = findViewById(R.id.shiyu_problem_description);
        complainantsAddress = findViewById(R.id.shiyu_complainants_address);
        submitButtonText = findViewById(R.id.shiyu_confirm_submit);

        toolbar = findViewById(R.id.conversation_detail_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        toolbarTitle = toolbar.findViewById(R.id.conversation_chat_title_text);
        wordCountCheckText = findViewById(R.id.shiyu_wordCountCheckText);

        toolbarTitle.setText("投诉");

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        problemDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The trimmed length is counted, so spaces at either end do not count toward the
                // limit.
                int count = charSequence.toString().trim().length();
                // At 500 or fewer the counter reads, for example, "37/500"; Locale.CHINA fixes how
                // the digits are formatted.
                if (count <= 500){
                    wordCountCheckText.setText(String.format(Locale.CHINA, "%d/500", count));
                }else{
                    // A trimmed length over 500 means the raw length is also over 500, so
                    // substring(0, 500) is in range. setText runs this callback again with the
                    // shorter text, which then updates the counter; a 520-character paste with no
                    // edge spaces ends at "500/500". setSelection(500) puts the cursor at the new
                    // end.
                    problemDescription.setText(charSequence.toString().substring(0, 500));
                    problemDescription.setSelection(500);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        submitButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String complaintTheme = subjectComplaint.getText().toString().trim();
                String areaCounty = districtCounty.getText().toString().trim();
                String problemDes = problemDescription.getText().toString().trim();
                String complainAddress = complainantsAddress.getText().toString().trim();
                // Fields are checked in the order theme, county, description, address, and the
                // else-if chain shows a toast only for the first empty one.
                if (complaintTheme.equals("")){
                    Toast.makeText(ShiyuComplaintPage.this, "投诉主题不能为空！", Toast.LENGTH_SHORT).show();
                }else if (areaCounty.equals("")){
                    Toast.makeText(ShiyuComplaintPage.this, "问题所在区县不能为空！", Toast.LENGTH_SHORT).show();
                }else if (problemDes.equals("")){
                    Toast.makeText(ShiyuComplaintPage.this, "问题描述不能为空！", Toast.LENGTH_SHORT).show();
                }else if (complainAddress.equals("")){
                    Toast.makeText(ShiyuComplaintPage.this, "投诉人地址不能为空！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
