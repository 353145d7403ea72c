/*
 * Collects a feedback message of at most 500 characters plus optional gallery images, and posts
 * them to the feedback endpoint. The add button opens the system image picker. onActivityResult
 * resolves the returned Uri to a file path through MediaStore and uploads that file as multipart.
 * When the reply code is 200, the URL in the reply's data field is appended to uploadImageList,
 * which the grid adapter also displays. The submit button sends the trimmed text with those URLs
 * joined by commas, using the token from default shared preferences, and closes the page on code
 * 200. Uploads run asynchronously, so a submit carries only URLs whose upload reply has already
 * arrived.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.UploadFileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppAdviceFeedbackPage extends AppCompatActivity {
    private Toolbar toolbar;
    private ImageView chatBackImg,chatMenuImg;
    private TextView chatTitleText;
    private EditText adviceEditText;
    private TextView adviceWordCountText;
    private ImageView adviceSubmitText;
    private RecyclerView uploadImageRecyclerView;
    /**
     * Server URLs returned by successful uploads, in the order the replies arrived; the adapter
     * and the submit handler both read this one list instance.
     */
    private List<String> uploadImageList;
    private UploadFileAdapter uploadFileAdapter;
    private ImageView addItem;

    /**
     * Last URL returned by the upload endpoint; each new value is also appended to
     * uploadImageList.
     */
    private String uploadFileUrl;
    private static final int REQUEST_GALLERY_CODE = 110;
    /**
     * File for the most recently picked image; set to null whenever a pick is cancelled or its
     * path cannot be resolved.
     */
    private File mCurrentPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decorView = getWindow().getDecorView();
        // Content is laid out behind the status bar, and the light-status-bar flag asks for dark
        // status icons to suit a light background.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Lets the window lay out past the screen bounds so the page can draw under the status
        // bar.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.advice_feedback_page);

        adviceEditText = findViewById(R.id.advice_edit_text);
        adviceWordCountText = findViewById(R.id.advice_word_count_text);
        adviceSubmitText = findViewById(R.id.advice_submit_text);
        uploadImageRecyclerView = findViewById(R.id.upload_file_recycler_view);
        addItem = findViewById(R.id.add_upload_file);


        toolbar = findViewById(R.id.conversation_detail_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText = toolbar.findViewById(R.id.conversation_chat_title_text);
        chatMenuImg = toolbar.findViewById(R.id.conversation_chat_menu_img);

        chatTitleText.setText("意见建议");
        chatMenuImg.setVisibility(View.INVISIBLE);


        adviceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Length is measured after trimming, so leading and trailing spaces are not
                // counted: "  hi " counts as 2 and shows 2/500.
                int wordCount = charSequence.toString().trim().length();
                if (wordCount <= 500) {
                    adviceWordCountText.setText(String.format(Locale.CHINA,"%d/500", wordCount));
                } else {
                    // Past the limit the text is cut to its first 500 characters and the cursor is
                    // moved to the end. setText fires this listener again, and that second pass,
                    // now at 500 or fewer, updates the counter. Example: pasting 520 characters
                    // leaves 500 and shows 500/500.
                    adviceEditText.setText(charSequence.toString().substring(0, 500));
                    adviceEditText.setSelection(500);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The list is created empty and attached before any upload, so the adapter and the upload
        // callback share the same instance.
        uploadImageList = new ArrayList<>();
        // Five thumbnails per row, scrolling vertically.
        uploadImageRecyclerView.setLayoutManager(new GridLayoutManager(this,5,GridLayoutManager.VERTICAL,false));
        uploadFileAdapter = new UploadFileAdapter(this);
        uploadImageRecyclerView.setAdapter(uploadFileAdapter);
        uploadFileAdapter.setUploadFileList(uploadImageList);
        addItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_PICK on the external image collection returns the chosen image's content
                // Uri to onActivityResult.
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_GALLERY_CODE);
            }
        });


        adviceSubmitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String adviceText = adviceEditText.getText().toString().trim();

                // Whitespace-only input trims to empty and is rejected here before any request is
                // made.
                if (adviceText.equals("")) {
                    Toast.makeText(AppAdviceFeedbackPage.this,"意见标题不能为空！",Toast.LENGTH_SHORT).show();
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppAdviceFeedbackPage.this);
                    final String token=sharedPreferences.getString("token","");
                    // The image argument is null when nothing was uploaded, otherwise the URLs
                    // joined by commas, e.g. ["u1", "u2"] becomes "u1,u2".
                    AppConstantContract.appInterfaceService.appFeedback(token,adviceText,uploadImageList.isEmpty() ? null : String.join(",", uploadImageList))
                            .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // A non-2xx reply only shows a toast; Retrofit then leaves body()
                            // null, so the check below does not finish the page.
                            if (!response.isSuccessful()) {
                                Toast.makeText(AppAdviceFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }

                            // Only a JSON code of 200 counts as success; any other code leaves the
                            // page open with the typed text kept.
                            if (response.body() != null && response.body().get("code").getAsInt() == 200) {
                                Toast.makeText(AppAdviceFeedbackPage.this, "意见反馈成功！", Toast.LENGTH_SHORT).show();
                                finish();
                            }


                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Toast.makeText(AppAdviceFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode is not compared, so any RESULT_OK result carrying a data Uri is handled as a
        // gallery pick.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {


            // Asks the content resolver for the DATA column, the file-system path of the picked
            // image.
            String[] filePathColumn = {MediaStore.MediaColumns.DATA};
            Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
            // No cursor or no rows means the path cannot be resolved; the cursor is closed and the
            // pick is dropped.
            if (cursor == null || cursor.getCount() < 1) {
                if (cursor != null) {
                    cursor.close();
                }
                mCurrentPhoto = null;
                return;
            }


            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            // A missing DATA column (index -1) or a null path also drops the pick.
            if (columnIndex < 0 || cursor.getString(columnIndex) == null) {

                mCurrentPhoto = null;
                cursor.close();
                return;
            }
            String picturePath = cursor.getString(columnIndex);
            mCurrentPhoto = new File(picturePath);
            // Only the name of this fixed app-private path is used below, as the file name of the
            // multipart part; the bytes come from mCurrentPhoto.
            String path = getFilesDir().getPath() + "/avatarCropImage.jpg";
            File file = new File(path);


            RequestBody requestBody = RequestBody.create(mCurrentPhoto, MediaType.parse("image/*"));
            // Sent under the form field "file", with the part's file name URL-encoded by
            // Uri.encode.
            MultipartBody.Part multipartBody = MultipartBody.Part.
                    createFormData("file", Uri.encode(file.getName()), requestBody);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppAdviceFeedbackPage.this);
            final String token=sharedPreferences.getString("token","");
            AppConstantContract.appInterfaceService.uploadFile(token,multipartBody).enqueue(
                    new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (!response.isSuccessful()) {
                                Toast.makeText(AppAdviceFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }

                            // On code 200 the reply's data string is taken as the image URL and
                            // appended, and the adapter is given the list again so the grid shows
                            // the new thumbnail.
                            if (response.body() != null && response.body().get("code").getAsInt() == 200) {
                                Toast.makeText(AppAdviceFeedbackPage.this, "上传文件成功！", Toast.LENGTH_SHORT).show();
                                uploadFileUrl = response.body().get("data").getAsString();
                                uploadImageList.add(uploadFileUrl);
                                uploadFileAdapter.setUploadFileList(uploadImageList);


                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Toast.makeText(AppAdviceFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            // The cursor is needed only for the path, so it is closed once the request has been
            // enqueued.
            cursor.close();
        } else {
            mCurrentPhoto = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
