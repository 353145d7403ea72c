/*
 * Renders the auto-reply chat message as three tappable texts for complaint, advice and praise
 * content, and each text opens the feedback page. newView inflates the layout and caches the three
 * texts in a holder stored as the view's tag. bindView fills the texts from the message, then
 * calls onItemClick to attach the click listeners. Every listener uses the context captured in
 * newView, so a view must come from newView before any of its texts can be tapped.
 */
package com.telsarel.shiyu;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telsarel.shiyu.ShiYuPage.QuestionFeedbackPage;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

@ProviderTag(messageContent = AutoReplyMessage.class, showPortrait = true,
        centerInHorizontal = false)
public class AutoReplyMessageProvider extends IContainerItemProvider.MessageProvider<AutoReplyMessage> {


    /**
     * Set on every newView call and read by the listeners when tapped, so all rows use the context
     * of the most recent inflation.
     */
    private Context context;

    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        View autoReplyMessageView = LayoutInflater.from(context).inflate(R.layout.url_auto_reply_custom_message, group, false);

        PhoneHolder phoneHolder = new PhoneHolder();
        phoneHolder.messageContainer = autoReplyMessageView.findViewById(R.id.auto_reply_custom_message_container);
        phoneHolder.complainText = autoReplyMessageView.findViewById(R.id.auto_reply_complaint);
        phoneHolder.adviceText = autoReplyMessageView.findViewById(R.id.auto_reply_proposal);
        phoneHolder.praiseText = autoReplyMessageView.findViewById(R.id.auto_reply_praise);
        // bindView casts this tag back to PhoneHolder, so a view not made by this provider would
        // fail that cast.
        autoReplyMessageView.setTag(phoneHolder);
        return autoReplyMessageView;
    }

    @Override
    public void bindView(View view, int i, AutoReplyMessage autoReplyMessage, UIMessage uiMessage) {
        PhoneHolder phoneHolder = (AutoReplyMessageProvider.PhoneHolder) view.getTag();
        phoneHolder.complainText.setText(autoReplyMessage.getComplainText());
        phoneHolder.adviceText.setText(autoReplyMessage.getAdviceText());
        phoneHolder.praiseText.setText(autoReplyMessage.getPraiseText());
        // The text listeners are attached at bind, so the first tap on a text opens the page.
        onItemClick(view, i, autoReplyMessage, uiMessage);
    }

    @Override
    public Spannable getContentSummary(AutoReplyMessage autoReplyMessage) {
        // The conversation list shows this fixed summary for every auto-reply message, whatever
        // its texts contain.
        return new SpannableString("有一条新的投诉/建议消息！");
    }

    /**
     * Attaches the three text listeners (bindView calls this too). All three open the same
     * QuestionFeedbackPage with no extras.
     */
    @Override
    public void onItemClick(View view, int i, AutoReplyMessage autoReplyMessage, UIMessage uiMessage) {
        TextView complaintTextView = view.findViewById(R.id.auto_reply_complaint);
        // setOnClickListener replaces any earlier listener, so a recycled view that is bound again
        // still has one listener per text.
        complaintTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("complain click", "true");
                // The activity is started from the context captured in newView, not from the
                // tapped view's context.
                Intent intent = new Intent(context, QuestionFeedbackPage.class);
                context.startActivity(intent);
            }
        });

        TextView adviceTextView = view.findViewById(R.id.auto_reply_proposal);
        adviceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("advice click", "true");
                Intent intent = new Intent(context, QuestionFeedbackPage.class);
                context.startActivity(intent);
            }
        });

        TextView praiseTextView = view.findViewById(R.id.auto_reply_praise);
        praiseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("praise click", "true");
                Intent intent = new Intent(context, QuestionFeedbackPage.class);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Filled once in newView and read back in bindView through the view tag.
     */
    class PhoneHolder {
        FrameLayout messageContainer;
        TextView complainText;
        TextView adviceText;
        TextView praiseText;
    }

}
