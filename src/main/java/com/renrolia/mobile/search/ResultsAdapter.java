/*
 * Lists search results, one row per tee time, showing only the first available rate of each.
 * getView recycles rows through a ViewHolder kept in the view tag. prepareView finds the child
 * views once, and bindHolder fills them from the tee time and its first rate. When a tee time has
 * more rates, the row offers a link that opens RateListActivity with the whole tee time, where
 * another rate can be picked.
 */
package com.renrolia.mobile.search;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalredex.lib.list.AbstractArrayAdapter;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeRate;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;

import java.util.List;

public class ResultsAdapter extends AbstractArrayAdapter<TeeTime> {

	static class ViewHolder {
		TextView holeCountText;
		TextView plusMoreText;
		TextView courseText;
		TextView rateText;
		TextView priceText;
		TextView allRatesLink;
		TextView timeText;
		TextView playersText;
		View cartView;
		View advisoryView;
		ImageView savingsIcon;
	}

	/**
	 * Kept to start RateListActivity from the all-rates link.
	 */
	private Context context;
	private LayoutInflater inflater;
	private TeeTimeFormatter teeTimeFormatter;

	public ResultsAdapter(Context context, RenroLiaApp application) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		teeTimeFormatter = application.getTeeTimeFormatter();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TeeTime teeTime = getItem(position);
		ViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.results_item, null, false);
			holder = prepareView(view);
		} else {
			// The holder was attached by prepareView when this row was first inflated.
			holder = (ViewHolder) view.getTag();
		}
		bindHolder(holder, teeTime);

		return view;
	}

	public ViewHolder prepareView(View view) {
		ViewHolder holder = new ViewHolder();

		holder.holeCountText = (TextView) view.findViewById(R.id.holesText);
		holder.plusMoreText = (TextView) view.findViewById(R.id.plusMoreText);
		holder.courseText = (TextView) view.findViewById(R.id.courseText);
		holder.rateText = (TextView) view.findViewById(R.id.rateText);
		holder.priceText = (TextView) view.findViewById(R.id.priceText);
		holder.allRatesLink = (TextView) view.findViewById(R.id.allRatesLink);
		holder.timeText = (TextView) view.findViewById(R.id.timeText);
		holder.playersText = (TextView) view.findViewById(R.id.playersText);
		holder.cartView = view.findViewById(R.id.cart);
		holder.advisoryView = view.findViewById(R.id.advisory);
		holder.savingsIcon = (ImageView)view.findViewById(R.id.savingsIcon);

		view.setTag(holder);

		return holder;
	}

	/**
	 * teeTime is final so that the click listener created below can capture it.
	 */
	public void bindHolder(ViewHolder holder, final TeeTime teeTime) {
		List<TeeTimeRate> availableRates = teeTime.getAvailableRates();
		// The available-rates list must not be empty, or get(0) throws IndexOutOfBoundsException.
		// The first rate supplies the name, fee, hole count and tag icons for the row.
		TeeTimeRate rate = availableRates.get(0);

		holder.courseText.setText(teeTime.getFacility().getName());
		holder.rateText.setText(rate.getName());
		holder.priceText.setText(teeTimeFormatter.formatCurrency(rate.getCourseFee(), teeTime.getCurrencyCode()));
		holder.timeText.setText(teeTimeFormatter.formatTime(teeTime.getDateTime()));
		holder.playersText.setText(teeTimeFormatter.formatPlayersAllowed(teeTime.getPlayersAllowed()));

		// hole count
		int holeCount = rate.getHoleCount();
		if (holeCount > 0) {
			// A rate with 9 holes reads "9 Holes"; a count of 0 or less clears the label so a
			// recycled row shows none.
			holder.holeCountText.setText(String.valueOf(rate.getHoleCount()) + " Holes");
		} else {
			holder.holeCountText.setText(null);
		}

		// tags
		List<String> rateTagCodes = rate.getRateTagCodes();
		// The cart icon appears for one tag code and the advisory icon for any of four; each is
		// hidden otherwise so a recycled row does not keep an old icon.
		holder.cartView.setVisibility(hasCartIncluded(rateTagCodes) ? View.VISIBLE : View.GONE);
		holder.advisoryView.setVisibility(hasAdvisory(rateTagCodes) ? View.VISIBLE : View.GONE);
		
		// With two or more rates the "plus more" text and the link to all rates are shown. The
		// listener is set again on every bind so a recycled row opens its own tee time.
		if (availableRates.size() > 1) {
			holder.plusMoreText.setVisibility(View.VISIBLE);
			holder.allRatesLink.setVisibility(View.VISIBLE);
			holder.allRatesLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, RateListActivity.class);
					// The tee time is passed whole as an extra; RateListActivity reads it back
					// with getSerializableExtra, so TeeTime must be serializable.
					intent.putExtra(RateListActivity.EXTRA_TEE_TIME, teeTime);
					context.startActivity(intent);
				}
			});
		} else {
			holder.plusMoreText.setVisibility(View.GONE);
			holder.allRatesLink.setVisibility(View.GONE);
			// Removing the listener keeps a hidden link on a recycled row from opening an earlier
			// tee time.
			holder.allRatesLink.setOnClickListener(null);
		}
	}

	private boolean hasCartIncluded(List<String> rateTagCodes) {
		return rateTagCodes.contains("CI");
	}

	private boolean hasAdvisory(List<String> rateTagCodes) {
		return rateTagCodes.contains("CA") || rateTagCodes.contains("AA") || rateTagCodes.contains("OS") || rateTagCodes.contains("FW");
	}
}
