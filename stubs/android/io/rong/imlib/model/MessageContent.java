// Part of the replacement of the RongCloud IM kit: the base of every message type.
package io.rong.imlib.model;

import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A message's content. A subclass carries a @MessageTag, writes itself with encode() and has a
 * byte[] constructor that reads those bytes back.
 */
public abstract class MessageContent implements Parcelable {

    public MessageContent() {
    }

    public abstract byte[] encode();

    /** The sender's info to put into the encoded content; this replacement attaches none (null). */
    public JSONObject getJSONUserInfo() {
        return null;
    }

    /** The mention info to put into the encoded content; this replacement attaches none (null). */
    public JSONObject getJsonMentionInfo() {
        return null;
    }
}
