package com.dalredex.lib.model;

import java.io.Serializable;
import java.util.Date;

/** What a tee time search asks for: where, when, how many players, price range and order. */
public class SearchCriteria implements Serializable {
    private static final long serialVersionUID = 1L;

    private Coordinates coordinates;
    private int radius;
    private Date startDate;
    private Date endDate;
    private TimeOfDay timeOfDay;
    private SearchType searchType = SearchType.ALL;
    private int players;
    private double minimumPrice;
    private double maximumPrice;
    private SortOrder sortOrder = SortOrder.TIME;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public TimeOfDay getTimeOfDay() {
        return timeOfDay;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public int getPlayers() {
        return players;
    }

    public double getMinimumPrice() {
        return minimumPrice;
    }

    public double getMaximumPrice() {
        return maximumPrice;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    /** The order of the search results. */
    public enum SortOrder {
        TIME, COURSE, PRICE, DISTANCE, RATING
    }

    /** The part of the day searched. */
    public enum TimeOfDay {
        ANY, AM, PM
    }

    /** The kind of tee times searched; the ordinal is sent to the service, so keep the order. */
    public enum SearchType {
        ALL, TRADE_TIMES
    }
}
