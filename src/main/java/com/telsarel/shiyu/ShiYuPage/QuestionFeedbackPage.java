/*
 * Runs a feedback form screen: the user fills in six text fields, may attach gallery images and
 * one voice recording, and submits everything to the server. Each attachment is uploaded through
 * uploadFile as soon as it is added, and the URL the server returns is kept in uploadImageList or
 * audioFileUrl. On submit, those URLs are joined with commas and sent with the form through
 * businessFeedback. The record, playback and submit listeners share the flags isRecording,
 * isRecordDone and isPlayback, so playback and the audio URL only become available after a
 * recording has been stopped and its upload has returned code 200.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.piasy.rxandroidaudio.AudioRecorder;
import com.github.piasy.rxandroidaudio.PlayConfig;
import com.github.piasy.rxandroidaudio.RxAudioPlayer;
import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.UploadFileAdapter;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.echodev.resizer.Resizer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All wiring happens in onCreate; attachment results arrive later, asynchronously, through
 * Retrofit callbacks and onActivityResult, and they mutate the shared fields below.
 */
public class QuestionFeedbackPage extends AppCompatActivity {
    /**
     * All six fields are read and trimmed on submit, and each one must be non-empty before the
     * request is sent.
     */
    private EditText complainantsName, complainantsPhone, feedbackPerson, feedbackLocation, feedbackTitle, feedbackContent;

    private Toolbar toolbar;
    private ImageView chatBackImg, chatMenuImg, submitText, recordVoiceImage, playbackImage, addUploadFile;
    private TextView chatTitleText, wordCountCheckText, uploadImageLabel;
    /**
     * mCurrentPhoto is the gallery file that gets uploaded, or null after a cancelled or unusable
     * pick; mAudioFile is the recording target and is reused by playback.
     */
    private File mCurrentPhoto, mAudioFile, resizedImage;
    private RecyclerView uploadImageRecyclerView;
    private UploadFileAdapter uploadFileAdapter;
    /**
     * Holds the server URLs of uploaded images in the order their uploads succeeded; the adapter
     * is given this same list instance.
     */
    private List<String> uploadImageList;
    private static final int REQUEST_GALLERY_CODE = 110;
    /**
     * The four advice strings come from intent extras and may be null; audioFileUrl holds the URL
     * of the latest recording whose upload succeeded.
     */
    private String adviceLocationString, adviceIdentifyString, adviceTitleString, adviceCatalogString, uploadFileUrl, audioFileUrl;
    /**
     * Rebuilt from scratch on every submit tap.
     */
    private String totalUrl;
    /**
     * isRecording flips on every tap of the record button; isRecordDone becomes true only when the
     * audio upload returns code 200.
     */
    private boolean isRecording, isRecordDone;
    private AudioRecorder mAudioRecorder;
    private RxAudioPlayer mRxAudioPlayer;
    /**
     * True means the next tap on the playback button starts playing; false means it stops.
     */
    private boolean isPlayback = true;

    @SuppressLint("WrongThread")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //透明状态栏
        Window window = this.getWindow();
        //清除透明状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //设置状态栏字体为黑色
        View decorView = window.getDecorView();
        // LAYOUT_FULLSCREEN lets the layout extend under the status bar, and LIGHT_STATUS_BAR asks
        // for dark status bar icons so they stay visible on a light background.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(option);
        //设置透明
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // The content view must be set before any of the findViewById calls below, otherwise they
        // would return null.
        setContentView(R.layout.feedback_questions);

        //初始化控件
        complainantsName = findViewById(R.id.complainants_name);
        complainantsPhone = findViewById(R.id.complainants_phone);
        feedbackPerson = findViewById(R.id.unit_of_accused);
        feedbackLocation = findViewById(R.id.unit_of_address);
        feedbackTitle = findViewById(R.id.unit_of_theme);
        feedbackContent = findViewById(R.id.feedback_details);
        uploadImageRecyclerView = findViewById(R.id.upload_file_recycler_view);
        submitText = findViewById(R.id.feedback_submit);
        recordVoiceImage = findViewById(R.id.record_voice_image);
        playbackImage = findViewById(R.id.playback_image);
        addUploadFile = findViewById(R.id.add_upload_file);

        // The back arrow, title and menu views are looked up inside the toolbar rather than the
        // whole window.
        toolbar = findViewById(R.id.conversation_detail_toolbar);
        chatBackImg = toolbar.findViewById(R.id.conversation_back_arrow_img);
        chatTitleText = toolbar.findViewById(R.id.conversation_chat_title_text);
        chatMenuImg = toolbar.findViewById(R.id.conversation_chat_menu_img);
        chatTitleText.setText("意见建议");
        // INVISIBLE hides the menu icon but keeps its space, so the title stays where it is.
        chatMenuImg.setVisibility(View.INVISIBLE);

        uploadImageLabel = findViewById(R.id.upload_image_label);

        // The extras are null if the caller did not supply them.
        adviceLocationString = getIntent().getStringExtra("advice_location_string");
        adviceIdentifyString = getIntent().getStringExtra("advice_identify_string");
        adviceTitleString = getIntent().getStringExtra("advice_title_string");
        adviceCatalogString = getIntent().getStringExtra("advice_catalog_string");

        // The list is created before being handed to the adapter; image uploads later add to this
        // same instance.
        uploadImageList = new ArrayList<>();

        //返回按钮，关闭当前页面，返回上一页
        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //设置对投诉人内容字流进行监听
        wordCountCheckText = findViewById(R.id.wordCountCheckText);
        feedbackContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter uses the trimmed length. For example, pasting 520 non-space
                // characters gives 520, so the text is cut to its first 500; that setText fires
                // this watcher again with 500, which updates the counter to 500/500. The cut only
                // runs when the trimmed length is over 500, so the raw text is long enough for
                // substring(0, 500) and setSelection(500).
                int wordCount = s.toString().trim().length();
                if (wordCount <= 500) {
                    wordCountCheckText.setText(String.format(Locale.CHINA, "%d/500", wordCount));
                } else {
                    feedbackContent.setText(s.toString().substring(0, 500));
                    feedbackContent.setSelection(500);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        addUploadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system picker for external images; the chosen item comes back in
                // onActivityResult.
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, REQUEST_GALLERY_CODE);
            }
        });
        // Attached images are shown five to a row, scrolling vertically.
        uploadImageRecyclerView.setLayoutManager(new GridLayoutManager(this, 5, GridLayoutManager.VERTICAL, false));
        uploadFileAdapter = new UploadFileAdapter(this);
        uploadImageRecyclerView.setAdapter(uploadFileAdapter);
        uploadFileAdapter.setUploadFileList(uploadImageList);

        //录制语音按钮
        recordVoiceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap starts recording and the next tap stops it and uploads it. The
                // nanoTime-based name gives each recording a new file in the external storage
                // root.
                if (!isRecording) {
                    mAudioRecorder = AudioRecorder.getInstance();
                    mAudioFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            File.separator + System.nanoTime() + ".file.mp3");
                    // Records from the microphone as AAC in an MPEG-4 container.
                    mAudioRecorder.prepareRecord(MediaRecorder.AudioSource.MIC,
                            MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, mAudioFile);
                    mAudioRecorder.startRecord();
                    recordVoiceImage.setImageResource(R.drawable.tts_stop_icon);
                    // Clearing this makes playback refuse until the new recording has been
                    // uploaded.
                    isRecordDone = false;
                } else {
                    // The finished file is sent as the multipart part "file", with its URL-encoded
                    // name as the filename.
                    mAudioRecorder.stopRecord();
                    recordVoiceImage.setImageResource(R.drawable.start_recording);
                    RequestBody requestFile =
                            RequestBody.create(mAudioFile, MediaType.parse("audio/*"));
                    MultipartBody.Part body =
                            MultipartBody.Part.createFormData("file", Uri.encode(mAudioFile.getName()), requestFile);
                    // The token comes from the default shared preferences, and is an empty string
                    // if none was stored.
                    String token = PreferenceManager.getDefaultSharedPreferences(QuestionFeedbackPage.this)
                            .getString("token", "");
                    AppConstantContract.appInterfaceService
                            .uploadFile(token, body)
                            .enqueue(new Callback<JsonObject>() {
                                @SuppressLint("WrongThread")
                                @Override
                                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                                    Log.e("response", response.toString());
                                    // A non-2xx response only shows a toast; Retrofit leaves
                                    // body() null in that case, so the block below is skipped.
                                    if (!response.isSuccessful()) {
                                        Toast.makeText(QuestionFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }
                                    if (response.body() != null) {
                                        // Success is decided by the server's own "code" field
                                        // being 200, and "data" then carries the stored file's
                                        // URL.
                                        int code = response.body().get("code").getAsInt();
                                        if (code == 200) {
                                            Toast.makeText(QuestionFeedbackPage.this, "上传语音成功！", Toast.LENGTH_SHORT).show();

                                            // This overwrites any earlier audio URL, so only the
                                            // most recent successful recording is submitted.
                                            audioFileUrl = response.body().get("data").getAsString();
                                            isRecordDone = true;
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                                    Toast.makeText(QuestionFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                // The flag flips after either branch, so a stop tap returns to the idle state even
                // if the upload later fails.
                isRecording = !isRecording;
            }
        });

        //播放刚刚录制好了的语音
        playbackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is allowed only after a recording has been stopped and its upload has
                // succeeded.
                if (isRecordDone) {
                    if (isPlayback) {
                        playbackImage.setImageResource(R.drawable.tts_stop_icon);
                        // Playback runs on the io scheduler, so callbacks such as onComplete
                        // arrive off the main thread; that is why the icon change there is posted
                        // with runOnUiThread.
                        mRxAudioPlayer = RxAudioPlayer.getInstance();
                        mRxAudioPlayer.play(PlayConfig.file(mAudioFile)
                                .looping(false)
                                .build())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Observer<Boolean>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onNext(Boolean isSuccess) {

                                    }

                                    @Override
                                    public void onError(Throwable e) {

                                    }

                                    @Override
                                    public void onComplete() {
                                        mRxAudioPlayer.stopPlay();
                                        // A start tap has already set isPlayback to false through
                                        // the toggle after this block. A natural end flips it back
                                        // to true, so the next tap plays again instead of trying
                                        // to stop.
                                        isPlayback = !isPlayback;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                playbackImage.setImageResource(R.drawable.play_recording);
                                            }
                                        });
                                    }
                                });
                    } else {
                        // Stop branch: the icon is reset and the player stopped, and the toggle
                        // below sets isPlayback back to true.
                        playbackImage.setImageResource(R.drawable.play_recording);
                        mRxAudioPlayer.stopPlay();
                    }
                    isPlayback = !isPlayback;
                } else {
                    Toast.makeText(QuestionFeedbackPage.this, "你尚未录制完成！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //提交按钮
        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is trimmed, so input made only of spaces counts as empty in the
                // checks below.
                String feedPerson = feedbackPerson.getText().toString().trim();
                String feedLocation = feedbackLocation.getText().toString().trim();
                String feedTitle = feedbackTitle.getText().toString().trim();
                String feedContent = feedbackContent.getText().toString().trim();
                String complainantName = complainantsName.getText().toString().trim();
                String complainantNumber = complainantsPhone.getText().toString().trim();

                // The details text is assembled before validation from the intent extras and form
                // fields; a null extra is appended by StringBuilder as the text "null".
                StringBuilder feedContentBuilder = new StringBuilder();
                feedContentBuilder.append("诉求主体").append(adviceIdentifyString)
                        .append("\n诉求项目：").append(adviceTitleString)
                        .append("\n项目分类：").append(adviceCatalogString)
                        .append("\n所在区县").append(adviceLocationString)
                        .append("\n诉求内容：").append(feedContent)
                        .append("\n投诉人：").append(complainantName)
                        .append("\n投诉人电话：").append(complainantNumber);
                String feedDetails = feedContentBuilder.toString();

                //只有以下几项为必填项，其他选填
                if (feedPerson.equals("")) {
                    Toast.makeText(QuestionFeedbackPage.this, "被投诉人不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (feedLocation.equals("")) {
                    Toast.makeText(QuestionFeedbackPage.this, "被投诉人（单位）地址不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (feedTitle.equals("")) {
                    Toast.makeText(QuestionFeedbackPage.this, "问题主题不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (feedContent.equals("")) {
                    Toast.makeText(QuestionFeedbackPage.this, "投诉详情不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (complainantName.equals("")) {
                    Toast.makeText(QuestionFeedbackPage.this, "投诉人不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (complainantNumber.equals("")) {
                    Toast.makeText(QuestionFeedbackPage.this, "投诉人电话不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                String token = PreferenceManager.getDefaultSharedPreferences(QuestionFeedbackPage.this)
                        .getString("token", "");
                // 图片和语音地址以逗号拼接
                totalUrl = null;
                if (!uploadImageList.isEmpty()) {
                    totalUrl = String.join(",", uploadImageList);
                }
                if (audioFileUrl != null && !audioFileUrl.equals("")) {
                    totalUrl = totalUrl == null ? audioFileUrl : totalUrl + "," + audioFileUrl;
                }
                // The request carries the title, the accused party, the assembled details, the
                // location extra and the joined attachment URLs.
                AppConstantContract.appInterfaceService
                        .businessFeedback(token, feedTitle, feedPerson, feedDetails, adviceLocationString, totalUrl)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                                if (!response.isSuccessful()) {
                                    Toast.makeText(QuestionFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                }
                                if (response.body() != null) {
                                    int code = response.body().get("code").getAsInt();
                                    if (code == 200) {
                                        Toast.makeText(QuestionFeedbackPage.this, "意见反馈成功！", Toast.LENGTH_SHORT).show();
                                        // The page closes only when the server reports code 200;
                                        // otherwise it stays open, so the user can tap submit
                                        // again.
                                        finish();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                                Toast.makeText(QuestionFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still running when the page closes is stopped, which releases the recorder.
        if (isRecording) {
            mAudioRecorder.stopRecord();
        }
    }

    /**
     * Any OK result that carries a content URI is treated as a picked image. The picked item's
     * file path is read from the MediaStore DATA column.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);

            // A null cursor or one with no rows goes to the else branch below, which clears the
            // photo and returns without calling super.
            if (cursor != null && cursor.getCount() >= 1) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                // getColumnIndex returns -1 when the provider does not supply the column, and the
                // path is null where the provider gives no file path.
                if (columnIndex >= 0 && cursor.getString(columnIndex) != null) {
                    // mCurrentPhoto is built from the file path that the provider reports for the
                    // picked image.
                    mCurrentPhoto = new File(cursor.getString(columnIndex));

                    try {
                        // The resizer targets a 400-pixel length at JPEG quality 10 and writes
                        // into the app's files directory. On an exception the stack trace is
                        // printed and resizedImage keeps its previous value. The upload below
                        // sends mCurrentPhoto.
                        resizedImage = new Resizer(this)
                                .setTargetLength(400)
                                .setQuality(10)
                                .setOutputFormat("JPEG")
                                .setOutputFilename("resized_image")
                                .setOutputDirPath(getFilesDir().getPath())
                                .setSourceImage(mCurrentPhoto)
                                .getResizedFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    RequestBody requestFile =
                            RequestBody.create(mCurrentPhoto, MediaType.parse("image/*"));
                    MultipartBody.Part body =
                            MultipartBody.Part.createFormData("file", Uri.encode(mCurrentPhoto.getName()), requestFile);
                    String token = PreferenceManager.getDefaultSharedPreferences(QuestionFeedbackPage.this)
                            .getString("token", "");
                    AppConstantContract.appInterfaceService
                            .uploadFile(token, body)
                            .enqueue(new Callback<JsonObject>() {
                                @Override
                                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                                    Log.e("response", response.toString());
                                    if (!response.isSuccessful()) {
                                        Toast.makeText(QuestionFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }
                                    if (response.body() != null) {
                                        int code = response.body().get("code").getAsInt();
                                        Log.e("code", code + "");
                                        if (code == 200) {
                                            Toast.makeText(QuestionFeedbackPage.this, "上传图片成功！", Toast.LENGTH_SHORT).show();

                                            uploadFileUrl = response.body().get("data").getAsString();
                                            // The new URL is appended to the shared list, which is
                                            // then passed to the adapter again so it refreshes.
                                            // After the first success, the placeholder label is
                                            // hidden and the grid is shown.
                                            uploadImageList.add(uploadFileUrl);
                                            uploadFileAdapter.setUploadFileList(uploadImageList);

                                            uploadImageLabel.setVisibility(View.INVISIBLE);
                                            uploadImageRecyclerView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                                    Toast.makeText(QuestionFeedbackPage.this, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                }
                            });

                } else {
                    // When there is no usable path, the photo is cleared and the cursor closed,
                    // and the method returns before reaching super.
                    mCurrentPhoto = null;
                    cursor.close();
                    return;
                }
                // Closing the cursor here is possible because the upload callback never reads from
                // it.
                cursor.close();

            } else {
                mCurrentPhoto = null;
                return;
            }

        } else {
            mCurrentPhoto = null;
        }
        // This is reached only after a started upload or after a result that is not OK or carries
        // no data; the early-return branches skip it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
