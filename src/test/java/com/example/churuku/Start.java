/*
 * The test method polls Robolectric's main looper and shadows, and passes each new activity and
 * shown dialog to the print overloads, which walk a window's views depth first and print each
 * visible text. A quiet counter resets whenever a screen or dialog appears, so the run ends only
 * after five seconds without one; toasts are printed but never extend the run. The last dialog and
 * toast seen are kept only so each is printed once.
 */
package com.example.churuku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Runs the app as a phone would, with Robolectric as its host: launches SplashActivity, keeps the main looper
 * going while the app waits on the server, follows each activity that the app starts, and prints each screen,
 * dialog and toast. See the README: it needs the server stand-in and the proxy settings; plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        print(Robolectric.setupActivity(SplashActivity.class));
        Dialog dialog = null;
        String toast = null;
        // Each pass adds 50 ms. For example, a screen found when quiet is 4,950 sets quiet to 0,
        // and the increment then makes it 50, so about five more seconds follow.
        for (long quiet = 0; quiet < 5000; quiet += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Sleeping in real time lets request threads finish and post their results to the main
            // looper; advancing looper time alone would not wait for them.
            Thread.sleep(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                print(Robolectric.buildActivity(screen, next).setup().get());
                quiet = 0;
            }
            // Both values start as null, so the first test fails and isShowing is never called
            // before a dialog exists.
            if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
                quiet = 0;
            }
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("== toast: " + toast);
            }
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, for example [null] when it has no hint.
            System.out.println("   " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
    }
}
