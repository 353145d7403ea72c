/*
 * Test screen that speaks typed text with the iFlytek speech synthesizer. onCreate creates the
 * synthesizer once and sets its voice, speed, pitch, volume, stream type and audio-focus
 * parameters, so every click reuses that configuration. The click handler rejects empty trimmed
 * text, starts speaking with a listener whose callbacks do nothing, and shows any non-zero return
 * code in a toast. onDestroy stops speech that is still playing.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.telsarel.shiyu.R;

public class TtsTestPage extends AppCompatActivity {

    /**
     * Source of the text to speak; it is trimmed before use.
     */
    private EditText inputText;
    /**
     * A TextView that acts as the speak button through its click listener.
     */
    private TextView sayItText;
    /**
     * Created in onCreate and shared by the click handler and onDestroy, which both assume it was
     * set.
     */
    private SpeechSynthesizer mTts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tts_test_page);

        inputText = findViewById(R.id.input_test_text);
        sayItText = findViewById(R.id.say_it_text);

        // 创建语音合成对象
        mTts = SpeechSynthesizer.createSynthesizer(this, null);

        // 设置参数
        //设置发音人
        mTts.setParameter("voice_name", "aisjinger");

        //设置合成语速
        mTts.setParameter("speed", "55");

        //设置合成音调
        mTts.setParameter("pitch", "50");

        //设置合成音量
        mTts.setParameter("volume", "90");

        //设置播放器音频流类型
        mTts.setParameter("stream_type", "2");

        // 设置播放合成音频打断音乐播放
        mTts.setParameter("request_audio_focus", "true");

        // Each click starts a new synthesis with the current trimmed input and the parameters set
        // above.
        sayItText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String inputTestString = inputText.getText().toString().trim();
                // Text made only of whitespace trims to empty and is rejected with a toast instead
                // of being spoken.
                if (inputTestString.equals("")) {
                    Toast.makeText(TtsTestPage.this,
                            "测试文字不能为空！",
                            Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // 开始合成
                    int code = mTts.startSpeaking(inputTestString, new SynthesizerListener() {

                        //会话合成完成回调接口
                        public void onCompleted(SpeechError error) {
                        }

                        //缓冲进度回调
                        //percent为缓冲进度0~100，beginPos为缓冲音频在文本中开始位置，endPos表示缓冲音频在文本中结束位置，info为附加信息。
                        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
                        }

                        //开始播放
                        public void onSpeakBegin() {
                        }

                        //暂停播放
                        public void onSpeakPaused() {
                        }

                        //播放进度回调
                        //percent为播放进度0~100,beginPos为播放音频在文本中开始位置，endPos表示播放音频在文本中结束位置.
                        public void onSpeakProgress(int percent, int beginPos, int endPos) {
                        }

                        //恢复播放回调接口
                        public void onSpeakResumed() {
                        }

                        //会话事件回调接口
                        public void onEvent(int eventType, int arg1, int arg2, Bundle eventBundle) {
                        }
                    });

                    String pathString = Environment.getExternalStorageDirectory() + "/tts.pcm";
                    // The code is the value startSpeaking returns at once. Only a non-zero value
                    // is reported, because every listener callback is empty and reports neither
                    // progress nor errors.
                    if (code != 0) {
                        Toast.makeText(TtsTestPage.this,
                                "语音合成失败,错误码: " + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案",
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback so speech does not continue after the screen is destroyed.
        mTts.stopSpeaking();
    }
}
