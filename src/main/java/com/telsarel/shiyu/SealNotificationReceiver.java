/*
 * Turns each incoming push into a local notification and sends taps back to the app's home page.
 * On arrival it registers a high-importance channel, raises a per-instance counter used as the
 * badge number, and posts the notification under a fixed id. On click it starts IndexPage in a new
 * task. Both callbacks return true to report the push as handled.
 */
package com.telsarel.shiyu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.GroupNickNameModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.telsarel.shiyu.ShiYuPage.IndexPage;

import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;
import io.rong.push.PushType;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class SealNotificationReceiver extends PushMessageReceiver {

    private String token, rongTokenString, identifyString, userPortraitString;
    private UserModel userModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;
    private SharedPreferences sharedPreferences;
    /**
     * Grows by one per arrival on this receiver instance and is never reset here, so the badge
     * counts every push this instance has seen.
     */
    private int messageCount;
    private String governmentName, governmentPortrait, commonPersonName, commonPersonPortrait, groupName;
    private GroupMemberModel groupMemberModel;
    private Group group;
    private GroupNickNameModel groupNickNameModel;
    private UserInfo userInfo;

    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        Log.e("message xxx", pushNotificationMessage.getPushContent());
        String name = context.getString(R.string.channel_name);
        String channelId = "my_channel_01";
        // Creating a channel whose id already exists is allowed, so doing it on every arrival
        // keeps the channel registered before notify.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setShowBadge(true);
        messageCount +=1;
        // With no title, the text is the push content alone. A tap opens IndexPage through an
        // immutable PendingIntent with request code 0.
        Notification notification = new Notification.Builder(context, channelId).setContentTitle(null).
                setContentText(pushNotificationMessage.getPushContent()).
                setSmallIcon(R.drawable.new_logo).
                setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, IndexPage.class), PendingIntent.FLAG_IMMUTABLE)).
                setBadgeIconType(Notification.BADGE_ICON_SMALL).
                setNumber(messageCount).build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        // The fixed id 0 makes each push replace the previous notification. For example, after
        // three pushes a single notification shows, numbered 3.
        notificationManager.notify(0, notification);
        return true;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        Log.e("push message", "true");
        Intent intent = new Intent(context, IndexPage.class);
        // The receiver context is not an activity, so a new task is required
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
