/*
 * Shows the link message as an image with a title and opens the link in an in-app web page on tap.
 * newView inflates the layout and caches the title and image views in a holder on the view's tag.
 * bindView loads the image with Picasso and sets the title from the message body. onItemClick
 * starts CustomMessageWebViewPage with the link and body as extras, using the context saved by
 * newView.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.telsarel.shiyu.ShiYuPage.CustomMessageWebViewPage;
import com.squareup.picasso.Picasso;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

@ProviderTag(messageContent = UrlCustomMessage.class, showPortrait = true,
        centerInHorizontal = false)
public class UrlCustomMessageProvider extends IContainerItemProvider.MessageProvider<UrlCustomMessage> {


    /**
     * Overwritten by each newView call. onItemClick launches from it, so it must be set before any
     * tap.
     */
    private Context context;

    @Override
    public View newView(Context context, ViewGroup group) {
        this.context = context;
        View urlCustomMessageView = LayoutInflater.from(context).inflate(R.layout.url_custom_message, group, false);

        PhoneHolder phoneHolder = new PhoneHolder();
        phoneHolder.urlMessageContainer = urlCustomMessageView.findViewById(R.id.custom_message_container);
        phoneHolder.messageTitle = urlCustomMessageView.findViewById(R.id.custom_message_title);
        phoneHolder.messageImage = urlCustomMessageView.findViewById(R.id.custom_message_image);
        urlCustomMessageView.setTag(phoneHolder);
        return urlCustomMessageView;
    }

    @Override
    public void bindView(View view, int i, UrlCustomMessage urlCustomMessage, UIMessage uiMessage) {
        PhoneHolder phoneHolder = (UrlCustomMessageProvider.PhoneHolder) view.getTag();
        // Loading into the same ImageView replaces any earlier request for it, so a recycled row
        // does not keep the old message's image load.
        Picasso.get().load(urlCustomMessage.getMessageImageUrl()).into(phoneHolder.messageImage);
        phoneHolder.messageTitle.setText(urlCustomMessage.getMessageBody());

    }

    @Override
    public Spannable getContentSummary(UrlCustomMessage urlCustomMessage) {
        // The conversation list shows the message body as the summary, not the stored
        // contentSummary field; a message decoded without a body shows an empty summary.
        return new SpannableString(urlCustomMessage.getMessageBody() == null ? "" : urlCustomMessage.getMessageBody());
    }

    @Override
    public void onItemClick(View view, int i, final UrlCustomMessage messageInfo, UIMessage uiMessage) {
        Log.e("messageInfo xxx", String.valueOf(messageInfo.getMessageUrl()));
        Intent intent = new Intent(context, CustomMessageWebViewPage.class);
        // The link and the body travel as "web_url" and "web_title", and a null link is passed as
        // it is.
        intent.putExtra("web_url", messageInfo.getMessageUrl());
        intent.putExtra("web_title", messageInfo.getMessageBody());
        context.startActivity(intent);
    }

    class PhoneHolder {
        FrameLayout urlMessageContainer;
        TextView messageTitle;
        ImageView messageImage;
    }

}
