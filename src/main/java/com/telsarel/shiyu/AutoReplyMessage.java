/*
 * A custom RongCloud message carrying three auto-reply texts, for complaints, suggestions and
 * praise. It travels over the network as UTF-8 JSON, written by encode() and parsed by the byte[]
 * constructor. It crosses process boundaries through a Parcel, written by writeToParcel() and read
 * back by the Parcel constructor via CREATOR. Each pair must agree on field names and order.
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
 * Incoming messages are matched to this class by the tag value, so it must be identical on every
 * client. ISCOUNTED makes these messages count toward unread totals.
 */
@MessageTag(value = "kp:auto_reply_message", flag = MessageTag.ISCOUNTED)
public class AutoReplyMessage extends MessageContent {

    /**
     * 自动回复
     */
    private String complainText;//投诉自动回复
    private String adviceText;//建议自动回复
    private String praiseText;//表扬自动回复

    public AutoReplyMessage() {

    }

    /**
     * Keys are read in order with getString, which throws when a key is missing. A payload lacking
     * adviceText therefore leaves complainText set and the other two null. The error is only
     * logged, and the object is still constructed.
     */
    public AutoReplyMessage(byte[] data) {
        try {
            String jsonStr = new String(data, "UTF-8");
            JSONObject jsonObject = new JSONObject(jsonStr);
            setComplainText(jsonObject.getString("complainText"));
            setAdviceText(jsonObject.getString("adviceText"));
            setPraiseText(jsonObject.getString("praiseText"));
        } catch (Exception e) {
            Log.e("TAG", "JSONException " + e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        // putOpt skips sender and mention info when absent. For the texts, org.json's put with a
        // null value removes the key, so a null adviceText encodes without that key, and the
        // byte[] constructor then stops at it.
        JSONObject json = new JSONObject();
        try {
            if (getJSONUserInfo() != null)
                json.putOpt("user", getJSONUserInfo());
            if (getJsonMentionInfo() != null)
                json.putOpt("mentionedInfo", getJsonMentionInfo());
            /**
             * 写入消息内容：complainText、adviceText、praiseText
             */
            json.put("complainText", complainText);
            json.put("adviceText", adviceText);
            json.put("praiseText", praiseText);
        } catch (JSONException e) {
            Log.e("TAG", "JSONException " + e.getMessage());
        }

        try {
            return json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("TAG", "UnsupportedEncodingException ", e);
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the three texts, in the order the Parcel constructor reads them; reordering
        // either side swaps the fields.
        ParcelUtils.writeToParcel(dest, complainText);
        ParcelUtils.writeToParcel(dest, adviceText);
        ParcelUtils.writeToParcel(dest, praiseText);
    }

    public AutoReplyMessage(Parcel in) {
        complainText = ParcelUtils.readFromParcel(in);
        adviceText = ParcelUtils.readFromParcel(in);
        praiseText = ParcelUtils.readFromParcel(in);
    }

    public static final Parcelable.Creator<AutoReplyMessage> CREATOR = new Parcelable.Creator<AutoReplyMessage>() {

        @Override
        public AutoReplyMessage createFromParcel(Parcel source) {
            return new AutoReplyMessage(source);
        }

        @Override
        public AutoReplyMessage[] newArray(int size) {
            return new AutoReplyMessage[size];
        }
    };

    public String getComplainText() {
        return complainText;
    }

    public void setComplainText(String complainText) {
        this.complainText = complainText;
    }

    public String getAdviceText() {
        return adviceText;
    }

    public void setAdviceText(String adviceText) {
        this.adviceText = adviceText;
    }

    public String getPraiseText() {
        return praiseText;
    }

    public void setPraiseText(String praiseText) {
        this.praiseText = praiseText;
    }
}
