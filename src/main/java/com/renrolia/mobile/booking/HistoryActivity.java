/*
 * Shows the customer's reservation history as a list, loaded through the golf engine in a
 * background task with a progress dialog when the activity is created. A customer auth error from
 * that load closes the dialog and opens the login screen for a result, and a RESULT_OK from it
 * runs the same load again. The adapter is the shared state: refreshHistory clears it before each
 * load, and updateItems fills it and switches between the list and the empty view. Tapping a row
 * passes that reservation to the detail screen.
 */
package com.renrolia.mobile.booking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalredex.lib.app.ProgressDialogTask;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.engine.GolfServiceException;
import com.dalredex.lib.model.HistoricalReservation;
import com.renrolia.mobile.R;
import com.renrolia.mobile.account.LoginActivity;
import com.renrolia.mobile.app.RenroLiaApp;

import java.util.List;

public class HistoryActivity extends FragmentActivity {

	/*
	 * Intent onActivityResult-associated request codes
	 */
	private static final int LOGIN_REQUEST_CODE = 1;
	private static final String TAG = "HistoryActivity";

	private View customEmptyView;
	private ListView listView;
	private HistoryAdapter adapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		listView = (ListView) findViewById(android.R.id.list);
		customEmptyView = findViewById(R.id.customEmptyView);

		final RenroLiaApp app = (RenroLiaApp) getApplication();
		adapter = new HistoryAdapter(this, app.getTeeTimeFormatter());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});

		refreshHistory();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.onActivityStart(this, "ViewHistoryList");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.onActivityStop(this);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
			refreshHistory();
		}
	}

	/**
	 * The position indexes the adapter directly, and the reservation goes to the detail screen as
	 * an intent extra.
	 */
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		final HistoricalReservation item = adapter.getItem(position);
		final Intent intent = new Intent(this, HistoryDetailActivity.class);
		intent.putExtra(HistoryDetailActivity.EXTRA_RESERVATION, item);
		startActivity(intent);
	}

	/**
	 * Exactly one of the list and the custom empty view is left visible. An empty result shows the
	 * empty view instead of a blank list.
	 */
	private void updateItems(final List<HistoricalReservation> reservations) {
		if (reservations.isEmpty()) {
			listView.setVisibility(View.GONE);
			customEmptyView.setVisibility(View.VISIBLE);
		}
		else {
			customEmptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		adapter.setItems(reservations);
	}

	private void refreshHistory() {
		// Clearing first keeps rows from an earlier load off screen while the new load runs, for
		// example the reload after a login.
		adapter.clear();
		final GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();
		new ProgressDialogTask<List<HistoricalReservation>>(this, getString(R.string.loading), true) {
			public List<HistoricalReservation> runBackgroundTask() {
				return golfEngine.listReservationHistory();
			}

			@Override
			public void processResult(final List<HistoricalReservation> reservations) {
				updateItems(reservations);
				Tracker.trackEvent("BookingHistory", "ReservationCount",
						Integer.toString(reservations.size()));
			}

			@Override
			public void onError(final Exception ex) {
				// An auth error closes the progress dialog itself and skips super.onError, so no
				// generic error is shown. The login result then decides whether refreshHistory
				// runs again.
				if (ex instanceof GolfServiceException && ((GolfServiceException) ex).isCustomerAuthErrorCode()) {
					closeDialog();
					// show the login screen
					Intent loginIntent = new Intent(HistoryActivity.this, LoginActivity.class);
					startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
				}
				else {
					// Any other failure is tracked and then passed to the task's default error
					// handling.
					Tracker.trackOtherError("BookingHistory", ex);
					super.onError(ex);
				}
			}
		}.execute();
	}
}
