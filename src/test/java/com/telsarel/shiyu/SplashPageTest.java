/*
 * Covers the splash page's start-up paths under Robolectric: the permission prompt, the user
 * agreement dialog, the no-network dialog and the delayed hand-off to HomePage. Each test first
 * sets the stored flag, the granted permissions or the network state. It then launches through the
 * launcher intent and advances the main looper past the splash delay. Permission results are fed
 * in by calling onRequestPermissionsResult directly with the request code the page last used.
 * monitors counts registered connectivity receivers, which shows whether the page's network
 * listener follows its stop and resume.
 */
package com.telsarel.shiyu;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telsarel.shiyu.ShiYuPage.HomePage;
import com.telsarel.shiyu.ShiYuPage.SplashPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashPageTest extends AppTest {

    /**
     * Results arrays in the tests are indexed in this same order, so index 0 is CALL_PHONE and
     * index 3 is RECORD_AUDIO.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};

    /** Launches the app as the launcher does and lets the splash delay pass. */
    private static SplashPage startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher activity is not SplashPage.
        assertEquals(SplashPage.class.getName(), launch.getComponent().getClassName());
        SplashPage splash = launch(SplashPage.class, launch);
        // idleFor moves the main looper's clock forward and runs the tasks that fall due,
        // including the delayed start of the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        return splash;
    }

    private static DialogFragment agreement(SplashPage splash) {
        // Null when no fragment has the show_agreement tag, which is how the tests show that the
        // agreement was skipped.
        return (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("show_agreement");
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // First launch, permissions granted, network up: the agreement shows; agreeing stores the flag and opens HomePage.
    @Test
    public void firstLaunchShowsAgreementAndAgreeingOpensHomePage() {
        // Granting every permission before the launch keeps the permission prompt from showing, so
        // the agreement comes first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        SplashPage splash = startApp();
        DialogFragment agreement = agreement(splash);
        assertNotNull("agreement dialog shown", agreement);
        // The agreement cannot be dismissed by back or an outside tap; only its buttons close it.
        assertFalse(agreement.isCancelable());
        agreement.getDialog().findViewById(R.id.user_agreement_agree_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("is_show_user_agreement", false));
        follow(splash, HomePage.class);

        // A second launch in the same test sees the stored flag, so it must skip the agreement and
        // go straight to HomePage.
        SplashPage again = startApp();
        assertNull(agreement(again));
        follow(again, HomePage.class);
    }

    // A permission refused on a first launch still shows the agreement (with a toast); no network shows the closing dialog.
    @Test
    public void refusedPermissionAndNoNetwork() {
        // Nothing is granted here, so the page first asks with its own dialog before the system
        // request.
        SplashPage splash = startApp();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("鞍山互动宝App需要相关权限以保证正常运行！", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int requestCode = shadowOf(splash).getLastRequestedPermission().requestCode;
        // A new int array is filled with 0, which is PERMISSION_GRANTED, so only index 3,
        // RECORD_AUDIO, reads as refused.
        int[] results = new int[PERMISSIONS.length];
        results[3] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(requestCode, PERMISSIONS, results);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(agreement(splash));
        assertEquals("当前权限没有得到允许，可能部分功能无法正常使用！", toast());

        // Permissions are now granted, so the next launch skips the prompt and reaches the network
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        SplashPage offline = startApp();
        AlertDialog noNetwork = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前没有连接网络，请检查网络连接！", message(noNetwork));
        // The agreement flag is still unset, yet no agreement shows while there is no network.
        assertNull(agreement(offline));
        noNetwork.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
    }

    // A returning user who refuses a permission in the system prompt still goes on to HomePage.
    @Test
    public void returningUserRefusingPermissionOpensHomePage() {
        // A stored agreement flag marks the user as returning, so no agreement should show.
        prefs().edit().putBoolean("is_show_user_agreement", true).commit();
        SplashPage splash = startApp();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int[] results = new int[PERMISSIONS.length];
        // Only index 0, CALL_PHONE, is refused; every other entry stays 0 and reads as granted.
        results[0] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, PERMISSIONS, results);
        shadowOf(Looper.getMainLooper()).idle();
        follow(splash, HomePage.class);
    }

    // Leaving the splash within its delay: nothing opens and no network monitor runs while it is away;
    // on return the delay starts again and HomePage opens once.
    @Test
    public void leavingDuringDelayStopsItUntilReturn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        prefs().edit().putBoolean("is_show_user_agreement", true).commit();
        // setup runs the page through create, start and resume, so the delay is already running
        // when it is paused.
        ActivityController<SplashPage> controller = Robolectric.buildActivity(SplashPage.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        controller.pause().stop();
        // The whole delay passes while the page is stopped, and nothing may start during it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(0, monitors(app));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        follow(controller.get(), HomePage.class);
        // A second query coming back null shows that the return started HomePage only once.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(1, monitors(app));
    }

    /**
     * Counts registered receivers whose filter has the connectivity-change action, regardless of
     * which component registered them.
     */
    private static int monitors(Application app) {
        int count = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            count += w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) ? 1 : 0;
        }
        return count;
    }
}
