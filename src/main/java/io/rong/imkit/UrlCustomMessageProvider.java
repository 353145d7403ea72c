/*
 * Shows UrlCustomMessage items in the chat list as an image with a text title, and opens the
 * message's link when an item is tapped. newView inflates the layout, keeps its child views in a
 * PhoneHolder stored as the view's tag, and saves the Context. bindView fills that holder, and
 * onItemClick relies on the saved Context, so a view must exist before a click is handled.
 */
package io.rong.imkit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

@ProviderTag(messageContent = UrlCustomMessage.class, showPortrait = true, centerInHorizontal = false)
public class UrlCustomMessageProvider extends IContainerItemProvider.MessageProvider<UrlCustomMessage> {
    private Context context;

    /**
     * Caches child views so bindView skips repeated findViewById lookups.
     */
    class PhoneHolder {
        ImageView messageImage;

        TextView messageTitle;

        FrameLayout urlMessageContainer;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        // Each call overwrites this with the latest context, which onItemClick uses.
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.url_custom_message, group, false);

        PhoneHolder holder = new PhoneHolder();
        holder.urlMessageContainer = view.findViewById(R.id.custom_message_container);
        holder.messageTitle = view.findViewById(R.id.custom_message_title);
        holder.messageImage = view.findViewById(R.id.custom_message_image);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View v, final int position, final UrlCustomMessage content, final UIMessage message) {

        final PhoneHolder holder = (PhoneHolder) v.getTag();

        Picasso.get().load(content.getMessageImageUrl()).into(holder.messageImage);

        holder.messageTitle.setText(content.getMessageBody());

    }

    @Override
    public Spannable getContentSummary(UrlCustomMessage data) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, final UrlCustomMessage content, UIMessage message) {
        // String.valueOf lets a null URL be logged without throwing.
        Log.e("messageInfo", String.valueOf(content.getMessageUrl()));
        if (content.getMessageUrl() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(content.getMessageUrl()));
        // Only activities that accept browsable links can match; if none does, startActivity
        // throws and a toast says the link cannot be opened.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setSelector(null);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "无法打开该链接", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Spannable getContentSummary(Context context, UrlCustomMessage data) {
        // A message with no body yields an empty summary instead of null.
        return new SpannableString(data.getMessageBody() == null ? "" : data.getMessageBody());
    }
}
