/*
 * Drives RateAppDialog.init repeatedly on a Robolectric AboutActivity and checks when its prompt
 * appears and what each button does. The launch count lives in the rate_app shared preferences. It
 * therefore carries over from one open call to the next within the test until those preferences
 * are cleared.
 */
package io.github.pritavio.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import io.github.pritavio.magnetsearch.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {

    /** Opens the app n times; answers the prompt that the last opening shows, if any. */
    private AlertDialog open(Activity activity, int times) {
        // Forgets earlier dialogs, so a null result means this round showed none.
        ShadowDialog.reset();
        for (int i = 0; i < times; i++) {
            RateAppDialog.init(activity, "Rate", "Please rate");
        }
        // Runs work that init posted to the main looper before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : (AlertDialog) dialog;
    }

    /**
     * Shown at the fifth opening; later asks again five openings on; rate opens the store and ends it,
     * as never does.
     */
    @Test
    public void promptCountsOpenings() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // LAUNCH_COUNT - 1 openings show nothing; the count carries over, so the single opening
        // below is the LAUNCH_COUNT-th and shows the prompt.
        assertNull(open(activity, RateAppDialog.LAUNCH_COUNT - 1));
        AlertDialog dialog = open(activity, 1);
        assertTrue(dialog.isShowing());
        assertEquals("Please rate", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button postpones: another LAUNCH_COUNT openings are needed before the prompt
        // shows again.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(open(activity, RateAppDialog.LAUNCH_COUNT - 1));
        dialog = open(activity, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
        // After rating, even three times LAUNCH_COUNT openings bring no prompt.
        assertNull(open(activity, 3 * RateAppDialog.LAUNCH_COUNT));

        // commit writes at once, restarting the count for the never case below.
        activity.getSharedPreferences("rate_app", Activity.MODE_PRIVATE).edit().clear().commit();
        open(activity, RateAppDialog.LAUNCH_COUNT).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(open(activity, 3 * RateAppDialog.LAUNCH_COUNT));
    }
}
