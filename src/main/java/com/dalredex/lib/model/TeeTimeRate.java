/*
 * Describes one rate of a tee time: its id, name, course fee, taxes and fees, hole count, rate tag
 * codes and a trade-time flag. Values are stored as given, and no total is computed from the fee
 * and taxes here.
 */
package com.dalredex.lib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One bookable rate of a tee time: its price, hole count and rate tags. */
public class TeeTimeRate implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private double courseFee;
    private double taxesAndFees;
    private int holeCount;
    /**
     * Starts as an empty list and has no setter, so tag codes are added through the list that
     * getRateTagCodes returns.
     */
    private List<String> rateTagCodes = new ArrayList<String>();
    /**
     * Kept apart from the tag codes; nothing here ties this flag to any entry in rateTagCodes.
     */
    private boolean tradeTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getCourseFee() {
        return courseFee;
    }

    public void setCourseFee(double courseFee) {
        this.courseFee = courseFee;
    }

    public double getTaxesAndFees() {
        return taxesAndFees;
    }

    public void setTaxesAndFees(double taxesAndFees) {
        this.taxesAndFees = taxesAndFees;
    }

    public int getHoleCount() {
        return holeCount;
    }

    public void setHoleCount(int holeCount) {
        this.holeCount = holeCount;
    }

    /** Never null; empty when the rate has no tags. */
    public List<String> getRateTagCodes() {
        return rateTagCodes;
    }

    public boolean isTradeTime() {
        return tradeTime;
    }

    public void setTradeTime(boolean tradeTime) {
        this.tradeTime = tradeTime;
    }
}
