// Part of the replacement of the RongCloud IM kit: the client, holding this process's IM in memory.
package io.rong.imlib;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

/**
 * One process's IM: the current user (set by connect), the conversations with their messages, and
 * the registered message types. Messages travel as the bytes of MessageContent.encode() and are
 * read back through the registered type's byte[] constructor, as over a wire. Everything runs on
 * the caller's thread and callbacks are called before the methods return.
 */
public class RongIMClient {

    private static final String TOKEN_PREFIX = "rong:";
    private static final Map<String, Class<? extends MessageContent>> messageTypes = new HashMap<>();
    private static RongIMClient instance;

    static {
        registerMessageType(TextMessage.class);
    }

    private final Map<String, Entry> conversations = new LinkedHashMap<>();
    private final List<Runnable> changeListeners = new ArrayList<>();
    private String currentUserId;
    private int lastMessageId;
    private long lastTouch;

    private static class Entry {
        Conversation conversation;
        List<Message> messages = new ArrayList<>();
        long touch;
    }

    public enum ErrorCode {
        UNKNOWN("未知错误"),
        PARAMETER_ERROR("参数错误"),
        MSG_TYPE_NOT_REGISTERED("消息类型未注册"),
        MESSAGE_NOT_FOUND("消息不存在");

        private final String message;

        ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum ConnectionErrorCode {
        RC_CONN_TOKEN_INCORRECT,
        UNKNOWN
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS,
        DATABASE_OPEN_ERROR
    }

    public abstract static class ConnectCallback {
        public abstract void onDatabaseOpened(DatabaseOpenStatus code);

        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    /** Starts this process's IM afresh: no current user, no conversations. */
    public static void init(Context context, String appKey) {
        // The context and app key go unused here, while the SDK needs the app key to reach its
        // servers.
        instance = new RongIMClient();
    }

    public static RongIMClient getInstance() {
        if (instance == null) {
            instance = new RongIMClient();
        }
        return instance;
    }

    /** Accepts exactly the tokens "rong:<userId>" with a non-empty userId. */
    public static void connect(String token, ConnectCallback callback) {
        RongIMClient client = getInstance();
        if (token == null || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()) {
            if (callback != null) {
                callback.onError(ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT);
            }
            return;
        }
        // Only the token's text is checked, and no server is contacted, unlike the SDK, which
        // verifies the token with its servers.
        client.currentUserId = token.substring(TOKEN_PREFIX.length());
        if (callback != null) {
            callback.onDatabaseOpened(DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
            callback.onSuccess(client.currentUserId);
        }
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        }
        messageTypes.put(tag.value(), type);
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void sendMessage(Message message, String pushContent, String pushData,
                            IRongCallback.ISendMessageCallback callback) {
        // pushContent and pushData go unused and nothing leaves the process, while the SDK uses
        // them for the push notification that offline receivers get.
        MessageContent received = transmit(message.getContent());
        if (received == null || message.getConversationType() == null || message.getTargetId() == null) {
            if (callback != null) {
                callback.onError(message, message.getContent() == null || message.getTargetId() == null
                        ? ErrorCode.PARAMETER_ERROR : ErrorCode.MSG_TYPE_NOT_REGISTERED);
            }
            return;
        }
        Message stored = store(message.getConversationType(), message.getTargetId(), currentUserId, received);
        if (callback != null) {
            callback.onAttached(stored);
        }
        notifyChanged();
        if (callback != null) {
            callback.onSuccess(stored);
        }
    }

    /**
     * Plays the IM server's part for a message from someone else: encodes the content, decodes it
     * through the registered type, stores it and shows it. Returns the stored message.
     */
    public Message deliverIncomingMessage(Conversation.ConversationType type, String targetId,
                                          String senderUserId, MessageContent content) {
        MessageContent received = transmit(content);
        if (received == null) {
            throw new IllegalArgumentException("message type not registered: "
                    + (content == null ? null : content.getClass().getName()));
        }
        Message stored = store(type, targetId, senderUserId, received);
        notifyChanged();
        return stored;
    }

    public void getMessage(int messageId, ResultCallback<Message> callback) {
        for (Entry entry : conversations.values()) {
            for (Message message : entry.messages) {
                if (message.getMessageId() == messageId) {
                    callback.onSuccess(message);
                    return;
                }
            }
        }
        callback.onError(ErrorCode.MESSAGE_NOT_FOUND);
    }

    public void joinExistChatRoom(String chatRoomId, int defMessageCount, OperationCallback callback) {
        if (chatRoomId == null) {
            if (callback != null) {
                callback.onError(ErrorCode.PARAMETER_ERROR);
            }
            return;
        }
        // The room is created when it is missing and defMessageCount is ignored, while the SDK's
        // call fails for a room that does not exist and fetches that many recent messages on
        // joining.
        entry(Conversation.ConversationType.CHATROOM, chatRoomId);
        notifyChanged();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void removeConversation(Conversation.ConversationType type, String targetId,
                                   ResultCallback<Boolean> callback) {
        // The conversation's messages are dropped along with it, while the SDK's call only takes
        // the conversation off the list and keeps its messages.
        boolean removed = conversations.remove(key(type, targetId)) != null;
        notifyChanged();
        if (callback != null) {
            callback.onSuccess(removed);
        }
    }

    /** The conversations, the most recently active first. */
    public List<Conversation> getConversationList() {
        List<Entry> entries = new ArrayList<>(conversations.values());
        entries.sort((a, b) -> Long.compare(b.touch, a.touch));
        List<Conversation> list = new ArrayList<>();
        for (Entry entry : entries) {
            list.add(entry.conversation);
        }
        return list;
    }

    /** The conversation, or null when the store has none for this type and target. */
    public Conversation getConversation(Conversation.ConversationType type, String targetId) {
        Entry entry = conversations.get(key(type, targetId));
        return entry == null ? null : entry.conversation;
    }

    /** The conversation's messages, oldest first (empty when there is no such conversation). */
    public List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        Entry entry = conversations.get(key(type, targetId));
        return entry == null ? new ArrayList<Message>() : new ArrayList<>(entry.messages);
    }

    /** The listener runs after every change of the store. */
    public void addChangeListener(Runnable listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    private void notifyChanged() {
        for (Runnable listener : new ArrayList<>(changeListeners)) {
            listener.run();
        }
    }

    /** Sends the content over the "wire": null when it has no tag or its tag is not registered. */
    private MessageContent transmit(MessageContent content) {
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        Class<? extends MessageContent> type = tag == null ? null : messageTypes.get(tag.value());
        if (type == null) {
            return null;
        }
        byte[] data = content.encode();
        try {
            return type.getConstructor(byte[].class).newInstance((Object) data);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private Message store(Conversation.ConversationType type, String targetId, String senderUserId,
                          MessageContent content) {
        Message message = Message.obtain(targetId, type, content);
        message.setMessageId(++lastMessageId);
        message.setSenderUserId(senderUserId);
        message.setObjectName(content.getClass().getAnnotation(MessageTag.class).value());
        Entry entry = entry(type, targetId);
        entry.messages.add(message);
        entry.conversation.setLatestMessage(message);
        entry.touch = ++lastTouch;
        return message;
    }

    private Entry entry(Conversation.ConversationType type, String targetId) {
        String key = key(type, targetId);
        Entry entry = conversations.get(key);
        if (entry == null) {
            entry = new Entry();
            entry.conversation = Conversation.obtain(type, targetId, null);
            entry.touch = ++lastTouch;
            conversations.put(key, entry);
        }
        return entry;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + "/" + targetId;
    }
}
