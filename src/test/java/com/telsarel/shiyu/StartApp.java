/*
 * Launches the app as the launcher would, with the same six runtime permissions granted. When the
 * system property start.agreed is true, it also stores the agreement flag first. After the main
 * looper moves past the splash delay, it builds the activity the first one started, following at
 * most one hop. It then prints to standard output the visible non-empty texts of that screen and
 * of every dialog fragment that has a dialog.
 */
package com.telsarel.shiyu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the host's part of launching the app. It launches the LAUNCHER activity
 * through the launcher intent, grants the permissions the system would, lets the splash delay pass,
 * starts what the app asks for, and prints the screen that shows with its texts.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // Boolean.getBoolean reads a JVM system property and is false when the property is unset,
        // so by default the agreement dialog is expected.
        if (Boolean.getBoolean("start.agreed")) {
            // apply writes the value to the in-memory preferences at once, so the launch below
            // already sees it.
            prefs().edit().putBoolean("is_show_user_agreement", true).apply();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only one hop is followed: if that activity started another, it is not built.
        if (next != null) {
            activity = start(next);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        // The cast assumes the final activity is a FragmentActivity; any other type throws a
        // ClassCastException.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // A dialog fragment whose dialog is null is skipped.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                System.out.println("Dialog: " + fragment.getClass().getSimpleName());
                print(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
        }
    }

    /**
     * Builds the activity named by the intent's component and runs it to resumed with setup. A
     * class that cannot be found is rethrown as an IllegalStateException.
     */
    private static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(page, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, so texts inside a hidden
        // or gone parent never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
