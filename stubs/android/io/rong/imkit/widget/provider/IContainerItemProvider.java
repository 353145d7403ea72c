// Part of the replacement of the RongCloud IM kit: the item providers that draw message types.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.MessageContent;

public interface IContainerItemProvider {

    /**
     * Draws one message type (named by the subclass's @ProviderTag) in the conversation and gives
     * its summary for the conversation list.
     */
    abstract class MessageProvider<T extends MessageContent> implements IContainerItemProvider {

        public abstract View newView(Context context, ViewGroup group);

        public abstract void bindView(View view, int position, T content, UIMessage message);

        public abstract Spannable getContentSummary(T content);

        /** The summary the conversation list shows; by default getContentSummary(content). */
        public Spannable getContentSummary(Context context, T content) {
            return getContentSummary(content);
        }

        public abstract void onItemClick(View view, int position, T content, UIMessage message);
    }
}
