/*
 * Robolectric tests cover the government-service menu and the robot question page. Each menu entry
 * opens GovernmentItemPage, which loads that entry's web page. On the robot page a typed question
 * goes to the backend, and the question and its answer are added as rows of a RecyclerView. ask
 * sends a question and waits until the list reaches a given row count with its last row laid out.
 * row fetches a laid-out row, text reads a row's content, and icon reports the drawable resource
 * behind a speak button, which is how its play or stop state is checked.
 */
package com.telsarel.shiyu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telsarel.shiyu.ShiYuAdapter.AiRobotAdapter;
import com.telsarel.shiyu.ShiYuModel.AiRobotMessageModel;
import com.telsarel.shiyu.ShiYuPage.AiRobotPage;
import com.telsarel.shiyu.ShiYuPage.GovernmentBusinessPage;
import com.telsarel.shiyu.ShiYuPage.GovernmentItemPage;
import com.telsarel.shiyu.ShiYuPage.HomePage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GovernmentAndRobotTest extends AppTest {

    /**
     * Common prefix of six of the seven expected URLs; the first entry uses another port and path.
     */
    private static final String SITE = "http://spj.anshan.gov.cn/wechat.dcloud.anshanzwfw/html/";

    // Each of the seven entries opens GovernmentItemPage, which loads its service's page.
    @Test
    public void governmentEntriesLoadTheirPages() {
        login("13800000001");
        HomePage home = launch(HomePage.class, new Intent());
        home.findViewById(R.id.home_government_business_text).performClick();
        GovernmentBusinessPage page = follow(home, GovernmentBusinessPage.class);
        // ids and urls are parallel arrays: clicking ids[i] must load urls[i]. The last three URLs
        // carry openId set to the logged-in number.
        int[] ids = {R.id.i_want_to_see, R.id.my_to_do_search, R.id.something_powder, R.id.department_service,
                R.id.my_office, R.id.my_appointment, R.id.my_consultation};
        String[] urls = {"http://spj.anshan.gov.cn:8080/wechat.dcloud.anshanzwfw/html/newsinfo/zwfw_notice.html",
                SITE + "service/ZWFW_ItemsSearch_parent.html",
                SITE + "service/ZWFW_PersonBusinessItems.html",
                SITE + "service/ZWFW_CommonService.html?type=department",
                SITE + "interaction/zwfw_mytask.html?openId=13800000001",
                SITE + "interaction/zwfw_myappointment.html?openId=13800000001",
                SITE + "interaction/zwfw_myconsult.html?openId=13800000001"};
        // Each click starts a new item page, and follow takes the one just started.
        for (int i = 0; i < ids.length; i++) {
            page.findViewById(ids[i]).performClick();
            GovernmentItemPage item = follow(page, GovernmentItemPage.class);
            WebView web = item.findViewById(R.id.government_item_web_view);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
        }
    }

    // Back on GovernmentBusinessPage starts HomePage in a fresh task.
    @Test
    public void backFromGovernmentServicesReturnsHome() {
        GovernmentBusinessPage page = launch(GovernmentBusinessPage.class, new Intent());
        page.onBackPressed();
        // Back here starts HomePage rather than only finishing.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
        // Masking with task checks that all three flags are set while ignoring any others.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(task, next.getFlags() & task);
    }

    // A question gets the robot's answer; its speak icon toggles, a reading that has ended reads again
    // on the next tap, and leaving the page stops the reading.
    @Test
    public void aiRobotAnswersAndReadsAloud() {
        HomePage home = launch(HomePage.class, new Intent());
        home.findViewById(R.id.home_ai_robot_text).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AiRobotPage.class.getName(), next.getComponent().getClassName());
        // The captured Intent is built into a controller so the page's lifecycle can be driven at
        // the end.
        ActivityController<AiRobotPage> controller = Robolectric.buildActivity(AiRobotPage.class, next).setup();
        AiRobotPage page = controller.get();
        // Two rows: the question and its answer.
        RecyclerView list = ask(page, "居住证怎么办理", 2);
        assertEquals("居住证怎么办理", text(row(list, 0)));
        View answer = row(list, 1);
        assertEquals("在居住地连续居住半年以上，可持身份证、居住地址证明到居住地派出所申领居住证。", text(answer));

        ImageView speak = answer.findViewById(R.id.ai_robot_speak_image);
        // A tap starts reading and shows the stop icon.
        speak.performClick();
        assertEquals(R.drawable.tts_stop_icon, icon(speak));
        // Idling lets the reading end, which resets the icon to play.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.tts_play_icon, icon(speak));
        // After an ended reading, a tap reads again; the next tap stops it, and the one after
        // starts it once more.
        speak.performClick();
        assertEquals(R.drawable.tts_stop_icon, icon(speak));
        speak.performClick();
        assertEquals(R.drawable.tts_play_icon, icon(speak));
        speak.performClick();
        assertEquals(R.drawable.tts_stop_icon, icon(speak));
        // With the page paused and stopped during a reading, idling leaves the row at the stop
        // icon.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.tts_stop_icon, icon(speak));
    }

    // Empty question, recommended questions (a tap asks one), and an answer carrying a tappable link.
    @Test
    public void aiRobotBranches() {
        AiRobotPage page = launch(AiRobotPage.class, new Intent());
        ((EditText) page.findViewById(R.id.ai_robot_input_question_edit)).setText("   ");
        page.findViewById(R.id.ai_robot_send_text).performClick();
        assertEquals("问题不能为空！", toast());
        RecyclerView list = page.findViewById(R.id.ai_robot_recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());

        // This question gets a suggestion row instead of an answer.
        ask(page, "社保", 2);
        View offer = row(list, 1);
        assertEquals("您是不是想问：", text(offer));
        // The speak button is INVISIBLE, not GONE, in a suggestion row, so it keeps its space.
        assertEquals(View.INVISIBLE, offer.findViewById(R.id.ai_robot_speak_image).getVisibility());
        RecyclerView questions = offer.findViewById(R.id.recommend_question);
        assertEquals(2, questions.getAdapter().getItemCount());
        View first = questions.getLayoutManager().findViewByPosition(0);
        assertEquals("如何办理社保卡", ((TextView) first.findViewById(R.id.recommend_question_item_text)).getText().toString());
        // Tapping a suggestion asks it and adds only the answer row, so the count goes from 2 to
        // 3.
        first.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("请携带本人身份证原件到就近的社保经办网点或合作银行网点填写申请表，一般20个工作日后即可领取社保卡。",
                text(row(list, 2)));

        // This question and its answer are rows 3 and 4, making 5.
        ask(page, "企业如何申请营业执照", 5);
        View link = row(list, 4);
        // The escaped anchor in the answer is shown as its URL with a space on each side, and the
        // URL becomes the single tappable span.
        assertEquals("营业执照可全程网上办理，申请入口： http://zwfw.example.cn/yyzz 企业开办一网通办", text(link));
        URLSpan[] spans = ((TextView) link.findViewById(R.id.ai_robot_item_text_content)).getUrls();
        assertEquals(1, spans.length);
        assertEquals("http://zwfw.example.cn/yyzz", spans[0].getURL());
        // An ordinary answer hides the suggestion list with GONE.
        assertEquals(View.GONE, link.findViewById(R.id.recommend_question).getVisibility());
        ImageView speak = link.findViewById(R.id.ai_robot_speak_image);
        speak.performClick();
        assertEquals(R.drawable.tts_stop_icon, icon(speak));
    }

    // A closed robot page lets go of its receiver: a recommended question tapped on a later page is
    // asked only there.
    @Test
    public void closedAiRobotPageTakesNoQuestions() {
        // This page is set up and destroyed before the second one opens.
        ActivityController<AiRobotPage> closed = Robolectric.buildActivity(AiRobotPage.class, new Intent()).setup();
        closed.pause().stop().destroy();
        AiRobotPage page = launch(AiRobotPage.class, new Intent());
        RecyclerView list = ask(page, "社保", 2);
        RecyclerView questions = row(list, 1).findViewById(R.id.recommend_question);
        questions.getLayoutManager().findViewByPosition(0).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Also waits for the network, so a late reply meant for the closed page would already have
        // arrived.
        waitFor(() -> AppConstantContract.client.dispatcher().runningCallsCount() == 0);
        // The closed page's list is still empty, so its receiver did not take the tapped question.
        assertEquals(0, ((RecyclerView) closed.get().findViewById(R.id.ai_robot_recycler_view)).getAdapter().getItemCount());
    }

    // An answer naming "href=" without the link markup shows as it came, and a link closing the
    // answer shows with nothing after it.
    @Test
    public void aiRobotAnswersWithPartLinkMarkup() {
        AiRobotPage page = launch(AiRobotPage.class, new Intent());
        // "href=" alone is not treated as link markup: the reply is the plain not-found answer
        // with the question quoted.
        RecyclerView list = ask(page, "href=是啥意思", 2);
        assertEquals("抱歉，没有找到与“href=是啥意思”相关的答案，请换个问法试试。", text(row(list, 1)));

        // An answer model is parsed directly from JSON whose message ends with an escaped anchor
        // that has no text and no closing tag.
        AiRobotMessageModel answer = new Gson().fromJson("{\"code\":200,\"data\":{\"content\":{\"title\":\"\","
                + "\"msg\":\"办理入口：&lt;a href='http://zwfw.example.cn/jzz'&gt;\"}}}", AiRobotMessageModel.class);
        answer.setMessageType(1);
        ((AiRobotAdapter) list.getAdapter()).setContentList(Collections.singletonList(answer));
        waitFor(() -> list.getLayoutManager().findViewByPosition(0) != null);
        // The anchor at the end leaves the URL with a trailing space and nothing after it.
        assertEquals("办理入口： http://zwfw.example.cn/jzz ", text(row(list, 0)));
    }

    private static RecyclerView ask(Activity page, String question, int rows) {
        ((EditText) page.findViewById(R.id.ai_robot_input_question_edit)).setText(question);
        page.findViewById(R.id.ai_robot_send_text).performClick();
        RecyclerView list = page.findViewById(R.id.ai_robot_recycler_view);
        // Waits on both the count and a laid-out last row, since the adapter can grow before
        // layout catches up.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getLayoutManager().findViewByPosition(rows - 1) != null);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // The message names the position so a missing row is easy to spot.
        assertTrue("row " + position + " not shown", row != null);
        return row;
    }

    private static int icon(ImageView image) {
        // Compares by the resource the drawable was made from, against R.drawable ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.ai_robot_item_text_content)).getText().toString();
    }
}
