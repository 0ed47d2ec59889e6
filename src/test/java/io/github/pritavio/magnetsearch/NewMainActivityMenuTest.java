/*
 * Drives each entry of the main screen's search-bar overflow menu under Robolectric and checks
 * what it opens: a dialog for the FAQ entry, and for every other entry the intent recorded as the
 * next started activity. The test builds NewMainActivity once into the shared activity field,
 * which must be set before pick is called. pick finds the overflow icon, clicks it, fires the
 * popup's click listener for one item id, and drains the main looper so the intent is recorded.
 * After each test, tearDown resets the app-info loader through AboutActivityTest's helper.
 */
package io.github.pritavio.magnetsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import io.github.pritavio.magnetsearchpro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class NewMainActivityMenuTest {
    private Activity activity;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including a failed one, so the loader is put back before the next
        // test class runs.
        AboutActivityTest.resetAppInfoLoader();
    }

    /**
     * Depth-first search that returns the first ImageView with a click listener, taken here to be
     * the overflow icon; a clickable ImageView earlier in the tree would be found instead. It
     * returns null when there is none, and pick then fails with a NullPointerException.
     */
    private static ImageView overflow(View view) {
        if (view instanceof ImageView && view.hasOnClickListeners()) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = overflow(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks an item of the search bar's overflow menu as the user does; returns the activity started. */
    private Intent pick(int id) {
        // Clicking the icon opens a PopupMenu, and ShadowPopupMenu keeps the latest one so the
        // next line can reach it.
        overflow(activity.findViewById(R.id.floating_search_view)).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu item instead of tapping a drawn row, so
        // the item only has to exist in the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        // Idling the main looper runs any work the handler posted before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so each pick returns only what its own item
        // started; it returns null when the item started nothing, as the FAQ item does.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The search bar's menu: FAQ dialog, feedback e-mail chooser, market page, share chooser, download list, about, sources. */
    @Test
    public void menuItemsOpenTheirScreens() {
        activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops anything the launch itself started, so the first pick that starts an activity sees
        // its own intent.
        shadowOf(activity).clearNextStartedActivities();

        // Clears the remembered dialogs so getLatestDialog returns the FAQ dialog and not an
        // earlier one.
        ShadowDialog.reset();
        pick(R.id.action_faq);
        Dialog faq = ShadowDialog.getLatestDialog();
        assertTrue(faq.isShowing());
        assertEquals(activity.getString(R.string.faq_content),
                ((TextView) faq.findViewById(android.R.id.message)).getText().toString());
        faq.dismiss();

        Intent chooser = pick(R.id.action_feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT, so it is unwrapped to check the send
        // action and the recipient list.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent market = pick(R.id.action_comment);
        // The market URI is built from the running package name, so the expected value follows
        // whichever package the build uses.
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());

        // Registers one activity for a plain-text ACTION_SEND, so the share intent resolves to at
        // least one target in the test package manager.
        ResolveInfo textApp = new ResolveInfo();
        textApp.activityInfo = new ActivityInfo();
        textApp.activityInfo.packageName = "some.text.app";
        textApp.activityInfo.name = "some.text.app.Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), textApp);
        Intent share = pick(R.id.action_share_app);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        // Only checks that the shared text holds a web link, not its exact wording.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));

        // Each remaining item is checked by its intent action or by the class name of its target.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, pick(R.id.action_download_manager).getAction());
        assertEquals(AboutActivity.class.getName(), pick(R.id.action_about).getComponent().getClassName());
        assertEquals(SearchSourceListActivity.class.getName(),
                pick(R.id.action_refresh_source).getComponent().getClassName());
    }
}
