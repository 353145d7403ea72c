/*
 * Robolectric tests that drive the group menu page, the pages and dialogs it opens, and some list
 * adapters, all against the `server` backend. Most tests reach the menu the way a user does
 * (openMenu). They then tap views and check toasts, views and the server's group record. Three
 * helpers control timing. quiet waits for no request in flight and an idle main looper.
 * idleNetwork waits for requests only, leaving their callbacks queued on the looper. A
 * synchronized (server) block holds the server's replies while it is held, as shownHeld relies on.
 * Tests that need a fixed reply order also set the app's OkHttp dispatcher to one request at a
 * time. They restore the default of 64 in a finally block so later tests are not slowed or
 * reordered.
 */
package com.telsarel.shiyu;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.telsarel.shiyu.ShiYuAdapter.MessageUnreadAdapter2;
import com.telsarel.shiyu.ShiYuAdapter.ChatGroupMemberAdapter;
import com.telsarel.shiyu.ShiYuAdapter.MessageReadAdapter;
import com.telsarel.shiyu.ShiYuAdapter.MessageReadAdapter2;
import com.telsarel.shiyu.ShiYuAdapter.MessageUnreadAdapter;
import com.telsarel.shiyu.ShiYuAdapter.SelectMentionMemberAdapter;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuPage.BlackMemberListPage;
import com.telsarel.shiyu.ShiYuPage.CallRelatedGovernmentPage;
import com.telsarel.shiyu.ShiYuPage.ChatBlacklistPage;
import com.telsarel.shiyu.ShiYuPage.ChatGroupMenuPage;
import com.telsarel.shiyu.ShiYuPage.ConversationPage;
import com.telsarel.shiyu.ShiYuPage.IndexPage;
import com.telsarel.shiyu.ShiYuPage.InvitedGroupPersonPage;
import com.telsarel.shiyu.ShiYuPage.SearchAndKickMemberPage;
import com.telsarel.shiyu.ShiYuPage.SearchGroupMemberPage;
import com.telsarel.shiyu.ShiYuPage.UserInfoPage;
import com.zhouyou.recyclerview.XRecyclerView;
import com.zhouyou.recyclerview.adapter.HelperRecyclerViewHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;
import okhttp3.Dispatcher;
import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group menu (ChatGroupMenuPage) and the pages and dialogs it opens, against the backend stand-in. */
// A phone's height: on Robolectric's default 470dp screen the member list below the menu's cards gets none.
@Config(qualifiers = "w360dp-h800dp")
public class GroupMenuTest extends AppTest {

    /**
     * Phone numbers that act as user ids. GOV leads every group these tests create. The assertions
     * show how the server names them: CITIZEN is 张三, CITIZEN2 is 李四 and COMPANY is 福州闽江科技有限公司.
     */
    private static final String GOV = "13600000001", CITIZEN = "13800000001", CITIZEN2 = "13800000002",
            COMPANY = "13900000001", BASE = "13700000001";

    /**
     * Set by openMenu and kept so that tests can check whether a change on the menu reaches the
     * conversation list behind it.
     */
    private IndexPage index;
    /**
     * Also set by openMenu, so a rename can be checked on the conversation page's title.
     */
    private ConversationPage conversation;


    @Test
    public void menuShowsTheGroupItsIdNicknameAndPagedMembers() {
        String id = createGroup(GOV, "民生服务群", "0", CITIZEN, COMPANY);
        ChatGroupMenuPage menu = openMenu(CITIZEN, id);
        assertEquals("民生服务群", text(menu, R.id.update_group_chat_name));
        assertEquals(id, text(menu, R.id.chat_id));
        assertEquals("点击设置群聊昵称", text(menu, R.id.update_group_nick_name_text));
        menu.findViewById(R.id.copy_chat_id).performClick();
        assertEquals("复制成功", toast());
        assertEquals(id, ((ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        XRecyclerView members = menu.findViewById(R.id.chat_member_recycler_view);
        // Three rows: the leader plus the two members passed to createGroup.
        assertEquals(3, members.getAdapter().getItemCount());
        // BASE joins on the server after the menu has loaded, so the list shows them only once it
        // is refreshed.
        post("user/rongJoinGroup", GOV, "groupId", id, "users", BASE);
        // Dragging down from y=10 to y=600 is a pull, which refreshes the list.
        drag(members, 10, 600);
        await(() -> members.getChildCount() == 4);
        // Dragging up from 300 to 10 asks for the next page. The count staying at 4 shows that
        // load-more adds no duplicate rows.
        drag(members, 300, 10);
        quiet();
        assertEquals(4, members.getAdapter().getItemCount());
        // Rows follow the server's member order (GOV, CITIZEN, COMPANY, BASE), so child 1 is
        // CITIZEN.
        members.getChildAt(1).performClick();
        Intent profile = shadowOf(menu).getNextStartedActivity();
        assertEquals(UserInfoPage.class.getName(), profile.getComponent().getClassName());
        assertEquals(CITIZEN, profile.getStringExtra("user_id"));
    }

    @Test
    public void leaderRenamesTheGroupOnServerMenuAndConversation() {
        String id = createGroup(GOV, "旧群名", "0", CITIZEN);
        ChatGroupMenuPage menu = openMenu(GOV, id);
        menu.findViewById(R.id.update_chat_group_title_container).performClick();
        quiet();
        View dialog = dialog(menu, "update_group_name");
        assertEquals("修改群名称", ((TextView) dialog.findViewById(R.id.chat_room_dialog_title)).getText().toString());
        EditText name = dialog.findViewById(R.id.chat_room_name_edit);
        assertEquals("旧群名", name.getText().toString());
        assertEquals("请输入群名称", name.getHint().toString());
        // A blank name must be refused on the client, with no request sent.
        name.setText(" ");
        dialog.findViewById(R.id.chat_room_confirm_text).performClick();
        assertEquals("群名称不能为空！", toast());
        name.setText("新群名");
        dialog.findViewById(R.id.chat_room_confirm_text).performClick();
        quiet();
        // The new name must reach four places: the server, the menu title, the conversation title,
        // and IndexPage's row, where the old name must be gone.
        assertEquals("新群名", server.getGroup(id).name);
        assertEquals("新群名", text(menu, R.id.update_group_chat_name));
        assertEquals("新群名", text(conversation, R.id.conversation_chat_title_text));
        assertNotNull(find(index.getWindow().getDecorView(), "新群名"));
        assertNull(find(index.getWindow().getDecorView(), "旧群名"));
    }

    @Test
    public void memberSetsTheirGroupNickname() {
        String id = createGroup(GOV, "昵称群", "0", CITIZEN);
        ChatGroupMenuPage menu = openMenu(CITIZEN, id);
        menu.findViewById(R.id.update_group_nick_name_container).performClick();
        quiet();
        View dialog = dialog(menu, "show_update_nick_name_dialog");
        assertEquals("我的群昵称", ((TextView) dialog.findViewById(R.id.chat_room_dialog_title)).getText().toString());
        assertEquals("请输入群聊昵称", ((EditText) dialog.findViewById(R.id.chat_room_name_edit)).getHint().toString());
        ((EditText) dialog.findViewById(R.id.chat_room_name_edit)).setText("东街老张");
        dialog.findViewById(R.id.chat_room_confirm_text).performClick();
        quiet();
        assertEquals("东街老张", server.getGroup(id).nicknames.get(CITIZEN));
        assertEquals("东街老张", text(menu, R.id.update_group_nick_name_text));
        // A second menu, started with no extras, must also show the nickname. This proves it is
        // read back, not kept only in the first page's views.
        ChatGroupMenuPage again = launch(ChatGroupMenuPage.class, new Intent());
        quiet();
        assertEquals("东街老张", text(again, R.id.update_group_nick_name_text));
    }

    @Test
    public void leaderOpensAndClosesTheGroupAndAClosedGroupRefusesJoining() {
        // The group is created with scope "1", which the switch shows as off. The first tap sets
        // scope "0" and the second sets it back to "1".
        String id = createGroup(GOV, "审批群", "1", CITIZEN);
        ChatGroupMenuPage menu = openMenu(GOV, id);
        // Only the leader sees this row; test aMemberIsRefusedTheLeadersJobs checks that it is
        // INVISIBLE for a member.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.join_group_switch).getVisibility());
        Switch open = menu.findViewById(R.id.ban_join_group_chat_switch);
        assertFalse(open.isChecked());
        open.performClick();
        quiet();
        assertEquals("0", server.getGroup(id).scope);
        open.performClick();
        quiet();
        assertEquals("1", server.getGroup(id).scope);
        assertEquals("已禁止入群！", toast());

        login(CITIZEN2);
        IndexPage home = launch(IndexPage.class, new Intent());
        home.findViewById(R.id.index_join_group_text).performClick();
        // Runs the posted work that shows the join dialog, so that dialog() can find it by tag.
        shadowOf(Looper.getMainLooper()).idle();
        View join = dialog(home, "join_custom_group");
        ((EditText) join.findViewById(R.id.chat_room_name_edit)).setText(id);
        join.findViewById(R.id.chat_room_confirm_text).performClick();
        quiet();
        assertEquals("当前群已禁止加入！", toast());
        // The refusal happens before the server adds anyone, so CITIZEN2 never enters the member
        // list.
        assertFalse(server.getGroup(id).members.contains(CITIZEN2));
    }

    @Test
    public void leaderAddsTheMembersPickedOnTheWebPage() {
        String id = createGroup(GOV, "扩员群", "0", CITIZEN);
        ChatGroupMenuPage menu = openMenu(GOV, id);
        menu.findViewById(R.id.chat_menu_add_group_member).performClick();
        // The add button starts the picker for a result and tags the call "government_tag".
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals("government_tag", pick.intent.getStringExtra("call_tag"));
        CallRelatedGovernmentPage picker = launch(CallRelatedGovernmentPage.class, pick.intent);
        // The picker's WebView URL must end with the logged-in user's token taken from prefs.
        assertTrue(shadowOf((WebView) picker.findViewById(R.id.call_new_person_webview)).getLastLoadedUrl()
                .endsWith("GroupChat/" + prefs().getString("token", "")));
        // Calls the picker's callback directly. The arguments are the comma-separated government
        // phones, a name, a company phone and the company's name.
        picker.getRelatedGovernment("13600000002,13700000002", "市人社局", COMPANY, "闽江科技");
        // Hands the picker's result back to the menu, as the framework would when the picker
        // closes.
        shadowOf(menu).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        quiet();
        assertEquals("添加群成员成功！", toast());
        // Each phone is appended in order: the two government phones first, then the company.
        assertEquals(Arrays.asList(GOV, CITIZEN, "13600000002", "13700000002", COMPANY), server.getGroup(id).members);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void searchFindsMembersByNameAndOpensTheirProfile() {
        String id = createGroup(GOV, "搜索群", "0", CITIZEN, COMPANY);
        ChatGroupMenuPage menu = openMenu(CITIZEN, id);
        menu.findViewById(R.id.chat_menu_search_group_member).performClick();
        SearchGroupMemberPage search = follow(menu, SearchGroupMemberPage.class);
        EditText keyword = search.findViewById(R.id.search_group_member_edit);
        // A blank keyword is refused before any request is sent, so no quiet() is needed before
        // the toast.
        keyword.setText("  ");
        search.findViewById(R.id.search_text).performClick();
        assertEquals("搜索关键字不能为空！", toast());
        keyword.setText("不存在的人");
        search.findViewById(R.id.search_text).performClick();
        quiet();
        assertEquals("暂无搜索结果，请替换关键字后重试！", toast());
        // Matches on part of the company's name, so exactly one row is expected.
        keyword.setText("闽江");
        search.findViewById(R.id.search_text).performClick();
        RecyclerView results = search.findViewById(R.id.search_group_member_recycler_view);
        await(() -> results.getChildCount() == 1 && find(results, "福州闽江科技有限公司") != null);
        results.getChildAt(0).performClick();
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(UserInfoPage.class.getName(), profile.getComponent().getClassName());
        assertEquals(COMPANY, profile.getStringExtra("user_id"));
    }

    @Test
    public void leaderMutesOneMemberOrAllAndSeesWhoIsMuted() throws Exception {
        String id = createGroup(GOV, "禁言群", "0", CITIZEN, COMPANY);
        // CITIZEN is muted for 30 minutes before the menu opens, so their row must show as
        // checked.
        post("user/rongMuteMembersAdd", GOV, "groupId", id, "users", CITIZEN, "minute", 30);
        ChatGroupMenuPage menu = openMenu(GOV, id);
        // The app's shared OkHttp client, used to limit and watch the app's requests.
        Dispatcher network = AppConstantContract.client.dispatcher();
        // One request at a time, and the looper run task by task: the members are drawn before the muted list comes.
        network.setMaxRequests(1);
        ChatBlacklistPage page;
        // Deadline for the task-by-task loop below. The loop must not spin forever if rows never
        // arrive.
        long end = System.currentTimeMillis() + 10000;
        try {
            menu.findViewById(R.id.muted_member_container).performClick();
            quiet();
            page = follow(menu, ChatBlacklistPage.class);
            // Lets both replies arrive without running them. The loop below then runs them one
            // task at a time.
            idleNetwork();
        } finally {
            // Restores the dispatcher's default even if a step above fails.
            network.setMaxRequests(64);
        }
        XRecyclerView rows = page.findViewById(R.id.blacklist_recycler_view);
        // Runs one looper task at a time until the members are in the adapter. This way the rows
        // are drawn before the muted-list reply marks them.
        while (rows.getAdapter().getItemCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Lays the rows out now so that the await below sees bound view holders.
        relayout(rows);
        // Row 0 is the leader, row 1 is CITIZEN (muted) and row 2 is COMPANY (not muted).
        await(() -> checked(rows, 1) == Boolean.TRUE && checked(rows, 2) == Boolean.FALSE);

        // Tapping a row toggles mute. COMPANY becomes muted; note that the toast has a leading
        // space.
        rows.getChildAt(2).performClick();
        quiet();
        assertEquals(" 禁言成功！", toast());
        rows.getChildAt(1).performClick();
        quiet();
        assertEquals("解禁成功！", toast());
        // The leader's own row is refused without any change on the server.
        rows.getChildAt(0).performClick();
        quiet();
        assertEquals("当前你是群主，无法禁言自己", toast());
        // After the two toggles, only COMPANY is muted.
        assertEquals(Collections.singleton(COMPANY), server.getGroup(id).muted);

        // Muting everyone also closes the page.
        page.findViewById(R.id.muted_all_member_text).performClick();
        quiet();
        assertEquals("禁言所有人成功！", toast());
        assertTrue(server.getGroup(id).mutedAll && page.isFinishing());
        // On the reopened page, every member row shows as checked except the leader's.
        ChatBlacklistPage again = launch(ChatBlacklistPage.class, new Intent());
        XRecyclerView all = again.findViewById(R.id.blacklist_recycler_view);
        await(() -> checked(all, 0) == Boolean.FALSE && checked(all, 1) == Boolean.TRUE && checked(all, 2) == Boolean.TRUE);
        // Unmuting everyone must clear both the group-wide flag and the per-member set.
        again.findViewById(R.id.unmuted_all_member_text).performClick();
        quiet();
        assertEquals("解禁所有人成功！", toast());
        assertFalse(server.getGroup(id).mutedAll);
        assertTrue(server.getGroup(id).muted.isEmpty());
    }

    @Test
    public void leaderKicksAMemberIntoTheBlacklistAndRemovesThemFromIt() {
        String id = createGroup(GOV, "踢人群", "0", CITIZEN, CITIZEN2);
        ChatGroupMenuPage menu = openMenu(GOV, id);
        menu.findViewById(R.id.kick_out_group_chat_card_view).performClick();
        quiet();
        SearchAndKickMemberPage kick = follow(menu, SearchAndKickMemberPage.class);
        ((EditText) kick.findViewById(R.id.search_group_member_edit)).setText("李四");
        kick.findViewById(R.id.search_text).performClick();
        RecyclerView results = kick.findViewById(R.id.search_group_member_recycler_view);
        await(() -> results.getChildCount() == 1);
        TextView kickText = results.getChildAt(0).findViewById(R.id.kick_member_text);
        // Kicking moves the member from the member list to the blacklist. The label then changes
        // and is disabled so the kick cannot be sent twice.
        kickText.performClick();
        quiet();
        assertEquals("添加至群黑名单成功！", toast());
        assertEquals("已踢出群聊", kickText.getText().toString());
        assertFalse(kickText.isEnabled());
        assertEquals(Arrays.asList(GOV, CITIZEN), server.getGroup(id).members);
        assertEquals(Collections.singletonList(CITIZEN2), server.getGroup(id).blacklist);

        kick.findViewById(R.id.black_name_list_text).performClick();
        BlackMemberListPage blacklist = follow(kick, BlackMemberListPage.class);
        XRecyclerView black = blacklist.findViewById(R.id.blacklist_recycler_view);
        await(() -> black.getChildCount() == 1 && find(black, "李四") != null);
        // Removing the only entry must empty the server's blacklist.
        black.getChildAt(0).findViewById(R.id.black_name_member_text).performClick();
        quiet();
        assertEquals("移除成功！", toast());
        assertTrue(server.getGroup(id).blacklist.isEmpty());
    }

    @Test
    public void mutePageUndoesALostRequestAndDropsALateName() throws Exception {
        String id = createGroup(GOV, "断网禁言群", "0", CITIZEN, COMPANY);
        post("user/rongMuteMembersAdd", GOV, "groupId", id, "users", CITIZEN, "minute", 30);
        login(GOV);
        prefs().edit().putString("group_id", id).commit();
        ChatBlacklistPage page = launch(ChatBlacklistPage.class, new Intent());
        XRecyclerView rows = page.findViewById(R.id.blacklist_recycler_view);
        await(() -> checked(rows, 1) == Boolean.TRUE && checked(rows, 2) == Boolean.FALSE);
        // A lost unmute, mute or host check shows the toast and leaves the row as it was, so the
        // next tap sends the same request again.
        String[][] lost = {{"user/rongMuteMembersRemove", "1", "解禁成功！"},
                {"user/rongMuteMembersAdd", "2", " 禁言成功！"}, {"rongGroupchat/checkLeader", "1", " 禁言成功！"}};
        for (String[] c : lost) {
            int position = Integer.parseInt(c[1]);
            // While the name is in server.unreachable, calls to that API fail, and the app shows
            // its network toast.
            server.unreachable.add(c[0]);
            try {
                rows.findViewHolderForAdapterPosition(position).itemView.performClick();
                quiet();
            } finally {
                server.unreachable.remove(c[0]);
            }
            // The message names the API, so a failure shows which lost request broke.
            assertEquals(c[0], "网络不顺畅，请稍后再试！", toast());
            rows.findViewHolderForAdapterPosition(position).itemView.performClick();
            quiet();
            assertEquals(c[0], c[2], toast());
        }
        // Entries two and three end with both members muted.
        assertEquals(new HashSet<>(Arrays.asList(CITIZEN, COMPANY)), server.getGroup(id).muted);

        // The row is bound to another member while its name lookup is on its way (no layout
        // meanwhile, which would bind the rows again).
        rows.suppressLayout(true);
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(1);
        TextView name = row.itemView.findViewById(R.id.chat_blacklist_name);
        // Binding to position 1 (CITIZEN) starts that member's name lookup. idleNetwork lets the
        // reply arrive but does not run it.
        rebind(rows, row, 1);
        idleNetwork();
        synchronized (server) {
            // Rebinds the same row to COMPANY while the server is held, so COMPANY's lookup cannot
            // answer yet. Idling then runs only CITIZEN's late reply, which must leave the name
            // empty.
            rebind(rows, row, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", name.getText().toString());
        }
        // After the lock is released, COMPANY's own reply fills the row.
        await(() -> "福州闽江科技有限公司".equals(name.getText().toString()));
    }

    @Test
    public void aBlacklistRowShowingAnotherMemberCanRemoveThem() throws Exception {
        String id = createGroup(GOV, "黑名单群", "0", CITIZEN, CITIZEN2);
        // Both members are blacklisted, giving two rows: CITIZEN at position 0 and CITIZEN2 at
        // position 1.
        post("black/add", GOV, "groupId", id, "userId", CITIZEN);
        post("black/add", GOV, "groupId", id, "userId", CITIZEN2);
        login(GOV);
        prefs().edit().putString("group_id", id).commit();
        BlackMemberListPage page = launch(BlackMemberListPage.class, new Intent());
        XRecyclerView black = page.findViewById(R.id.blacklist_recycler_view);
        await(() -> black.getChildCount() == 2);
        RecyclerView.ViewHolder row = black.findViewHolderForAdapterPosition(0);
        TextView remove = row.itemView.findViewById(R.id.black_name_member_text);
        remove.performClick();
        quiet();
        // After removal, the row shows a done label for CITIZEN.
        assertEquals("移除成功", remove.getText().toString());
        // Binding the same view to CITIZEN2 must reset the label and re-enable it. This shows the
        // label follows the member, not the reused view.
        rebind(black, row, 1);
        assertEquals("移除", remove.getText().toString());
        assertTrue(remove.isEnabled());
        remove.performClick();
        quiet();
        // The second removal was sent for CITIZEN2, so the blacklist is now empty.
        assertTrue(server.getGroup(id).blacklist.isEmpty());

        // The row is bound to another member while its name lookup is on its way.
        black.suppressLayout(true);
        TextView name = row.itemView.findViewById(R.id.chat_blacklist_name);
        // Same late-reply check as on the mute page. CITIZEN's answer arrives after the row was
        // rebound to CITIZEN2 and must be dropped.
        rebind(black, row, 0);
        idleNetwork();
        synchronized (server) {
            rebind(black, row, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", name.getText().toString());
        }
        await(() -> "李四".equals(name.getText().toString()));
    }

    @Test
    public void inviteRowsShowTheirOwnMemberWhenRedrawnDuringALookup() throws Exception {
        String id = createGroup(GOV, "通话邀请群", "0", CITIZEN, "13700000002");
        login(GOV);
        prefs().edit().putString("group_id", id).commit();
        // The tag selects the new-video-group mode of the invite page. Its rows are GOV, CITIZEN
        // and 13700000002, in that order.
        InvitedGroupPersonPage page = launch(InvitedGroupPersonPage.class, new Intent().putExtra("tag", "create_new_video_group"));
        RecyclerView list = page.findViewById(R.id.invited_group_person_recycler_view);
        await(() -> list.getChildCount() == 3);
        quiet();
        // The list is redrawn after the lookup of a street's member was answered.
        synchronized (server) {
            // Rebinds row 2 and lets 50 ms pass while its lookup is held. The lookup is answered
            // only after the lock is released.
            rebind(list, list.findViewHolderForAdapterPosition(2), 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        idleNetwork();
        // Redraws the whole list after that answer. Row 2 must still end with its own member's
        // name.
        list.getAdapter().notifyDataSetChanged();
        await(() -> list.findViewHolderForAdapterPosition(2) != null && "仓山区城门镇".equals(((TextView) list
                .findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.video_group_user_name)).getText().toString()));
        quiet();

        // The row is bound to another member while its lookup is on its way.
        list.suppressLayout(true);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        TextView name = row.itemView.findViewById(R.id.video_group_user_name);
        // Binds row 1 (CITIZEN) and lets its lookup reply arrive unrun. Rebinding to position 0
        // (GOV) under the lock then makes that reply late.
        rebind(list, row, 1);
        idleNetwork();
        synchronized (server) {
            rebind(list, row, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", name.getText().toString());
        }
        await(() -> "福州市市场监督管理局".equals(name.getText().toString()));
    }

    /** MessageUnreadAdapter2, which no page opens yet: a company's row gets the company's name. */
    @Test
    public void unreadRowShowsACompanysName() {
        login(GOV);
        Context context = RuntimeEnvironment.getApplication();
        // Built directly on the application context with the blacklist row layout, because no page
        // hosts this adapter.
        MessageUnreadAdapter2 adapter = new MessageUnreadAdapter2(context, R.layout.chat_blacklist_item);
        adapter.setListAll(Collections.singletonList(COMPANY));
        // Creates and binds one row by hand, so its lookup for COMPANY runs without any
        // RecyclerView.
        HelperRecyclerViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(row, 0);
        TextView name = row.itemView.findViewById(R.id.chat_blacklist_name);
        await(() -> "福州闽江科技有限公司".equals(name.getText().toString()));
    }

    @Test
    public void memberQuitsAndLeaderDismissesTheGroup() {
        String id = createGroup(GOV, "散伙群", "0", CITIZEN, CITIZEN2);
        ChatGroupMenuPage menu = openMenu(CITIZEN, id);
        // For a member, the leave button quits; for the leader, the same button dismisses the
        // whole group.
        confirmLeave(menu);
        assertEquals("退出群聊成功！", toast());
        // Quitting removes only the quitter; the others keep their order.
        assertEquals(Arrays.asList(GOV, CITIZEN2), server.getGroup(id).members);
        assertTrue(menu.isFinishing());

        ChatGroupMenuPage leaderMenu = openMenu(GOV, id);
        confirmLeave(leaderMenu);
        assertEquals("解散群聊成功！", toast());
        assertNull(server.getGroup(id));
        // Dismissing takes the leader back to a new IndexPage.
        IndexPage home = follow(leaderMenu, IndexPage.class);
        // The group's local conversation is removed.
        assertNull(RongIMClient.getInstance().getConversation(Conversation.ConversationType.GROUP, id));
        shadowOf(Looper.getMainLooper()).idle();
        // So no list shows the message again, neither the new home page nor the one opened by
        // openMenu.
        assertNull(find(home.getWindow().getDecorView(), "大家好"));
        assertNull(find(index.getWindow().getDecorView(), "大家好"));
    }

    @Test
    public void aMemberIsRefusedTheLeadersJobs() {
        String id = createGroup(GOV, "成员群", "0", CITIZEN);
        ChatGroupMenuPage menu = openMenu(CITIZEN, id);
        // The open/close switch row is hidden from members but keeps its space.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.join_group_switch).getVisibility());
        menu.findViewById(R.id.update_chat_group_title_container).performClick();
        quiet();
        assertEquals("当前用户不是群主，无法修改群名称！", toast());
        // The refusal happens before the rename dialog is shown.
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("update_group_name"));
        for (int job : new int[]{R.id.muted_member_container, R.id.kick_out_group_chat_card_view}) {
            // Clears the previous toast so each button's own refusal is checked.
            ShadowToast.reset();
            menu.findViewById(job).performClick();
            quiet();
            assertEquals("当前用户不是群主，无法进行禁言操作！", toast());
        }
        // Neither refused button may start a page.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void listsEndAFailedRefreshOrLoadMoreAndAskForTheSamePageAgain() {
        String id = createGroup(GOV, "断网群", "0", CITIZEN, CITIZEN2);
        // Gives BlackMemberListPage an entry, so its list has something to load.
        post("black/add", GOV, "groupId", id, "userId", CITIZEN2);
        ChatGroupMenuPage menu = openMenu(GOV, id);
        // The menu's member list and ChatBlacklistPage use the same API with a pageNum parameter.
        // The blacklist page uses its own API with pageIndex.
        failThenRetry("user/rongGetGroup2", menu.findViewById(R.id.chat_member_recycler_view), "pageNum");
        failThenRetry("user/rongGetGroup2", launch(ChatBlacklistPage.class, new Intent())
                .findViewById(R.id.blacklist_recycler_view), "pageNum");
        failThenRetry("black/getPageList", launch(BlackMemberListPage.class, new Intent())
                .findViewById(R.id.blacklist_recycler_view), "pageIndex");
    }

    @Test
    public void memberQuitsBeforeTheMembersLoadAndAClosedMenuHearsNoRename() {
        String id = createGroup(GOV, "未载群", "0", CITIZEN);
        ChatGroupMenuPage menu;
        // The menu opens without its member list. Quitting must still work.
        server.unreachable.add("user/rongGetGroup2");
        try {
            menu = openMenu(CITIZEN, id);
        } finally {
            server.unreachable.remove("user/rongGetGroup2");
        }
        confirmLeave(menu);
        assertEquals("退出群聊成功！", toast());
        // Only the leader remains.
        assertEquals(Collections.singletonList(GOV), server.getGroup(id).members);

        // A second menu is fully set up and then destroyed before the rename broadcast.
        ActivityController<ChatGroupMenuPage> closed = Robolectric.buildActivity(ChatGroupMenuPage.class, new Intent()).setup();
        quiet();
        closed.pause().stop().destroy();
        // sendBroadcastSync delivers to the receivers still registered at once. The destroyed
        // page's title must therefore stay the original name.
        LocalBroadcastManager.getInstance(menu).sendBroadcastSync(new Intent(menu.getPackageName() + "change_group_name")
                .putExtra("new_group_name", "新群名"));
        assertEquals("未载群", text(closed.get(), R.id.update_group_chat_name));
    }

    @Test
    public void searchRowsShowOnlyTheirOwnMemberWhenLookupsFailOrAnswerLate() {
        // The members are CITIZEN2 and COMPANY, whom searches for "李四" and "闽江" find. CITIZEN's
        // absence keeps each search to a single row.
        String id = createGroup(GOV, "查找群", "0", CITIZEN2, COMPANY);
        ChatGroupMenuPage menu = openMenu(GOV, id);
        menu.findViewById(R.id.chat_menu_search_group_member).performClick();
        lateLookups(follow(menu, SearchGroupMemberPage.class));
        // The menu is still open after the first search page, so the kick page is reached from it
        // directly.
        menu.findViewById(R.id.kick_out_group_chat_card_view).performClick();
        quiet();
        lateLookups(follow(menu, SearchAndKickMemberPage.class));
    }

    @Test
    public void aKickAnsweredAfterTheResultsChangedBlacklistsTheKickedMemberOnly() {
        String id = createGroup(GOV, "迟踢群", "0", CITIZEN, CITIZEN2);
        ChatGroupMenuPage menu = openMenu(GOV, id);
        menu.findViewById(R.id.kick_out_group_chat_card_view).performClick();
        quiet();
        SearchAndKickMemberPage kick = follow(menu, SearchAndKickMemberPage.class);
        RecyclerView rows = kick.findViewById(R.id.search_group_member_recycler_view);
        // Shows CITIZEN as the only row before the kick.
        search(kick, "张三");
        await(() -> "张三".equals(name(rows)));
        // The kick is answered after the next search's results replaced the list.
        Dispatcher network = AppConstantContract.client.dispatcher();
        // With one request at a time, the kick queues behind the 李四 search, and both wait on the
        // held server.
        network.setMaxRequests(1);
        try {
            synchronized (server) {
                search(kick, "李四");
                // Taps kick on the 张三 row before the 李四 results have replaced it.
                rows.getChildAt(0).findViewById(R.id.kick_member_text).performClick();
            }
            idleNetwork();
        } finally {
            network.setMaxRequests(64);
        }
        await(() -> "李四".equals(name(rows)));
        quiet();
        // Only the member who was tapped, CITIZEN, is kicked and blacklisted.
        assertEquals(Arrays.asList(GOV, CITIZEN2), server.getGroup(id).members);
        assertEquals(Collections.singletonList(CITIZEN), server.getGroup(id).blacklist);
        TextView label = rows.getChildAt(0).findViewById(R.id.kick_member_text);
        // The row now showing 李四 keeps the normal kick label, enabled: the late answer did not
        // mark it.
        assertEquals("踢出", label.getText().toString());
        assertTrue(label.isEnabled());
    }

    @Test
    public void memberRowsRefreshedAfterAMemberQuitShowNoLateAnswerForThem() {
        String id = createGroup(GOV, "刷新群", "0", CITIZEN, COMPANY);
        ChatGroupMenuPage menu = openMenu(GOV, id);
        XRecyclerView members = menu.findViewById(R.id.chat_member_recycler_view);
        await(() -> find(members, "张三") != null);
        // A refresh binds the rows again; a second one, after 张三 quit, is answered before their lookups.
        drag(members, 10, 600);
        idleNetwork();
        // CITIZEN leaves on the server, so the second refresh returns only GOV and COMPANY.
        post("user/rongQuitGroup", CITIZEN, "groupId", id, "users", CITIZEN);
        Dispatcher network = AppConstantContract.client.dispatcher();
        network.setMaxRequests(1);
        try {
            synchronized (server) {
                // Runs the first refresh's reply, then starts a second refresh while its reply and
                // the row lookups are held.
                untilListChanged(members);
                members.refresh();
                await(() -> !members.hasPendingAdapterUpdates() && !members.isLayoutRequested());
            }
            // With one request at a time, the second refresh is answered before the lookups queued
            // behind it.
            idleNetwork();
        } finally {
            network.setMaxRequests(64);
        }
        synchronized (server) {
            // Applies the second refresh's result, then runs the lookup replies. A late answer for
            // 张三 must not show on any row.
            untilListChanged(members);
            relayout(members);
            shadowOf(Looper.getMainLooper()).idle();
            // The list is down to the two members still in the group.
            assertEquals(2, members.getChildCount());
            assertNull(find(members, "张三"));
        }
        await(() -> find(members, "福州闽江科技有限公司") != null);
        assertNull(find(members, "张三"));
    }

    /** The member and reader lists that no page opens yet, each shown in a plain list. */
    @Test
    public void unopenedMemberAndReaderListsKeepLateAnswersToTheirOwnRow() {
        login(GOV);
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ChatGroupMemberAdapter members = new ChatGroupMemberAdapter(host);
        // Each adapter is fed one member by its own setter. The last argument is the member whose
        // lookup is answered while the list is being replaced, or null to skip that step.
        lateRows(host, members, phone -> members.setUserDataList(Collections.singletonList(userMsg(phone))), COMPANY);
        MessageReadAdapter read = new MessageReadAdapter(host);
        lateRows(host, read, phone -> read.setReadUserList(new ArrayList<>(Collections.singletonList(phone))), COMPANY);
        MessageUnreadAdapter unread = new MessageUnreadAdapter(host);
        lateRows(host, unread, phone -> unread.setUnreadUserList(new ArrayList<>(Collections.singletonList(phone))), COMPANY);
        MessageReadAdapter2 read2 = new MessageReadAdapter2(host, R.layout.chat_group_item);
        lateRows(host, read2, phone -> read2.setListAll(Collections.singletonList(phone)), null);
        SelectMentionMemberAdapter mention = new SelectMentionMemberAdapter(host);
        lateRows(host, mention, phone -> mention.setUserDataList(Collections.singletonList(userMsg(phone))), BASE);
    }

    // ---- helpers ----

    /**
     * With the API lost, a pull and then a load-more on the list each tell the user; once the API
     * is back, the same gesture asks again, for page 1 and page 2.
     */
    private static void failThenRetry(String api, XRecyclerView list, String pageParam) {
        // Starts from a quiet app so that only the gestures below create requests.
        quiet();
        Dispatcher network = AppConstantContract.client.dispatcher();
        // Pass 1 pulls to refresh, which asks for page 1. Pass 2 loads more, which asks for page
        // 2.
        for (int page = 1; page <= 2; page++) {
            server.unreachable.add(api);
            try {
                // Clears the toast so the wait below sees this pass's message and no earlier one.
                ShadowToast.reset();
                pullOrScroll(list, page);
                waitFor(() -> "网络不顺畅，请稍后再试！".equals(toast()));
            } finally {
                server.unreachable.remove(api);
            }
            // Holding the server keeps the retried request running, so its URL can be read before
            // it completes.
            synchronized (server) {
                pullOrScroll(list, page);
                waitFor(() -> network.runningCallsCount() == 1);
                // The retry must ask for the same page number that failed, not the next one.
                assertEquals(String.valueOf(page), network.runningCalls().get(0).request().url().queryParameter(pageParam));
            }
            quiet();
        }
    }

    private static void pullOrScroll(XRecyclerView list, int page) {
        if (page == 1) {
            list.refresh();
        } else {
            // An upward drag reaches the list's end, which triggers its load-more.
            drag(list, 300, 10);
        }
    }

    /**
     * In a plain list of the adapter: 李四's lookup answered after the row shows 闽江科技 leaves it
     * alone, and (if given) nested's lookup answered while the list is being replaced (the row has
     * no position then) finds its own member.
     */
    private static void lateRows(android.app.Activity host, RecyclerView.Adapter<?> adapter, Consumer<String> show, String nested) {
        RecyclerView rows = new RecyclerView(host);
        rows.setLayoutManager(new LinearLayoutManager(host));
        // The rows need a window and a layout manager to be laid out and bound like a page's list.
        host.setContentView(rows);
        rows.setAdapter(adapter);
        // Shows CITIZEN2 (李四) and lets that lookup's reply arrive without running it.
        shownHeld(rows, () -> show.accept(CITIZEN2));
        synchronized (server) {
            // Switches to COMPANY under the lock. relayout binds the row to COMPANY, and idling
            // runs 李四's late reply, which must leave the name empty.
            show.accept(COMPANY);
            relayout(rows);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", name(rows));
        }
        await(() -> "福州闽江科技有限公司".equals(name(rows)));
        if (nested != null) {
            shownHeld(rows, () -> show.accept(nested));
            // Replaces the nested member's data with CITIZEN2 without a manual layout. The nested
            // reply is then run while the row has no position and must not take over the row.
            show.accept(CITIZEN2);
            await(() -> "李四".equals(name(rows)));
        }
    }

    /** Shows the rows with their lookups held, then lets the replies come without running them. */
    private static void shownHeld(RecyclerView rows, Runnable show) {
        synchronized (server) {
            // Binding starts the lookups, and the server lock holds them. await runs the looper
            // until the list has applied the change and laid out.
            show.run();
            await(() -> !rows.hasPendingAdapterUpdates() && !rows.isLayoutRequested());
        }
        // After the lock is released, the replies arrive but stay queued on the main looper.
        idleNetwork();
    }

    private static GroupMemberModel.UserMsg userMsg(String phone) {
        // identity comes from the server for the phone; authentication is always "0" here.
        return new Gson().fromJson("{\"username\":\"" + phone + "\",\"identity\":\"" + server.identityOf(phone)
                + "\",\"authentication\":\"0\"}", GroupMemberModel.UserMsg.class);
    }

    /**
     * On a member search page: a row whose lookup fails shows no earlier member's name, a lookup
     * answered after the row was rebound leaves it alone, and one answered while the results are
     * being replaced (the row has no position then) finds its own member.
     */
    private static void lateLookups(android.app.Activity page) {
        RecyclerView rows = page.findViewById(R.id.search_group_member_recycler_view);
        // A successful search first puts 李四 on the row, so a later failed lookup could wrongly
        // leave that name behind.
        search(page, "李四");
        await(() -> "李四".equals(name(rows)));
        // With member lookups lost, the 闽江 result row must come up empty, not keep 李四.
        server.unreachable.add("user/getUserInfoByPhone");
        try {
            search(page, "闽江");
            settle(rows);
            assertEquals("", name(rows));
        } finally {
            server.unreachable.remove("user/getUserInfoByPhone");
        }

        // 李四's lookups are answered after the 闽江 results. The loop below applies the new results,
        // and the late reply must leave the row empty.
        searchBehind(page, "李四", "闽江");
        synchronized (server) {
            untilListChanged(rows);
            relayout(rows);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", name(rows));
        }
        await(() -> "福州闽江科技有限公司".equals(name(rows)));

        // The reverse order: the row ends as 李四 once its own lookup answers.
        searchBehind(page, "闽江", "李四");
        await(() -> "李四".equals(name(rows)));
    }

    /**
     * Searches for first and, one request at a time, for second while first's rows are bound: the
     * reply to the second search comes before the replies to the rows' lookups. Neither is run.
     */
    private static void searchBehind(android.app.Activity page, String first, String second) {
        RecyclerView rows = page.findViewById(R.id.search_group_member_recycler_view);
        // The first search's reply arrives but is not run until the synchronized block below.
        search(page, first);
        idleNetwork();
        Dispatcher network = AppConstantContract.client.dispatcher();
        network.setMaxRequests(1);
        try {
            synchronized (server) {
                // Under the lock, the second search is sent, and await runs the first reply, which
                // binds rows whose lookups queue behind the second search.
                search(page, second);
                await(() -> !rows.hasPendingAdapterUpdates() && !rows.isLayoutRequested());
            }
            // With one request at a time, the replies arrive in order: the second search first,
            // then the lookups.
            idleNetwork();
        } finally {
            network.setMaxRequests(64);
        }
    }

    private static void search(android.app.Activity page, String keyword) {
        ((EditText) page.findViewById(R.id.search_group_member_edit)).setText(keyword);
        page.findViewById(R.id.search_text).performClick();
    }

    private static String name(RecyclerView rows) {
        View row = rows.getChildAt(0);
        // Returns null when the list has no row. Every adapter used here names its row text
        // chat_blacklist_name.
        return row == null ? null : ((TextView) row.findViewById(R.id.chat_blacklist_name)).getText().toString();
    }

    /** Waits for the replies, the new rows and their lookups. */
    private static void settle(RecyclerView rows) {
        // The first quiet runs the search reply, the await lays out the new rows, and the second
        // quiet waits for the lookups those rows started.
        quiet();
        await(() -> !rows.hasPendingAdapterUpdates() && !rows.isLayoutRequested());
        quiet();
    }

    /** Runs the main looper's tasks one by one until one replaces the list's data. */
    private static void untilListChanged(RecyclerView rows) {
        // hasPendingAdapterUpdates turns true once a notify call is made after the last layout.
        // After 100 tasks without one, the test fails instead of looping forever.
        for (int i = 0; !rows.hasPendingAdapterUpdates(); i++) {
            assertTrue(i < 100);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Lays the list out now, as its next frame would. */
    private static void relayout(RecyclerView rows) {
        // Keeps the list's current size, measuring each side as EXACTLY its width and height.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
        rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
    }

    /** Waits until the app has no request in flight, running nothing on the main looper. */
    private static void idleNetwork() {
        Dispatcher network = AppConstantContract.client.dispatcher();
        long end = System.currentTimeMillis() + 10000;
        // Counts both running and queued calls. A call queued behind a one-request limit still
        // counts as in flight.
        while (network.runningCallsCount() + network.queuedCallsCount() > 0) {
            // Fails after 10 s, polling every 10 ms.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates a group on the server as its leader would, returning its id. */
    private static String createGroup(String leader, String name, String scope, String... members) {
        // Example: createGroup(GOV, "散伙群", "0", CITIZEN, CITIZEN2) posts groupName=散伙群, scope=0,
        // users=13800000001 and users=13800000002. The key users is repeated once per member.
        List<Object> params = new ArrayList<>(Arrays.asList("groupName", name, "scope", scope));
        for (String member : members) {
            params.add("users");
            params.add(member);
        }
        return post("user/rongCreateGroup", leader, params.toArray());
    }

    /** Calls the backend's HTTP API with a fresh token of the given user; returns "data" as text. */
    private static String post(String path, String user, Object... params) {
        try {
            // Each call logs the user in afresh on the server, so it does not depend on the app's
            // current login.
            StringBuilder query = new StringBuilder("token=").append(server.login(user));
            // params alternate name and value, so an odd count throws
            // ArrayIndexOutOfBoundsException. That exception becomes an AssertionError below. Only
            // the values are URL-encoded.
            for (int i = 0; i < params.length; i += 2) {
                query.append('&').append(params[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path + "?" + query).openConnection();
            c.setRequestMethod("POST");
            // The \A delimiter makes next() return the whole body in one piece.
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // The quotes are stripped from the "data" member's JSON text. For example,
                // "data":"42" and "data":42 both give 42.
                return new JsonParser().parse(s.next()).getAsJsonObject().get("data").toString().replace("\"", "");
            }
        } catch (Exception e) {
            // Any network or parse error fails the calling test.
            throw new AssertionError(e);
        }
    }

    /**
     * Logs in, lets a message of the group arrive, and opens the group as the user does: its row in
     * IndexPage's conversation list, then the conversation's menu icon.
     */
    private ChatGroupMenuPage openMenu(String phone, String groupId) {
        login(phone);
        BackendServer.Group group = server.getGroup(groupId);
        // The message must come from someone else. A leader hears from the first member after
        // themselves, and a member hears from the leader.
        String sender = group.leader.equals(phone) ? group.members.get(1) : group.leader;
        RongIMClient.getInstance().deliverIncomingMessage(Conversation.ConversationType.GROUP, groupId, sender,
                TextMessage.obtain("大家好"));
        index = launch(IndexPage.class, new Intent());
        ((View) find(index.getWindow().getDecorView(), "大家好").getParent()).performClick();
        conversation = follow(index, ConversationPage.class);
        // Lets the conversation page load before its menu icon is tapped.
        quiet();
        conversation.findViewById(R.id.conversation_chat_menu_img).performClick();
        ChatGroupMenuPage menu = follow(conversation, ChatGroupMenuPage.class);
        quiet();
        return menu;
    }

    /** Idles until no request of the app is in flight and nothing is due on the main looper. */
    private static void quiet() {
        Dispatcher network = AppConstantContract.client.dispatcher();
        // waitFor polls until both hold: no request is running or queued, and the main looper has
        // nothing due.
        waitFor(() -> network.runningCallsCount() + network.queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Binds the row to the item at the position, as the list does when it reuses a row (recycling clears its adapter). */
    @SuppressWarnings("unchecked")
    private static void rebind(RecyclerView list, RecyclerView.ViewHolder row, int position) throws Exception {
        // The adapter reference is cleared as recycling would, so the row binds again like a
        // reused one.
        Field adapter = RecyclerView.ViewHolder.class.getDeclaredField("mBindingAdapter");
        adapter.setAccessible(true);
        adapter.set(row, null);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(row, position);
    }

    private static View dialog(FragmentActivity page, String tag) {
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the message, so a missing dialog names which one was expected.
        assertNotNull(tag, dialog);
        return dialog.getView();
    }

    /** The row's check image: true when checked, false when not, null while it loads. */
    private static Boolean checked(RecyclerView rows, int position) {
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(position);
        Drawable image = row == null ? null : ((ImageView) row.itemView.findViewById(R.id.chat_blacklist_check_img)).getDrawable();
        // Anything other than a BitmapDrawable, such as a placeholder while the image loads,
        // counts as not yet known.
        if (!(image instanceof BitmapDrawable)) {
            return null;
        }
        // Checked means the bitmap came from the platform's checkbox_on_background resource.
        return shadowOf(((BitmapDrawable) image).getBitmap()).getCreatedFromResId() == android.R.drawable.checkbox_on_background;
    }

    private static void confirmLeave(ChatGroupMenuPage menu) {
        menu.findViewById(R.id.dismiss_quit_group_container).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        quiet();
    }

    private static TextView find(View view, String text) {
        // A depth-first search in child order. It returns the first TextView whose text equals the
        // string exactly, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(android.app.Activity page, int id) {
        // Fails with ClassCastException if the id is not a TextView.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** waitFor, letting the clock run too (Picasso hands its images over after a delay). */
    private static void await(Callable<Boolean> condition) {
        // Each poll first advances the clock by 50 ms, so delayed main-looper work such as image
        // hand-over can run.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** A finger moving over the list from one height to another. */
    private static void drag(View list, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Every event is at x=20. The finger goes down at fromY and lifts at toY 200 ms later.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves, 20 ms apart and evenly spaced. For example, from 10 to 600 they fall at
            // y = 128, 246, 364, 482 and 600.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20,
                    fromY + (toY - fromY) * i / 5, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 20, toY, 0));
    }
}
