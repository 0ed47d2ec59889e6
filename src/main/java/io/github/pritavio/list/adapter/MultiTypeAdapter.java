/*
 * Drives a RecyclerView from a list of ItemBindings that callers edit directly through getItems.
 * View types are indices into a delegates list that grows on demand: getItemViewType registers
 * each new delegate, onCreateViewHolder looks the delegate up by that index, and onBindViewHolder
 * hands each row's datum back to its own delegate.
 */
package io.github.pritavio.list.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter whose rows each carry their own ItemDelegate; one view type per delegate.
 */
public class MultiTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final List<ItemBinding<?>> items = new ArrayList<>();
    private final List<ItemDelegate<?>> delegates = new ArrayList<>();

    public MultiTypeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the live list; callers change it in place and must notify the adapter afterwards.
     */
    public List<ItemBinding<?>> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        ItemDelegate<?> delegate = items.get(position).delegate;
        // indexOf uses equals, so one delegate instance always maps to one type; e.g. bindings
        // with delegates A, B, A give types 0, 1, 0.
        int type = delegates.indexOf(delegate);
        if (type < 0) {
            delegates.add(delegate);
            type = delegates.size() - 1;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView asks getItemViewType first, so by now the delegate is registered at this
        // index.
        return delegates.get(viewType).createViewHolder(context, parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast: each binding was built with a delegate and datum of the same T, so the
        // delegate gets its own type back.
        ItemBinding<Object> binding = (ItemBinding<Object>) items.get(position);
        binding.delegate.bindViewHolder(context, holder, binding.data, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
