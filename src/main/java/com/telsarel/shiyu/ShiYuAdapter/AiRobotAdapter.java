/*
 * Shows a chat between the user and a robot: rows whose message type is 0 are the user's questions
 * in the right-side layout, and all others are answers in the left-side layout. An answer either
 * lists recommended questions through a nested RecommendQuestionAdapter, when its texts are not
 * null, or shows its message text, rewriting one link markup form into plain text. Each row's
 * speak icon drives the single iFlytek SpeechSynthesizer built in the constructor. One isPlaying
 * flag shared by all rows decides whether a tap starts or stops speech. setContentList replaces
 * the data, and setStopSpeaking stops speech from outside.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.AiRobotMessageModel;

import java.util.ArrayList;
import java.util.List;

public class AiRobotAdapter extends RecyclerView.Adapter<AiRobotAdapter.ItemView> {

    private Context context;
    private List<AiRobotMessageModel> contentList;
    /**
     * Text of the most recently bound answer message; each bind of a message row overwrites it.
     */
    private String contentString;
    private String questionText;
    /**
     * One play state for the whole adapter, not per row: true from a tap that starts speech until
     * onCompleted or the next tap.
     */
    private boolean isPlaying;
    private String answerText;
    private String totalString;
    /**
     * Holds only the nested adapter of the last bound recommend row; each such bind creates a new
     * one.
     */
    private RecommendQuestionAdapter recommendQuestionAdapter;
    private InitListener initListener;
    private SpeechSynthesizer mTts;
    public AiRobotAdapter(Context context){
        this.context = context;
        contentList = new ArrayList<>();
        initListener = new InitListener() {
            @Override
            public void onInit(int i) {
                Log.e("initListener",""+i);
            }
        };
        // Created once here with initListener, which only logs the init code; every speak tap on
        // every row reuses this one engine.
        mTts = SpeechSynthesizer.createSynthesizer(context,initListener);
    }
    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Layouts follow getItemViewType: 0 gives the right-side question row, 1 the left-side
        // answer row.
        if (viewType == 0){
            return new ItemView(LayoutInflater.from(context).inflate(R.layout.ai_robot_right_item, parent, false));
        }else if(viewType == 1)
            return new ItemView(LayoutInflater.from(context).inflate(R.layout.ai_robot_left_item, parent, false));
        return null;
    }

    @SuppressLint("NotifyDataSetChanged")
    @SuppressWarnings("all")
    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
        // The row is read through getAdapterPosition() each time, including inside click handlers,
        // so taps use the row's current index.
        if (contentList.get(holder.getAdapterPosition()).getMessageType() == 0){
            holder.itemContentText.setText(contentList.get(holder.getAdapterPosition()).getAskQuestion());
            holder.itemSpeak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //此处设置发音人
                    mTts.setParameter("voice_name", "x2_yifei");
                    // These parameters are set on every tap before starting: speed 50, pitch 50,
                    // volume 90, cloud engine, and audio focus requested; the answer branches
                    // repeat the same set.
                    mTts.setParameter("speed", "50");
                    mTts.setParameter("pitch", "50");
                    mTts.setParameter("volume", "90");
                    mTts.setParameter("stream_type", "2");
                    mTts.setParameter("request_audio_focus", "true");
                    mTts.setParameter("engine_type", "cloud");
                    // Because isPlaying is shared, a tap on any row while speech plays takes this
                    // stop branch, whichever row is speaking.
                    if(isPlaying){
                        //取消
                        holder.itemSpeak.setImageResource(R.drawable.tts_play_icon);
                        mTts.stopSpeaking();
                    }else {
                        //开始
                        holder.itemSpeak.setImageResource(R.drawable.tts_stop_icon);
                        // Example: the first tap with isPlaying false shows the stop icon and
                        // starts speaking the question, and the flip after this block sets
                        // isPlaying true; a second tap stops speech and the flip sets it back to
                        // false.
                        mTts.startSpeaking(contentList.get(holder.getAdapterPosition()).getAskQuestion(), new SynthesizerListener() {
                            @Override
                            public void onSpeakBegin() {
                                Log.e("start speaking","true");
                            }

                            @Override
                            public void onSpeakPaused() {

                            }

                            @Override
                            public void onSpeakResumed() {

                            }

                            @Override
                            public void onSpeakProgress(int i, int i1, int i2) {

                            }

                            @Override
                            public void onBufferProgress(int i, int i1, int i2, String s) {

                            }

                            @Override
                            public void onCompleted(SpeechError speechError) {
                                // On completion the icon and flag reset, so the next tap starts
                                // speech again; the icon change applies to the holder captured at
                                // bind time.
                                holder.itemSpeak.setImageResource(R.drawable.tts_play_icon);
                                isPlaying = false;
                            }

                            @Override
                            public void onEvent(int i, int i1, int i2, Bundle bundle) {
                                // Logs each synthesizer event; the number in the tag tells which
                                // of the three listeners fired.
                                Log.e("error code 111",i+""+" "+i1+" "+i2);
                            }
                        });
                    }
                    // The flip runs after either branch, so it must stay outside the if/else for
                    // start and stop to alternate.
                    isPlaying = !isPlaying;
                }
            });
        }else {
            //题目集合不为空
            if(contentList.get(holder.getAdapterPosition()).getData().getContent().getTexts() != null) {
                holder.itemContentText.setText(contentList.get(holder.getAdapterPosition()).getData().getContent().getTitle());
                // A fresh nested adapter and a vertical layout manager are set on each bind, so a
                // recycled holder never keeps the previous row's questions.
                recommendQuestionAdapter = new RecommendQuestionAdapter(context);
                holder.recommendQuestion.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,false));
                holder.recommendQuestion.setAdapter( recommendQuestionAdapter);
                recommendQuestionAdapter.setTextList(contentList.get(holder.getAdapterPosition()).getData().getContent().getTexts());
                // Both branches set list and icon visibility because holders are recycled; an
                // answer holder reused from a recommend row would otherwise keep its list showing
                // and its icon hidden.
                holder.recommendQuestion.setVisibility(View.VISIBLE);
                holder.itemSpeak.setVisibility(View.INVISIBLE);
            }else {
                // Saved here so the link rewrite below can test and split it.
                contentString = contentList.get(holder.getAdapterPosition()).getData().getContent().getMsg();
                holder.itemSpeak.setVisibility(View.VISIBLE);
                holder.recommendQuestion.setVisibility(View.GONE);
                // Expects "&lt" before "href=" and "&gt;" after the link. Without all three, the
                // text is shown as it came. Example: "Ask &lt;a href='u'&gt;here" becomes "Ask  u
                // here". Anything after a second "&lt" is dropped.
                if(contentString.contains("&lt") && contentString.contains("href=") && contentString.contains("&gt;")){
                    String[] split = contentString.split("&lt");
                    // content1 is everything before the first "&lt"; split1[1] is what follows the
                    // first "href=" in the next piece.
                    String content1 = split[0];
                    String[] split1 = split[1].split("href=");
                    // The -1 limit keeps a trailing empty piece, so text ending in "&gt;" still
                    // has split2[1]; for "'u'&gt;" it yields ["'u'", ""], while the default limit
                    // would give only ["'u'"].
                    String[] split2 = split1[1].split("&gt;", -1);
                    String content2 = split2[0];
                    // Strips single quotes around the link, turning 'u' into u.
                    String reBuildContent = content2.replace("\'","");
                    String content3 = split2[1];
                    holder.itemContentText.setText(content1 + " " + reBuildContent + " " + content3);
                    holder.itemSpeak.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //此处设置发音人
                            mTts.setParameter("voice_name", "x2_yifei");
                            mTts.setParameter("speed", "50");
                            mTts.setParameter("pitch", "50");
                            mTts.setParameter("volume", "90");
                            mTts.setParameter("stream_type", "2");
                            mTts.setParameter("request_audio_focus", "true");
                            mTts.setParameter("engine_type", "cloud");
                            if(isPlaying){
                                //取消
                                holder.itemSpeak.setImageResource(R.drawable.tts_play_icon);
                                mTts.stopSpeaking();
                            }else {
                                //开始
                                holder.itemSpeak.setImageResource(R.drawable.tts_stop_icon);
                                // Speaks the rewritten text, the same string shown in the row.
                                mTts.startSpeaking(content1 + " " + reBuildContent + " " + content3, new SynthesizerListener() {
                                    @Override
                                    public void onSpeakBegin() {
                                        Log.e("start speaking","true");
                                    }

                                    @Override
                                    public void onSpeakPaused() {

                                    }

                                    @Override
                                    public void onSpeakResumed() {

                                    }

                                    @Override
                                    public void onSpeakProgress(int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onBufferProgress(int i, int i1, int i2, String s) {

                                    }

                                    @Override
                                    public void onCompleted(SpeechError speechError) {
                                        holder.itemSpeak.setImageResource(R.drawable.tts_play_icon);
                                        isPlaying = false;
                                    }

                                    @Override
                                    public void onEvent(int i, int i1, int i2, Bundle bundle) {
                                        Log.e("error code 222",i+""+" "+i1+" "+i2);
                                    }
                                });
                            }
                            isPlaying = !isPlaying;
                        }
                    });
                }else {
                    //无超链接
                    holder.itemContentText.setText(contentList.get(holder.getAdapterPosition()).getData().getContent().getMsg());
                    holder.itemSpeak.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //此处设置发音人
                            mTts.setParameter("voice_name", "x2_yifei");
                            mTts.setParameter("speed", "50");
                            mTts.setParameter("pitch", "50");
                            mTts.setParameter("volume", "90");
                            mTts.setParameter("stream_type", "2");
                            mTts.setParameter("request_audio_focus", "true");
                            mTts.setParameter("engine_type", "cloud");
                            if(isPlaying){
                                //取消
                                holder.itemSpeak.setImageResource(R.drawable.tts_play_icon);
                                mTts.stopSpeaking();
                            }else {
                                //开始
                                holder.itemSpeak.setImageResource(R.drawable.tts_stop_icon);
                                mTts.startSpeaking(contentList.get(holder.getAdapterPosition()).getData().getContent().getMsg(), new SynthesizerListener() {
                                    @Override
                                    public void onSpeakBegin() {
                                        Log.e("start speaking","true");
                                    }

                                    @Override
                                    public void onSpeakPaused() {

                                    }

                                    @Override
                                    public void onSpeakResumed() {

                                    }

                                    @Override
                                    public void onSpeakProgress(int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onBufferProgress(int i, int i1, int i2, String s) {

                                    }

                                    @Override
                                    public void onCompleted(SpeechError speechError) {
                                        holder.itemSpeak.setImageResource(R.drawable.tts_play_icon);
                                        isPlaying = false;
                                    }

                                    @Override
                                    public void onEvent(int i, int i1, int i2, Bundle bundle) {
                                        Log.e("error code 333",i+""+" "+i1+" "+i2);
                                    }
                                });
                            }
                            isPlaying = !isPlaying;
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any message type other than 0 maps to 1, so this method only ever requests the two
        // layouts that onCreateViewHolder inflates.
        if (contentList.get(position).getMessageType() == 0){
            return 0;
        }else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // Both branches give the list size, which is 0 when the list is empty.
        if(!contentList.isEmpty()){
            return contentList.size();
        }else {
            return 0;
        }
    }

    /**
     * Stops the shared synthesizer directly; it does not change isPlaying or any row's icon.
     */
    public void setStopSpeaking(){
        mTts.stopSpeaking();
    }

    public  void setContentList(List<AiRobotMessageModel> contentList){
        // Copies into a new list, so later changes the caller makes to its list are not shown
        // until the next call; a null argument makes addAll throw.
        this.contentList = new ArrayList<>();
        this.contentList.addAll(contentList);
        notifyDataSetChanged();
    }

    /**
     * Fields come from whichever layout was inflated; an id absent from that layout leaves its
     * field null, since findViewById returns null. Answer rows need recommendQuestion and
     * itemSpeak.
     */
    static class ItemView extends RecyclerView.ViewHolder{
        private ImageView itemAvatar;
        private ImageView itemSpeak;
        private TextView itemContentText;
        private RecyclerView recommendQuestion;

        public ItemView(@NonNull View itemView) {
            super(itemView);
            this.itemAvatar = itemView.findViewById(R.id.ai_robot_item_avatar);
            this.itemContentText = itemView.findViewById(R.id.ai_robot_item_text_content);
            this.itemSpeak = itemView.findViewById(R.id.ai_robot_speak_image);
            this.recommendQuestion = itemView.findViewById(R.id.recommend_question);
        }
    }
}
