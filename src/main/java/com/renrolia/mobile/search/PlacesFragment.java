/*
 * Shows place suggestions filtered by text and reports the chosen one to its parent fragment.
 * showSuggestions stores the text and filters at once if the fragment is resumed. Otherwise it
 * sets a flag, and onResume filters later, so only the latest text is applied.
 */
package com.renrolia.mobile.search;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalredex.lib.places.PlaceSuggestion;
import com.dalredex.lib.places.PlaceSuggestionsAdapter;
import com.renrolia.mobile.R;

public class PlacesFragment extends ListFragment {
	
	private PlaceSuggestionsAdapter adapter;
	private Listener listener;
	private boolean refresh;
	private String filterText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		adapter = new PlaceSuggestionsAdapter(getActivity(), R.layout.places_item); 
		
		// The parent fragment must implement Listener; otherwise this cast throws
		// ClassCastException during onCreate.
		listener = (Listener)getParentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.places, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (refresh) {
			filterPlaces();
			// Cleared after filtering so that later resumes do not rerun the same filter.
			refresh = false;
		}
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		PlaceSuggestion placeSuggestion = adapter.getItem(position);
		listener.onSelectPlaceSuggestion(placeSuggestion);
	}
	
	public void showSuggestions(String filterText) {
		this.filterText = filterText;
		if (isResumed()) {
			filterPlaces();
		} else {
			refresh = true;
		}
	}

	private void filterPlaces() {
		adapter.getFilter().filter(filterText);
	}

	/**
	 * Implemented by the parent fragment, which receives the suggestion at the tapped list
	 * position.
	 */
	interface Listener {
		void onSelectPlaceSuggestion(PlaceSuggestion placeSuggestion);
	}
}
