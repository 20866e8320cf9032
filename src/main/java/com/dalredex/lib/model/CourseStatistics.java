/*
 * Mutable holder for a course's statistics, where every field is set separately and any field
 * never set keeps Java's default of 0.
 */
package com.dalredex.lib.model;

import java.io.Serializable;

/** Par, hole count, yardage, slope and rating of a course. */
public class CourseStatistics implements Serializable {
    private static final long serialVersionUID = 1L;

    private int par;
    private int holes;
    private int yardage;
    /**
     * Slope is a whole number, while rating is a double and can therefore hold a fractional value.
     */
    private int slope;
    private double rating;

    public int getPar() {
        return par;
    }

    public void setPar(int par) {
        this.par = par;
    }

    public int getHoles() {
        return holes;
    }

    public void setHoles(int holes) {
        this.holes = holes;
    }

    public int getYardage() {
        return yardage;
    }

    public void setYardage(int yardage) {
        this.yardage = yardage;
    }

    public int getSlope() {
        return slope;
    }

    public void setSlope(int slope) {
        this.slope = slope;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }
}
