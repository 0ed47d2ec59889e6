/*
 * Defines the per-type callbacks MultiTypeAdapter forwards to: building a holder for a parent and
 * filling it with one item at a position.
 */
package io.github.pritavio.list.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Creates and binds the rows of one item type of a MultiTypeAdapter.
 */
public abstract class ItemDelegate<T> {

    public abstract RecyclerView.ViewHolder createViewHolder(Context context, ViewGroup parent);

    public abstract void bindViewHolder(Context context, RecyclerView.ViewHolder holder, T item, int position);

    /**
     * For delegates that need no holder fields: an empty anonymous subclass, since
     * RecyclerView.ViewHolder is abstract.
     */
    public RecyclerView.ViewHolder wrapView(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }
}
