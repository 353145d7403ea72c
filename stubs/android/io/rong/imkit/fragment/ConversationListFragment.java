// Part of the replacement of the RongCloud IM kit: the conversation list, a view built in code.
package io.rong.imkit.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

/**
 * Shows each conversation of the store, the most recently active first: its title from the info
 * caches (asking the app's providers for unknown ids) and the summary of its last message. A click
 * goes to the app's ConversationListBehaviorListener, and unless that handles it, opens the
 * conversation with startConversation. Redraws whenever the store or the info caches change.
 */
public class ConversationListFragment extends Fragment {

    private Uri uri;
    private LinearLayout listView;
    private final Runnable changeListener = this::redraw;
    private boolean drawing;
    private boolean drawAgain;

    /** Accepted; this list shows every conversation, none aggregated. */
    public void setUri(Uri uri) {
        // The uri's query parameters are never read here, while the kit uses them to choose which
        // conversation types to list and which to show aggregated.
        this.uri = uri;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        listView = new LinearLayout(inflater.getContext());
        listView.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RongIM.getInstance().addChangeListener(changeListener);
        redraw();
    }

    @Override
    public void onResume() {
        super.onResume();
        redraw();
    }

    @Override
    public void onDestroyView() {
        RongIM.getInstance().removeChangeListener(changeListener);
        listView = null;
        super.onDestroyView();
    }

    private void redraw() {
        if (listView == null || getContext() == null) {
            return;
        }
        // An info lookup may refresh a cache at once, which asks for another redraw.
        if (drawing) {
            drawAgain = true;
            return;
        }
        drawing = true;
        try {
            do {
                drawAgain = false;
                draw();
            } while (drawAgain && listView != null);
        } finally {
            drawing = false;
        }
    }

    private void draw() {
        Context context = requireContext();
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        listView.removeAllViews();
        // The order is by last activity only; the kit also keeps pinned conversations at the top.
        for (Conversation conversation : RongIMClient.getInstance().getConversationList()) {
            String title = titleOf(conversation);
            UIConversation uiConversation = new UIConversation(conversation.getConversationType(),
                    conversation.getTargetId(), title);

            // Each row holds only a title and a summary line, while the kit's rows also show the
            // portrait, the time of the last message and the unread count.
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            TextView titleView = new TextView(context);
            titleView.setTextSize(16);
            titleView.setText(title);
            row.addView(titleView);
            TextView summaryView = new TextView(context);
            summaryView.setSingleLine(true);
            summaryView.setEllipsize(TextUtils.TruncateAt.END);
            summaryView.setText(summaryOf(context, conversation.getLatestMessage()));
            row.addView(summaryView);
            row.setOnClickListener(v -> onConversationClick(v, uiConversation));
            listView.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void onConversationClick(View view, UIConversation conversation) {
        RongIM.ConversationListBehaviorListener listener = RongIM.getConversationListBehaviorListener();
        if (listener != null && listener.onConversationClick(requireContext(), view, conversation)) {
            return;
        }
        RongIM.getInstance().startConversation(requireActivity(), conversation.getConversationType(),
                conversation.getConversationTargetId(), conversation.getUIConversationTitle());
    }

    private static String titleOf(Conversation conversation) {
        String targetId = conversation.getTargetId();
        if (conversation.getConversationType() == Conversation.ConversationType.PRIVATE) {
            UserInfo userInfo = RongIM.getInstance().getUserInfo(targetId);
            if (userInfo != null && userInfo.getName() != null) {
                return userInfo.getName();
            }
        } else if (conversation.getConversationType() == Conversation.ConversationType.GROUP) {
            Group group = RongIM.getInstance().getGroupInfo(targetId);
            if (group != null && group.getName() != null) {
                return group.getName();
            }
        }
        return conversation.getConversationTitle() != null ? conversation.getConversationTitle() : targetId;
    }

    @SuppressWarnings("unchecked")
    private static CharSequence summaryOf(Context context, Message message) {
        MessageContent content = message == null ? null : message.getContent();
        if (content == null) {
            return "";
        }
        IContainerItemProvider.MessageProvider provider = RongIM.getMessageTemplate(content.getClass());
        if (provider != null) {
            Spannable summary = provider.getContentSummary(context, content);
            return summary == null ? "" : summary;
        }
        if (content instanceof TextMessage && ((TextMessage) content).getContent() != null) {
            return ((TextMessage) content).getContent();
        }
        return "";
    }
}
