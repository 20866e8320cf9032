/*
 * Reads a promo lookup body into a PromoRate, taking the discounted rate through
 * TeeTimesParser.parseRate and the invoice through InvoiceParser. Both members are required, since
 * getJSONObject throws JSONException when either one is missing.
 */
package com.dalredex.lib.engine;

import com.dalredex.lib.model.PromoRate;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Reads a promo-code lookup: the discounted rate and invoice (format: see {@link ResponseParser}).
 */
public class PromoRateParser implements ResponseParser<PromoRate> {

    @Override
    public PromoRate parse(InputStream in) throws JSONException {
        JSONObject json = ParseUtil.readObject(in);
        PromoRate promoRate = new PromoRate();
        promoRate.setRate(TeeTimesParser.parseRate(json.getJSONObject("Rate")));
        promoRate.setInvoice(InvoiceParser.parseInvoice(json.getJSONObject("Invoice")));
        return promoRate;
    }
}
