/*
 * Tests the BackendServer's HTTP API with plain JUnit4 and no Android runtime; one server is
 * started before the class and stopped after it. Every call goes through post, which sends a POST
 * with all arguments as URL query parameters, requires HTTP 200 and parses the body as a JSON
 * object. The API's own outcome is then read from the body's code field. members and muted flatten
 * list replies into bracketed, comma-separated usernames, so a test compares a whole list,
 * including its order, with one string.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The backend stand-in's rules, over HTTP as the app calls it. */
@RunWith(JUnit4.class)
public class BackendServerTest {

    /**
     * One instance is shared by every test in the class, so groups and logins one test makes stay
     * on the server for the next.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // A token the server did not issue is refused; a login's token is accepted.
    @Test
    public void wrongTokenIsRefused() {
        // post already requires HTTP 200, so a refusal shows only as a non-200 code inside the
        // JSON body.
        assertNotEquals(200, code(post("getAppUserInfoByToken", "token", "not-issued")));
        assertNotEquals(200, code(post("user/rongCreateGroup", "token", "not-issued", "groupName", "x", "users", "13800000001")));
        assertNotEquals(200, code(post("loginApp", "username", "10000000000")));
        // A successful login returns the issued token as the data string.
        String token = post("loginApp", "username", "13800000002").get("data").getAsString();
        JsonObject me = post("getAppUserInfoByToken", "token", token);
        assertEquals(200, code(me));
        // The IM token in the profile is rong: followed by the username.
        assertEquals("rong:13800000002", me.getAsJsonObject("personalData").getAsJsonObject("user").get("rongyunToken").getAsString());
    }

    // Create, join, mute, blacklist and quit, each read back through the calls the app makes.
    @Test
    public void groupLife() {
        String t = server.login("13600000001");
        String id = post("user/rongCreateGroup", "token", t, "groupName", "社保服务群", "briefly", "咨询", "scope", "0",
                "users", "13800000001").get("data").getAsString();
        // The creator is listed first, then the users passed at creation.
        assertEquals("[13600000001, 13800000001]", members(t, id));
        // users is repeated to pass several members in one call.
        assertEquals(200, code(post("user/rongJoinGroup", "token", t, "groupId", id, "users", "13800000002", "users", "13900000001")));
        assertNotEquals(200, code(post("user/rongJoinGroup", "token", t, "groupId", "no-such-group", "users", "13800000002")));
        assertEquals("[13600000001, 13800000001, 13800000002, 13900000001]", members(t, id));
        assertTrue(post("rongGroupchat/checkLeader", "token", t, "groupId", id, "username", "13600000001").get("data").getAsBoolean());
        assertFalse(post("rongGroupchat/checkLeader", "token", t, "groupId", id, "username", "13800000001").get("data").getAsBoolean());

        post("user/rongMuteMembersAdd", "token", t, "groupId", id, "users", "13800000001", "users", "13800000002", "minute", "0");
        assertEquals("[13800000001, 13800000002]", muted(t, id));
        post("user/rongMuteMembersRemove", "token", t, "groupId", id, "users", "13800000002");
        assertEquals("[13800000001]", muted(t, id));
        // rongMuteAdd mutes every member except the creator: of the four members, the three others
        // are listed.
        post("user/rongMuteAdd", "token", t, "groupId", id);
        assertEquals("[13800000001, 13800000002, 13900000001]", muted(t, id));
        // rongMuteRemove also clears the member muted one by one earlier, so the list ends up
        // empty.
        post("user/rongMuteRemove", "token", t, "groupId", id);
        assertEquals("[]", muted(t, id));

        post("black/add", "token", t, "groupId", id, "userId", "13800000002");
        assertTrue(post("black/getBlackUser", "token", t, "groupId", id, "userId", "13800000002").get("data").getAsBoolean());
        // Records come from the page selected by pageIndex and pageSize; one user is blacklisted,
        // so exactly one record is expected.
        JsonArray records = post("black/getPageList", "token", t, "groupId", id, "pageIndex", "1", "pageSize", "10")
                .getAsJsonObject("data").getAsJsonArray("records");
        assertEquals(1, records.size());
        assertEquals("13800000002", records.get(0).getAsJsonObject().get("userId").getAsString());
        post("black/delete", "token", t, "groupId", id, "userId", "13800000002");
        assertFalse(post("black/getBlackUser", "token", t, "groupId", id, "userId", "13800000002").get("data").getAsBoolean());

        // After the quit, the remaining members keep their earlier order.
        post("user/rongQuitGroup", "token", t, "groupName", "社保服务群", "groupId", id, "users", "13800000001");
        assertEquals("[13600000001, 13800000002, 13900000001]", members(t, id));
    }

    // The AI lookup: one clear match, several partial matches offered as questions, or none.
    @Test
    public void aiLookupOutcomes() {
        JsonObject clear = answer("营业执照");
        assertEquals("企业如何申请营业执照", clear.get("title").getAsString());
        // The link inside msg arrives HTML-escaped, as &lt; and &gt;.
        assertTrue(clear.get("msg").getAsString().contains("&lt;a href='http://zwfw.example.cn/yyzz'&gt;"));
        // A clear match carries no texts list of alternatives.
        assertNull(clear.get("texts"));

        // Two partial matches come back as suggested questions, in the order asserted.
        JsonArray texts = answer("社保卡缴费").getAsJsonArray("texts");
        assertEquals(2, texts.size());
        assertEquals("如何办理社保卡", texts.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("社保缴费基数怎么查询", texts.get(1).getAsJsonObject().get("text").getAsString());

        JsonObject none = answer("天气预报");
        assertNull(none.get("texts"));
        assertTrue(none.get("msg").getAsString().contains("没有找到"));
    }

    private static JsonObject answer(String quest) {
        // The AI lookup is called without a token.
        JsonObject o = post("user/getHuanXinAnswer", "quest", quest);
        assertEquals(200, code(o));
        // The answer sits two levels down, under data and then content.
        return o.getAsJsonObject("data").getAsJsonObject("content");
    }

    private static String members(String token, String id) {
        StringBuilder out = new StringBuilder();
        for (JsonElement e : post("user/rongGetGroup", "token", token, "groupId", id).getAsJsonObject("data").getAsJsonArray("userMsgs")) {
            out.append(out.length() == 0 ? "" : ", ").append(e.getAsJsonObject().get("username").getAsString());
        }
        return "[" + out + "]";
    }

    private static String muted(String token, String id) {
        StringBuilder out = new StringBuilder();
        for (JsonElement e : post("user/rongMuteMembersGetList", "token", token, "groupId", id).getAsJsonArray("data")) {
            out.append(out.length() == 0 ? "" : ", ").append(e.getAsJsonObject().get("username").getAsString());
        }
        return "[" + out + "]";
    }

    private static int code(JsonObject o) {
        return o.get("code").getAsInt();
    }

    /** POSTs to /api/path with the name/value pairs as query parameters (names may repeat). */
    private static JsonObject post(String path, String... params) {
        try {
            StringBuilder q = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                q.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + path + q).openConnection();
            c.setRequestMethod("POST");
            // A non-200 HTTP status fails here, before the body is parsed.
            assertEquals(200, c.getResponseCode());
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(in, JsonObject.class);
            }
        } catch (java.io.IOException e) {
            // Connection and read failures become an AssertionError, so they fail the test.
            throw new AssertionError(e);
        }
    }
}
