/*
 * Pairs one datum with the delegate that renders it, so one adapter list can hold rows of mixed
 * types.
 */
package io.github.pritavio.list.adapter;

import java.util.List;

/**
 * One row of a MultiTypeAdapter: a datum and the delegate that shows it.
 */
public class ItemBinding<T> {
    final ItemDelegate<T> delegate;
    final T data;

    public ItemBinding(ItemDelegate<T> delegate, T data) {
        this.delegate = delegate;
        this.data = data;
    }

    /**
     * Appends one binding per element in order, all with the same delegate; empty data adds
     * nothing.
     */
    public static <T> void bindAll(List<ItemBinding<?>> items, List<? extends T> data, ItemDelegate<T> delegate) {
        for (T item : data) {
            items.add(new ItemBinding<>(delegate, item));
        }
    }
}
