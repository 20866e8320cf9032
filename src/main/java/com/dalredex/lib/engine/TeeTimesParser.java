/*
 * Builds a TeeTimeList from the search body, where each TeeTimes entry becomes a TeeTime with its
 * facility, start time, currency, allowed player counts and rates. parseRate is static and
 * package-visible, so PromoRateParser reads the discounted rate the same way.
 */
package com.dalredex.lib.engine;

import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeList;
import com.dalredex.lib.model.TeeTimeRate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Reads the tee-time search result (format: see {@link ResponseParser}).
 */
public class TeeTimesParser implements ResponseParser<TeeTimeList> {

    @Override
    public TeeTimeList parse(InputStream in) throws JSONException {
        JSONObject json = ParseUtil.readObject(in);
        TeeTimeList teeTimes = new TeeTimeList();
        // optBoolean gives false when LimitReached is absent.
        teeTimes.setLimitReached(json.optBoolean("LimitReached"));
        JSONArray items = json.getJSONArray("TeeTimes");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            TeeTime teeTime = new TeeTime();
            teeTime.setFacility(FacilityParser.parseFacility(item.getJSONObject("Facility")));
            teeTime.setDateTime(ParseUtil.date(item, "Time"));
            teeTime.setCurrencyCode(ParseUtil.string(item, "CurrencyCode"));
            // PlayersAllowed is required; its integers are copied in order into an array, so [2,
            // 4] gives counts {2, 4}.
            JSONArray players = item.getJSONArray("PlayersAllowed");
            int[] counts = new int[players.length()];
            for (int j = 0; j < counts.length; j++) {
                counts[j] = players.getInt(j);
            }
            teeTime.setPlayersAllowed(new TeeTime.PlayersAllowed(counts));
            JSONArray rates = item.getJSONArray("Rates");
            for (int j = 0; j < rates.length(); j++) {
                // Rates are appended in array order, and the Rates member itself is required even
                // when it is empty.
                teeTime.getAvailableRates().add(parseRate(rates.getJSONObject(j)));
            }
            teeTimes.add(teeTime);
        }
        return teeTimes;
    }

    static TeeTimeRate parseRate(JSONObject json) throws JSONException {
        TeeTimeRate rate = new TeeTimeRate();
        rate.setId(json.getLong("ID"));
        rate.setName(ParseUtil.string(json, "Name"));
        rate.setCourseFee(ParseUtil.money(json, "CourseFee"));
        rate.setTaxesAndFees(ParseUtil.money(json, "TaxesAndFees"));
        // HoleCount and IsTradeTime default to 0 and false when absent, and a missing CourseFee or
        // TaxesAndFees reads as 0 through ParseUtil.money.
        rate.setHoleCount(json.optInt("HoleCount"));
        rate.setTradeTime(json.optBoolean("IsTradeTime"));
        JSONArray tags = json.optJSONArray("Tags");
        // Tags is optional: a null array skips the loop and leaves the tag list as the new
        // TeeTimeRate holds it.
        for (int i = 0; tags != null && i < tags.length(); i++) {
            rate.getRateTagCodes().add(tags.getString(i));
        }
        return rate;
    }
}
