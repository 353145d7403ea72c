// Part of the replacement of the RongCloud IM kit: the input panel's side a plugin sees.
package io.rong.imkit;

import io.rong.imlib.model.Conversation;

/** Tells a clicked plugin which conversation it was clicked in. */
public class RongExtension {

    private final Conversation.ConversationType conversationType;
    private final String targetId;

    public RongExtension(Conversation.ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }
}
