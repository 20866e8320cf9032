package com.dalredex.lib.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.renrolia.mobile.AppTestCase;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PlacesManager against the stand-in places service. */
public class PlacesManagerTest extends AppTestCase {

    @Test
    public void suggestsPlacesAndResolvesThemToCoordinates() throws Exception {
        PlacesManager places = PlacesManager.getInstance();
        List<PlaceSuggestion> suggestions = places.autocomplete("phoenix ");
        List<String> names = new ArrayList<String>();
        for (PlaceSuggestion suggestion : suggestions) {
            names.add(suggestion.getName());
            assertFalse(suggestion.isCurrentLocation());
        }
        assertEquals(Arrays.asList("Phoenix Sky Harbor Airport, AZ"), names);

        Place place = places.resolvePlace(suggestions.get(0));
        assertEquals("Phoenix Sky Harbor Airport, AZ", place.getName());
        assertEquals(33.4352, place.getLatitude(), 1e-6);
        assertEquals(-112.0101, place.getLongitude(), 1e-6);

        // A place the service does not know: the app's "place lookup error".
        try {
            places.resolvePlace(new PlaceSuggestion("Atlantis", "atlantis", false));
            fail();
        } catch (IOException expected) {
        }
    }
}
