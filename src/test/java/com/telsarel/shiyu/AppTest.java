package com.telsarel.shiyu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import stubserver.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend stand-in, a login as the web page would do it, and waiting. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected static final BackendServer server = AppTestRunner.SERVER;

    /** The system creates the manifest's providers; Robolectric leaves Picasso's to the test. */
    @Before
    public void installPicasso() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.telsarel.shiyu.com.squareup.picasso");
    }

    /** Idles the main looper until the condition holds (Retrofit answers arrive from OkHttp's threads). */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a page with its intent, as the system does, and brings it to the front. */
    protected static <T extends Activity> T launch(Class<T> page, Intent intent) {
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** Starts the page that the given one asked for last, with the intent it gave. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            // An implicit intent (the IM kit's rong:// conversation) goes where the manifest routes it.
            next.setComponent(from.getPackageManager().resolveActivity(next, 0).activityInfo.getComponentName());
        }
        assertTrue("expected " + expected.getSimpleName() + " to start, got " + next,
                next != null && expected.getName().equals(next.getComponent().getClassName()));
        return launch(expected, next);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores what WebLoginPage stores after a login and connects the IM, returning the app token. */
    protected static String login(String phone) {
        String token = server.login(phone);
        prefs().edit().putString("token", token).putString("username", phone)
                .putString("identify", server.identityOf(phone)).putString("rong_token", "rong:" + phone).apply();
        RongIM.connect("rong:" + phone, new RongIMClient.ConnectCallback() {
            @Override
            public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus code) {
            }

            @Override
            public void onSuccess(String userId) {
            }

            @Override
            public void onError(RongIMClient.ConnectionErrorCode errorCode) {
            }
        });
        return token;
    }
}
