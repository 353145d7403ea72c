/*
 * Robolectric tests cover group chats: creating a group from picks made in a web page, joining one
 * by id and the rules that stop a join. They also cover the group conversation's title and menu,
 * member profiles, call invites and how screens behave when the app is in the background or
 * destroyed. Groups and blacklists are set up directly on the stub server through HTTP POSTs in
 * api and newGroup, and the app under test talks to that same server. Results are checked through
 * server state (members, messages, call notices) and the Rong IM client. Views are found with all,
 * a breadth-first walk of the window's decor view, and withText. idle advances the main looper by
 * 20 ms and returns true, so it can sit inside waitFor conditions.
 */
package com.telsarel.shiyu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telsarel.shiyu.ShiYuFragment.JoinCustomGroupDialog;
import com.telsarel.shiyu.ShiYuPage.AlreadyChatGroupCallPerson;
import com.telsarel.shiyu.ShiYuPage.CallRelatedGovernmentPage;
import com.telsarel.shiyu.ShiYuPage.ChatGroupMenuPage;
import com.telsarel.shiyu.ShiYuPage.ConversationPage;
import com.telsarel.shiyu.ShiYuPage.IndexPage;
import com.telsarel.shiyu.ShiYuPage.InvitedGroupPersonPage;
import com.telsarel.shiyu.ShiYuPage.SetupGovernmentGroupChat;
import com.telsarel.shiyu.ShiYuPage.UserInfoPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;
import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupChatTest extends AppTest {


    // Job 1: picks from the web page, name and summary required, group made and its conversation opened.
    @Test
    public void createsGroupFromWebPicksAndOpensIt() {
        login("13600000001");
        // The private message gives the home list a row to open, and the private conversation it
        // makes is checked to survive the group's dismissal.
        RongIMClient.getInstance().deliverIncomingMessage(Conversation.ConversationType.PRIVATE, "13800000001",
                "13800000001", TextMessage.obtain("在吗"));
        IndexPage index = launch(IndexPage.class, new Intent());
        ((View) withText(root(index), "在吗").getParent()).performClick();
        follow(index, ConversationPage.class);
        index.findViewById(R.id.index_create_group_text).performClick();
        SetupGovernmentGroupChat setup = follow(index, SetupGovernmentGroupChat.class);
        RecyclerView departments = setup.findViewById(R.id.related_department_recycler_view);
        // Lets the department list bind its rows before the "add" row is looked up.
        idle();
        // findContainingItemView maps the label to the row that holds it.
        departments.findContainingItemView(withText(departments, "添加相关部门")).performClick();
        CallRelatedGovernmentPage picker = follow(setup, CallRelatedGovernmentPage.class);
        WebView webView = picker.findViewById(R.id.call_new_person_webview);
        // The picker page is WEB_BASE_URL + "GroupChat/" + the stored token.
        assertEquals(AppConstantContract.WEB_BASE_URL + "GroupChat/" + prefs().getString("token", ""),
                shadowOf(webView).getLastLoadedUrl());
        ((CallRelatedGovernmentPage) shadowOf(webView).getJavascriptInterface("androidObject")).getRelatedGovernment(
                "13700000001,13600000002", "鼓楼区东街街道办事处,福州市人力资源和社会保障局", "13900000001", "福州闽江科技有限公司");
        assertTrue(picker.isFinishing());
        // The result is handed to the setup page by hand, since the test does not deliver results
        // between activities.
        shadowOf(setup).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        assertEquals(4, departments.getAdapter().getItemCount());
        assertTrue(withText(departments, "鼓楼区东街街道办事处") != null);

        View create = setup.findViewById(R.id.create_chat_group);
        create.performClick();
        // The name is checked first; a summary of only spaces is refused next.
        assertEquals("群聊名称不能为空！", toast());
        ((EditText) setup.findViewById(R.id.group_chat_name)).setText("社保政策咨询群");
        ((EditText) setup.findViewById(R.id.group_chat_content)).setText("  ");
        create.performClick();
        assertEquals("群聊简要不能为空！", toast());
        ((EditText) setup.findViewById(R.id.group_chat_content)).setText("解答企业社保缴费问题");
        create.performClick();
        // Creating the group waits on the server, so the test polls for the started conversation.
        waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
        ConversationPage page = follow(setup, ConversationPage.class);
        // The group id is the targetId query parameter of the conversation's URI.
        String groupId = page.getIntent().getData().getQueryParameter("targetId");
        BackendServer.Group group = server.getGroup(groupId);
        assertEquals("社保政策咨询群", group.name);
        assertEquals("解答企业社保缴费问题", group.summary);
        // Members in order: the leader, the two picked departments as given, then the picked
        // company.
        assertEquals(Arrays.asList("13600000001", "13700000001", "13600000002", "13900000001"), group.members);
        assertEquals(Arrays.asList("群聊已建立，可以开始聊天了！"), server.getGroupMessages(groupId));
        TextView title = page.findViewById(R.id.conversation_chat_title_text);
        // The title is "name (n)" with n members, filled in once the count arrives.
        waitFor(() -> title.getText().toString().equals("社保政策咨询群 (4)"));

        // The leader dismisses the new group: it goes on the server and in the IM, the private chat stays.
        RongIMClient.getInstance().deliverIncomingMessage(Conversation.ConversationType.GROUP, groupId,
                "13700000001", TextMessage.obtain("收到"));
        page.findViewById(R.id.conversation_chat_menu_img).performClick();
        ChatGroupMenuPage menu = follow(page, ChatGroupMenuPage.class);
        menu.findViewById(R.id.dismiss_quit_group_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling inside the condition lets posted work run on each poll.
        waitFor(() -> idle() && shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals("解散群聊成功！", toast());
        follow(menu, IndexPage.class);
        assertNull(server.getGroup(groupId));
        assertNull(RongIMClient.getInstance().getConversation(Conversation.ConversationType.GROUP, groupId));
        assertNotNull(RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, "13800000001"));
    }

    // Job 2: a user joins by the group id and the group is told with the user's name.
    @Test
    public void joinsGroupById() {
        // Scope "0" makes a group open to joins; "1" in a later test makes it closed.
        String groupId = newGroup("13600000001", "0", "东街便民服务群");
        login("13800000002");
        JoinCustomGroupDialog dialog = openJoinDialog();
        enterGroupId(dialog, groupId);
        waitFor(() -> "加入群聊成功！".equals(toast()));
        assertFalse(dialog.isAdded());
        assertTrue(server.getGroup(groupId).members.contains("13800000002"));
        // The join notice names the user by display name rather than by number.
        waitFor(() -> server.getGroupMessages(groupId).contains("李四加入群聊"));
    }

    // The join message names the company, the street or the government, by identity.
    @Test
    public void joinMessageNamesUserByIdentity() {
        String groupId = newGroup("13800000001", "0", "城门镇议事群");
        // Each case pairs a user id with the join notice that user's identity should produce.
        String[][] cases = {{"13900000001", "福州闽江科技有限公司加入群聊"},
                {"13700000001", "鼓楼区东街街道办事处加入群聊"}, {"13600000001", "福州市市场监督管理局加入群聊"}};
        for (String[] c : cases) {
            login(c[0]);
            enterGroupId(openJoinDialog(), groupId);
            waitFor(() -> server.getGroupMessages(groupId).contains(c[1]));
        }
        // 4 members: the creator and the three users who joined.
        assertEquals(4, server.getGroup(groupId).members.size());
    }

    // Empty id, closed group, blacklisted user and unknown group all stop the join.
    @Test
    public void joinStopsOnEmptyClosedBlacklistedOrUnknown() throws Exception {
        String closed = newGroup("13600000001", "1", "内部工作群");
        String banned = newGroup("13600000001", "0", "投诉处理群");
        // Adds the user to the group's blacklist with the leader's token.
        api("black/add", "token=" + server.login("13600000001") + "&groupId=" + banned + "&userId=13800000001");
        login("13800000001");
        JoinCustomGroupDialog dialog = openJoinDialog();
        // An id of only spaces is refused before any request is made.
        enterGroupId(dialog, "   ");
        assertEquals("群聊ID不能为空，请重新输入！", toast());
        enterGroupId(dialog, closed);
        waitFor(() -> "当前群已禁止加入！".equals(toast()));
        enterGroupId(dialog, banned);
        waitFor(() -> "当前用户在群黑名单中，无法加入群聊".equals(toast()));
        // Clears earlier toasts so the null check below sees only what the unknown id causes.
        ShadowToast.reset();
        enterGroupId(dialog, "404404");
        // An unknown id shows no toast and leaves the dialog open once all calls have ended.
        waitFor(() -> AppConstantContract.client.dispatcher().runningCallsCount() == 0);
        assertNull(toast());
        assertTrue(dialog.isAdded());
        assertFalse(server.getGroup(closed).members.contains("13800000001"));
        assertFalse(server.getGroup(banned).members.contains("13800000001"));
    }

    // Job 3: a group conversation from the list shows "name (n)", sends, and opens the group menu.
    @Test
    public void groupConversationShowsNameCountAndMenu() {
        // Two extra members, so the title shows 3 with the leader.
        String groupId = newGroup("13600000001", "0", "市场监管交流群", "13800000001", "13900000001");
        login("13800000001");
        RongIMClient.getInstance().deliverIncomingMessage(Conversation.ConversationType.GROUP, groupId,
                "13600000001", TextMessage.obtain("欢迎加入交流群"));
        IndexPage index = launch(IndexPage.class, new Intent());
        // Lets the conversation list show the delivered message.
        idle();
        ((View) withText(root(index), "欢迎加入交流群").getParent()).performClick();
        ConversationPage page = follow(index, ConversationPage.class);
        TextView title = page.findViewById(R.id.conversation_chat_title_text);
        waitFor(() -> title.getText().toString().equals("市场监管交流群 (3)"));
        send(page, "营业执照怎么办理？");
        // The sent text is expected at index 1, after the delivered greeting.
        assertEquals("营业执照怎么办理？", ((TextMessage) RongIMClient.getInstance()
                .getMessages(Conversation.ConversationType.GROUP, groupId).get(1).getContent()).getContent());
        assertTrue(withText(root(page), "营业执照怎么办理？") != null);
        page.findViewById(R.id.conversation_chat_menu_img).performClick();
        ChatGroupMenuPage menu = follow(page, ChatGroupMenuPage.class);
        assertEquals("市场监管交流群", menu.getIntent().getStringExtra("group_name"));
    }

    // Job 4: a member row opens the profile, and "发消息" opens the private conversation with that member.
    @Test
    @Config(qualifiers = "h1200dp")
    public void memberProfileOpensPrivateConversation() {
        // A 1200dp tall screen gives the member list room to lay out its rows.
        String groupId = newGroup("13600000001", "0", "街道民生群", "13800000002");
        login("13600000001");
        // The menu page reads the group to show from these prefs.
        prefs().edit().putString("conversation_type", "group").putString("group_id", groupId).apply();
        ChatGroupMenuPage menu = launch(ChatGroupMenuPage.class, new Intent());
        waitFor(() -> idle() && withText(root(menu), "李四") != null);
        RecyclerView members = menu.findViewById(R.id.chat_member_recycler_view);
        members.findContainingItemView(withText(members, "李四")).performClick();
        UserInfoPage profile = follow(menu, UserInfoPage.class);
        waitFor(() -> "李四".equals(text(profile, R.id.chat_detail_name)));
        assertEquals("群众", text(profile, R.id.identification_text));
        // An unverified plain user has the official label hidden.
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.official_text).getVisibility());
        profile.findViewById(R.id.send_message_container).performClick();
        ConversationPage chat = follow(profile, ConversationPage.class);
        // Sending a message from the profile switches the stored conversation type to private.
        assertEquals("private", prefs().getString("conversation_type", ""));
        // The menu icon is hidden in a private conversation.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.conversation_chat_menu_img).getVisibility());
        send(chat, "您好，想咨询一下");
        assertEquals(1, RongIMClient.getInstance().getMessages(Conversation.ConversationType.PRIVATE, "13800000002").size());
    }

    // The profile's name and labels for companies, grass-roots and government, verified or not.
    @Test
    public void profileLabelsFollowIdentity() {
        login("13800000001");
        // Each case is user id, expected name, identity label and verification label.
        String[][] cases = {
                {"13900000001", "福州闽江科技有限公司", "企业", "未认证"},
                {"13700000001", "福州市鼓楼区东街街道办事处陈主任", "基层", "未认证"},
                {"13700000002", "仓山区城门镇人民政府", "基层", "官方认证"},
                {"13600000001", "福州市市场监督管理局登记注册处登记注册处公务员王科长", "政府", "未认证"},
                {"13600000002", "福州市人力资源和社会保障局", "政府", "官方认证"}};
        for (String[] c : cases) {
            UserInfoPage page = launch(UserInfoPage.class, new Intent().putExtra("user_id", c[0]));
            // The labels come from the server, so the test waits until the identity label is
            // filled in.
            waitFor(() -> !text(page, R.id.identification_text).isEmpty());
            // c[0] as the failure message names the case that failed.
            assertEquals(c[0], Arrays.asList(c[1], c[2], c[3]), Arrays.asList(text(page, R.id.chat_detail_name),
                    text(page, R.id.identification_text), text(page, R.id.official_text)));
        }
    }

    // Job 5: the call plugins of a group conversation invite the checked members, video or audio.
    @Test
    public void callPluginsInviteCheckedMembers() {
        String groupId = newGroup("13600000001", "0", "应急协调群", "13800000001", "13900000001");
        login("13600000001");
        prefs().edit().putString("conversation_type", "group").putString("group_id", groupId).apply();
        ConversationPage page = launch(ConversationPage.class, new Intent());
        // The call plugins are found by their labels in the conversation's extension panel.
        withText(root(page), "视频通话").performClick();
        InvitedGroupPersonPage video = follow(page, InvitedGroupPersonPage.class);
        RecyclerView rows = video.findViewById(R.id.invited_group_person_recycler_view);
        waitFor(() -> idle() && withText(rows, "张三") != null && withText(rows, "福州闽江科技有限公司") != null);
        // Three rows, one per group member; row 1 is checked once and row 2 is checked then
        // unchecked, so only row 1's member is invited.
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(1).performClick();
        rows.getChildAt(2).performClick();
        rows.getChildAt(2).performClick();
        video.findViewById(R.id.invited_group_person_confirm_text).performClick();
        assertTrue(video.isFinishing());
        // Each confirmed invite becomes a notice on the server for that group.
        waitFor(() -> invitesTo(groupId).size() == 1);
        withText(root(page), "语音通话").performClick();
        InvitedGroupPersonPage audio = follow(page, InvitedGroupPersonPage.class);
        RecyclerView audioRows = audio.findViewById(R.id.invited_group_person_recycler_view);
        waitFor(() -> idle() && audioRows.getChildCount() == 3);
        audioRows.getChildAt(2).performClick();
        audio.findViewById(R.id.invited_group_person_confirm_text).performClick();
        waitFor(() -> invitesTo(groupId).size() == 2);
        // Entries read "phone type from": the video invite for one member and the audio invite for
        // the other, both from the leader.
        assertEquals(Arrays.asList("13800000001 video 13600000001", "13900000001 audio 13600000001"),
                invitesTo(groupId));
    }

    // The app goes to the background while the join is in flight: the join completes and the dialog
    // closes without a crash.
    @Test
    public void joinCompletesWhileAppInBackground() {
        String groupId = newGroup("13600000001", "0", "西街议事群");
        login("13800000002");
        ActivityController<IndexPage> controller = Robolectric.buildActivity(IndexPage.class, new Intent()).setup();
        controller.get().findViewById(R.id.index_join_group_text).performClick();
        idle();
        JoinCustomGroupDialog dialog = (JoinCustomGroupDialog) controller.get().getSupportFragmentManager()
                .findFragmentByTag("join_custom_group");
        enterGroupId(dialog, groupId);
        // The state is saved while the join request is pending, as in the room-creation background
        // test.
        controller.pause().stop().saveInstanceState(new Bundle());
        waitFor(() -> "加入群聊成功！".equals(toast()));
        assertTrue(server.getGroup(groupId).members.contains("13800000002"));
        assertFalse(dialog.isAdded());
    }

    // A closed add-members page lets go of its receivers: adding people on a later one starts only
    // that page's picker.
    @Test
    public void closedAddMembersPageStartsNoPicker() {
        ActivityController<AlreadyChatGroupCallPerson> closed =
                Robolectric.buildActivity(AlreadyChatGroupCallPerson.class, new Intent()).setup();
        // The closed page picks a department first, so it has registered its receivers before it
        // is destroyed.
        pickDepartment(closed.get());
        closed.pause().stop().destroy();
        AlreadyChatGroupCallPerson open = launch(AlreadyChatGroupCallPerson.class, new Intent());
        pickDepartment(open);
        // The last row of the person list starts the picker.
        lastChild(open, R.id.related_person_recycler_view).performClick();
        idle();
        // The started picker is tagged "call_new_person".
        assertEquals("call_new_person", shadowOf(open).getNextStartedActivity().getStringExtra("tag"));
        // The destroyed page started nothing, so its receivers are gone.
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
    }

    /**
     * Clicks the last department row, which starts a picker, then feeds back a result with the
     * "related_department" extra and idles so the page handles it.
     */
    private static void pickDepartment(AlreadyChatGroupCallPerson page) {
        lastChild(page, R.id.related_department_recycler_view).performClick();
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("related_department", "市场监督管理局"));
        idle();
    }

    /**
     * Idles first so rows are bound; the last child is the last laid-out row, not necessarily the
     * last adapter item.
     */
    private static View lastChild(Activity page, int id) {
        idle();
        ViewGroup list = page.findViewById(id);
        return list.getChildAt(list.getChildCount() - 1);
    }

    /**
     * Keeps notices for this group only, each formatted as "phone type from" for easy comparison.
     */
    private static List<String> invitesTo(String groupId) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> n : server.getNotices()) {
            if (groupId.equals(n.get("targetid"))) out.add(n.get("phone") + " " + n.get("type") + " " + n.get("from"));
        }
        return out;
    }

    /**
     * Opens a fresh home page each call, so every join in a loop gets its own dialog.
     */
    private static JoinCustomGroupDialog openJoinDialog() {
        IndexPage index = launch(IndexPage.class, new Intent());
        index.findViewById(R.id.index_join_group_text).performClick();
        idle();
        return (JoinCustomGroupDialog) index.getSupportFragmentManager().findFragmentByTag("join_custom_group");
    }

    /**
     * The join dialog reuses the room dialog's input and confirm ids.
     */
    private static void enterGroupId(JoinCustomGroupDialog dialog, String id) {
        ((EditText) dialog.requireView().findViewById(R.id.chat_room_name_edit)).setText(id);
        dialog.requireView().findViewById(R.id.chat_room_confirm_text).performClick();
    }

    /**
     * The message input is found by its hint; the last match is kept, and if none exists the cast
     * below throws a NullPointerException.
     */
    private static void send(Activity page, String text) {
        View input = null;
        for (View v : all(root(page))) {
            if (v instanceof EditText && "请输入消息".contentEquals(((EditText) v).getHint())) input = v;
        }
        ((EditText) input).setText(text);
        withText(root(page), "发送").performClick();
        idle();
    }

    /**
     * Logs the leader in on the server for a token, URL-encodes the name as UTF-8 and repeats
     * "users" once per member; checked exceptions become AssertionError so callers need no throws
     * clause.
     */
    private static String newGroup(String leader, String scope, String name, String... members) {
        try {
            StringBuilder query = new StringBuilder("token=" + server.login(leader) + "&scope=" + scope
                    + "&groupName=" + URLEncoder.encode(name, "UTF-8"));
            for (String m : members) query.append("&users=").append(m);
            return api("user/rongCreateGroup", query.toString()).get("data").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The parameters travel in the URL of a POST with no body; the whole reply is read at once
     * through the "\\A" delimiter and parsed as JSON, and getInputStream throws an IOException on
     * an HTTP error status.
     */
    private static JsonObject api(String path, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path + "?" + query).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) {
            return new Gson().fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), JsonObject.class);
        }
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first exact text match in breadth-first order, or null when none matches.
     */
    private static View withText(View root, String text) {
        for (View v : all(root)) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        }
        return null;
    }

    /**
     * The list grows while it is read: each ViewGroup's children are appended and visited later by
     * the same index loop.
     */
    private static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) out.get(i);
                for (int j = 0; j < group.getChildCount(); j++) out.add(group.getChildAt(j));
            }
        }
        return out;
    }

    /**
     * Runs main-looper tasks due within the next 20 ms; returning true lets it be joined with &&
     * in waitFor conditions.
     */
    private static boolean idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }
}
