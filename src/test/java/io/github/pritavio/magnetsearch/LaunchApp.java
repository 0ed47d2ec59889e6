/*
 * Runs the app headless and prints what it shows. main turns its arguments into a system property
 * and runs this class through JUnitCore, so that Robolectric provides the Android environment,
 * then exits with the result. launch builds each started activity in turn and settles it, printing
 * intents that name no component, until nothing more is started. It then prints the last
 * activity's visible text tree and any dialog that is showing.
 */
package io.github.pritavio.magnetsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: starts SplashActivity as Android's launcher does (or as another app's
 * "process text" action does, when a search text is given), follows each activity the app starts, lets
 * the main looper and the app's background work settle, and prints what the screen shows.
 * Not a test (surefire skips it by its name); run by exec:java.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        // a system property: Robolectric runs this class again in its own class loader
        String searchText = System.getProperty("launch.searchText");
        // With no search text, the app is started as the launcher would start it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (searchText != null) {
            intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, searchText);
        }
        // Setting the class on whichever intent was chosen makes the first pass of the loop build
        // SplashActivity.
        intent.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        Activity activity = null;
        while (intent != null) {
            // An intent without a component would be resolved by the system, which has no target
            // here, so only its action is printed.
            if (intent.getComponent() == null) {
                System.out.println("(asks the system: " + intent.getAction() + ")");
            } else {
                activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
                settle(2000);
                System.out.println("== " + activity.getClass().getSimpleName());
            }
            // Read from the application's shadow, so starts made by any activity are seen. Null
            // ends the loop, and activity then holds the last activity built.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // A longer final settle gives the last screen's slower background loads time to finish
        // before printing.
        settle(8000);
        dump(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            dump(dialog.getWindow().getDecorView(), "");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Throws IllegalStateException when the named class cannot be loaded.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper while background work (network, executors) posts back to it. */
    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends settling at once, leaving any pending looper work undrained.
                return;
            }
            // idleFor also moves the looper clock ahead by 100 ms, so delayed posts come due as
            // real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void dump(View v, String indent) {
        // A hidden view hides its whole subtree, so only text the screen actually shows gets
        // printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // The indent grows by two spaces for each level of nesting.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            // All arguments are joined with single spaces into one search text.
            System.setProperty("launch.searchText", String.join(" ", args));
        }
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric keeps a non-daemon "SDK 35 Main Thread" alive: exit explicitly
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
