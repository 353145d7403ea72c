/*
 * Chat message type that carries a title text, a link, an image link and a summary, registered
 * under the tag "kp:custom_message". encode writes the fields as UTF-8 JSON, plus sender and
 * mention data when present, and the byte-array constructor reads them back. writeToParcel and the
 * Parcel constructor move the same four strings and must keep the same order.
 */
package com.telsarel.shiyu;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ISCOUNTED adds the message to unread counts, and ISPERSISTED keeps it in local history.
 */
@MessageTag(value = "kp:custom_message", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class UrlCustomMessage extends MessageContent {
    private String messageBody;
    private String messageUrl;
    private String messageImageUrl;
    private String contentSummary;


    public UrlCustomMessage() {


    }

    /**
     * Decoding constructor for incoming bytes. A missing key (encode omits null fields) leaves
     * only that field null; malformed JSON is only logged, leaving all fields null.
     */
    public UrlCustomMessage(byte[] data) {
        try {
            // The user and mentionedInfo keys written by encode are not read back here.
            String jsonStr = new String(data, "UTF-8");
            //将字符串转为json
            JSONObject jsonObject = new JSONObject(jsonStr);
            setMessageBody(jsonObject.optString("messageBody", null));
            setMessageUrl(jsonObject.optString("messageUrl", null));
            setMessageImageUrl(jsonObject.optString("messageImageUrl", null));
            // The summary is read from the messageBody key, not contentSummary, so a decoded
            // message's summary always equals its body. For example, body "Hi" with summary "S"
            // decodes with summary "Hi".
            setContentSummary(jsonObject.optString("messageBody", null));
        } catch (Exception e) {
            Log.e("TAG", "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();

        try {
            // Sender and mention info are added only when set, so their keys are absent otherwise.
            if (this.getJSONUserInfo() != null)
                json.putOpt("user", this.getJSONUserInfo());

            if (this.getJsonMentionInfo() != null)
                json.putOpt("mentionedInfo", this.getJsonMentionInfo());

            // JSONObject.put with a null value removes the key, which is how null fields end up
            // omitted.
            json.put("messageBody", messageBody);
            json.put("messageUrl", messageUrl);
            json.put("messageImageUrl", messageImageUrl);
            json.put("contentSummary", contentSummary);
        } catch (JSONException e) {
            Log.e("TAG", "JSONException " + e.getMessage());
        }

        try {
            return json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("TAG", "UnsupportedEncodingException ", e);
        }

        // Null is returned only if UTF-8 is unsupported.
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order. User and mention data
        // are not carried in the parcel.
        ParcelUtils.writeToParcel(dest, messageBody);
        ParcelUtils.writeToParcel(dest, messageUrl);
        ParcelUtils.writeToParcel(dest, messageImageUrl);
        ParcelUtils.writeToParcel(dest, contentSummary);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UrlCustomMessage> CREATOR = new Parcelable.Creator<UrlCustomMessage>() {

        @Override
        public UrlCustomMessage createFromParcel(Parcel source) {
            return new UrlCustomMessage(source);
        }

        @Override
        public UrlCustomMessage[] newArray(int size) {
            return new UrlCustomMessage[size];
        }
    };

    public UrlCustomMessage(Parcel in) {
        setMessageBody(ParcelUtils.readFromParcel(in));
        setMessageUrl(ParcelUtils.readFromParcel(in));
        setMessageImageUrl(ParcelUtils.readFromParcel(in));
        setContentSummary(ParcelUtils.readFromParcel(in));
    }

    public String getContentSummary() {
        return contentSummary;
    }

    public void setContentSummary(String contentSummary) {
        this.contentSummary = contentSummary;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }

    public String getMessageImageUrl() {
        return messageImageUrl;
    }

    public void setMessageImageUrl(String messageImageUrl) {
        this.messageImageUrl = messageImageUrl;
    }
}
