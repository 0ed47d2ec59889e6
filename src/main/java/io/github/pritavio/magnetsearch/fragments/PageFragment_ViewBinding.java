package io.github.pritavio.magnetsearch.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.github.pritavio.magnetsearchpro.R;

/**
 * Fills PageFragment's view fields from the inflated layout in the constructor, and nulls them in
 * unbind() so the fragment keeps no references to its views after unbinding.
 */
public class PageFragment_ViewBinding implements Unbinder {
  private PageFragment target;

  public PageFragment_ViewBinding(PageFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.a(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.a(source, R.id.searchLoading, "field 'progressBar'", ProgressBar.class);
    target.noResultTextView = Utils.a(source, R.id.no_result_tv, "field 'noResultTextView'", TextView.class);
    target.retryBtn = Utils.a(source, R.id.retry_btn, "field 'retryBtn'", Button.class);
    target.authBtn = Utils.a(source, R.id.auth_btn, "field 'authBtn'", Button.class);
  }

  @Override
  public void unbind() {
    PageFragment target = this.target;
    // Because target is nulled below, a second unbind() throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.progressBar = null;
    target.noResultTextView = null;
    target.retryBtn = null;
    target.authBtn = null;
  }
}
