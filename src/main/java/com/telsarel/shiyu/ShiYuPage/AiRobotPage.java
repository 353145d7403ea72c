/*
 * A chat screen for a question-answer robot, built on one message list that both a RecyclerView
 * adapter and two request paths share. When the user types a question and taps send, the question
 * is appended as a type 0 message and sent through appInterfaceService.aiRobotQA. When a local
 * broadcast carries a recommended question, only the robot's answer is appended. In both paths a
 * reply is added as a type 1 message only when its code is 200, and the list then scrolls to it.
 * The receiver registered in onCreate is unregistered in onDestroy, and onStop tells the adapter
 * to stop speaking.
 */
package com.telsarel.shiyu.ShiYuPage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.AiRobotAdapter;
import com.telsarel.shiyu.ShiYuModel.AiRobotMessageModel;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AiRobotPage extends AppCompatActivity {
    private RecyclerView aiRobotRecyclerView;
    private AiRobotAdapter aiRobotAdapter;
    /**
     * The whole conversation in display order. It only grows here, and the adapter is handed the
     * full list again after each append.
     */
    private List<AiRobotMessageModel> contentList;
    /**
     * Holds the latest reply. It is reset before each request and then overwritten by whichever
     * response body arrives, so with overlapping requests it reflects only the last callback.
     */
    private AiRobotMessageModel aiRobotAnswerMessageModel;

    private EditText inputEdit;
    private TextView sendText;
    private BroadcastReceiver selectRecommendQuestionReceiver;
    private ImageView chatBackImg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops translucency so the status bar colour set on the next line takes effect as a solid
        // white bar.
        Window window=this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.rgb(255,255,255));
        setContentView(R.layout.ai_robot_page);
        chatBackImg=findViewById(R.id.conversation_back_arrow_img);
        chatBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // This path sends the broadcast's question straight to the service without adding a
        // question bubble, so the list gains only the answer.
        selectRecommendQuestionReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String select_recommend_question=intent.getStringExtra("select_recommend_question");
                aiRobotAnswerMessageModel=new AiRobotMessageModel();
                // enqueue runs the request asynchronously; Retrofit on Android delivers the
                // callbacks on the main thread, so touching views and the list here is allowed.
                AppConstantContract.appInterfaceService.aiRobotQA(select_recommend_question).enqueue(new Callback<AiRobotMessageModel>() {
                    @Override
                    public void onResponse(Call<AiRobotMessageModel> call, Response<AiRobotMessageModel> response) {
                        // There is no return after the toast; for an unsuccessful response
                        // Retrofit's body() is null, so the null check below keeps such replies
                        // out of the list.
                        if (!response.isSuccessful()){
                            Toast.makeText(AiRobotPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        }
                        aiRobotAnswerMessageModel=response.body();
                        // The reply must be non-null with code 200. It is tagged type 1 so the
                        // adapter renders it as a robot message. The scroll target is the last
                        // index, for example position 4 when the list holds 5 messages.
                        if (aiRobotAnswerMessageModel!=null&&aiRobotAnswerMessageModel.getCode()==200){
                            aiRobotAnswerMessageModel.setMessageType(1);
                            contentList.add(aiRobotAnswerMessageModel);
                            aiRobotAdapter.setContentList(contentList);
                            aiRobotRecyclerView.scrollToPosition(contentList.size()-1);
                        }
                    }

                    @Override
                    public void onFailure(Call<AiRobotMessageModel> call, Throwable t) {

                    }
                });
            }
        };
        // The action is the package name followed by "select_recommend_question"; a sender must
        // build the same string or this receiver never fires.
        LocalBroadcastManager.getInstance(this).registerReceiver(selectRecommendQuestionReceiver,
                new IntentFilter(getPackageName()+"select_recommend_question"));
        contentList=new ArrayList<>();
        aiRobotRecyclerView=findViewById(R.id.ai_robot_recycler_view);
        inputEdit=findViewById(R.id.ai_robot_input_question_edit);
        sendText=findViewById(R.id.ai_robot_send_text);
        aiRobotRecyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        aiRobotAdapter=new AiRobotAdapter(this);
        aiRobotRecyclerView.setAdapter(aiRobotAdapter);
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming means input made only of spaces counts as empty and is rejected.
                String inputQuestion=inputEdit.getText().toString().trim();
                if (inputQuestion.equals("")){
                    Toast.makeText(AiRobotPage.this,"问题不能为空！",Toast.LENGTH_SHORT).show();
                }else{
                    AiRobotMessageModel askQuestionMessageModel=new AiRobotMessageModel();
                    askQuestionMessageModel.setAskQuestion(inputQuestion);
                    // Type 0 marks the user's own question, as opposed to type 1 for answers.
                    askQuestionMessageModel.setMessageType(0);
                    contentList.add(askQuestionMessageModel);
                    aiRobotAdapter.setContentList(contentList);
                    // The input is cleared right after the question is queued, before any reply
                    // arrives.
                    inputEdit.setText("");
                    aiRobotAnswerMessageModel=new AiRobotMessageModel();
                    AppConstantContract.appInterfaceService.aiRobotQA(inputQuestion).enqueue(new Callback<AiRobotMessageModel>() {
                        @Override
                        public void onResponse(Call<AiRobotMessageModel> call, Response<AiRobotMessageModel> response) {
                            if (!response.isSuccessful()){
                                Toast.makeText(AiRobotPage.this,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                            }
                            aiRobotAnswerMessageModel=response.body();
                            if (aiRobotAnswerMessageModel!=null&&aiRobotAnswerMessageModel.getCode()==200){
                                aiRobotAnswerMessageModel.setMessageType(1);
                                contentList.add(aiRobotAnswerMessageModel);
                                aiRobotAdapter.setContentList(contentList);
                                aiRobotRecyclerView.scrollToPosition(contentList.size()-1);
                            }
                        }

                        @Override
                        public void onFailure(Call<AiRobotMessageModel> call, Throwable t) {
                        }
                    });
                }
            }
        });

    }

    @Override
    protected void onStop() {
        // Stops any ongoing speech in the adapter whenever the screen leaves view, before the
        // superclass handles the stop.
        aiRobotAdapter.setStopSpeaking();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the same receiver instance has to be passed for
        // the unregister to match.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectRecommendQuestionReceiver);
        super.onDestroy();
    }
}
