// Part of the replacement of the RongCloud IM kit: the kit's entry point (RongIM).
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

/**
 * The kit over RongIMClient's store: the user and group info caches filled through the app's
 * providers, the registered item providers, the conversation-click listener, and the start of a
 * conversation page. init starts this process's IM afresh; registered message types and item
 * providers stay.
 */
public class RongIM {

    private static final Map<Class<?>, IContainerItemProvider.MessageProvider> templates = new HashMap<>();
    private static RongIM instance;

    private final Map<String, UserInfo> userCache = new HashMap<>();
    private final Map<String, Group> groupCache = new HashMap<>();
    private final Map<String, GroupUserInfo> groupUserCache = new HashMap<>();
    private final Set<String> askedUsers = new HashSet<>();
    private final Set<String> askedGroups = new HashSet<>();
    private final List<Runnable> changeListeners = new ArrayList<>();
    private UserInfoProvider userInfoProvider;
    private boolean cacheUserInfo;
    private GroupInfoProvider groupInfoProvider;
    private boolean cacheGroupInfo;
    private ConversationListBehaviorListener conversationListBehaviorListener;

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    public interface LocationProvider {
        /**
         * Declares no methods in this stub, so a callback can report nothing back; the kit's
         * LocationCallback has onSuccess, with a location message, and onFailure.
         */
        interface LocationCallback {
        }

        void onStartLocation(Context context, LocationCallback callback);
    }

    /**
     * Has only the click callback in this stub, unlike the kit's listener, which also has
     * long-click and portrait click and long-click callbacks.
     */
    public interface ConversationListBehaviorListener {
        /** Returns true when it handled the click; false lets the kit open the conversation. */
        boolean onConversationClick(Context context, View view, UIConversation conversation);
    }

    private RongIM() {
        RongIMClient.getInstance().addChangeListener(this::notifyChanged);
    }

    public static RongIM getInstance() {
        if (instance == null) {
            instance = new RongIM();
        }
        return instance;
    }

    /** Starts this process's IM afresh and registers one DefaultExtensionModule. */
    public static void init(Context context, String appKey) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        RongIMClient.init(appContext, appKey);
        instance = new RongIM();
        RongExtensionManager manager = RongExtensionManager.getInstance();
        for (IExtensionModule module : manager.getExtensionModules()) {
            manager.unregisterExtensionModule(module);
        }
        manager.registerExtensionModule(new DefaultExtensionModule(appContext));
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        RongIMClient.registerMessageType(type);
    }

    /** Registers the provider for the message type its @ProviderTag names. */
    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(provider.getClass().getName() + " has no @ProviderTag");
        }
        templates.put(tag.messageContent(), provider);
    }

    /** The provider registered for this message type, or null. */
    public static IContainerItemProvider.MessageProvider getMessageTemplate(Class<? extends MessageContent> type) {
        return templates.get(type);
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        RongIM im = getInstance();
        im.userInfoProvider = provider;
        im.cacheUserInfo = isCacheUserInfo;
        im.askedUsers.clear();
    }

    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        RongIM im = getInstance();
        im.groupInfoProvider = provider;
        im.cacheGroupInfo = isCacheGroupInfo;
        im.askedGroups.clear();
    }

    public static void setConversationListBehaviorListener(ConversationListBehaviorListener listener) {
        getInstance().conversationListBehaviorListener = listener;
    }

    public static ConversationListBehaviorListener getConversationListBehaviorListener() {
        return getInstance().conversationListBehaviorListener;
    }

    /**
     * The user's info from the cache, else from the provider. A provider may answer null and fill
     * the cache later with refreshUserInfoCache; it is asked once per id until then.
     */
    public UserInfo getUserInfo(String userId) {
        UserInfo info = userCache.get(userId);
        if (info != null || userInfoProvider == null || userId == null || !askedUsers.add(userId)) {
            return info;
        }
        info = userInfoProvider.getUserInfo(userId);
        if (info == null || !userId.equals(info.getUserId())) {
            return userCache.get(userId);
        }
        askedUsers.remove(userId);
        if (cacheUserInfo) {
            userCache.put(userId, info);
        }
        return info;
    }

    /** The group's info from the cache, else from the provider (as getUserInfo). */
    public Group getGroupInfo(String groupId) {
        Group group = groupCache.get(groupId);
        if (group != null || groupInfoProvider == null || groupId == null || !askedGroups.add(groupId)) {
            return group;
        }
        group = groupInfoProvider.getGroupInfo(groupId);
        if (group == null || !groupId.equals(group.getId())) {
            return groupCache.get(groupId);
        }
        askedGroups.remove(groupId);
        if (cacheGroupInfo) {
            groupCache.put(groupId, group);
        }
        return group;
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        if (userInfo == null || userInfo.getUserId() == null) {
            return;
        }
        userCache.put(userInfo.getUserId(), userInfo);
        askedUsers.remove(userInfo.getUserId());
        notifyChanged();
    }

    public void refreshGroupInfoCache(Group group) {
        if (group == null || group.getId() == null) {
            return;
        }
        groupCache.put(group.getId(), group);
        askedGroups.remove(group.getId());
        notifyChanged();
    }

    public void refreshGroupUserInfoCache(GroupUserInfo groupUserInfo) {
        if (groupUserInfo == null) {
            return;
        }
        groupUserCache.put(groupUserInfo.getGroupId() + "/" + groupUserInfo.getUserId(), groupUserInfo);
        notifyChanged();
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        refreshUserInfoCache(userInfo);
    }

    public void joinExistChatRoom(String chatRoomId, int defMessageCount, RongIMClient.OperationCallback callback) {
        RongIMClient.getInstance().joinExistChatRoom(chatRoomId, defMessageCount, callback);
    }

    public void sendMessage(Message message, String pushContent, String pushData,
                            IRongCallback.ISendMessageCallback callback) {
        RongIMClient.getInstance().sendMessage(message, pushContent, pushData, callback);
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData,
                            IRongCallback.ISendMediaMessageCallback callback) {
        RongIMClient.getInstance().sendMessage(Message.obtain(targetId, type, content), pushContent, pushData, callback);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId,
                                   RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().removeConversation(type, targetId, callback);
    }

    /**
     * Starts ACTION_VIEW on rong://<package>/conversation/<type name>?targetId=..&title=.. and keeps
     * the title for a conversation the store already has.
     */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Conversation conversation = RongIMClient.getInstance().getConversation(type, targetId);
        if (conversation != null && title != null) {
            conversation.setConversationTitle(title);
        }
        Uri.Builder builder = Uri.parse("rong://" + context.getPackageName()).buildUpon()
                .appendPath("conversation").appendPath(type.getName().toLowerCase())
                .appendQueryParameter("targetId", targetId);
        if (title != null) {
            builder.appendQueryParameter("title", title);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The listener runs after every change of the store or of the info caches. */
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
}
