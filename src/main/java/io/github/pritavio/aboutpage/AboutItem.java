/*
 * Plain data holder for one about-page entry: display text, icon, colours, link and click handler,
 * all public and mutable.
 */
package io.github.pritavio.aboutpage;

import android.graphics.Bitmap;
import android.view.View;

public class AboutItem {
    public int id;
    public int height;
    public int iconResId;
    public int titleResId;
    public int backgroundRes;
    public int textColor;
    public String tag;
    public String title;
    public String subtitle;
    public String url;
    public Bitmap icon;
    public View.OnClickListener clickListener;
}
