/*
 * Robolectric tests that drive the home page, the web login flow and the index page against the
 * test server, then check the activities started, the stored preferences and the IM client's
 * current user. The private helpers build explicit intents, play the web login page through its
 * JavaScript bridge, and gather every visible text under a view. Each test starts pages with
 * launch, moves to the next started page with follow, and polls with waitFor. Stored preferences
 * and the RongIMClient singleton are checked across steps within a test. One test marks a service
 * call unreachable and must clear that mark in a finally block so that later calls reach the
 * server again.
 */
package com.telsarel.shiyu;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.ShiYuFragment.InteractiveFragment;
import com.telsarel.shiyu.ShiYuPage.AdviceCatalogPage;
import com.telsarel.shiyu.ShiYuPage.AiRobotPage;
import com.telsarel.shiyu.ShiYuPage.GovernmentBusinessPage;
import com.telsarel.shiyu.ShiYuPage.HomePage;
import com.telsarel.shiyu.ShiYuPage.IndexPage;
import com.telsarel.shiyu.ShiYuPage.WebLoginPage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeAndLoginTest extends AppTest {

    /**
     * Builds an explicit intent against the Robolectric application context, so launch and the
     * assertions name exactly that page class.
     */
    private static <T> Intent intent(Class<T> page) {
        return new Intent(RuntimeEnvironment.getApplication(), page);
    }

    /** Plays the web login page: it hands the app its token through androidObject.getToken. */
    private static void webLogin(WebLoginPage page, String token) {
        // The URL check comes first, so the token is handed over only after the page has loaded
        // the login address; the bridge registered as androidObject is cast to WebLoginPage, which
        // means the page itself serves as its own JavaScript interface.
        WebView web = page.findViewById(R.id.webview_weblogin);
        assertEquals(AppConstantContract.WEB_BASE_URL + "login", shadowOf(web).getLastLoadedUrl());
        ((WebLoginPage) shadowOf(web).getJavascriptInterface("androidObject")).getToken(token);
    }

    /**
     * Walks the tree depth first in pre-order, adding a TextView's text before any children it
     * has; a layout holding a title label and a row of two labels yields three strings in
     * on-screen order.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    // loginApp hands back the app token in data, and the backend knows the user by it.
    @Test
    public void loginAppReturnsToken() throws Exception {
        // execute runs the call synchronously on the test thread, so the body is ready for the
        // assertions that follow.
        JsonObject body = AppConstantContract.appInterfaceService.loginApp("13900000001").execute().body();
        assertEquals(200, body.get("code").getAsInt());
        // The token read from data is sent straight back to the user-info call, which proves that
        // the backend resolves it to the same user.
        assertEquals("13900000001", AppConstantContract.appInterfaceService.getAppUserInfoByToken(
                body.get("data").getAsString()).execute().body().getPersonalData().getUser().getUsername());
    }

    // Login from HomePage as a company user: IndexPage opens with who_click company, prefs stored, IM connected.
    @Test
    public void loginLandsOnIndexPage() {
        HomePage home = launch(HomePage.class, intent(HomePage.class));
        home.findViewById(R.id.home_login_text).performClick();
        WebLoginPage login = follow(home, WebLoginPage.class);
        String token = server.login("13900000001");
        webLogin(login, token);
        // IndexPage is started by the login page, so the test waits for the login page to finish
        // before following it.
        waitFor(login::isFinishing);
        IndexPage index = follow(login, IndexPage.class);
        assertEquals("company", index.getIntent().getStringExtra("who_click"));
        assertEquals(token, prefs().getString("token", null));
        assertEquals("13900000001", prefs().getString("username", null));
        // The identity is stored as a comma-joined string; for this company user it is 0,1.
        assertEquals("0,1", prefs().getString("identify", null));
        assertEquals("rong:13900000001", prefs().getString("rong_token", null));
        assertEquals("13900000001", RongIMClient.getInstance().getCurrentUserId());
        assertTrue(index.getSupportFragmentManager().findFragmentById(R.id.index_fragment_container)
                instanceof InteractiveFragment);
    }

    // A token the server never issued stays on the login page; each other identity maps to its role.
    @Test
    public void badTokenAndIdentityRoles() {
        WebLoginPage stays = launch(WebLoginPage.class, intent(WebLoginPage.class));
        webLogin(stays, "never-issued-token");
        // Waiting for the HTTP dispatcher to drain shows that the token lookup has ended; waiting
        // on isFinishing here would never return, because the page is expected to stay.
        waitFor(() -> AppConstantContract.client.dispatcher().runningCallsCount() == 0);
        assertFalse(stays.isFinishing());
        assertNull(shadowOf(stays).getNextStartedActivity());
        assertNull(prefs().getString("identify", null));
        assertNull(RongIMClient.getInstance().getCurrentUserId());

        // A LinkedHashMap keeps the three accounts in insertion order, and each pass launches a
        // fresh login page for one account.
        Map<String, String> roles = new LinkedHashMap<>();
        roles.put("13800000001", "common_person");
        roles.put("13700000001", "base_government");
        roles.put("13600000001", "government");
        for (Map.Entry<String, String> role : roles.entrySet()) {
            WebLoginPage login = launch(WebLoginPage.class, intent(WebLoginPage.class));
            webLogin(login, server.login(role.getKey()));
            waitFor(login::isFinishing);
            // The next started activity is read from the login page's shadow, not from a followed
            // page, so the intent extras can be checked directly.
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(IndexPage.class.getName(), next.getComponent().getClassName());
            assertEquals(role.getValue(), next.getStringExtra("who_click"));
            assertEquals(role.getKey(), RongIMClient.getInstance().getCurrentUserId());
        }
    }

    // Opened without who_click (a push, a dismissed group), IndexPage files the appeal under the stored role.
    @Test
    public void indexWithoutWhoClickUsesStoredRole() {
        // The role is stored by login before IndexPage opens without a who_click extra, so the
        // appeal can only take its role from storage.
        login("13700000001");
        IndexPage index = launch(IndexPage.class, intent(IndexPage.class));
        index.findViewById(R.id.index_advice_text).performClick();
        AdviceCatalogPage advice = follow(index, AdviceCatalogPage.class);
        assertEquals("base_government", advice.getIntent().getStringExtra("who_click"));
        assertEquals("基层", ((TextView) advice.findViewById(R.id.advice_identify_text)).getText().toString());
    }

    // The list names a group by its name, a citizen by nickname, a company or government user by the organisation.
    @Test
    public void conversationListNames() throws Exception {
        String token = login("13800000001");
        String groupId = AppConstantContract.appInterfaceService.createGroupChat("东街邻里群", null, null, null, "",
                Arrays.asList("13800000002"), "0", token).execute().body().getData();
        RongIMClient im = RongIMClient.getInstance();
        // All messages are delivered before IndexPage launches, so the list already holds one
        // group and three private conversations when it draws.
        im.deliverIncomingMessage(Conversation.ConversationType.GROUP, groupId, "13800000002", TextMessage.obtain("大家好"));
        for (String phone : Arrays.asList("13800000002", "13900000001", "13600000001")) {
            im.deliverIncomingMessage(Conversation.ConversationType.PRIVATE, phone, phone, TextMessage.obtain("你好"));
        }
        IndexPage index = launch(IndexPage.class, intent(IndexPage.class));
        List<String> expected = Arrays.asList("东街邻里群", "李四", "福州闽江科技有限公司", "福州市市场监督管理局");
        // The display names may appear after the first draw, so the check polls until every
        // expected name is present.
        waitFor(() -> texts(index.getWindow().getDecorView()).containsAll(expected));
        // The government user's personal name must be absent, which shows that the organisation
        // name replaced it rather than being added beside it.
        assertFalse(texts(index.getWindow().getDecorView()).contains("王科长"));
    }

    // A lost network while the app asks who logged in is told, and the login page stays for another try.
    @Test
    public void lostNetworkAtLoginIsTold() {
        WebLoginPage login = launch(WebLoginPage.class, intent(WebLoginPage.class));
        // The name marks the service method to fail as if the network were lost; the finally block
        // removes it even if the toast never arrives.
        server.unreachable.add("getAppUserInfoByToken");
        try {
            webLogin(login, server.login("13800000001"));
            waitFor(() -> "网络不顺畅，请稍后再试！".equals(toast()));
        } finally {
            server.unreachable.remove("getAppUserInfoByToken");
        }
        // After the failure, the page is neither finishing nor starting another page, so the user
        // can retry.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // HomePage's entries open login, government services and the AI robot.
    @Test
    public void homePageEntriesOpenTheirScreens() {
        HomePage home = launch(HomePage.class, intent(HomePage.class));
        // Each click is checked by following the page it starts, while HomePage stays in place for
        // the next click.
        home.findViewById(R.id.home_login_text).performClick();
        follow(home, WebLoginPage.class);
        home.findViewById(R.id.home_government_business_text).performClick();
        follow(home, GovernmentBusinessPage.class);
        home.findViewById(R.id.home_ai_robot_text).performClick();
        follow(home, AiRobotPage.class);
    }
}
