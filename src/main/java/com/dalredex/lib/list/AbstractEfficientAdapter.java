package com.dalredex.lib.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter that inflates each row from one layout and recycles rows: prepareView runs once per
 * inflated row (e.g. to set up a view holder), bindData on every use.
 */
public abstract class AbstractEfficientAdapter<T> extends AbstractArrayAdapter<T> {
    private final Context context;
    private final LayoutInflater inflater;
    private final int layoutResId;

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

    public Context getContext() {
        return context;
    }
}
