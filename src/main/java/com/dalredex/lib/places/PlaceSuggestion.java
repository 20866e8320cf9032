package com.dalredex.lib.places;

/**
 * A suggested place: either one from the places service, identified by its reference, or the
 * "current location" entry, which has no reference.
 */
public class PlaceSuggestion {
    private final String name;
    private final String id;
    private final boolean currentLocation;

    public PlaceSuggestion(String name, String id, boolean currentLocation) {
        this.name = name;
        this.id = id;
        this.currentLocation = currentLocation;
    }

    public String getName() {
        return name;
    }

    /**
     * The places service's reference for this place; null for current location.
     */
    public String getId() {
        return id;
    }

    public boolean isCurrentLocation() {
        return currentLocation;
    }
}
