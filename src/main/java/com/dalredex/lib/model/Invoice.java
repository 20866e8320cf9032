/*
 * Carries the price breakdown of a tee time for one player count, plus two text blocks for notes
 * and terms. Setters store values with no checks or arithmetic, so whatever fills the object
 * decides whether the amounts agree with each other.
 */
package com.dalredex.lib.model;

import java.io.Serializable;

/** The price breakdown of a tee time for a player count, with its notes and terms. */
public class Invoice implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The player count the amounts were priced for; it is not checked against any tee time's
     * allowed counts.
     */
    private int playerCount;
    /**
     * Amounts are plain doubles kept as given; this class never rounds them or computes totalPrice
     * from the other fields.
     */
    private double dueOnline;
    private double dueAtCourse;
    private double totalCourseFee;
    private double totalTaxesAndFees;
    private double totalPrice;
    /**
     * Only the notes are documented as HTML on their getter; both strings stay null until set.
     */
    private String teeTimeNotes;
    private String termsAndConditions;

    public int getPlayerCount() {
        return playerCount;
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }

    public double getDueOnline() {
        return dueOnline;
    }

    public void setDueOnline(double dueOnline) {
        this.dueOnline = dueOnline;
    }

    public double getDueAtCourse() {
        return dueAtCourse;
    }

    public void setDueAtCourse(double dueAtCourse) {
        this.dueAtCourse = dueAtCourse;
    }

    public double getTotalCourseFee() {
        return totalCourseFee;
    }

    public void setTotalCourseFee(double totalCourseFee) {
        this.totalCourseFee = totalCourseFee;
    }

    public double getTotalTaxesAndFees() {
        return totalTaxesAndFees;
    }

    public void setTotalTaxesAndFees(double totalTaxesAndFees) {
        this.totalTaxesAndFees = totalTaxesAndFees;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    /** The tee time notes as HTML. */
    public String getTeeTimeNotes() {
        return teeTimeNotes;
    }

    public void setTeeTimeNotes(String teeTimeNotes) {
        this.teeTimeNotes = teeTimeNotes;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }
}
