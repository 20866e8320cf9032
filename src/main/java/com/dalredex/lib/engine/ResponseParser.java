package com.dalredex.lib.engine;

import org.json.JSONException;

import java.io.InputStream;

/**
 * Turns the body of a service response into a result.
 * <p>
 * Wire format of the responses (UTF-8 JSON, PascalCase members as in the request bodies).
 * Optional members may be left out; left-out members keep the model's defaults.
 * <ul>
 * <li>Money: {"Value": "1,234.5"} (US digits, grouping commas allowed).</li>
 * <li>Date: "yyyy-MM-dd'T'HH:mm:ss", no offset, read in the default time zone.</li>
 * <li>Address: {"Line1", "Line2", "City", "StateProvinceCode", "PostalCode", "Country"}.</li>
 * <li>Facility: {"ID": long, "Name", "Address": Address, "PhoneNumber", "ImageUrl",
 *     "Latitude": double, "Longitude": double, "CourseStatistics": {"Par", "Holes", "Yardage",
 *     "Slope": int, "Rating": double}}. FacilityParser reads it as the whole body.</li>
 * <li>Rate: {"ID": long, "Name", "CourseFee": Money, "TaxesAndFees": Money, "HoleCount": int,
 *     "Tags": [String], "IsTradeTime": boolean}.</li>
 * <li>Invoice: {"PlayerCount": int, "Pricing": {"DueOnline", "DueAtCourse", "TotalCourseFee",
 *     "TotalTaxesAndFees", "TotalPrice": Money}, "TeeTimeNotes": HTML, "TermsAndConditions"}.
 *     InvoiceParser reads it as the whole body.</li>
 * <li>TeeTimesParser: {"LimitReached": boolean, "TeeTimes": [{"Time": Date, "CurrencyCode",
 *     "PlayersAllowed": [int], "Facility": Facility, "Rates": [Rate]}]}.</li>
 * <li>BookedTeeTimeParser: {"ReservationID": long}.</li>
 * <li>ReservationHistoryParser: [{"ID": long, "Time": Date, "Facility": Facility,
 *     "Invoice": Invoice}].</li>
 * <li>CustomerParser: {"EMailAddress", "FirstName", "LastName", "PhoneNumber",
 *     "Address": Address, "Gender": 0 male / 1 female, "DateOfBirth": Date,
 *     "SavedCreditCard": {"CardType": "VISA" | "MASTERCARD" | "AMEX" | "DISCOVER",
 *     "CreditCardNumber" (masked but for the last 4 digits), "ExpirationMonth": int,
 *     "ExpirationYear": int, "BillingName", "BillingPhoneNumber", "BillingAddress": Address}}.</li>
 * <li>PromoRateParser: {"Rate": Rate (discounted), "Invoice": Invoice}.</li>
 * <li>StringParser: a JSON string such as the authentication token "abc123" (quotes optional).</li>
 * <li>DefaultResponseParser: any body, ignored.</li>
 * <li>ErrorParser (every status but 2xx and 403): {"ErrorCode": "CustomerAuthInvalid" |
 *     "ResourceUnavailable" | "InvalidRequest" | "ServiceError" | "PromoCodeInvalid",
 *     "Message": text for the user}.</li>
 * </ul>
 */
public interface ResponseParser<T> {

    T parse(InputStream in) throws JSONException;
}
