/*
 * Keeps a launch counter and a done flag in a private "rate_app" preferences file. Once done is
 * set, init returns at once and counting stops for good; until then the dialog can reappear.
 */
package io.github.pritavio.rate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import io.github.pritavio.aboutpage.AboutPageConfig;
import io.github.pritavio.magnetsearchpro.R;

/**
 * The rate prompt: each init counts one opening of the app, and at the LAUNCH_COUNT-th the prompt
 * is shown. "Later" starts the count again; "rate" (the store page) and "never" end the prompts.
 */
public class RateAppDialog {
    /**
     * With 5, inits 1 to 4 only store the count and init 5 shows the dialog.
     */
    static final int LAUNCH_COUNT = 5;
    private static final String KEY_COUNT = "launch_count";
    private static final String KEY_DONE = "done";

    public static void init(Context context, String title, String content) {
        SharedPreferences prefs = context.getSharedPreferences("rate_app", Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false)) {
            return;
        }
        // The count is saved before the check, so if the dialog is left without a tap (e.g. the
        // app is closed) the next init reaches 6 and shows it again.
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();
        if (count < LAUNCH_COUNT) {
            return;
        }
        // Not cancelable, so the stored state changes only through one of the three buttons.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(R.string.rate_app_rate, (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_DONE, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AboutPageConfig.getInstance(context).getStoreUrl())));
                })
                .setNeutralButton(R.string.rate_app_later, (dialog, which) -> prefs.edit().putInt(KEY_COUNT, 0).apply())
                .setNegativeButton(R.string.rate_app_never, (dialog, which) -> prefs.edit().putBoolean(KEY_DONE, true).apply())
                .show();
    }
}
