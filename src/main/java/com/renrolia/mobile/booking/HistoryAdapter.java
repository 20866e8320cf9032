/*
 * Binds each HistoricalReservation to a history_item row. The tee-time date is split into year,
 * short month name and day of month, and the time comes from the TeeTimeFormatter passed in.
 * prepareView runs for a newly created row view, looks up its child views once and stores them as
 * the view's tag. bindData reads that tag back, so it depends on prepareView having run for the
 * same view.
 */
package com.renrolia.mobile.booking;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalredex.lib.list.AbstractEfficientAdapter;
import com.dalredex.lib.model.Facility;
import com.dalredex.lib.model.HistoricalReservation;
import com.dalredex.lib.model.Invoice;
import com.dalredex.lib.widget.RotatedTextView;
import com.renrolia.mobile.R;
import com.renrolia.mobile.search.TeeTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryAdapter extends AbstractEfficientAdapter<HistoricalReservation> {

	/**
	 * These formatters are static, so every adapter instance shares them. The "d" pattern has no
	 * padding, so the fifth day of a month shows as 5, not 05.
	 */
	private static final SimpleDateFormat HISTORY_YEAR_FORMAT = new SimpleDateFormat("yyyy");
	private static final SimpleDateFormat HISTORY_MONTH_FORMAT = new SimpleDateFormat("MMM");
	private static final SimpleDateFormat HISTORY_DAY_FORMAT = new SimpleDateFormat("d");
	private TeeTimeFormatter teeTimeFormatter;

	static class ViewHolder {
		RotatedTextView yearText;
		TextView monthText;
		TextView dayText;
		TextView courseText;
		TextView timeText;
		TextView playersText;
	}

	public HistoryAdapter(final Context context, final TeeTimeFormatter teeTimeFormatter) {
		super(context, R.layout.history_item);
		this.teeTimeFormatter = teeTimeFormatter;
	}

	@Override
	public void prepareView(final View view) {
		ViewHolder holder = new ViewHolder();
		holder.yearText = (RotatedTextView) view.findViewById(R.id.yearText);
		holder.monthText = (TextView) view.findViewById(R.id.monthText);
		holder.dayText = (TextView) view.findViewById(R.id.dayText);
		holder.courseText = (TextView) view.findViewById(R.id.courseText);
		holder.timeText = (TextView) view.findViewById(R.id.timeText);
		holder.playersText = (TextView) view.findViewById(R.id.playersText);

		// rotate year text
		holder.yearText.setAngleInDegrees(-90f);
		holder.yearText.setPivotPercentX(0.5f);
		holder.yearText.setPivotPercentY(0.5f);
		view.setTag(holder);
	}

	@Override
	public void bindData(final View view, final HistoricalReservation reservation) {
		ViewHolder holder = (ViewHolder) view.getTag();

		Date teeTimeDate = reservation.getDateTime();
		holder.yearText.setText(HISTORY_YEAR_FORMAT.format(teeTimeDate));
		holder.monthText.setText(HISTORY_MONTH_FORMAT.format(teeTimeDate));
		holder.dayText.setText(HISTORY_DAY_FORMAT.format(teeTimeDate));
		holder.timeText.setText(teeTimeFormatter.formatTime(teeTimeDate));

		Facility facility = reservation.getFacility();
		if (facility != null) {
			holder.courseText.setText(facility.getName());
		} else {
			// Setting null clears any course name left over from an earlier binding of this row
			// view.
			holder.courseText.setText(null);
		}

		Invoice invoice = reservation.getInvoice();
		int players = invoice.getPlayerCount();
		String playersDesc;
		// A count of 0 or below is shown as cancelled. Otherwise the plural string is used, so 2
		// picks the form for two players.
		if (players > 0) {
			playersDesc = getContext().getResources().getQuantityString(R.plurals.playersOption, players, players);
		}
		else {
			playersDesc = getContext().getString(R.string.reservationCancelled);
		}
		holder.playersText.setText(playersDesc);
	}
}
