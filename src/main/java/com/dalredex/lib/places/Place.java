/*
 * An immutable value holding a resolved place's name with its latitude and longitude; all three
 * are set once in the constructor and never change.
 */
package com.dalredex.lib.places;

/**
 * A place resolved to coordinates.
 */
public class Place {
    private final String name;
    private final double latitude;
    private final double longitude;

    public Place(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
