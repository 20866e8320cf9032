/*
 * Shows a completed booking. It reads the required BookedTeeTime and an optional PromoRate from
 * the launching intent and fills the views through the base class helpers. It may then open the
 * rating prompt. The course-info button opens CourseInfoActivity for the booked facility, and the
 * other button closes this screen.
 */
package com.renrolia.mobile.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalredex.lib.app.RatingHelper;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.model.BookedTeeTime;
import com.dalredex.lib.model.Facility;
import com.dalredex.lib.model.Invoice;
import com.dalredex.lib.model.PromoRate;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeRate;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;

public class ConfirmationActivity extends BaseDetailsActivity {
	private static final String TAG = "ConfirmationActivity";
	
	public static final String EXTRA_BOOKED_TEE_TIME = "bookedTeeTime";
	public static final String EXTRA_PROMO_RATE = "promoRate";
	
	private BookedTeeTime bookedTeeTime;
	private PromoRate promoRate;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmation);

		// The screen has nothing to show without the booking, so a missing extra fails at once
		// with a RuntimeException.
		bookedTeeTime = (BookedTeeTime) getIntent().getSerializableExtra(EXTRA_BOOKED_TEE_TIME);
		if(bookedTeeTime == null) {
			throw new RuntimeException("Booked tee time must not be null");
		}

		// Optional: null when the extra is absent.
		promoRate = (PromoRate) getIntent().getSerializableExtra(EXTRA_PROMO_RATE);
		
		bindBookedTeeTime();
		
		RatingHelper ratingHelper = ((RenroLiaApp) getApplication()).getRatingHelper();
		
		// RatingHelper decides whether this launch should prompt; the dialog activity opens on top
		// of the confirmation.
		if(ratingHelper.promptOnThisLaunch()) {
			Intent intent = new Intent(this, RatingDialogActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.onActivityStart(this, "ViewConfirmation");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.onActivityStop(this);
	}

	/**
	 * The public void method taking a View matches the signature android:onClick requires. With no
	 * facility on the tee time the click does nothing.
	 */
	public void onCourseInfoClick(View view) {
		Facility facility = bookedTeeTime.getTeeTime().getFacility();
		
		if(facility != null) {
			Intent intent = new Intent(this, CourseInfoActivity.class);
			intent.putExtra(CourseInfoActivity.EXTRA_FACILITY_ID, facility.getId());
			startActivity(intent);
		}
	}
	
	public void onMakeAnotherReservationClick(View view) {
		// Finishing returns to whatever activity launched the confirmation.
		finish();
	}
	
	/**
	 * The reservation id is shown in decimal and the facility without address or phone. Both fee
	 * flags are true, so the total, due-at-course and due-now amounts are all filled.
	 * bookedTeeTime is passed where a SelectedTeeTime is expected.
	 */
	private void bindBookedTeeTime() {
		Invoice invoice = bookedTeeTime.getInvoice();
		TeeTime teeTime = bookedTeeTime.getTeeTime();
		TeeTimeRate selectedRate = bookedTeeTime.getSelectedRate();
		
		bindTextView(R.id.confirmationText, Long.toString(bookedTeeTime.getReservationId()));
		bindDateTime(teeTime.getDateTime());
		bindFacility(teeTime.getFacility(), false, false);
		bindReservationCount(invoice.getPlayerCount());
		bindRateTagCodes(selectedRate.getRateTagCodes());
		bindTotalFees(invoice, bookedTeeTime, true, true);
	}
}
