/*
 * Robolectric tests drive the app's chat-room screens against a stub backend server and the Rong
 * IM client. Each test logs in through inherited helpers, opens a page, and clicks or calls a page
 * method. It then follows the activity that was started and checks views, toasts and the server's
 * room list. Rooms are made on the server as OTHER through the app's own API service, so ME
 * joining raises the member count. Each room name ends in System.nanoTime(), so every test finds
 * its own room in the server's shared list. The private helpers at the end reach the conversation
 * fragment, find rows and collect visible texts.
 */
package com.telsarel.shiyu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.ShiYuPage.ChatRoomListPage;
import com.telsarel.shiyu.ShiYuPage.ChatRoomMenuPage;
import com.telsarel.shiyu.ShiYuPage.ConversationPage;
import com.telsarel.shiyu.ShiYuPage.IndexPage;
import com.telsarel.shiyu.ShiYuPage.PublishPage;
import com.telsarel.shiyu.ShiYuPage.PublishWebDetailPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;
import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatRoomTest extends AppTest {

    /**
     * The user most tests log in as and act for.
     */
    private static final String ME = "13800000001";
    /**
     * Creates the rooms and sends the incoming messages, so ME always meets rooms and messages
     * made by someone else.
     */
    private static final String OTHER = "13800000002";

    /** The announcements page and its bridge: levels and Back, detail pages, room list, joining a room. */
    @Test
    public void publishPageBridge() throws Exception {
        // The login token becomes part of the announcements URL that is checked below.
        String token = login(ME);
        IndexPage index = launch(IndexPage.class, new Intent());
        index.findViewById(R.id.index_publish_text).performClick();
        PublishPage publish = follow(index, PublishPage.class);
        WebView web = publish.findViewById(R.id.publish_webview);
        // The start page is WEB_BASE_URL + "announce/" + the token of the logged-in user.
        assertEquals(AppConstantContract.WEB_BASE_URL + "announce/" + token, shadowOf(web).getLastLoadedUrl());

        // Calling the WebViewClient directly stands in for a tap on a link; a URL under the app's
        // own base stays in the same WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppConstantContract.WEB_BASE_URL + "announce/detail/3");
        assertEquals(AppConstantContract.WEB_BASE_URL + "announce/detail/3", shadowOf(web).getLastLoadedUrl());
        // Back only steps back in the WebView when history exists and the page reports level "1";
        // the two checks below show one goBack and no finish.
        shadowOf(web).setCanGoBack(true);
        publish.getCurrentPageLevel("1");
        publish.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(publish.isFinishing());

        // A URL outside the app's base is not loaded here but opens a separate detail page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example.org/a/1");
        PublishWebDetailPage detail = follow(publish, PublishWebDetailPage.class);
        assertEquals("https://news.example.org/a/1", shadowOf((WebView) detail.findViewById(R.id.publish_webview)).getLastLoadedUrl());
        // The bridge method passes its URL to the detail page in the "publish_detail_web_url"
        // extra.
        publish.openNewWeb("https://news.example.org/a/2");
        assertEquals("https://news.example.org/a/2", follow(publish, PublishWebDetailPage.class)
                .getIntent().getStringExtra("publish_detail_web_url"));
        publish.getChatRoomList();
        follow(publish, ChatRoomListPage.class);

        String roomId = createRoom("公告聊天室" + System.nanoTime());
        // The message is delivered before the join so the room's conversation already has it when
        // it opens.
        RongIMClient.getInstance().deliverIncomingMessage(Conversation.ConversationType.CHATROOM, roomId, OTHER,
                TextMessage.obtain("欢迎来到聊天室"));
        // Prefs are first pointed at a private chat with OTHER; seeing the room's message
        // afterwards shows that joining replaces this stored choice.
        prefs().edit().putString("conversation_type", "private").putString("private_id", OTHER).commit();
        publish.joinChatRoom(roomId, "公告聊天室");
        ConversationPage room = follow(publish, ConversationPage.class);
        assertTrue(texts(view(room)).contains("欢迎来到聊天室"));

        // At level "0", Back finishes the page instead of stepping back in the WebView.
        publish.getCurrentPageLevel("0");
        publish.onBackPressed();
        assertTrue(publish.isFinishing());
        // A fresh page, because the first one is already finishing.
        PublishPage again = launch(PublishPage.class, new Intent());
        again.webloginclose();
        assertTrue(again.isFinishing());
    }

    /** A listed room shows name and count; a tap joins it, opens it under its title, and its menu shows the room. */
    @Test
    public void joinListedRoomAndSeeItsMenu() throws Exception {
        // The time suffix keeps the name unique among rooms left on the server by other tests.
        String name = "读书会" + System.nanoTime();
        String roomId = createRoom(name);
        login(ME);
        ChatRoomListPage list = launch(ChatRoomListPage.class, new Intent());
        RecyclerView rooms = list.findViewById(R.id.chat_room_list_recycler_view);
        // The adapter fills from a network reply, so the test waits for at least one item.
        waitFor(() -> rooms.getAdapter().getItemCount() > 0);
        // The newly made room is expected as the last row.
        View row = lastRow(rooms);
        // One member at first, the creator OTHER; the menu below shows 2 once ME has joined.
        assertEquals(Arrays.asList("聊天室名称：" + name, "聊天室人数：1"), texts(row));
        row.performClick();
        // The "preparing" toast is followed by the success toast, so it is checked among all
        // toasts shown, not as the latest.
        assertTrue(ShadowToast.showedToast("准备加入中！"));
        assertEquals("加入聊天室成功！", toast());
        ConversationPage page = follow(list, ConversationPage.class);
        // The title shows the generic room label, not the room's name.
        assertEquals("聊天室", text(page, R.id.conversation_chat_title_text));
        // The join reaches the server asynchronously, so membership is polled.
        waitFor(() -> room(roomId).members.contains(ME));
        page.findViewById(R.id.conversation_chat_menu_img).performClick();
        ChatRoomMenuPage menu = follow(page, ChatRoomMenuPage.class);
        // The menu loads the count from the server, so it starts out stale and is polled.
        waitFor(() -> text(menu, R.id.chat_room_item_count).equals("聊天室人数：2"));
        assertEquals("聊天室名称：" + name, text(menu, R.id.chat_room_item_name));
    }

    /** The dialog from the home screen creates the room, and its conversation opens with the greeting. */
    @Test
    public void createRoomOpensItWithGreeting() {
        String name = "邻里互助" + System.nanoTime();
        IndexPage index = createDialog(name);
        waitFor(() -> "创建聊天室成功!".equals(toast()));
        BackendServer.ChatRoom created = null;
        // Keeps the last room whose name matches; the unique name allows at most one, and if none
        // matched, the assertion below throws a NullPointerException.
        for (BackendServer.ChatRoom room : server.getChatRooms()) {
            created = name.equals(room.name) ? room : created;
        }
        assertEquals(ME, created.creator);
        ConversationPage page = follow(index, ConversationPage.class);
        // The greeting written on creation is visible in the opened conversation.
        assertTrue(texts(view(page)).contains("聊天已建立，可以开始聊天了！"));
        // A successful create removes the dialog fragment by its tag.
        assertNull(index.getSupportFragmentManager().findFragmentByTag("create_chat_room"));
    }

    /** A blank name is refused with its toast and the dialog stays. */
    @Test
    public void createRoomRefusesBlankName() {
        // Taken first so the unchanged size below proves no room was made.
        int rooms = server.getChatRooms().size();
        // A name of only spaces counts as blank.
        IndexPage index = createDialog("   ");
        assertEquals("聊天室名称不能为空！", toast());
        assertEquals(rooms, server.getChatRooms().size());
        assertTrue(((DialogFragment) index.getSupportFragmentManager().findFragmentByTag("create_chat_room")).getDialog().isShowing());
    }

    /** The room stored as the current conversation opens with its messages; a closed page takes no renames. */
    @Test
    public void storedRoomOpensAndClosedPageLetsGo() throws Exception {
        String roomId = createRoom("夜跑团" + System.nanoTime());
        login(ME);
        RongIMClient.getInstance().deliverIncomingMessage(Conversation.ConversationType.CHATROOM, roomId, OTHER,
                TextMessage.obtain("今晚八点集合"));
        // The type is stored as CHATROOM.getName() and the room under "chat_room_id"; a page built
        // with an empty Intent reads both.
        prefs().edit().putString("conversation_type", Conversation.ConversationType.CHATROOM.getName())
                .putString("chat_room_id", roomId).commit();
        // Kept as a controller so the page can be taken through to destroy.
        ActivityController<ConversationPage> controller = Robolectric.buildActivity(ConversationPage.class, new Intent()).setup();
        ConversationPage page = controller.get();
        assertTrue(texts(view(page)).contains("今晚八点集合"));
        // The page is destroyed before the broadcast, so a receiver still registered would rename
        // the title.
        controller.pause().stop().destroy();
        // The action is the package name followed by "change_group_name", sent locally.
        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent(page.getPackageName() + "change_group_name")
                .putExtra("new_group_name", "改名后的群"));
        // Local broadcasts are delivered on the main looper, so idling runs any receiver that is
        // left.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("聊天室", text(page, R.id.conversation_chat_title_text));
    }

    /** After joining a room, the user info provider answers only for the id asked; the reply fills the cache. */
    @Test
    public void roomUserInfoProviderAnswersForTheAskedId() throws Exception {
        String roomId = createRoom("问答" + System.nanoTime());
        login(ME);
        // Joining a room from a fresh PublishPage is what installs the user info provider.
        launch(PublishPage.class, new Intent()).joinChatRoom(roomId, "问答");
        // RongIM keeps the provider in a private field, so reflection is used to call it directly.
        Field field = RongIM.class.getDeclaredField("userInfoProvider");
        field.setAccessible(true);
        RongIM.UserInfoProvider users = (RongIM.UserInfoProvider) field.get(RongIM.getInstance());
        // The lookup runs over the network; the test waits until the OkHttp dispatcher has no
        // running calls before it reads the cache.
        users.getUserInfo(OTHER);
        waitFor(() -> AppConstantContract.client.dispatcher().runningCallsCount() == 0);
        assertEquals("李四", RongIM.getInstance().getUserInfo(OTHER).getName());
        // Asked right after, the answer may still be null while it loads, but if present it must
        // carry the id asked, not the one asked before.
        UserInfo next = users.getUserInfo("13600000001");
        assertTrue(next == null || "13600000001".equals(next.getUserId()));
    }

    /** The app goes to the background while the room is being created: it is made and the dialog closes without a crash. */
    @Test
    public void createRoomWhileAppInBackground() {
        String name = "晨练群" + System.nanoTime();
        login(ME);
        // A controller lets the test move the activity to the background partway through.
        ActivityController<IndexPage> controller = Robolectric.buildActivity(IndexPage.class, new Intent()).setup();
        controller.get().findViewById(R.id.index_create_chat_room_text).performClick();
        // Idling lets the dialog fragment be added and its view created.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("create_chat_room");
        ((EditText) dialog.getView().findViewById(R.id.chat_room_name_edit)).setText(name);
        dialog.getView().findViewById(R.id.chat_room_confirm_text).performClick();
        // The state is saved while the create request is pending; a plain fragment commit after
        // this throws IllegalStateException, so the check below shows the dialog still closes.
        controller.pause().stop().saveInstanceState(new Bundle());
        waitFor(() -> "创建聊天室成功!".equals(toast()));
        assertFalse(dialog.isAdded());
    }

    /**
     * Logs in ME, opens the create dialog from the home screen, types the name and confirms; it
     * returns the home page so callers can follow the started activity or inspect fragments.
     */
    private static IndexPage createDialog(String name) {
        login(ME);
        IndexPage index = launch(IndexPage.class, new Intent());
        index.findViewById(R.id.index_create_chat_room_text).performClick();
        // Without this idle the fragment's view does not exist yet and getView() returns null.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) index.getSupportFragmentManager().findFragmentByTag("create_chat_room")).getView();
        ((EditText) dialog.findViewById(R.id.chat_room_name_edit)).setText(name);
        dialog.findViewById(R.id.chat_room_confirm_text).performClick();
        // Runs posted work from the confirm; the server reply may still be pending, so callers
        // wait on toasts.
        shadowOf(Looper.getMainLooper()).idle();
        return index;
    }

    /** A room created on the server by another user. */
    private static String createRoom(String name) throws Exception {
        // Logs OTHER into the stub server for a token and calls the app's createChatRoom
        // synchronously; the room id is the "data" string of the reply body.
        return AppConstantContract.appInterfaceService.createChatRoom(server.login(OTHER), name)
                .execute().body().get("data").getAsString();
    }

    /**
     * Linear search over the server's rooms by id; returns null when no room matches.
     */
    private static BackendServer.ChatRoom room(String id) {
        for (BackendServer.ChatRoom room : server.getChatRooms()) {
            if (room.id.equals(id)) {
                return room;
            }
        }
        return null;
    }

    /**
     * Robolectric does no layout pass by itself, so the list is scrolled to the last position and
     * then measured and laid out at a fixed 480x800; without this,
     * findViewHolderForAdapterPosition returns null for the row.
     */
    private static View lastRow(RecyclerView list) {
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(last).itemView;
    }

    /**
     * The conversation is a fragment in the R.id.conversation container; its view is the root for
     * texts().
     */
    private static View view(FragmentActivity page) {
        return page.getSupportFragmentManager().findFragmentById(R.id.conversation).getView();
    }

    private static String text(FragmentActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, a parent before its children, skipping empty TextViews; EditText is a TextView,
     * so typed input would be included.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }
}
