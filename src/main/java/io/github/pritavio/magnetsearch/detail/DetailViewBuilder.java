/*
 * Builds a scrolling detail screen by inflating row layouts and appending them, in call order, to
 * one vertical container inflated once in the constructor. Each add method returns the builder so
 * calls can be chained, and build() wraps that container in a new ScrollView as the last step.
 */
package io.github.pritavio.magnetsearch.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.pritavio.magnetsearchpro.R;

public class DetailViewBuilder {
    private Context context;
    private ViewGroup container;

    public DetailViewBuilder(Context context) {
        this.context = context;
        // Inflated with a null parent, so it has no layout params yet; build() supplies
        // MATCH_PARENT width and WRAP_CONTENT height when it attaches it.
        container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.detail_container, null, false);
    }

    /**
     * Call once per builder: the container is a single view, and adding it to a second ScrollView
     * while it still has a parent makes addView throw IllegalStateException.
     */
    public View build() {
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    public DetailViewBuilder addSection(String title) {
        View section = LayoutInflater.from(context).inflate(R.layout.detail_section, null, false);
        TextView sectionTitle = (TextView) section.findViewById(R.id.title);
        sectionTitle.setText(title);
        container.addView(section);
        return this;
    }

    /**
     * Same single-title row as addItem, but the listener is set on the whole row.
     */
    public DetailViewBuilder addLinkItem(String title, View.OnClickListener listener) {
        View item = LayoutInflater.from(context).inflate(R.layout.detail_item2, null, false);
        TextView titleView = (TextView) item.findViewById(R.id.title);
        titleView.setText(title);
        item.setOnClickListener(listener);
        container.addView(item);
        return this;
    }

    /**
     * The key goes into the row's title view and the value into its content view;
     * addClickableKeyValue builds the same row and also sets a listener on it.
     */
    public DetailViewBuilder addKeyValue(String key, String value) {
        View item = LayoutInflater.from(context).inflate(R.layout.detail_item1, null, false);
        TextView keyView = (TextView) item.findViewById(R.id.title);
        TextView valueView = (TextView) item.findViewById(R.id.content);
        keyView.setText(key);
        valueView.setText(value);
        container.addView(item);
        return this;
    }

    public DetailViewBuilder addClickableKeyValue(String key, String value, View.OnClickListener listener) {
        View item = LayoutInflater.from(context).inflate(R.layout.detail_item1, null, false);
        TextView keyView = (TextView) item.findViewById(R.id.title);
        TextView valueView = (TextView) item.findViewById(R.id.content);
        keyView.setText(key);
        valueView.setText(value);
        item.setOnClickListener(listener);
        container.addView(item);
        return this;
    }

    public DetailViewBuilder addItem(String title) {
        View item = LayoutInflater.from(context).inflate(R.layout.detail_item2, null, false);
        TextView titleView = (TextView) item.findViewById(R.id.title);
        titleView.setText(title);
        container.addView(item);
        return this;
    }
}
