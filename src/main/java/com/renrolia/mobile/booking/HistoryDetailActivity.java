package com.renrolia.mobile.booking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.model.Facility;
import com.dalredex.lib.model.HistoricalReservation;
import com.dalredex.lib.model.Invoice;
import com.renrolia.mobile.R;

/**
 * Activity for viewing the details of a tee time that was previously reserved
 * and/or completed.
 */
public class HistoryDetailActivity extends BaseDetailsActivity {

	/**
	 * Value for the {@linkplain Intent} of the activity which passes the
	 * selected reservation history item.
	 * <p>
	 * Type: {@link HistoricalReservation}
	 * </p>
	 * 
	 * {@value #EXTRA_RESERVATION}
	 */
	public static final String EXTRA_RESERVATION = "reservation";
	/**
	 * Tag for the warning logged when a reservation has no facility.
	 */
	private static final String TAG = "HistoryDetailActivity";
	private HistoricalReservation reservation;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_detail);

		// The reservation extra is required; without it the activity fails at creation.
		reservation = (HistoricalReservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
		if (reservation == null) {
			throw new RuntimeException("Reservation must not be null");
		}

		bindReservation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.onActivityStart(this, "ViewHistoryItem");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.onActivityStop(this);
	}

	/**
	 * Click handler the "Course Info" button.
	 * 
	 * @param view
	 *            The view that was clicked.
	 */
	public void onCourseInfoClick(final View view) {
		Facility courseFacility = reservation.getFacility();
		if (courseFacility != null) {
			Intent intent = new Intent(this, CourseInfoActivity.class);
			intent.putExtra(CourseInfoActivity.EXTRA_FACILITY_ID, courseFacility.getId());
			startActivity(intent);
		}
	}

	private void bindReservation() {
		// The reservation ID is shown as the confirmation number.
		bindTextView(R.id.confirmationText, Long.toString(reservation.getId()));
		bindDateTime(reservation.getDateTime(), true);

		Facility facility = reservation.getFacility();
		// A missing facility is logged, and the course text keeps its layout default.
		if (facility == null) {
			Log.w(TAG, "No facility found for reservation ID: " + reservation.getId());
		}
		else {
			((TextView) findViewById(R.id.courseText)).setText(facility.getName());
		}

		Invoice invoice = reservation.getInvoice();
		String players;
		int playerCount = invoice.getPlayerCount();
		// As in HistoryAdapter, a player count of 0 means the reservation was cancelled.
		if (playerCount > 0) {
			players = getResources().getQuantityString(R.plurals.playersOption, playerCount, playerCount);
		}
		else {
			players = getString(R.string.reservationCancelled);
		}
		bindTextView(R.id.playersHeader, players);
	}
}
