/*
 * Carries a chat message made of a text body, an image URL, a link URL and a summary string, and
 * converts it between three forms. encode writes the fields as UTF-8 JSON, along with any user and
 * mention info held by the base class, and the byte[] constructor reads that JSON back.
 * writeToParcel and the Parcel constructor, reached through CREATOR, pass the four strings through
 * a Parcel in one fixed order.
 */
package io.rong.imkit;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "kp:custom_message", flag = MessageTag.ISCOUNTED)
public class UrlCustomMessage extends MessageContent {

    private String messageBody;  //消息内容
    private String messageImageUrl; //图片url
    private String messageUrl; //消息跳转url
    private String contentSummary;

    /**
     * Parses UTF-8 JSON bytes, and any failure is only logged, so fields set before the failure
     * keep their values and the rest stay null. contentSummary is read from the messageBody key,
     * not from the contentSummary key that encode writes, so after a round trip it equals the
     * body.
     */
    public UrlCustomMessage(byte[] data){
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");

            JSONObject jsonObj = new JSONObject(jsonStr);
            this.setMessageBody(jsonObj.optString("messageBody", null));
            this.setMessageUrl(jsonObj.optString("messageUrl", null));
            this.setMessageImageUrl(jsonObj.optString("messageImageUrl", null));
            this.setContentSummary(jsonObj.optString("messageBody", null));
        } catch (Exception e) {
            Log.e("TAG", "JSONException " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();
        try {
            // User and mention data come from the base class and are added only when present.
            if (getJSONUserInfo() != null) {
                jsonObj.putOpt("user", getJSONUserInfo());
            }
            if (getJsonMentionInfo() != null) {
                jsonObj.putOpt("mentionedInfo", getJsonMentionInfo());
            }
            // Android's JSONObject.put removes the key when the value is null, so null fields are
            // left out and read back as null.
            jsonObj.put("messageBody", messageBody);
            jsonObj.put("messageUrl", messageUrl);
            jsonObj.put("messageImageUrl", messageImageUrl);
            jsonObj.put("contentSummary", contentSummary);
        } catch (JSONException e) {
            Log.e("TAG", "JSONException " + e.getMessage());
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("TAG", "UnsupportedEncodingException ", e);
        }
        // Reached only when UTF-8 encoding fails; a JSON error above still falls through and
        // serializes whatever was put before it.
        return null;
    }

    /**
     * 给消息赋值。
     *
     * @param in 包含消息数据的 Parcel。
     */
    public UrlCustomMessage(Parcel in){
        // Reads must follow the order writeToParcel writes (body, URL, image URL, summary);
        // reordering either side shifts every field.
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

    public UrlCustomMessage() {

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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, messageBody);
        ParcelUtils.writeToParcel(dest, messageUrl);
        ParcelUtils.writeToParcel(dest, messageImageUrl);
        ParcelUtils.writeToParcel(dest, contentSummary);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
