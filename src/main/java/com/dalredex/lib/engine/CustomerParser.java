/*
 * Reads a customer's contact fields, an optional address, gender, birth date and an optional saved
 * credit card from one JSON object. When the card object is present, parseCard turns it into a
 * CreditCard that is marked as saved in the account. An unknown card type is reported as a
 * JSONException, the same exception type as any other format error.
 */
package com.dalredex.lib.engine;

import com.dalredex.lib.model.CreditCard;
import com.dalredex.lib.model.Customer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Reads a Customer with its saved card, if any (format: see {@link ResponseParser}).
 */
public class CustomerParser implements ResponseParser<Customer> {

    @Override
    public Customer parse(InputStream in) throws JSONException {
        JSONObject json = ParseUtil.readObject(in);
        Customer customer = new Customer();
        customer.setEmail(ParseUtil.string(json, "EMailAddress"));
        customer.setFirstName(ParseUtil.string(json, "FirstName"));
        customer.setLastName(ParseUtil.string(json, "LastName"));
        customer.setPhone(ParseUtil.string(json, "PhoneNumber"));
        // optJSONObject returns null when Address is missing or is not an object; the address
        // fields are then never set.
        JSONObject address = json.optJSONObject("Address");
        if (address != null) {
            customer.setAddress1(ParseUtil.string(address, "Line1"));
            customer.setAddress2(ParseUtil.string(address, "Line2"));
            customer.setCity(ParseUtil.string(address, "City"));
            customer.setState(ParseUtil.string(address, "StateProvinceCode"));
            customer.setPostalCode(ParseUtil.string(address, "PostalCode"));
            customer.setCountryCode(ParseUtil.string(address, "Country"));
        }
        // A missing Gender leaves the gender unset; 1 maps to FEMALE and any other number to MALE,
        // so 0 and 2 both give MALE.
        if (json.has("Gender")) {
            customer.setGender(json.getInt("Gender") == 1 ? Customer.Gender.FEMALE : Customer.Gender.MALE);
        }
        customer.setBirthDate(ParseUtil.date(json, "DateOfBirth"));
        // When SavedCreditCard is missing or is not an object, no saved card is set.
        JSONObject card = json.optJSONObject("SavedCreditCard");
        if (card != null) {
            customer.setSavedCreditCard(parseCard(card));
        }
        return customer;
    }

    private static CreditCard parseCard(JSONObject json) throws JSONException {
        CreditCard card = new CreditCard();
        try {
            // valueOf needs the exact enum constant name; any other text throws
            // IllegalArgumentException, which is turned into a JSONException below. A missing
            // CardType makes getString throw JSONException directly.
            card.setCardType(CreditCard.CardType.valueOf(json.getString("CardType")));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown card type: " + json.getString("CardType"));
        }
        card.setCardNumber(ParseUtil.string(json, "CreditCardNumber"));
        // optInt returns 0 when the field is missing or cannot be read as a number, so a missing
        // expiration month or year becomes 0.
        card.setExpirationMonth(json.optInt("ExpirationMonth"));
        card.setExpirationYear(json.optInt("ExpirationYear"));
        card.setBillingName(ParseUtil.string(json, "BillingName"));
        card.setBillingPhone(ParseUtil.string(json, "BillingPhoneNumber"));
        JSONObject address = json.optJSONObject("BillingAddress");
        if (address != null) {
            card.setBillingAddress(ParseUtil.string(address, "Line1"));
            card.setBillingPostalCode(ParseUtil.string(address, "PostalCode"));
            card.setBillingCountryCode(ParseUtil.string(address, "Country"));
        }
        // Every card read here came from the account, so it is always marked as saved.
        card.setSavedInAccount(true);
        return card;
    }
}
