/*
 * Turns a JSON array body into a list of HistoricalReservation objects in array order, reusing the
 * facility and invoice readers of the other parsers.
 */
package com.dalredex.lib.engine;

import com.dalredex.lib.model.HistoricalReservation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a customer's reservations (format: see {@link ResponseParser}).
 */
public class ReservationHistoryParser implements ResponseParser<List<HistoricalReservation>> {

    @Override
    public List<HistoricalReservation> parse(InputStream in) throws JSONException {
        // The body must be a JSON array; an empty array yields an empty list.
        JSONArray items = ParseUtil.readArray(in);
        List<HistoricalReservation> reservations = new ArrayList<HistoricalReservation>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            HistoricalReservation reservation = new HistoricalReservation();
            // ID, Facility and Invoice are required and throw JSONException when absent, while a
            // missing Time leaves the date null.
            reservation.setId(item.getLong("ID"));
            reservation.setDateTime(ParseUtil.date(item, "Time"));
            reservation.setFacility(FacilityParser.parseFacility(item.getJSONObject("Facility")));
            reservation.setInvoice(InvoiceParser.parseInvoice(item.getJSONObject("Invoice")));
            reservations.add(reservation);
        }
        return reservations;
    }
}
