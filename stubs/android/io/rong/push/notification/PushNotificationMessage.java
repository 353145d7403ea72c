// Part of the replacement of the RongCloud IM kit: a push notification's message.
package io.rong.push.notification;

public class PushNotificationMessage {

    private String pushContent;

    public String getPushContent() {
        return pushContent;
    }

    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }
}
