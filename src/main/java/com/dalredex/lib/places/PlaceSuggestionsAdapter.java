package com.dalredex.lib.places;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.renrolia.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for the text given to its filter: "current location" first, then the places
 * service's matches. Each row is the layout's TextView showing the suggestion's name.
 */
public class PlaceSuggestionsAdapter extends ArrayAdapter<PlaceSuggestion> {
    private static final String TAG = "PlaceSuggestionsAdapter";

    private final Filter filter = new Filter() {
        /**
         * Runs on a background thread. A failed lookup is logged and leaves only current location.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<PlaceSuggestion> suggestions = new ArrayList<PlaceSuggestion>();
            suggestions.add(new PlaceSuggestion(getContext().getString(R.string.currentLocation), null, true));
            if (constraint != null && constraint.length() > 0) {
                try {
                    suggestions.addAll(PlacesManager.getInstance().autocomplete(constraint.toString()));
                } catch (Exception e) {
                    Log.w(TAG, "Place autocomplete failed", e);
                }
            }
            FilterResults results = new FilterResults();
            results.values = suggestions;
            results.count = suggestions.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setNotifyOnChange(false);
            clear();
            addAll((List<PlaceSuggestion>) results.values);
            // Also turns notify-on-change back on.
            notifyDataSetChanged();
        }
    };

    public PlaceSuggestionsAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
