/*
 * Immutable pair of latitude and longitude, both set once in the constructor with no range check;
 * the class has no setters.
 */
package com.dalredex.lib.model;

import java.io.Serializable;

/** A geographic position in decimal degrees. */
public class Coordinates implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;

    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
