package com.dalredex.lib.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that inflates each row from one layout and recycles rows: prepareView runs once per
 * inflated row (e.g. to set up a view holder), bindData on every use.
 */
public abstract class AbstractEfficientAdapter<T> extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final int layoutResId;
    private final List<T> items = new ArrayList<T>();

    public AbstractEfficientAdapter(Context context, int layoutResId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    public abstract void prepareView(View view);

    public abstract void bindData(View view, T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);
            prepareView(view);
        }
        bindData(view, getItem(position));
        return view;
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
        return position;
    }

    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }
}
