/*
 * Assigns NewMainActivity's four view fields by id from a root view, using the required-view
 * lookups that throw when an id is missing or has the wrong type, and sets them back to null on
 * unbind.
 */
package io.github.pritavio.magnetsearch;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.arlib.floatingsearchview.FloatingSearchView;

import io.github.pritavio.magnetsearchpro.R;

public class NewMainActivity_ViewBinding implements Unbinder {
  private NewMainActivity target;

  public NewMainActivity_ViewBinding(NewMainActivity target, View source) {
    this.target = target;

    // The description string names the field in the exception when its lookup fails.
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.floating_search_view, "field 'searchView'", FloatingSearchView.class);
  }

  @Override
  public void unbind() {
    NewMainActivity target = this.target;
    // target is set to null on the first unbind, so a second call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.divider = null;
    target.viewPager = null;
    target.searchView = null;
  }
}
