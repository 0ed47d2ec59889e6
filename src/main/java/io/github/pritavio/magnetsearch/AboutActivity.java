/*
 * Builds the about screen at runtime with a fluent builder. It holds the app name tagged with an
 * edition label, a description, and developer, rate, feedback and contact entries, followed by any
 * extra app entries in a second section. A standalone toolbar is inflated, given to the builder
 * and made the action bar, and the home item maps to back navigation. Pause and resume are
 * reported to the event tracker.
 */
package io.github.pritavio.magnetsearch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.analytics.tracking.EventTracker;

import io.github.pritavio.aboutpage.AboutBuilder;
import io.github.pritavio.aboutpage.AboutItem;
import io.github.pritavio.aboutpage.AboutItems;
import io.github.pritavio.magnetsearch.utils.AppUtils;
import io.github.pritavio.magnetsearchpro.R;

import java.util.List;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getString(R.string.app_name);
        // The edition label is appended to the app name: (高级版) when pro is active, otherwise
        // (免费版).
        if (AppUtils.isProActive(this)) {
            name = name + "(高级版)";
        } else {
            name = name +"(免费版)";
        }
        AboutBuilder builder = new AboutBuilder(this).setPrimaryColor(getResources().getColor(R.color.colorPrimaryDark))
                .setAppName(name)
                .setDescription(getString(R.string.app_desc))
                .addSection(getString(R.string.app_lib_about_us))
                .addDeveloper(getString(R.string.app_lib_developer))
                .addRate(getString(R.string.app_lib_rate))
                .addFeedback(getString(R.string.app_lib_feedback),"feedback@mail.example")
                .addContact("100000000");
        List<AboutItem> items = AboutItems.getInstance(this).getItems();
        // The more-apps header is added only when at least one item exists, so an empty list adds
        // no empty section.
        if (items.size() > 0) {
            builder.addSection(getString(R.string.app_lib_more_app));
        }
        for (AboutItem item : items) {
            builder.addItem(item);
        }
        // Inflated with no parent and handed to the builder before create() is called. It is also
        // set as the support action bar so the home-as-up options take effect.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, null, false);
        builder.setToolbar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View view = builder.create();

        setContentView(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button and consumes the event.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventTracker.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventTracker.onResume(this);
    }
}
