// Part of the replacement of the RongCloud IM kit: one conversation, a view built in code.
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

/**
 * Shows one conversation (from setUri, or else the activity's intent data: targetId query
 * parameter, type from the last path segment): its messages through the registered item providers
 * (a plain text view for TextMessage), an input with a send button, and one button per plugin of
 * the registered extension modules for the conversation type. Redraws whenever the store changes.
 */
public class ConversationFragment extends Fragment {

    private Uri uri;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private ScrollView scrollView;
    private LinearLayout messageList;
    private EditText input;
    private LinearLayout pluginBar;
    private final Runnable changeListener = this::redraw;
    private boolean drawing;
    private boolean drawAgain;

    public void setUri(Uri uri) {
        this.uri = uri;
        if (messageList != null) {
            readUri();
            showPlugins();
            redraw();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        scrollView = new ScrollView(context);
        messageList = new LinearLayout(context);
        messageList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(messageList, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        // Only plain text can be typed here, while the kit's input bar also offers emoji and voice
        // input.
        input = new EditText(context);
        input.setHint("请输入消息");
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(context);
        sendButton.setText("发送");
        sendButton.setOnClickListener(v -> sendText());
        inputRow.addView(sendButton);
        root.addView(inputRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pluginBar = new LinearLayout(context);
        pluginBar.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(pluginBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (uri == null && getActivity() != null) {
            Intent intent = getActivity().getIntent();
            uri = intent == null ? null : intent.getData();
        }
        readUri();
        showPlugins();
        RongIM.getInstance().addChangeListener(changeListener);
        redraw();
    }

    @Override
    public void onDestroyView() {
        RongIM.getInstance().removeChangeListener(changeListener);
        scrollView = null;
        messageList = null;
        input = null;
        pluginBar = null;
        super.onDestroyView();
    }

    private void readUri() {
        conversationType = null;
        targetId = null;
        if (uri == null) {
            return;
        }
        targetId = uri.getQueryParameter("targetId");
        String typeName = uri.getLastPathSegment();
        for (Conversation.ConversationType type : Conversation.ConversationType.values()) {
            if (type.getName().equalsIgnoreCase(typeName)) {
                conversationType = type;
            }
        }
    }

    private void showPlugins() {
        pluginBar.removeAllViews();
        if (conversationType == null) {
            return;
        }
        Context context = requireContext();
        RongExtension extension = new RongExtension(conversationType, targetId);
        for (IExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
            List<IPluginModule> plugins = module.getPluginModules(conversationType);
            if (plugins == null) {
                continue;
            }
            for (IPluginModule plugin : plugins) {
                // Each plugin becomes a text button in an always-visible row and obtainDrawable is
                // never called, while the kit shows each plugin's icon and title in a panel of its
                // input bar.
                Button button = new Button(context);
                button.setText(plugin.obtainTitle(context));
                button.setOnClickListener(v -> plugin.onClick(this, extension));
                pluginBar.addView(button);
            }
        }
    }

    private void sendText() {
        String text = input.getText().toString();
        if (text.trim().isEmpty() || conversationType == null || targetId == null) {
            return;
        }
        Message message = Message.obtain(targetId, conversationType, TextMessage.obtain(text));
        RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {
            }

            @Override
            public void onSuccess(Message message) {
                if (input != null) {
                    input.setText("");
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "消息发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void redraw() {
        if (messageList == null || getContext() == null) {
            return;
        }
        if (drawing) {
            drawAgain = true;
            return;
        }
        drawing = true;
        try {
            do {
                drawAgain = false;
                draw();
            } while (drawAgain && messageList != null);
        } finally {
            drawing = false;
        }
    }

    @SuppressWarnings("unchecked")
    private void draw() {
        Context context = requireContext();
        List<Message> messages = conversationType == null || targetId == null
                ? new ArrayList<Message>() : RongIMClient.getInstance().getMessages(conversationType, targetId);
        messageList.removeAllViews();
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            MessageContent content = message.getContent();
            UIMessage uiMessage = UIMessage.obtain(message);
            IContainerItemProvider.MessageProvider provider = RongIM.getMessageTemplate(content.getClass());
            View item;
            if (provider != null) {
                item = provider.newView(context, messageList);
                provider.bindView(item, i, content, uiMessage);
                int position = i;
                item.setOnClickListener(v -> provider.onItemClick(v, position, content, uiMessage));
            } else {
                // A message type with no registered provider is shown as its text or its object
                // name, while the kit draws such messages with its own provider for unknown types.
                TextView textView = new TextView(context);
                textView.setText(content instanceof TextMessage
                        ? ((TextMessage) content).getContent() : message.getObjectName());
                item = textView;
            }
            messageList.addView(item);
        }
        ScrollView scroll = scrollView;
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }
}
