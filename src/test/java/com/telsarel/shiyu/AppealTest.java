/*
 * Drives the appeal and app-feedback flows end to end through the real pages and checks what the
 * backend server recorded. Each test logs in, opens IndexPage as a company user and reaches the
 * next page by clicking its entry and starting the intent it asked for. Pickers are driven through
 * their dialog lists, and images are written into MediaStore and returned as a pick result.
 * Uploaded files are fetched back from the server and compared byte for byte. The server is shared
 * by all tests, so each one counts the stored complaints or feedbacks before submitting and then
 * reads the newest entry.
 */
package com.telsarel.shiyu;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.piasy.rxandroidaudio.AudioRecorder;
import com.telsarel.shiyu.ShiYuPage.AdviceCatalogPage;
import com.telsarel.shiyu.ShiYuPage.AppAdviceFeedbackPage;
import com.telsarel.shiyu.ShiYuPage.IndexPage;
import com.telsarel.shiyu.ShiYuPage.QuestionFeedbackPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppealTest extends AppTest {

    /**
     * One account for every test; login stores its token and identity in prefs before any page
     * opens.
     */
    private static final String PHONE = "13900000001";


    @Test
    public void appealWithImageIsStored() throws Exception {
        String token = login(PHONE);
        AdviceCatalogPage catalog = catalogPage();
        assertEquals("企业", text(catalog, R.id.advice_identify_text));
        // The title is picked before the catalog because the catalog picker opens only once a
        // title is chosen, as the next test shows; picking the title 保险 again afterwards changes
        // the shown catalog without a second catalog pick.
        pick(catalog, R.id.advice_title_container, "advice_title_dialog", "公安");
        pick(catalog, R.id.advice_catalog_container, "advice_catalog_dialog", "交通管理");
        assertEquals("交通管理", text(catalog, R.id.advice_catalog_text));
        pick(catalog, R.id.advice_title_container, "advice_title_dialog", "保险");
        assertEquals("保险理赔", text(catalog, R.id.advice_catalog_text));
        pick(catalog, R.id.advice_location_container, "advice_location_dialog", "铁西区");
        QuestionFeedbackPage form = next(catalog);

        // Two different colours give two different files, so the order of the addresses in
        // totalurl can be checked against the pick order.
        byte[] image = pickImage(form, Color.RED);
        assertEquals("上传图片成功！", toast());
        byte[] second = pickImage(form, Color.BLUE);
        assertEquals("上传图片成功！", toast());
        // After a pick, the upload label hides and the list of uploaded files shows.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.upload_image_label).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.upload_file_recycler_view).getVisibility());

        // Counted first because the server keeps complaints from earlier tests; the wait below
        // needs a number to grow past.
        int before = server.getComplaints().size();
        fill(form, "某保险公司", "铁西区某路1号", "理赔拖延", "理赔申请三个月未处理", "张三", "13900000001");
        form.findViewById(R.id.feedback_submit).performClick();
        waitFor(() -> server.getComplaints().size() > before);
        // The toast is checked only once the page is finishing, after the stored complaint has
        // been seen.
        waitFor(form::isFinishing);
        assertEquals("意见反馈成功！", toast());
        Map<String, String> c = last(server.getComplaints());
        assertEquals(token, c.get("token"));
        assertEquals("理赔拖延", c.get("title"));
        assertEquals("某保险公司", c.get("respondent"));
        assertEquals("铁西区", c.get("region"));
        // The content is one line per field in this fixed order; the subject line carries the raw
        // who_click value, company, and it and the district line have no colon after the label.
        assertEquals(Arrays.asList("诉求主体company", "诉求项目：保险", "项目分类：保险理赔", "所在区县铁西区",
                "诉求内容：理赔申请三个月未处理", "投诉人：张三", "投诉人电话：13900000001"),
                Arrays.asList(c.get("content").split("\n")));
        // totalurl joins the upload addresses with commas in pick order; each is fetched back and
        // compared with the PNG bytes written to the gallery.
        String[] urls = c.get("totalurl").split(",");
        assertEquals(2, urls.length);
        assertArrayEquals(image, fetch(urls[0]));
        assertArrayEquals(second, fetch(urls[1]));
    }

    @Test
    public void missingFieldsStopWithTheirToasts() {
        login(PHONE);
        AdviceCatalogPage catalog = catalogPage();
        // With nothing chosen, the next step stops at the title check before the district check.
        catalog.findViewById(R.id.advice_next_step).performClick();
        assertEquals("诉求项目不能为空！", toast());
        // Without a title, the catalog row opens no dialog, so no fragment with that tag exists
        // after idling.
        catalog.findViewById(R.id.advice_catalog_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(catalog.getSupportFragmentManager().findFragmentByTag("advice_catalog_dialog"));
        pick(catalog, R.id.advice_title_container, "advice_title_dialog", "环保");
        catalog.findViewById(R.id.advice_next_step).performClick();
        assertEquals("所在区县不能为空！", toast());
        // Neither failed next step started a page.
        assertNull(shadowOf(catalog).getNextStartedActivity());
        pick(catalog, R.id.advice_location_container, "advice_location_dialog", "立山区");
        QuestionFeedbackPage form = next(catalog);

        int before = server.getComplaints().size();
        // Parallel arrays: each pass submits, expects the toast for the first field that is still
        // empty, then fills that field; the first pass, with all six empty, gives 被投诉人不能为空！ and
        // fills unit_of_accused.
        String[] values = {"某工厂", "立山区某街", "噪音扰民", "夜间施工", "李四", "13900000001"};
        String[] toasts = {"被投诉人不能为空！", "被投诉人（单位）地址不能为空！", "问题主题不能为空！",
                "投诉详情不能为空！", "投诉人不能为空！", "投诉人电话不能为空！"};
        int[] ids = {R.id.unit_of_accused, R.id.unit_of_address, R.id.unit_of_theme, R.id.feedback_details,
                R.id.complainants_name, R.id.complainants_phone};
        for (int i = 0; i < ids.length; i++) {
            form.findViewById(R.id.feedback_submit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[i], toast());
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        // Nothing was stored during the loop, since the last field was filled after the last
        // submit.
        assertEquals(before, server.getComplaints().size());

        ((EditText) form.findViewById(R.id.feedback_details)).setText(String.join("", Collections.nCopies(520, "字")));
        assertEquals(500, ((EditText) form.findViewById(R.id.feedback_details)).getText().length());
        assertEquals("500/500", text(form, R.id.wordCountCheckText));
    }

    @Test
    public void voiceNoteIsRecordedUploadedAndSent() {
        login(PHONE);
        AdviceCatalogPage catalog = catalogPage();
        pick(catalog, R.id.advice_title_container, "advice_title_dialog", "交通");
        pick(catalog, R.id.advice_catalog_container, "advice_catalog_dialog", "道路运输");
        pick(catalog, R.id.advice_location_container, "advice_location_dialog", "千山区");
        QuestionFeedbackPage form = next(catalog);

        ImageView record = form.findViewById(R.id.record_voice_image);
        ImageView play = form.findViewById(R.id.playback_image);
        // Playback before any recording only shows a toast.
        play.performClick();
        assertEquals("你尚未录制完成！", toast());
        // The first tap starts recording and swaps in the stop icon; the second stops it, restores
        // the start icon and uploads the file, which is waited for by its toast.
        record.performClick();
        assertEquals(R.drawable.tts_stop_icon, shadowOf(record.getDrawable()).getCreatedFromResId());
        record.performClick();
        assertEquals(R.drawable.start_recording, shadowOf(record.getDrawable()).getCreatedFromResId());
        waitFor(() -> "上传语音成功！".equals(toast()));
        play.performClick();
        assertEquals(R.drawable.tts_stop_icon, shadowOf(play.getDrawable()).getCreatedFromResId());

        int before = server.getComplaints().size();
        fill(form, "客运公司", "千山区某站", "班车停运", "班车无故停运", "王五", "13900000001");
        form.findViewById(R.id.feedback_submit).performClick();
        waitFor(() -> server.getComplaints().size() > before);
        Map<String, String> c = last(server.getComplaints());
        String url = c.get("totalurl");
        // A voice note alone gives a single address, under the server's image address and ending
        // in .file.mp3, with no comma.
        assertTrue(url, url.startsWith(server.imageUrl()) && url.endsWith(".file.mp3") && !url.contains(","));
        // The catalog line sits between newlines, like the other content lines.
        assertTrue(c.get("content"), c.get("content").contains("\n项目分类：道路运输\n"));
    }

    @Test
    public void appFeedbackWithImageIsStored() throws Exception {
        String token = login(PHONE);
        AppAdviceFeedbackPage page = feedbackPage();
        // The feedback page's upload toast differs in wording from the appeal form's.
        byte[] image = pickImage(page, Color.RED);
        assertEquals("上传文件成功！", toast());
        byte[] second = pickImage(page, Color.BLUE);
        assertEquals("上传文件成功！", toast());

        int before = server.getFeedbacks().size();
        ((EditText) page.findViewById(R.id.advice_edit_text)).setText("希望增加夜间模式");
        page.findViewById(R.id.advice_submit_text).performClick();
        waitFor(() -> server.getFeedbacks().size() > before);
        waitFor(page::isFinishing);
        assertEquals("意见反馈成功！", toast());
        Map<String, String> f = last(server.getFeedbacks());
        assertEquals(token, f.get("token"));
        assertEquals("希望增加夜间模式", f.get("content"));
        String[] urls = f.get("totalurl").split(",");
        assertEquals(2, urls.length);
        assertArrayEquals(image, fetch(urls[0]));
        assertArrayEquals(second, fetch(urls[1]));
    }

    @Test
    public void emptyOrLongAppFeedback() {
        login(PHONE);
        AppAdviceFeedbackPage page = feedbackPage();
        int before = server.getFeedbacks().size();
        ((EditText) page.findViewById(R.id.advice_edit_text)).setText("   ");
        page.findViewById(R.id.advice_submit_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("意见标题不能为空！", toast());
        assertEquals(before, server.getFeedbacks().size());

        ((EditText) page.findViewById(R.id.advice_edit_text)).setText(String.join("", Collections.nCopies(520, "a")));
        assertEquals(500, ((EditText) page.findViewById(R.id.advice_edit_text)).getText().length());
        assertEquals("500/500", text(page, R.id.advice_word_count_text));
    }

    @Test
    public void lostNetworkOnSubmitIsTold() {
        login(PHONE);
        // The form is opened directly with an empty intent; only its text fields are needed to
        // submit.
        QuestionFeedbackPage form = launch(QuestionFeedbackPage.class, new Intent());
        fill(form, "某工厂", "立山区某街", "噪音扰民", "夜间施工", "李四", PHONE);
        submitOffline(form, R.id.feedback_submit, "complaint/insertComplaint");
        AppAdviceFeedbackPage page = feedbackPage();
        ((EditText) page.findViewById(R.id.advice_edit_text)).setText("希望增加夜间模式");
        submitOffline(page, R.id.advice_submit_text, "personalCenter/insertFeedBack");
    }

    // A gallery that gives no file path for the picked image (scoped storage): nothing is uploaded.
    @Test
    public void pickedImageWithoutAPathIsSkipped() {
        login(PHONE);
        ShadowContentResolver.registerProviderInternal("picked", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{null});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Both upload pages get the same pick result; each must stay open and show no toast at
        // all, neither an upload success nor a network error.
        for (Activity page : new Activity[]{feedbackPage(), launch(QuestionFeedbackPage.class, new Intent())}) {
            page.findViewById(R.id.add_upload_file).performClick();
            ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
            shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(page.isFinishing());
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void recordingStopsWhenThePageCloses() {
        login(PHONE);
        ActivityController<QuestionFeedbackPage> form = Robolectric.buildActivity(QuestionFeedbackPage.class, new Intent()).setup();
        form.get().findViewById(R.id.record_voice_image).performClick();
        // Closing the page mid-recording; stopRecord then returns -1, which shows the page's own
        // teardown already stopped the shared recorder.
        form.pause().stop().destroy();
        assertEquals(-1, AudioRecorder.getInstance().stopRecord());
    }

    private static void submitOffline(Activity page, int submit, String api) {
        // While its path is listed in server.unreachable, the API call fails and the page shows
        // its network toast; finally removes the path even on a timeout, so later tests reach the
        // API.
        server.unreachable.add(api);
        try {
            // Reset so that a network toast left by an earlier step cannot end the wait early.
            ShadowToast.reset();
            page.findViewById(submit).performClick();
            waitFor(() -> "网络不顺畅，请稍后再试！".equals(toast()));
        } finally {
            server.unreachable.remove(api);
        }
        // After a failed submit the page stays open, so the entries are not lost.
        assertFalse(page.isFinishing());
    }

    // A closed appeal page lets go of its receivers: picks on a later one reach only that page.
    @Test
    public void closedCatalogPageTakesNoPicks() {
        login(PHONE);
        ActivityController<AdviceCatalogPage> closed = Robolectric.buildActivity(AdviceCatalogPage.class,
                new Intent().putExtra("who_click", "company")).setup();
        // The first page is destroyed before the second opens; a pick on the new page must leave
        // the old one showing the default 请选择.
        closed.pause().stop().destroy();
        AdviceCatalogPage open = catalogPage();
        pick(open, R.id.advice_title_container, "advice_title_dialog", "保险");
        assertEquals("保险", text(open, R.id.advice_title_text));
        assertEquals("请选择", text(closed.get(), R.id.advice_title_text));
    }

    /**
     * who_click is given directly, so the role does not depend on the stored identity.
     */
    private static IndexPage indexPage() {
        return launch(IndexPage.class, new Intent(RuntimeEnvironment.getApplication(), IndexPage.class)
                .putExtra("who_click", "company"));
    }

    private static AdviceCatalogPage catalogPage() {
        IndexPage index = indexPage();
        index.findViewById(R.id.index_advice_text).performClick();
        return follow(index, AdviceCatalogPage.class);
    }

    private static AppAdviceFeedbackPage feedbackPage() {
        IndexPage index = indexPage();
        index.findViewById(R.id.index_feedback_text).performClick();
        return follow(index, AppAdviceFeedbackPage.class);
    }

    private static QuestionFeedbackPage next(AdviceCatalogPage catalog) {
        catalog.findViewById(R.id.advice_next_step).performClick();
        return follow(catalog, QuestionFeedbackPage.class);
    }

    /** Opens a picker by its row on the page and taps the entry with the given text. */
    private static void pick(AdviceCatalogPage page, int container, String tag, String entry) {
        page.findViewById(container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag);
        RecyclerView list = dialog.getView().findViewById(R.id.advice_recycler_view);
        // A row has a view holder only after layout, so each position is scrolled to and the list
        // is measured and laid out at a fixed 1000 by 2000 size before its holder is read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (entry.equals(((TextView) row.findViewById(R.id.advice_item_text)).getText().toString())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // After the click the dialog must be removing or no longer showing.
                assertTrue(dialog.isRemoving() || dialog.getDialog() == null || !dialog.getDialog().isShowing());
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + tag);
    }

    /**
     * Puts a small PNG of the colour into the gallery (MediaStore), taps the page's add-image button,
     * picks it and waits for the upload's toast.
     */
    private static byte[] pickImage(Activity page, int color) throws Exception {
        // A 60 by 40 bitmap in one colour; PNG is lossless, so the returned bytes are exactly what
        // the page reads from the file.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, png));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked" + color + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The insert gives a row whose DATA column is a file path; the PNG is written to that path
        // because the insert itself stores no contents.
        Uri uri = page.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = page.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(png.toByteArray());
            }
        }

        page.findViewById(R.id.add_upload_file).performClick();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // The toast count is taken first, so the wait ends on the upload's toast whatever its
        // text.
        int shown = ShadowToast.shownToastCount();
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return png.toByteArray();
    }

    private static void fill(Activity form, String respondent, String address, String title, String details,
                             String name, String phone) {
        ((EditText) form.findViewById(R.id.unit_of_accused)).setText(respondent);
        ((EditText) form.findViewById(R.id.unit_of_address)).setText(address);
        ((EditText) form.findViewById(R.id.unit_of_theme)).setText(title);
        ((EditText) form.findViewById(R.id.feedback_details)).setText(details);
        ((EditText) form.findViewById(R.id.complainants_name)).setText(name);
        ((EditText) form.findViewById(R.id.complainants_phone)).setText(phone);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static Map<String, String> last(List<Map<String, String>> items) {
        // The newest entry, which the earlier size check shows was added by this test's submit.
        return items.get(items.size() - 1);
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at the end of the stream; with a non-empty buffer a
            // blocking read does not return 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
