package com.dalredex.lib.places;

import com.dalredex.lib.util.StreamUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the places web service: suggests places for typed text and resolves a suggestion to
 * coordinates. Calls block, so make them off the UI thread.
 * <p>
 * Wire format (UTF-8 JSON), under the base URI of the system property "places.baseUri":
 * <ul>
 * <li>GET /autocomplete?input=TEXT: 200 {"Predictions": [{"Name": "Scottsdale, AZ",
 *     "Reference": "scottsdale-az"}]}, the places whose name contains TEXT (any case), maybe none.</li>
 * <li>GET /details?reference=ID: 200 {"Name", "Reference", "Latitude": double, "Longitude": double};
 *     404 {"ErrorCode": "ResourceUnavailable", "Message"} for an unknown reference.</li>
 * </ul>
 */
public class PlacesManager {
    private static final PlacesManager INSTANCE = new PlacesManager();

    private PlacesManager() {
    }

    public static PlacesManager getInstance() {
        return INSTANCE;
    }

    /**
     * Places whose name matches the text; an empty list when none do.
     */
    public List<PlaceSuggestion> autocomplete(String input) throws IOException, JSONException {
        JSONArray predictions = getJson("/autocomplete?input=" + URLEncoder.encode(input, "UTF-8"))
                .getJSONArray("Predictions");
        List<PlaceSuggestion> suggestions = new ArrayList<PlaceSuggestion>(predictions.length());
        for (int i = 0; i < predictions.length(); i++) {
            JSONObject prediction = predictions.getJSONObject(i);
            suggestions.add(new PlaceSuggestion(prediction.getString("Name"), prediction.getString("Reference"),
                    false));
        }
        return suggestions;
    }

    public Place resolvePlace(PlaceSuggestion placeSuggestion) throws IOException, JSONException {
        JSONObject details = getJson("/details?reference=" + URLEncoder.encode(placeSuggestion.getId(), "UTF-8"));
        return new Place(details.getString("Name"), details.getDouble("Latitude"), details.getDouble("Longitude"));
    }

    /**
     * GETs base URI + path; any status but 200 is an IOException.
     */
    private JSONObject getJson(String path) throws IOException, JSONException {
        String baseUri = System.getProperty("places.baseUri", "https://maps.googleapis.com/maps/api/place");
        URL url = new URL(baseUri + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        InputStream in = null;
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Places service returned HTTP " + status + " for " + url);
            }
            in = StreamUtil.buffer(connection.getInputStream());
            return new JSONObject(new String(StreamUtil.toByteArray(in), "UTF-8"));
        } finally {
            StreamUtil.close(in);
            connection.disconnect();
        }
    }
}
