package com.dalredex.lib.model;

import java.io.Serializable;

/** A payment card with its billing details. */
public class CreditCard implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cardNumber;
    private CardType cardType;
    private int expirationMonth;
    private int expirationYear;
    private String billingName;
    private String billingPhone;
    private String billingAddress;
    private String billingPostalCode;
    private String billingCountryCode;
    private boolean savedInAccount;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }

    /** The expiration month, 1 (January) to 12 (December). */
    public int getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(int expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(int expirationYear) {
        this.expirationYear = expirationYear;
    }

    public String getBillingName() {
        return billingName;
    }

    public void setBillingName(String billingName) {
        this.billingName = billingName;
    }

    public String getBillingPhone() {
        return billingPhone;
    }

    public void setBillingPhone(String billingPhone) {
        this.billingPhone = billingPhone;
    }

    public String getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
    }

    public String getBillingPostalCode() {
        return billingPostalCode;
    }

    public void setBillingPostalCode(String billingPostalCode) {
        this.billingPostalCode = billingPostalCode;
    }

    public String getBillingCountryCode() {
        return billingCountryCode;
    }

    public void setBillingCountryCode(String billingCountryCode) {
        this.billingCountryCode = billingCountryCode;
    }

    public boolean isSavedInAccount() {
        return savedInAccount;
    }

    public void setSavedInAccount(boolean savedInAccount) {
        this.savedInAccount = savedInAccount;
    }

    /** The last four characters of the card number, the whole number if shorter, or null. */
    public String last4Digits() {
        if (cardNumber == null || cardNumber.length() <= 4) {
            return cardNumber;
        }
        return cardNumber.substring(cardNumber.length() - 4);
    }

    /**
     * Detects the card type from the number's prefix, ignoring spaces and dashes. Returns null for
     * a null or empty number, one with other non-digits, or a prefix of no known type.
     */
    public static CardType autoDetectTypeOfCardNumber(String number) {
        if (number == null) {
            return null;
        }
        String digits = number.replace(" ", "").replace("-", "");
        if (digits.length() == 0 || !digits.matches("[0-9]+")) {
            return null;
        }
        int prefix2 = prefix(digits, 2);
        int prefix3 = prefix(digits, 3);
        int prefix4 = prefix(digits, 4);
        if (digits.startsWith("4")) {
            return CardType.VISA;
        } else if ((prefix2 >= 51 && prefix2 <= 55) || (prefix4 >= 2221 && prefix4 <= 2720)) {
            return CardType.MASTERCARD;
        } else if (prefix2 == 34 || prefix2 == 37) {
            return CardType.AMEX;
        } else if (prefix4 == 6011 || prefix2 == 65 || (prefix3 >= 644 && prefix3 <= 649)) {
            return CardType.DISCOVER;
        }
        return null;
    }

    /** The first length digits as a number, or -1 when the number is shorter. */
    private static int prefix(String digits, int length) {
        return digits.length() >= length ? Integer.parseInt(digits.substring(0, length)) : -1;
    }

    /** The card types the service accepts. */
    public enum CardType {
        VISA, MASTERCARD, AMEX, DISCOVER
    }
}
