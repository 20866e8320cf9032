/*
 * Low-level readers shared by the response parsers. The whole body is read as UTF-8 text and
 * handed to org.json, and single members are then pulled out using the wire-format rules for
 * missing values, money strings and dates. Every method is static, and the class keeps no state.
 */
package com.dalredex.lib.engine;

import com.dalredex.lib.util.StreamUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reading helpers shared by the parsers (formats: see {@link ResponseParser}).
 */
final class ParseUtil {

    /**
     * Matches the documented date form, which has no zone offset, so parsed values take the
     * device's default time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private ParseUtil() {
    }

    static String readText(InputStream in) {
        try {
            return new String(StreamUtil.toByteArray(in), "UTF-8");
        } catch (IOException e) {
            // readText declares no checked exception, so a stream failure is rethrown wrapped in
            // this exception type, with the IOException as its cause.
            throw new GolfNetworkException("Failed to read HTTP response", e);
        }
    }

    static JSONObject readObject(InputStream in) throws JSONException {
        return new JSONObject(readText(in));
    }

    static JSONArray readArray(InputStream in) throws JSONException {
        return new JSONArray(readText(in));
    }

    /** The member as a string, or null when it is missing or JSON null. */
    static String string(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    /** A money member, 0 when missing. */
    static double money(JSONObject json, String name) throws JSONException {
        JSONObject money = json.optJSONObject(name);
        if (money == null) {
            return 0;
        }
        // getString throws JSONException when the money object lacks "Value"; grouping commas are
        // stripped first, so "1,234.5" becomes "1234.5" and parses to 1234.5.
        String value = money.getString("Value").replace(",", "");
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new JSONException("Bad money value: " + value);
        }
    }

    /** A date member, null when missing. */
    static Date date(JSONObject json, String name) throws JSONException {
        String value = string(json, name);
        if (value == null) {
            return null;
        }
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
            // Locale.US fixes the digits that are read.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            throw new JSONException("Bad date value: " + value);
        }
    }
}
