/*
 * Mutable, serializable record of one customer account, holding contact and address strings, an
 * auth token, gender, birth date and an optional saved card, each null until set. getFullName is
 * the only method that derives a value from the fields.
 */
package com.dalredex.lib.model;

import java.io.Serializable;
import java.util.Date;

/** A customer account: contact details, address, auth token and the card on file. */
public class Customer implements Serializable {
    /**
     * Version of the serialized form; keep it unchanged while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String email;
    /**
     * Kept as a plain non-transient field, so it is written out whenever the object is serialized.
     */
    private String password;
    private String firstName;
    private String lastName;
    private String phone;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String postalCode;
    private String countryCode;
    private String authToken;
    /**
     * Gender, birth date and saved card stay null until set, so callers must check them before
     * use.
     */
    private Gender gender;
    private Date birthDate;
    private CreditCard savedCreditCard;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    /** The state, province or county code (free text where the country has no region list). */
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

    /** The ISO country code, as in BillingCountry.getId(). */
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public CreditCard getSavedCreditCard() {
        return savedCreditCard;
    }

    public void setSavedCreditCard(CreditCard savedCreditCard) {
        this.savedCreditCard = savedCreditCard;
    }

    /** "First Last", leaving out a null or empty part; "" when both are missing. */
    public String getFullName() {
        // A null or empty name part counts as missing, while a blank such as " " counts as
        // present.
        boolean hasFirst = firstName != null && firstName.length() > 0;
        boolean hasLast = lastName != null && lastName.length() > 0;
        if (hasFirst && hasLast) {
            return firstName + " " + lastName;
        }
        // For example, "Ann" and null give "Ann", "" and "Lee" give "Lee", and null and null give
        // "".
        return hasFirst ? firstName : hasLast ? lastName : "";
    }

    /** The customer's gender. */
    public enum Gender {
        /**
         * Declaration order makes MALE ordinal 0 and FEMALE ordinal 1, the same numbers the
         * response format uses for Gender; reordering the constants changes the ordinals.
         */
        MALE, FEMALE
    }
}
