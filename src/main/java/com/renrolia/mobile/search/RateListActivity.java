package com.renrolia.mobile.search;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeRate;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.mobile.booking.DetailsActivity;

/** Shows only the teetime rates for a given teetime. For use when the results list only shows one of potentially many rates 
 * associated with a teetime. The user can go to this activity to find the other rates available and then go to the details for one of 
 * them.*/
public class RateListActivity extends ListActivity {

	public static final String EXTRA_TEE_TIME = "teeTime";
	
	@SuppressWarnings("unused")
	private static final String TAG = RateListActivity.class.getSimpleName();
	
	private TeeTime teeTime;
	private RateListAdapter adapter;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rates);
		
		// The intent must carry a TeeTime under EXTRA_TEE_TIME. The next line dereferences it, so
		// a missing extra fails here.
		teeTime = (TeeTime)getIntent().getSerializableExtra(EXTRA_TEE_TIME);
		setTitle(teeTime.getFacility().getName());
		
		// The rows are this tee time's available rates. Time, players and currency come from the
		// tee time shared by every row.
		adapter = new RateListAdapter(teeTime, this, (RenroLiaApp)getApplication());
		setListAdapter(adapter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onActivityStop in onStop, so each visible period is reported once under
		// "ViewRateList".
		Tracker.onActivityStart(this, "ViewRateList");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.onActivityStop(this);
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		TeeTimeRate rate = adapter.getItem(position);
		Intent intent = new Intent(this, DetailsActivity.class);
		
		SelectedTeeTime selectedTeeTime = new SelectedTeeTime();
		selectedTeeTime.setTeeTime(teeTime);
		selectedTeeTime.setSelectedRate(rate);
		intent.putExtra(DetailsActivity.EXTRA_SELECTED_TEE_TIME, selectedTeeTime);
		
		startActivity(intent);
	}
}
