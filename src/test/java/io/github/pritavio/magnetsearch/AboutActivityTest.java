/*
 * Tests the about screen under Robolectric by finding rows through their visible text, clicking
 * them and checking the intent each click starts. The first test fills the app-info singleton from
 * a local HTTP stub before the activity is built, so the more-apps section has content.
 * AppInfoLoader keeps a static instance, so each test resets it by reflection before it starts and
 * again in tearDown. This keeps data loaded in one test out of the next.
 */
package io.github.pritavio.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.pritavio.appinfo.AppInfoLoader;
import io.github.pritavio.magnetsearch.search.LocalSite;
import io.github.pritavio.magnetsearchpro.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Clears AppInfoLoader's private static "instance" field, so the next getInstance call builds
     * a fresh loader. This depends on the field keeping that exact name: after a rename,
     * getDeclaredField throws NoSuchFieldException.
     */
    static void resetAppInfoLoader() throws Exception {
        Field instance = AppInfoLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        resetAppInfoLoader();
    }

    /**
     * Depth-first search from view for the first TextView whose text equals text exactly. Returns
     * null when nothing matches, which the second test uses to show that a heading is absent.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the label's parent because the listener sits on the row container. Throws
     * NullPointerException if no label matches. Returns the next started intent, or null when the
     * click started nothing.
     */
    private Intent click(Activity activity, String text) {
        ((View) find(activity.getWindow().getDecorView(), text).getParent()).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The about page: name with edition, description, rows, and what each row opens; more apps come from the app info. */
    @Test
    public void aboutPageShowsRowsAndOpensThem() throws Exception {
        // Resetting at the start as well keeps a loader left by another test class out of this
        // test.
        resetAppInfoLoader();
        // The stub answers every request with one app entry. The server is closed once loading is
        // done, so the activity later reads the stored app info rather than fetching it.
        try (LocalSite site = new LocalSite(uri -> "{\"apps\":[{\"title\":\"Other app\",\"subtitle\":\"Does more\",\"url\":\"http://127.0.0.1/other\"}]}")) {
            AppInfoLoader.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setAppInfoUrl(site.url());
            // Waits until the loader's background fetch has stored JSON with an "apps" key; an
            // activity built earlier would have no more-apps rows.
            LocalSite.waitUntil(() -> AppInfoLoader.getAppInfo().has("apps"));
        }
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The title must be app_name with the edition suffix appended, and match exactly.
        assertNotNull(find(root, activity.getString(R.string.app_name) + "(高级版)"));
        for (int id : new int[]{R.string.app_desc, R.string.app_lib_about_us, R.string.app_lib_developer,
                R.string.app_lib_more_app}) {
            assertNotNull(find(root, activity.getString(id)));
        }
        // The subtitle comes only from the stubbed JSON, which shows that the more-apps list is
        // built from app info.
        assertNotNull(find(root, "Does more"));

        Intent rate = click(activity, activity.getString(R.string.app_lib_rate));
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), rate.getDataString());

        // Feedback is wrapped in a chooser, and the mail intent itself is carried in EXTRA_INTENT.
        Intent chooser = click(activity, activity.getString(R.string.app_lib_feedback));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@mail.example", email.getDataString());

        Intent item = click(activity, "Other app");
        assertEquals(Intent.ACTION_VIEW, item.getAction());
        assertEquals("http://127.0.0.1/other", item.getDataString());

        // The returned intent is ignored: the row showing this number copies it and shows a toast,
        // and starts no activity.
        click(activity, "100000000");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.about_copied), ShadowToast.getTextOfLatestToast());
    }

    /** With no app info there is no "more apps" heading; home goes back. */
    @Test
    public void noAppsNoMoreAppsSectionAndHomeFinishes() throws Exception {
        resetAppInfoLoader();
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(null, find(activity.getWindow().getDecorView(), activity.getString(R.string.app_lib_more_app)));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(true, activity.isFinishing());
    }
}
