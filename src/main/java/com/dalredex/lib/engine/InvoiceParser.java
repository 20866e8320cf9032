/*
 * Reads an invoice's player count, five money amounts from the nested Pricing object, and the tee
 * time notes and terms text.
 */
package com.dalredex.lib.engine;

import com.dalredex.lib.model.Invoice;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Reads an Invoice (format: see {@link ResponseParser}).
 */
public class InvoiceParser implements ResponseParser<Invoice> {

    @Override
    public Invoice parse(InputStream in) throws JSONException {
        return parseInvoice(ParseUtil.readObject(in));
    }

    /**
     * Static and package-visible, so a JSON object that has already been read can be turned into
     * an Invoice without going through an InputStream.
     */
    static Invoice parseInvoice(JSONObject json) throws JSONException {
        Invoice invoice = new Invoice();
        // PlayerCount and Pricing are required: getInt and getJSONObject throw JSONException when
        // either is missing or has the wrong type.
        invoice.setPlayerCount(json.getInt("PlayerCount"));
        JSONObject pricing = json.getJSONObject("Pricing");
        invoice.setDueOnline(ParseUtil.money(pricing, "DueOnline"));
        invoice.setDueAtCourse(ParseUtil.money(pricing, "DueAtCourse"));
        invoice.setTotalCourseFee(ParseUtil.money(pricing, "TotalCourseFee"));
        invoice.setTotalTaxesAndFees(ParseUtil.money(pricing, "TotalTaxesAndFees"));
        invoice.setTotalPrice(ParseUtil.money(pricing, "TotalPrice"));
        // The notes and terms are read from the top-level object, not from Pricing.
        invoice.setTeeTimeNotes(ParseUtil.string(json, "TeeTimeNotes"));
        invoice.setTermsAndConditions(ParseUtil.string(json, "TermsAndConditions"));
        return invoice;
    }
}
