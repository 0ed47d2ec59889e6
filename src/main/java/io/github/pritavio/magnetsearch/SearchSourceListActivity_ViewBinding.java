/*
 * Binds the list activity's recycler view, toolbar and swipe-refresh layout from the inflated
 * layout by id, and unbind nulls all three; a second unbind throws because the first one clears
 * the target.
 */
package io.github.pritavio.magnetsearch;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.github.pritavio.magnetsearchpro.R;

public class SearchSourceListActivity_ViewBinding implements Unbinder {
  private SearchSourceListActivity target;

  public SearchSourceListActivity_ViewBinding(SearchSourceListActivity target, View source) {
    this.target = target;

    // Lookups throw when an id is missing or its view has another type, so after a successful bind
    // none of the three fields is null.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.source_list_rv, "field 'mRecyclerView'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    SearchSourceListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mToolbar = null;
    target.mSwipeRefreshLayout = null;
  }
}
