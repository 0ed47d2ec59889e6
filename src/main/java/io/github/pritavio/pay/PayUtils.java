/*
 * Renders a view into an off-screen bitmap of the view's own size and writes it to a file as a
 * JPEG.
 */
package io.github.pritavio.pay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PayUtils {
    private static final String TAG = "PayUtils";

    /**
     * Draws the view into a bitmap and saves it to the file as a JPEG.
     */
    public static void takeScreenshot(Activity activity, View view, File file) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; any transparency is lost because JPEG has
            // no alpha.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            // valueOf turns a null exception message into the text "null" for the log.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }
}
