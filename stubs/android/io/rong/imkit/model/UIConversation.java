// Part of the replacement of the RongCloud IM kit: a conversation as the list shows it.
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;

/**
 * Holds only type, target and title; the kit's class also carries unread count, portrait and time.
 */
public class UIConversation {

    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String title;

    public enum UnreadRemindType {
        NO_REMIND,
        REMIND_WITH_COUNTING,
        REMIND_ONLY
    }

    public UIConversation(Conversation.ConversationType conversationType, String targetId, String title) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.title = title;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getConversationTargetId() {
        return targetId;
    }

    public String getUIConversationTitle() {
        return title;
    }
}
