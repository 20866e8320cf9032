/*
 * Turns tee time values into display text: prices in a given currency, dates with or without the
 * year, times, percent discounts and player counts. Each call reuses formatters held as instance
 * fields, and the player labels are built once from the context's resources in the constructor.
 * formatCurrency changes the currency of the shared NumberFormat on every call.
 */
package com.renrolia.mobile.search;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dalredex.lib.model.TeeTime;
import com.renrolia.mobile.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;

public class TeeTimeFormatter {

    private static final String TAG = "TeeTimeFormatter";

    private Context context;

    private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE MMMM d");
    private SimpleDateFormat dateYearFormat = new SimpleDateFormat("EEE MMMM d, yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
    private HashMap<TeeTime.PlayersAllowed, String> playersAllowedMap;
    

    public TeeTimeFormatter(Context context) {
        
        this.context = context;
        
        playersAllowedMap = buildPlayersAllowedMap();
    }

    public String formatCurrency(double value, String currencyCode) {


        if (currencyCode == null || currencyCode.length() == 0) {
            currencyCode = "USD";
        }

        // Currency.getInstance throws for codes it does not know; the failure is logged and the
        // format keeps its earlier currency, which is either the locale default or the last code
        // set successfully.
        try {
            currencyFormat.setCurrency(Currency.getInstance(currencyCode));
        } catch (Exception e) {
            Log.w(TAG, "Error setting currency code: " + currencyCode, e);
        }

        return currencyFormat.format(value);
    }

    public String formatDate(Date date) {

        return dateFormat.format(date);
    }
    
    public String formatDateWithYear(Date date) {

        return dateYearFormat.format(date);
    }    

    public String formatTime(Date date) {

        return timeFormat.format(date);
    }

    public String formatPercentOff(int percentOff) {

        return context.getResources().getString(R.string.percentOff, percentOff);
    }

    public String formatPlayersAllowed(TeeTime.PlayersAllowed playersAllowed) {

        // The lookup matches keys by equals and hashCode against the entries from
        // buildPlayersAllowedMap; a value with no match falls back to strPlayers filled with its
        // toString().
        String result = playersAllowedMap.get(playersAllowed);

        if (result == null) {           
            result = context.getResources().getString(R.string.strPlayers, playersAllowed.toString());
        }

        return result;
    }

    
    /**
     * Runs of consecutive counts get minToMaxPlayers with their end points, so 2, 3, 4 gives 2 and
     * 4; the gapped 2 and 4 uses minOrMaxPlayers; and single counts get onePlayer or numPlayers.
     */
    private HashMap<TeeTime.PlayersAllowed, String> buildPlayersAllowedMap() {

        Resources res = context.getResources();
        HashMap<TeeTime.PlayersAllowed, String> map = new HashMap<TeeTime.PlayersAllowed, String>();       

        map.put(new TeeTime.PlayersAllowed(1, 2, 3, 4), res.getString(R.string.minToMaxPlayers, 1, 4));
        map.put(new TeeTime.PlayersAllowed(1, 2, 3), res.getString(R.string.minToMaxPlayers, 1, 3));
        map.put(new TeeTime.PlayersAllowed(1, 2), res.getString(R.string.minToMaxPlayers, 1, 2));
        map.put(new TeeTime.PlayersAllowed(2, 3), res.getString(R.string.minToMaxPlayers, 2, 3));
        map.put(new TeeTime.PlayersAllowed(2, 3, 4), res.getString(R.string.minToMaxPlayers, 2, 4));
        map.put(new TeeTime.PlayersAllowed(3, 4), res.getString(R.string.minToMaxPlayers, 3, 4));
        map.put(new TeeTime.PlayersAllowed(2, 4), res.getString(R.string.minOrMaxPlayers, 2, 4));

        map.put(new TeeTime.PlayersAllowed(1), res.getString(R.string.onePlayer));
        map.put(new TeeTime.PlayersAllowed(2), res.getString(R.string.numPlayers, 2));
        map.put(new TeeTime.PlayersAllowed(3), res.getString(R.string.numPlayers, 3));
        map.put(new TeeTime.PlayersAllowed(4), res.getString(R.string.numPlayers, 4));

        return map;
    }
}
