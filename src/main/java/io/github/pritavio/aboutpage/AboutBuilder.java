/*
 * Assembles the about screen in code as a tree of plain views. Each add call appends a section
 * title or row to the shared rows layout at once, so they appear in call order, while the setters
 * only store values that create() reads later. create() must therefore come after all setters: it
 * builds the header from the stored name, description and colour, recolours every section title,
 * and nests header and rows in a ScrollView under the optional toolbar. Row clicks run lambdas
 * that capture the context and start activities or copy to the clipboard.
 */
package io.github.pritavio.aboutpage;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import io.github.pritavio.magnetsearchpro.R;

/**
 * Builds the about page in code: the toolbar, a header with the app name and description on the
 * primary colour, then the sections and rows in the order they are added.
 */
public class AboutBuilder {
    private final Context context;
    private final LinearLayout rows;
    /**
     * Section titles are also kept here so create() can paint them the primary colour, which may
     * be set after they were added.
     */
    private final List<TextView> sections = new ArrayList<>();
    /**
     * Stays 0 (fully transparent) if setPrimaryColor is never called; create() uses it for the
     * header background and the section text.
     */
    private int primaryColor;
    private String appName;
    private String description;
    private Toolbar toolbar;

    public AboutBuilder(Context context) {
        this.context = context;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
    }

    public AboutBuilder setPrimaryColor(int color) {
        primaryColor = color;
        return this;
    }

    public AboutBuilder setAppName(String name) {
        appName = name;
        return this;
    }

    public AboutBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public AboutBuilder addSection(String title) {
        // The text colour given here is overwritten in create() with the primary colour.
        TextView section = text(title, 14, 0);
        sections.add(section);
        rows.addView(section);
        return this;
    }

    public AboutBuilder addDeveloper(String developer) {
        // No subtitle and no listener, so this row shows one line and does nothing when tapped.
        return addRow(developer, null, null);
    }

    public AboutBuilder addRate(String title) {
        // The store URL is looked up on each click, so a later setGooglePlayMode on
        // AboutPageConfig still takes effect.
        return addRow(title, null, v -> context.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(AboutPageConfig.getInstance(context).getStoreUrl()))));
    }

    public AboutBuilder addFeedback(String title, String email) {
        // The email is also shown as the subtitle; the chooser lets the user pick which app
        // handles the mailto: URI.
        return addRow(title, email, v -> context.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)), title)));
    }

    public AboutBuilder addContact(String number) {
        return addRow(context.getString(R.string.about_contact), number, v -> {
            // The number serves as both the clip label and its content, and a toast confirms the
            // copy.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(number, number));
            Toast.makeText(context, R.string.about_copied, Toast.LENGTH_SHORT).show();
        });
    }

    public AboutBuilder addItem(AboutItem item) {
        // Title and subtitle are read now, but item.url is read when the row is tapped.
        return addRow(item.title, item.subtitle, v -> context.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(item.url))));
    }

    public AboutBuilder setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public View create() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Added outside the ScrollView, so the toolbar does not scroll with the content.
        if (toolbar != null) {
            root.addView(toolbar);
        }
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(primaryColor);
        // If setAppName or setDescription was never called, null is passed and the TextView shows
        // empty text.
        header.addView(text(appName, 20, Color.WHITE));
        header.addView(text(description, 14, Color.WHITE));
        // Runs on every create(), so sections added before setPrimaryColor still end up in the
        // final colour.
        for (TextView section : sections) {
            section.setTextColor(primaryColor);
        }
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(header);
        // rows already holds every section and row in the order they were added.
        content.addView(rows);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);
        root.addView(scrollView);
        return root;
    }

    private AboutBuilder addRow(String title, String subtitle, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.addView(text(title, 16, context.getResources().getColor(R.color.textPrimary)));
        // A null subtitle gives a one-line row; an empty string still adds an empty second
        // TextView.
        if (subtitle != null) {
            row.addView(text(subtitle, 14, context.getResources().getColor(R.color.textSecond)));
        }
        if (listener != null) {
            row.setOnClickListener(listener);
        }
        rows.addView(row);
        return this;
    }

    private TextView text(String text, int sizeSp, int color) {
        TextView view = new TextView(context);
        // 8 dp converted to pixels for this display; e.g. at density 2.0 this is 16 px, giving 32
        // px left and right and 16 px top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        view.setPadding(padding * 2, padding, padding * 2, padding);
        view.setText(text);
        // The one-argument setTextSize treats the value as sp.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }
}
