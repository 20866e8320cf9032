/*
 * Holds the adapter's rows in a private list that callers can only replace wholesale or empty, and
 * tells attached views to redraw after each change.
 */
package com.dalredex.lib.list;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List-backed adapter; subclasses supply getView. The adapter keeps its own copy of the items.
 */
public abstract class AbstractArrayAdapter<T> extends BaseAdapter {
    private final List<T> items = new ArrayList<T>();

    public AbstractArrayAdapter() {
    }

    public AbstractArrayAdapter(List<T> items) {
        // Copies the given list, so later changes to that list do not reach the adapter.
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so an item's id does not follow it across setItems.
        return position;
    }

    public void setItems(List<? extends T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
