/*
 * Drives the app's IM screens under Robolectric against the test server inherited from AppTest.
 * Most tests log in as ME, launch the home list, inject an incoming message with
 * deliverIncomingMessage and idle the main looper so the list shows it. They then open the
 * conversation or follow the activity a tap started, and assert on the visible texts. The group
 * tests first create a group through the app's HTTP interface service so the list can resolve the
 * group's name. The helpers walk view trees depth-first to collect TextViews and buttons, find the
 * top conversation row inside nested fragments, and read the shared chat title view.
 */
package com.telsarel.shiyu;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telsarel.shiyu.ShiYuPage.ConversationPage;
import com.telsarel.shiyu.ShiYuPage.CustomMessageWebViewPage;
import com.telsarel.shiyu.ShiYuPage.ForwardMessagePage;
import com.telsarel.shiyu.ShiYuPage.IndexPage;
import com.telsarel.shiyu.ShiYuPage.InvitedGroupPersonPage;
import com.telsarel.shiyu.ShiYuPage.QuestionFeedbackPage;
import com.telsarel.shiyu.ShiYuPage.SplashPage;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImTest extends AppTest {

    /**
     * ME is the logged-in user and OTHER sends every injected message; OTHER is also the one
     * member passed when a group is created, so each group has these two members.
     */
    private static final String ME = "13800000001";
    private static final String OTHER = "13800000002";


    /** A text sent in a group conversation shows there and, under the group's name, in the list. */
    @Test
    public void groupTextShowsInConversationAndList() throws Exception {
        // indexWithGroupMessage returns only after the first row shows the group's unique name, so
        // name is that name as the list renders it.
        IndexPage index = indexWithGroupMessage("邻里群");
        String name = rowTexts(index).get(0);
        ConversationPage page = open(index);
        ((EditText) find(view(page), EditText.class, null)).setText("今晚七点开会");
        find(view(page), Button.class, "发送").performClick();
        // Waits until the title reads the group name with the member count in parentheses; the
        // group was created with ME and OTHER, so the count expected is two.
        waitFor(() -> title(page).equals(name + " (2)"));
        // containsAll ignores order and any other labels, so this only checks that the injected
        // greeting and the sent text both appear.
        assertTrue(texts(view(page)).containsAll(Arrays.asList("大家好", "今晚七点开会")));
        // The row's non-empty texts must be exactly the title then the last message, which proves
        // the list row moved on to the sent text.
        assertEquals(Arrays.asList(name, "今晚七点开会"), rowTexts(index));
    }

    /** In a group the input offers the app's own call plugins; video opens the member invitation. */
    @Test
    public void groupPluginsAreTheAppsOwn() throws Exception {
        ConversationPage page = open(indexWithGroupMessage("插件群"));
        // Button labels are gathered in depth-first order, so the expected list fixes both the set
        // and the order: send first, then the video and voice plugins.
        List<String> plugins = new ArrayList<>();
        for (View b : all(view(page), Button.class)) {
            plugins.add(((Button) b).getText().toString());
        }
        assertEquals(Arrays.asList("发送", "视频通话", "语音通话"), plugins);
        find(view(page), Button.class, "视频通话").performClick();
        // follow is used to reach the activity that the video plugin's click started, as an
        // InvitedGroupPersonPage, so its title can be read.
        InvitedGroupPersonPage invite = follow(page, InvitedGroupPersonPage.class);
        assertEquals("邀请视频通话成员", title(invite));
    }

    /** A private chat opens under its title; a link card that arrives shows its text; a tap opens its page with url and title. */
    @Test
    public void linkCardOpensItsPage() {
        UrlCustomMessage card = new UrlCustomMessage();
        card.setMessageBody("社区活动通知");
        card.setMessageUrl("http://127.0.0.1:" + server.getPort() + "/web/notice/7");
        card.setMessageImageUrl(server.imageUrl() + "notice.png");
        // The card comes from a private conversation, so no group has to be created first.
        ConversationPage page = open(indexWithMessage(Conversation.ConversationType.PRIVATE, "13600000001", card));
        // A private chat's title is the fixed label 聊天, not the peer's id.
        assertEquals("聊天", title(page));
        View item = page.findViewById(R.id.custom_message_container);
        assertEquals("社区活动通知", ((TextView) item.findViewById(R.id.custom_message_title)).getText().toString());
        // The tap goes to the card's container, not to its title text, so the container itself
        // must handle clicks.
        item.performClick();
        CustomMessageWebViewPage web = follow(page, CustomMessageWebViewPage.class);
        assertEquals("社区活动通知", title(web));
        // Robolectric's WebView shadow records the last url loaded, which must be the card's url
        // exactly.
        assertEquals(card.getMessageUrl(), shadowOf((WebView) web.findViewById(R.id.custom_message_web_view)).getLastLoadedUrl());
        // The back arrow must finish the web page, which is checked through isFinishing.
        web.findViewById(R.id.conversation_back_arrow_img).performClick();
        assertTrue(web.isFinishing());
    }

    /** A link card that arrives without a body is listed under its title with an empty summary. */
    @Test
    public void linkCardWithoutBodyIsListed() {
        // Only the url is set, so the body stays unset, which is the case the list must tolerate.
        UrlCustomMessage card = new UrlCustomMessage();
        card.setMessageUrl("http://127.0.0.1:" + server.getPort() + "/web/notice/8");
        IndexPage index = indexWithMessage(Conversation.ConversationType.PRIVATE, "13600000001", card);
        // texts drops empty strings, so a size of one means the title shows and the summary is
        // empty.
        assertEquals(1, rowTexts(index).size());
    }

    /** An auto reply shows its three links, which open the feedback page at the first tap and after the card is tapped. */
    @Test
    public void autoReplyShowsThreeLinks() {
        AutoReplyMessage reply = new AutoReplyMessage();
        reply.setComplainText("投诉请点这里");
        reply.setAdviceText("建议请点这里");
        reply.setPraiseText("表扬请点这里");
        IndexPage index = indexWithMessage(Conversation.ConversationType.PRIVATE, "13600000001", reply);
        // Index 0 is the conversation title; index 1 is the summary, which for an auto reply is a
        // fixed sentence rather than any of the link texts.
        assertEquals("有一条新的投诉/建议消息！", rowTexts(index).get(1));
        ConversationPage page = open(index);
        View item = page.findViewById(R.id.auto_reply_custom_message_container);
        assertEquals(Arrays.asList("投诉请点这里", "建议请点这里", "表扬请点这里"), texts(item));
        item.findViewById(R.id.auto_reply_complaint).performClick();
        // getNextStartedActivity removes the intent it returns, so the later check sees only what
        // the praise link starts.
        Intent first = shadowOf(page).getNextStartedActivity();
        // The null guard turns a missing start into a plain assertion failure instead of a
        // NullPointerException.
        assertEquals(QuestionFeedbackPage.class.getName(), first == null ? null : first.getComponent().getClassName());
        // Tapping the card's container first checks that its links still start the feedback page
        // after the container has handled a click.
        item.performClick();
        item.findViewById(R.id.auto_reply_praise).performClick();
        assertEquals(QuestionFeedbackPage.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** A stored token the IM refuses is reported as incorrect; the backend's token connects. */
    @Test
    public void connectReportsBadToken() {
        // Stores a token the IM client refuses, under the key that the splash page is launched
        // with.
        prefs().edit().putString("rong_token", "token-of-another-app").commit();
        launch(SplashPage.class, new Intent());
        // The first entry logged under the tag errorCode must name the incorrect-token code.
        assertEquals("RC_CONN_TOKEN_INCORRECT", ShadowLog.getLogsForTag("errorCode").get(0).msg);
        assertNull(RongIMClient.getInstance().getCurrentUserId());
        // A token of the form rong: plus a username matches what the backend issues at login, so
        // this one connects as ME.
        prefs().edit().putString("rong_token", "rong:" + ME).commit();
        launch(SplashPage.class, new Intent());
        assertEquals(ME, RongIMClient.getInstance().getCurrentUserId());
    }

    /** A push that arrives is posted as the app's notification on its channel; a tap on it opens the home screen. */
    @Test
    public void pushArrivedPostsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to the app's own package; pushContent is the text the
        // notification must show.
        app.sendBroadcast(new Intent("io.rong.push.intent.MESSAGE_ARRIVED").setPackage(app.getPackageName())
                .putExtra("pushContent", "您有一条新消息"));
        // Broadcast receivers run on the main looper, so it is idled before the notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("您有一条新消息", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel is looked up by the notification's channel id and must carry the app's
        // channel_name string.
        assertEquals(app.getString(R.string.channel_name),
                manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        // The content intent must exist and start an activity; its saved intent names the page
        // that opens on a tap.
        assertTrue(notification.contentIntent != null && shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(IndexPage.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A tapped push opens the home screen. */
    @Test
    public void pushClickedOpensIndex() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("io.rong.push.intent.MESSAGE_CLICKED").setPackage(app.getPackageName())
                .putExtra("pushContent", "您有一条新消息"));
        shadowOf(Looper.getMainLooper()).idle();
        // The start is read from the application's shadow because it comes from a broadcast, not
        // from an activity.
        assertEquals(IndexPage.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The list's info providers answer only for the id asked, null until its reply fills the cache. */
    @Test
    public void infoProvidersAnswerForTheAskedId() throws Exception {
        // nanoTime makes the name unique, so groups left on the shared server by earlier tests
        // cannot match.
        String name = "资料群" + System.nanoTime();
        String first = AppConstantContract.appInterfaceService.getGroupChatId(server.login(ME), name,
                Collections.singletonList(OTHER)).execute().body().getData();
        // The second group is asked for only after the wait below, so its reply may not have
        // arrived when it is checked.
        String second = AppConstantContract.appInterfaceService.getGroupChatId(server.login(ME), name + "乙",
                Collections.singletonList(OTHER)).execute().body().getData();
        login(ME);
        launch(IndexPage.class, new Intent());
        // Both providers are private fields of the RongIM singleton and are read by reflection
        // through kitField.
        RongIM.UserInfoProvider users = kitField("userInfoProvider");
        RongIM.GroupInfoProvider groups = kitField("groupInfoProvider");
        // These calls only start the fetches; their return values are not used.
        users.getUserInfo(OTHER);
        groups.getGroupInfo(first);
        // Waits until the OkHttp dispatcher has no running calls, so both replies have been
        // handled and the cache is filled.
        waitFor(() -> AppConstantContract.client.dispatcher().runningCallsCount() == 0);
        assertEquals("李四", RongIM.getInstance().getUserInfo(OTHER).getName());
        assertEquals(name, RongIM.getInstance().getGroupInfo(first).getName());
        UserInfo user = users.getUserInfo("13600000001");
        Group group = groups.getGroupInfo(second);
        // An id whose reply has not come back may give null, but any non-null answer must be for
        // the id that was asked.
        assertTrue(user == null || "13600000001".equals(user.getUserId()));
        assertTrue(group == null || second.equals(group.getId()));
    }

    /** Confirming a forward before picking any group sends nothing and keeps the page open. */
    @Test
    public void forwardWithoutPickedGroupSendsNothing() {
        login(ME);
        // The delivered message gives ForwardMessagePage a real message id to forward.
        Message message = RongIMClient.getInstance().deliverIncomingMessage(Conversation.ConversationType.PRIVATE,
                OTHER, OTHER, TextMessage.obtain("请转发"));
        // Counted before the page opens, so a forward that created a conversation would raise the
        // count.
        int conversations = RongIMClient.getInstance().getConversationList().size();
        ForwardMessagePage page = launch(ForwardMessagePage.class, new Intent().putExtra("group_id", "1")
                .putExtra("message_id", message.getMessageId()));
        page.findViewById(R.id.confirm_repeat_button).performClick();
        // Idling lets any send or finish the click posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());
        assertEquals(conversations, RongIMClient.getInstance().getConversationList().size());
    }

    /**
     * Reads a private RongIM field by name from the singleton. The unchecked cast moves the type
     * check to the caller's assignment, so a field of the wrong type fails there with a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T kitField(String name) throws Exception {
        Field field = RongIM.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(RongIM.getInstance());
    }

    /**
     * Creates a uniquely named group of ME and OTHER, delivers a text from OTHER into it, and
     * returns once the first row shows the group's name, which arrives from the backend after the
     * delivery.
     */
    private static IndexPage indexWithGroupMessage(String prefix) throws Exception {
        String name = prefix + System.nanoTime();
        String groupId = AppConstantContract.appInterfaceService.getGroupChatId(server.login(ME), name,
                Collections.singletonList(OTHER)).execute().body().getData();
        IndexPage index = indexWithMessage(Conversation.ConversationType.GROUP, groupId, TextMessage.obtain("大家好"));
        waitFor(() -> rowTexts(index).get(0).equals(name));
        return index;
    }

    /**
     * Logs in as ME, launches the home list, delivers content from OTHER into the given
     * conversation and idles the main looper so the list shows it; the conversation itself is not
     * opened.
     */
    private static IndexPage indexWithMessage(Conversation.ConversationType type, String targetId, MessageContent content) {
        login(ME);
        IndexPage index = launch(IndexPage.class, new Intent());
        RongIMClient.getInstance().deliverIncomingMessage(type, targetId, OTHER, content);
        shadowOf(Looper.getMainLooper()).idle();
        return index;
    }

    /** Taps the first conversation of the list and opens the page the IM kit asks for. */
    private static ConversationPage open(IndexPage index) {
        // follow is used to turn the activity the row's click started into a ConversationPage.
        row(index).performClick();
        return follow(index, ConversationPage.class);
    }

    /**
     * The conversation list is a child fragment of the fragment in the index container. The first
     * child of the list's root view is taken as the list, and its first child as the top row, so
     * this fails with a NullPointerException while the list has no rows.
     */
    private static View row(IndexPage index) {
        Fragment list = index.getSupportFragmentManager().findFragmentById(R.id.index_fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.conversationlist);
        return ((ViewGroup) ((ViewGroup) list.getView()).getChildAt(0)).getChildAt(0);
    }

    private static List<String> rowTexts(IndexPage index) {
        return texts(row(index));
    }

    private static View view(FragmentActivity page) {
        // Throws a NullPointerException if the page has no fragment under the conversation id.
        return page.getSupportFragmentManager().findFragmentById(R.id.conversation).getView();
    }

    private static String title(FragmentActivity page) {
        // Used for conversation, invitation and web pages alike, since all of them are expected to
        // have this title view.
        return ((TextView) page.findViewById(R.id.conversation_chat_title_text)).getText().toString();
    }

    /**
     * Collects the non-empty text of every TextView under root in depth-first order; Buttons and
     * EditTexts count too, because they are TextViews.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : all(root, TextView.class)) {
            String text = ((TextView) v).getText().toString();
            if (!text.isEmpty()) {
                out.add(text);
            }
        }
        return out;
    }

    /**
     * Returns the first view of the type, in depth-first order, whose text equals text, or simply
     * the first view of the type when text is null. The cast means a non-null text works only with
     * TextView types, and no match throws an AssertionError naming the type and the text.
     */
    private static View find(View root, Class<?> type, String text) {
        for (View v : all(root, type)) {
            if (text == null || text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /**
     * Depth-first pre-order walk that lists root before its children and the children in index
     * order, and includes root itself when it matches.
     */
    private static List<View> all(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
