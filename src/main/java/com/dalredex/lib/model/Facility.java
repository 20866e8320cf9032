/*
 * Mutable, serializable description of a golf facility, where the address fields are plain strings
 * and location and statistics are separate objects that stay null until set. getCityStateZip
 * builds one display line from city, state and postal code through the private join helper.
 */
package com.dalredex.lib.model;

import java.io.Serializable;

/** A golf facility (course) with its address, contact details, location and statistics. */
public class Facility implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String postalCode;
    private String phone;
    private String imageUrl;
    private Coordinates coordinates;
    private CourseStatistics courseStatistics;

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

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public CourseStatistics getCourseStatistics() {
        return courseStatistics;
    }

    public void setCourseStatistics(CourseStatistics courseStatistics) {
        this.courseStatistics = courseStatistics;
    }

    /**
     * Returns "City, ST 12345", leaving out empty parts: "City, ST", "ST 12345", "City, 12345" or
     * "" when all three are empty.
     */
    public String getCityStateZip() {
        // The inner join runs first. With city "Springfield", state "IL" and postal code "", it
        // gives "IL", and the outer join then gives "Springfield, IL"; with only a postal code
        // "12345", both joins pass it through unchanged.
        return join(", ", city, join(" ", state, postalCode));
    }

    private static String join(String separator, String first, String second) {
        // Null and the empty string both count as missing, while whitespace-only text counts as
        // present and is joined as it is.
        boolean hasFirst = first != null && first.length() > 0;
        boolean hasSecond = second != null && second.length() > 0;
        if (hasFirst && hasSecond) {
            return first + separator + second;
        }
        // With one side present, the separator is dropped and that side is returned alone; with
        // neither present, the result is "".
        return hasFirst ? first : hasSecond ? second : "";
    }
}
