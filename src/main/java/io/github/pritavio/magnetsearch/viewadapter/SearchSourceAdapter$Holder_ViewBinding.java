/*
 * Attaches the four views of a source row to a SearchSourceAdapter.Holder by resource id, and
 * unbind clears those references again.
 */
package io.github.pritavio.magnetsearch.viewadapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.github.pritavio.magnetsearchpro.R;

public class SearchSourceAdapter$Holder_ViewBinding implements Unbinder {
  private SearchSourceAdapter.Holder target;

  public SearchSourceAdapter$Holder_ViewBinding(SearchSourceAdapter.Holder holder, View view) {
    this.target = holder;
    // Each lookup checks the view's type against the given class and reports the named field when
    // a view is absent.
    holder.numberTv = Utils.findRequiredViewAsType(view, R.id.number, "field 'numberTv'", TextView.class);
    holder.nameTv = Utils.findRequiredViewAsType(view, R.id.name, "field 'nameTv'", TextView.class);
    holder.statusTv = Utils.findRequiredViewAsType(view, R.id.status, "field 'statusTv'", TextView.class);
    holder.checkBox = Utils.findRequiredViewAsType(view, R.id.checkBox, "field 'checkBox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    SearchSourceAdapter.Holder holder = this.target;
    // A second unbind call returns here, since target is already null.
    if (holder == null) {
      return;
    }
    this.target = null;
    holder.numberTv = null;
    holder.nameTv = null;
    holder.statusTv = null;
    holder.checkBox = null;
  }
}
