/*
 * Lists every available rate of a single tee time, one row per rate. getView inflates a row only
 * when no recycled view is given. prepareView finds its child views once and stores them as the
 * view tag. bindHolder fills them from the rate plus the tee time's shared time, players and
 * currency, so every row shows the same time and player count.
 */
package com.renrolia.mobile.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalredex.lib.list.AbstractArrayAdapter;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeRate;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;

import java.util.List;

public class RateListAdapter extends AbstractArrayAdapter<TeeTimeRate> {

	static class ViewHolder {
		TextView holeCountText;
		TextView rateText;
		TextView priceText;
		TextView timeText;
		TextView playersText;
		View cartView;
		View advisoryView;
	}

	private LayoutInflater inflater;
	private TeeTime teeTime;
	private TeeTimeFormatter teeTimeFormatter;
	
	public RateListAdapter(TeeTime teeTime, Context context, RenroLiaApp application) {
		super(teeTime.getAvailableRates());
		this.teeTime = teeTime;
		this.inflater = LayoutInflater.from(context);
		teeTimeFormatter = application.getTeeTimeFormatter();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TeeTimeRate rate = getItem(position);
		ViewHolder holder;
		
		if (view == null) {
			view = inflater.inflate(R.layout.rates_item, null, false);
			holder = prepareView(view);
		} else {
			// A recycled row reuses the holder stored by prepareView, so findViewById is not
			// repeated on each bind.
			holder = (ViewHolder) view.getTag();
		}
		bindHolder(holder, teeTime, rate);
		
		return view;
	}
	
	/**
	 * Must run once on each newly inflated row; getView and bindHolder rely on the holder it sets
	 * as the tag.
	 */
	public ViewHolder prepareView(View view) {
		ViewHolder holder = new ViewHolder();
		
		holder.holeCountText = (TextView)view.findViewById(R.id.holesRateText);
		holder.rateText = (TextView)view.findViewById(R.id.rateText);
		holder.priceText = (TextView)view.findViewById(R.id.priceText);
		holder.timeText = (TextView)view.findViewById(R.id.timeText);
		holder.playersText = (TextView)view.findViewById(R.id.playersText);
		holder.cartView = view.findViewById(R.id.cart);
		holder.advisoryView = view.findViewById(R.id.advisory); 
		
		view.setTag(holder);
		
		return holder;
	}
	
	/**
	 * Every view is set on each call, including clearing text and hiding icons, because a recycled
	 * row still holds the previous rate's values.
	 */
	public void bindHolder(ViewHolder holder, TeeTime teeTime, TeeTimeRate rate) {
		holder.rateText.setText(rate.getName());
		holder.priceText.setText(teeTimeFormatter.formatCurrency(rate.getCourseFee(), teeTime.getCurrencyCode()));
		holder.timeText.setText(teeTimeFormatter.formatTime(teeTime.getDateTime()));
		holder.playersText.setText(teeTimeFormatter.formatPlayersAllowed(teeTime.getPlayersAllowed()));
		
		//hole count
		int holeCount = rate.getHoleCount();		
		// The label is set only for positive counts. A count of 0 or less clears it.
		if (holeCount > 0) {
			// A count of 18 gives "18 Holes".
			holder.holeCountText.setText(String.valueOf(rate.getHoleCount()) + " Holes");
		} else {
			holder.holeCountText.setText(null);
		}
		
		//tags
		List<String> rateTagCodes = rate.getRateTagCodes();
		// Icons are tied to codes in the rate's tag list: the cart icon to one code, the advisory
		// icon to any of four. Each icon is hidden when its codes are absent.
		holder.cartView.setVisibility(hasCartIncluded(rateTagCodes) ? View.VISIBLE : View.GONE);
		holder.advisoryView.setVisibility(hasAdvisory(rateTagCodes) ? View.VISIBLE : View.GONE);	
	}
	
	private boolean hasCartIncluded(List<String> rateTagCodes) {
		return rateTagCodes.contains("CI");
	}
	
	private boolean hasAdvisory(List<String> rateTagCodes) {
		return rateTagCodes.contains("CA") || rateTagCodes.contains("AA") || rateTagCodes.contains("OS") || rateTagCodes.contains("FW"); 
	}
}
