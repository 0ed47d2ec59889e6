/*
 * Fills five view fields of a PageFragment with views looked up by id in a given root view, and
 * clears them again on unbind. The constructor does all lookups at once; unbind() nulls the fields
 * and the stored target, so it works only once.
 */
package io.github.pritavio.magnetsearch.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.github.pritavio.magnetsearchpro.R;

public class PageFragment_ViewBinding implements Unbinder {
  private PageFragment target;

  public PageFragment_ViewBinding(PageFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another class; the quoted
    // text names the field in that error.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.noResultTextView = Utils.findRequiredViewAsType(source, R.id.no_result, "field 'noResultTextView'", TextView.class);
    target.retryBtn = Utils.findRequiredViewAsType(source, R.id.btn_retry, "field 'retryBtn'", Button.class);
    target.authBtn = Utils.findRequiredViewAsType(source, R.id.btn_auth, "field 'authBtn'", Button.class);
  }

  @Override
  public void unbind() {
    PageFragment target = this.target;
    // A second unbind finds target already null and throws here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.progressBar = null;
    target.noResultTextView = null;
    target.retryBtn = null;
    target.authBtn = null;
  }
}
