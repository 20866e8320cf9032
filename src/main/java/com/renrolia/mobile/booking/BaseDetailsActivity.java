/*
 * Shared base for the booking detail screens: onCreate takes the app-wide TeeTimeFormatter, and
 * the bind helpers look up views by fixed ids and fill them from model objects. Subclasses must
 * call super.onCreate first, since the formatter is null until then. They must also set a layout
 * containing every id a helper touches before calling it, because findViewById results are used
 * without null checks.
 */
package com.renrolia.mobile.booking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.model.Facility;
import com.dalredex.lib.model.Invoice;
import com.dalredex.lib.model.RateTag;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeRate;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.mobile.help.IconGuideActivity;
import com.renrolia.mobile.search.TeeTimeFormatter;

import java.util.Date;
import java.util.List;

/**
 * Base activity class that holds helper methods for reserving a tee time.
 */
public class BaseDetailsActivity extends FragmentActivity {
	
	/**
	 * Assigned in onCreate and read by every date, time and currency helper.
	 */
	private TeeTimeFormatter teeTimeFormatter;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RenroLiaApp app = (RenroLiaApp) getApplication();
		teeTimeFormatter = app.getTeeTimeFormatter();
	}

	/**
	 * Uses the short date form without a year.
	 */
	protected void bindDateTime(Date dateTime) {
		bindDateTime(dateTime, false);
	}
	
	/**
	 * With showFullDate true the date view gets formatDateWithYear, otherwise formatDate. The time
	 * view is filled the same way in both cases.
	 */
	protected void bindDateTime(Date dateTime, boolean showFullDate) {
		String dateText = (showFullDate) ?
				teeTimeFormatter.formatDateWithYear(dateTime) :
				teeTimeFormatter.formatDate(dateTime);
		
		bindTextView(R.id.dateText, dateText);
		
		String timeText = teeTimeFormatter.formatTime(dateTime);
		bindTextView(R.id.timeText, timeText);
	}
	
	/**
	 * The name is always bound. Address lines and phone are bound only when their flags are set.
	 * An empty or null address2 or phone hides that view instead of showing blank text.
	 */
	protected void bindFacility(Facility facility, boolean showAddress, boolean showPhone) {
		bindTextView(R.id.courseText, facility.getName());
		
		if(showAddress) {
			String address1 = facility.getAddress1();
			bindTextView(R.id.address1, address1);
			String address2 = facility.getAddress2();
			setTextOrGone((TextView) findViewById(R.id.address2), address2);
			bindTextView(R.id.cityStateZip, facility.getCityStateZip());
		}

		if(showPhone) {
			TextView phoneView = ((TextView) findViewById(R.id.phoneText));
			// Made visible first so a view hidden by the layout can appear; setTextOrGone can
			// still hide it again when the phone is empty.
			phoneView.setVisibility(View.VISIBLE);
			setTextOrGone(phoneView, facility.getPhone());
		}
	}

	protected void bindReservationCount(int count) {
		// count is passed as the format argument of the playerReservation string.
		String playersText = getString(R.string.playerReservation, count);
		bindTextView(R.id.playersHeader, playersText);
	}
	
	/**
	 * Rebuilds the icon row from scratch, so repeated calls do not stack icons. "PPO" codes are
	 * skipped, and codes the engine cannot resolve to a RateTag add nothing. Tapping anywhere on
	 * the row opens the icon guide.
	 */
	protected void bindRateTagCodes(List<String> tagCodes) {
		ViewGroup iconsContainer = (ViewGroup) findViewById(R.id.iconsContainer);
		iconsContainer.removeAllViews();

		for(String tagCode : tagCodes) {
			if("PPO".equals(tagCode)) {
				continue;
			}
			
			GolfEngine golfEngine = ((RenroLiaApp) getApplication()).getGolfEngine();
			RateTag rateTag = golfEngine.findRateTagById(tagCode);
			
			if(rateTag != null) {
				ImageView icon = new ImageView(this);
				icon.setImageResource(rateTag.getImageResourceId());
				// One pixel of padding on each side keeps adjacent icons apart.
				icon.setPadding(1, 0, 1, 0);
				iconsContainer.addView(icon);
			}
		}
		
		iconsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BaseDetailsActivity.this, IconGuideActivity.class));
			}
		});
	}
	
	/**
	 * Every amount is formatted in the tee time's currency. The per-player line and the green-fee
	 * and tax totals are always bound. The grand total appears only with showAmountPaid, and the
	 * due-at-course and due-now amounts only with showPaidOnline.
	 */
	protected void bindTotalFees(Invoice invoice, SelectedTeeTime selectedTeeTime, boolean showAmountPaid, boolean showPaidOnline) {
		TeeTime teeTime = selectedTeeTime.getTeeTime();
		TeeTimeRate selectedRate = selectedTeeTime.getSelectedRate();
		
		String currencyCode = teeTime.getCurrencyCode();
		int players = invoice.getPlayerCount();
		
		// players picks the plural form and is also the first format argument, with the formatted
		// course fee as the second. For example, 1 player selects the singular wording and 3
		// players the plural one.
		String greenFeesPerPlayer = getResources().getQuantityString(R.plurals.greenFeesPerPlayer, players, players,
				teeTimeFormatter.formatCurrency(selectedRate.getCourseFee(), currencyCode));
		
		bindTextView(R.id.greenFeesPerPlayerText, greenFeesPerPlayer);
		bindTextView(R.id.greenFeesText, teeTimeFormatter.formatCurrency(invoice.getTotalCourseFee(), currencyCode));
		bindTextView(R.id.taxesFeesText, teeTimeFormatter.formatCurrency(invoice.getTotalTaxesAndFees(), currencyCode));
		
		if(showAmountPaid) {
			bindTextView(R.id.totalFeesText, teeTimeFormatter.formatCurrency(invoice.getTotalPrice(), currencyCode));
		}
		
		if(showPaidOnline) {
			bindTextView(R.id.dueAtCourseText, teeTimeFormatter.formatCurrency(invoice.getDueAtCourse(), currencyCode));
			bindTextView(R.id.dueNowText, teeTimeFormatter.formatCurrency(invoice.getDueOnline(), currencyCode));
		}
	}
	
	public void bindTextView(int id, int resId) {
		bindTextView(id, getString(resId));
	}

	/**
	 * The id must name a TextView in the current layout, or the cast or setText fails.
	 */
	public void bindTextView(int id, String text) {
		TextView textView = (TextView) findViewById(id);
		
		textView.setText(text);
	}

	/**
	 * It never sets the view visible when text is present, so a caller that needs the view shown
	 * must do that first, as bindFacility does for the phone.
	 */
	private void setTextOrGone(TextView view, String text) {
		if(text == null || text.length() == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
		}
	}

	private String valueOrEmpty(String value) {
		return (value == null) ? "" : value;
	}
}
