/*
 * Turns a facility JSON object into a Facility: an ID, name, phone and image URL, and optionally
 * an address, coordinates and course statistics. parse reads the whole body as one object, and
 * parseFacility does the field mapping on an object that has already been read.
 */
package com.dalredex.lib.engine;

import com.dalredex.lib.model.Coordinates;
import com.dalredex.lib.model.CourseStatistics;
import com.dalredex.lib.model.Facility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Reads a Facility (format: see {@link ResponseParser}).
 */
public class FacilityParser implements ResponseParser<Facility> {

    @Override
    public Facility parse(InputStream in) throws JSONException {
        return parseFacility(ParseUtil.readObject(in));
    }

    /**
     * Package-visible and static, so any code in this package can read a facility object it
     * already holds, not only a whole response body.
     */
    static Facility parseFacility(JSONObject json) throws JSONException {
        Facility facility = new Facility();
        // ID is required: getLong throws JSONException when it is missing or is not a number.
        facility.setId(json.getLong("ID"));
        facility.setName(ParseUtil.string(json, "Name"));
        facility.setPhone(ParseUtil.string(json, "PhoneNumber"));
        facility.setImageUrl(ParseUtil.string(json, "ImageUrl"));
        JSONObject address = json.optJSONObject("Address");
        if (address != null) {
            facility.setAddress1(ParseUtil.string(address, "Line1"));
            facility.setAddress2(ParseUtil.string(address, "Line2"));
            facility.setCity(ParseUtil.string(address, "City"));
            facility.setState(ParseUtil.string(address, "StateProvinceCode"));
            facility.setPostalCode(ParseUtil.string(address, "PostalCode"));
        }
        // Coordinates are set only when both values are present; a latitude without a longitude
        // leaves the coordinates unset.
        if (json.has("Latitude") && json.has("Longitude")) {
            facility.setCoordinates(
                    new Coordinates(json.getDouble("Latitude"), json.getDouble("Longitude")));
        }
        JSONObject stats = json.optJSONObject("CourseStatistics");
        // Any statistic that is missing or not numeric reads as 0, so a facility that lists only
        // Par still gets a CourseStatistics with holes, yardage and slope at 0.
        if (stats != null) {
            CourseStatistics courseStatistics = new CourseStatistics();
            courseStatistics.setPar(stats.optInt("Par"));
            courseStatistics.setHoles(stats.optInt("Holes"));
            courseStatistics.setYardage(stats.optInt("Yardage"));
            courseStatistics.setSlope(stats.optInt("Slope"));
            // The default of 0 replaces optDouble's NaN, so a missing rating reads as 0.0.
            courseStatistics.setRating(stats.optDouble("Rating", 0));
            facility.setCourseStatistics(courseStatistics);
        }
        return facility;
    }
}
