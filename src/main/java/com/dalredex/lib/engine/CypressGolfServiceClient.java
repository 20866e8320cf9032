/*
 * Implements the golf reservation client over a JSON REST service. Each public method builds a
 * channel- or customer-relative path, query parameters or a JSON body, and passes it to get, post
 * or put. Those helpers prefix the test or production base URI. sendRequest then adds the fixed
 * headers, the credentials for the current server mode, an optional customer token and a sliding
 * session id, and executes the request on this instance's single HttpClient. The handler from
 * createResponseHandler maps 403 to an auth error, other non-2xx statuses to a parsed error and
 * 2xx bodies to the supplied parser, then releases the response entity. The static server-mode
 * flag is shared by every instance and read on each request.
 */
package com.dalredex.lib.engine;

import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalredex.lib.model.BookedTeeTime;
import com.dalredex.lib.model.CreditCard;
import com.dalredex.lib.model.Customer;
import com.dalredex.lib.model.Facility;
import com.dalredex.lib.model.HeldTeeTime;
import com.dalredex.lib.model.HistoricalReservation;
import com.dalredex.lib.model.Invoice;
import com.dalredex.lib.model.PromoRate;
import com.dalredex.lib.model.SearchCriteria;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.ServiceConfiguration;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeList;
import com.dalredex.lib.model.TeeTimeRate;
import com.dalredex.lib.util.DateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of GolfServiceClient that uses Cypress's JSON APIs to the DalreDex reservation
 * system.
 */
public class CypressGolfServiceClient implements GolfServiceClient {

  private static final String TAG = "CypressGolfServiceClient";
  /**
   * Both base URIs can be overridden through JVM system properties, read once when the class
   * loads; getBaseUri picks one per request.
   */
  private static final String BASE_URI_TEST =
      System.getProperty("golf.baseUriTest", "https://2-1-17.devapi.gnsvc.com/rest");
  private static final String BASE_URI_PROD =
      System.getProperty("golf.baseUriProd", "https://2-1-17.api.gnsvc.com/rest");
  /**
   * 1000 * 60 * 60 = 3,600,000 ms, the idle gap after which getSessionId starts a new session.
   */
  private static final long SESSION_TIMEOUT_MS = 1000L * 60L * 60L; // 1 hour
  /**
   * Static, so switching modes affects every client instance on its next request, changing both
   * the base URI and the credentials sendRequest sends.
   */
  private static boolean inTestServerMode = false;
  private String userAgent;
  private ServiceConfiguration configuration;
  private HttpClient httpClient;
  /**
   * Shared by all requests from this instance; getSessionId refreshes sessionTimestamp on every
   * call, so the session only lapses after an idle hour.
   */
  private String sessionId;
  private long sessionTimestamp;
  
  public CypressGolfServiceClient(ServiceConfiguration configuration) {
    this.configuration = configuration;   
    // The HTTP client gets a null user agent; the device description is sent instead as the custom
    // UserAgent header in sendRequest.
    httpClient = AndroidHttpClient.newInstance(null);
    // Produces "android <release>|<manufacturer> <model>", sent on every request.
    userAgent = "android " + Build.VERSION.RELEASE + "|" + Build.MANUFACTURER + " " + Build.MODEL;
 }
  
  @Override
  public Facility findFacilityById(long facilityId) {
    // No customer token is sent, so this lookup works without a login.
    String uri = getChannelRelativeUri() + "/facilities/" + facilityId + "?expand=CourseStatistics";
    return get(uri, null, createResponseHandler(new FacilityParser()));
  }
  
  @Override
  public TeeTimeList searchTeeTimes(SearchCriteria searchCriteria) {
    
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("latitude", searchCriteria.getCoordinates().getLatitude());
    params.put("longitude", searchCriteria.getCoordinates().getLongitude());
    params.put("proximity", searchCriteria.getRadius());

    Date selectedStartDate = searchCriteria.getStartDate();
    Date selectedEndDate = searchCriteria.getEndDate();
    // A missing end date, or one earlier than the start, collapses the search to the start day
    // alone.
    if (selectedEndDate == null || selectedEndDate.compareTo(selectedStartDate) < 0) {
      selectedEndDate = selectedStartDate;
    }
    
    SearchCriteria.TimeOfDay selectedTimeOfDay = searchCriteria.getTimeOfDay();
    // The time of day narrows both ends: AM gives 00:00:00.000 to 11:59:59.999, PM gives
    // 12:00:00.000 to 23:59:59.999, and any other value spans the whole day. buildStartDate also
    // rejects a start day before today.
    Date startDate = buildStartDate(selectedStartDate, selectedTimeOfDay);
    Date endDate = buildEndDate(selectedEndDate, selectedTimeOfDay);

    // Java SimpleDateFormat is not thread-safe, so must be instantiated on each call
    DateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
    // Both bounds use month/day/year with a 12-hour clock and AM/PM marker, formatted with the US
    // locale so the marker text does not vary with the device language.
    params.put("date-min", dateFormat.format(startDate));
    params.put("date-max", dateFormat.format(endDate));

    // The ordinal of the SearchType enum value is sent as the tee time type
    params.put("teeTimeType", searchCriteria.getSearchType().ordinal());

    // A really big number to request all results
    params.put("take", 999999);    
    
    // Optional params
    if(searchCriteria.getPlayers() > 0) {
      // Zero or negative values mean "no filter", so the parameter is left out rather than sent as
      // 0; the same rule applies to both price bounds.
      params.put("players", searchCriteria.getPlayers());
    }    
    if(searchCriteria.getMinimumPrice() > 0) {
      params.put("price-min", searchCriteria.getMinimumPrice());
    }    
    if(searchCriteria.getMaximumPrice() > 0) {
      params.put("price-max", searchCriteria.getMaximumPrice());
    }
    
    String sortByValue;
    // Any sort order not listed here, including a date order, falls back to sorting by Date.
    switch (searchCriteria.getSortOrder()) {
      case COURSE:
        sortByValue = "Facilities.Name";
        break;
      case PRICE:
        sortByValue = "GreensFees";       
        break;
      case DISTANCE:
        sortByValue = "Facilities.Distance";
        break;
      case RATING:
        sortByValue = "Facilities.Rating";
        break;
      default:
        sortByValue = "Date";
        break;
    }
    params.put("sort-by", sortByValue);
    
    Collection<String> facilityTags = configuration.getFacilityTags();
    if(null != facilityTags && facilityTags.size() > 0) {
      // Tags are pipe-joined and then URL-encoded by paramsToQueryString, so tags a and b are sent
      // as facilitytags=a%7Cb.
      String delimitedFacilityTags = TextUtils.join("|", facilityTags);
      params.put("facilitytags", delimitedFacilityTags);
    }
    
    // The fixed q and expand parameters come first, so the trailing & joins them to the generated
    // parameters, whose order follows HashMap iteration and is unspecified.
    String uri = getChannelRelativeUri() + "/facilities/tee-times?q=geo-location&expand=Facilities&" +
        paramsToQueryString(params);
    return get(uri, null, createResponseHandler(new TeeTimesParser()));
  }
  
  @Override
  public Invoice getInvoiceForSelectedTeeTime(SelectedTeeTime selectedTeeTime, int playerCount) {
    TeeTime teeTime = selectedTeeTime.getTeeTime();
    TeeTimeRate selectedRate = selectedTeeTime.getSelectedRate();
    Map<String, Object> params = Collections.singletonMap("player-count", playerCount);
    // The path uses the facility id and the selected rate's id, not an id of the tee time itself.
    String uri = getChannelRelativeUri() +
        String.format("/facilities/%d/tee-times/%d/invoice?", 
            teeTime.getFacility().getId(), selectedRate.getId()) +
        paramsToQueryString(params);
    return get(uri, null, createResponseHandler(new InvoiceParser()));
  }
  
  @Override
  public Invoice getInvoiceForCustomer(Customer customer, SelectedTeeTime selectedTeeTime,
      int playerCount) {
    
    // Checked before any field access, so a null customer or a missing token fails with
    // CUSTOMER_AUTH_INVALID instead of a NullPointerException.
    validateCustomerAuth(customer);
    
    TeeTime teeTime = selectedTeeTime.getTeeTime();
    TeeTimeRate selectedRate = selectedTeeTime.getSelectedRate();

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("customeremail", customer.getEmail());
    params.put("player-count", playerCount);
    
    String uri = getChannelRelativeUri() + 
        String.format("/facilities/%d/tee-times/%d/invoice/customer-invoice?", 
            teeTime.getFacility().getId(), selectedRate.getId()) +
        paramsToQueryString(params);
    
    // The customer's token is sent as the CustomerToken header, so the server can price the
    // invoice for that customer.
    return get(uri, customer.getAuthToken(), createResponseHandler(new InvoiceParser()));
  }
  
  @Override
  public PromoRate getPromoRate(HeldTeeTime heldTeeTime, Customer customer, String promoCode) {

    validateCustomerAuth(customer);

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("customeremail", customer.getEmail());
    // The player count comes from the held invoice, so the promo rate is quoted for the same party
    // size that was held.
    params.put("player-count", heldTeeTime.getInvoice().getPlayerCount());
    // A null promo code is sent as "promo-code=" with no value, because paramsToQueryString skips
    // only the value of a null entry.
    params.put("promo-code", promoCode);

    String uri = getChannelRelativeUri() +
        String.format("/facilities/%d/tee-times/%d/promo-rate?",
            heldTeeTime.getTeeTime().getFacility().getId(), heldTeeTime.getSelectedRate().getId()) +
        paramsToQueryString(params);

    return get(uri, customer.getAuthToken(), createResponseHandler(new PromoRateParser()));
  }

  @Override
  public BookedTeeTime bookTeeTime(final HeldTeeTime heldTeeTime, Customer customer, 
      CreditCard creditCard, String promoCode) {
    
    validateCustomerAuth(customer);

    // The amount charged is the held invoice's DueOnline, sent both in the Invoice pricing and as
    // the payment amount.
    Invoice invoice = heldTeeTime.getInvoice();
    
    JSONObject paramsJson = new JSONObject();
    
    // Final so the anonymous interceptor below can capture the type name chosen in the branch.
    final String paymentTypeName;
    try {
      // This body is posted to a customer path, so the channel id travels inside the JSON rather
      // than in the URI.
      paramsJson.put("InventoryChannelID", configuration.getChannelId());
      paramsJson.put("TeeTimeRateID", heldTeeTime.getSelectedRate().getId());
      // Only with an applied promo code; the held invoice is then the discounted one.
      if (null != promoCode) {
        paramsJson.put("PromoCode", promoCode);
      }

      // Nested "Invoice" object
      JSONObject invoiceParamsJson = new JSONObject();
      invoiceParamsJson.put("PlayerCount", invoice.getPlayerCount());
      // Nests as {"DueOnline":{"Value":"<amount>"}} through the two helpers.
      invoiceParamsJson.put("Pricing",
          singletonJsonObject("DueOnline", doubleToJsonMoney(invoice.getDueOnline())));
      paramsJson.put("Invoice", invoiceParamsJson);

      // Nested "PaymentInformation" object (*** uses vendor specific ***)
      JSONObject paymentParamsJson = new JSONObject();
      // Pay using saved CC (requires Customer auth token)
      if (null == creditCard) {      
        // Amount is a plain string here, not a money object
        paymentParamsJson.put("Amount", doubleToString(invoice.getDueOnline()));
        // A saved card is identified by the customer token sent with the request, so no card
        // fields are included.
        paymentTypeName = "SavedCreditCardPayment:#DalreDex.API.Contracts.DataContracts";
      }
      // Pay using new CC
      else {     
        // For a new card, Amount is a money object {"Value":"..."}, unlike the plain string used
        // for a saved card.
        paymentParamsJson.put("Amount", doubleToJsonMoney(invoice.getDueOnline()));

        // Credit card fields
        paymentParamsJson.put("CreditCardNumber", creditCard.getCardNumber());
        paymentParamsJson.put("ExpirationMonth", creditCard.getExpirationMonth());
        paymentParamsJson.put("ExpirationYear", creditCard.getExpirationYear());

        // Credit card holder fields
        paymentParamsJson.put("BillingName", creditCard.getBillingName());
        paymentParamsJson.put("BillingPhoneNumber", creditCard.getBillingPhone());
        // Sent as the string "true" or "false", not as a JSON boolean.
        paymentParamsJson.put("SaveCreditCard", Boolean.toString(creditCard.isSavedInAccount()));

        // Nested "BillingAddress" object for credit card holder
        JSONObject billingAddressJson = new JSONObject();
        billingAddressJson.put("Line1", creditCard.getBillingAddress());
        billingAddressJson.put("PostalCode", creditCard.getBillingPostalCode());
        billingAddressJson.put("Country", creditCard.getBillingCountryCode());
        paymentParamsJson.put("BillingAddress", billingAddressJson);
        
        // NOTE: The "__type" field will be added later, after JSONObject.toString()
        //       creates standard JSON, in order to add a vendor-specific DalreDex
        //       flavor of JSON for this array item
        paymentTypeName = "CreditCardPayment:#DalreDex.API.Contracts.DataContracts";
      }

      JSONArray paymentInfoJsonArray = new JSONArray();
      // The interceptor inserts the type only after the first marker match, so a second payment
      // item would get no type field.
      paymentInfoJsonArray.put(paymentParamsJson); // Only 1 payment item supported
      paramsJson.put("PaymentInformation", paymentInfoJsonArray);

    } catch (JSONException e) {
      // JSONException is wrapped as an internal error because it points to a bad value such as a
      // non-finite number, not to a network or server problem.
      throw logAndCreateInternalException("Failed to prepare JSON objects", e);
    }
    
    // HACK: insert "__type" field into array object that begins "PaymentInformation":[{
    // right after its opening brace - making the PaymentInformation array look like:
    //   "PaymentInformation":[{"__type":"CreditCardPayment:#DalreDex.API.Contracts.DataContracts",...
    JsonStringInterceptor jsonInterceptor = new JsonStringInterceptor() {
      // Runs on the final JSON text in post. The inserted text ends with a comma, which relies on
      // the payment object always holding at least one field; Amount is set in both branches.
      public String process(String json) {
        // The marker matches only org.json's compact output with no spaces, which is what
        // JSONObject.toString produces.
        int paymentFieldIndex = json.indexOf(JSON_PAYMENT_FIELD_MARKER);
        if (paymentFieldIndex >= 0) {
          String insertTypeStr = "\"__type\":\"" + paymentTypeName + "\",";
          StringBuilder jsonBuilder = new StringBuilder(json);
          // Inserts right after the opening brace: "PaymentInformation":[{"Amount":... becomes
          // "PaymentInformation":[{"__type":"<paymentTypeName>","Amount":...
          jsonBuilder.insert(paymentFieldIndex + JSON_PAYMENT_FIELD_MARKER.length(), insertTypeStr);
          return jsonBuilder.toString();
        }
        // With no marker the body is sent unchanged and without the type field.
        return json;
      }      
    };
    
    // Customer paths are not prefixed with the channel, unlike the facility paths.
    String uri = "/customers/" + customer.getEmail() + "/reservations";
    ResponseHandler<BookedTeeTime> responseHandler =
        createResponseHandler(new BookedTeeTimeParser(heldTeeTime));
    return post(uri, paramsJson, customer.getAuthToken(), responseHandler, jsonInterceptor);
  }
  
  @Override
  public List<HistoricalReservation> listReservationHistory(Customer customer) {   
    
    validateCustomerAuth(customer);
    
    // A really big number to request all results
    String uri = "/customers/" + customer.getEmail() + "/reservations" +
        "?take=999999&skip=0&expand=Facilities";
    // take=999999 with skip=0 asks for the whole history in one page.
    return get(uri, customer.getAuthToken(),  createResponseHandler(new ReservationHistoryParser()));
  }

  @Override
  public void createCustomer(Customer customer) {
        
    // org.json drops a key whose value is null, so absent optional fields such as a second address
    // line are left out of the body.
    JSONObject paramsJson = new JSONObject();
    try {
      paramsJson.put("EMailAddress", customer.getEmail());
      paramsJson.put("Password", customer.getPassword());
        
      paramsJson.put("FirstName", customer.getFirstName());
      paramsJson.put("LastName", customer.getLastName());        
      paramsJson.put("PhoneNumber", customer.getPhone());
              
      JSONObject addressParamsJson = new JSONObject();
      addressParamsJson.put("Line1", customer.getAddress1());
      addressParamsJson.put("Line2", customer.getAddress2());
      addressParamsJson.put("City", customer.getCity());
      addressParamsJson.put("StateProvinceCode", customer.getState());
      addressParamsJson.put("PostalCode", customer.getPostalCode());
      addressParamsJson.put("Country", customer.getCountryCode());
      paramsJson.put("Address", addressParamsJson);
      
      Customer.Gender gender = customer.getGender();
      if(gender != null) {
        // FEMALE is sent as 1 and any other gender as 0; a null gender omits the field.
        paramsJson.put("Gender", (gender == Customer.Gender.FEMALE ? 1 : 0));
      }    

      Date dob = customer.getBirthDate();        
      if(dob != null) {
        // Uses the default locale and time zone with no zone suffix, so the date is sent as local
        // wall-clock time.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        paramsJson.put("DateOfBirth", dateFormat.format(dob));
      }

    } catch (JSONException e) {
      throw logAndCreateInternalException("Failed to prepare JSON objects", e);
    }
    
    // Account creation uses PUT to the customer collection, with the channel passed as a query
    // parameter.
    String uri = "/customers" + "?channelid=" + configuration.getChannelId();     
    // The parsed response is discarded; failures surface only as exceptions from the handler.
    put(uri, paramsJson, null, createResponseHandler(new DefaultResponseParser()));
  }

  @Override
  public Customer findCustomerByEmail(String email, String authToken) {
    // authToken may be null, in which case sendRequest sends no CustomerToken header.
    String uri = "/customers/" + email; 
    return get(uri, authToken, createResponseHandler(new CustomerParser()));
  }

  @Override
  public String authenticateCustomer(String email, String password) {
    
    JSONObject paramsJson = new JSONObject();
    try {
      paramsJson.put("EMail", email);
      paramsJson.put("Password", password);
    }
    catch (JSONException e) {
      throw logAndCreateInternalException("Failed to prepare JSON objects", e);
    }
    
    String uri = "/customers/" + email + "/authentication-token"; 
    // The body holds the credentials, and StringParser turns the response into the token string
    // that later calls pass as authToken.
    return post(uri, paramsJson, null, createResponseHandler(new StringParser()));
  }

  @Override
  public void forgotPassword(String email) {
    String uri = "/customers/" + email + "/forgot-password-emails"; 
    // Posts with no body and no token; sendRequest still sets the JSON Content-Type header.
    post(uri, null, null, createResponseHandler(new DefaultResponseParser()));
  }
  

  /**
   * Indicates whether the Cypress service test server is being used.
   * @return _true_ if using the test server; _false_ if using the production server
   */
  public static boolean isInTestServerMode() {
    // Static state shared by every instance and read per request.
    return inTestServerMode;
  }
  
  /**
   * Sets the server mode.
   * @param inTestServerMode pass _true_ to use the test server; pass _false_ to use the production
   * server
   */
  public static void setInTestServerMode(boolean inTestServerMode) {
    // Takes effect from the next request; the current session id is kept.
    CypressGolfServiceClient.inTestServerMode = inTestServerMode;
  }

  private void validateCustomerAuth(Customer customer) {
    // A null customer and a missing token give different messages but the same error code.
    String validationError = customer == null ? "Customer object is required" :
        customer.getAuthToken() == null ? "Customer auth token is required" : null;
    if(validationError != null) {
      throw new GolfServiceException(
          GolfServiceException.ErrorCode.CUSTOMER_AUTH_INVALID, validationError);
    }
  }
  /*
   * Calculates the correct start date/time based on the requested day and time of day
   */ 
  private Date buildStartDate(Date requestedDate, SearchCriteria.TimeOfDay timeOfDay) {
    // The check happens before any time is applied, so a past day is rejected whichever time of
    // day was chosen.
    boolean requestedDateInPast = DateUtil.isBeforeDay(requestedDate, new Date());
    if (requestedDateInPast)
      throw new GolfDataException("Please select a search date on or after today");
    
    // PM starts at noon; AM and any other value start at midnight.
    int hour = timeOfDay == SearchCriteria.TimeOfDay.PM ? 12 : 0;
    Calendar calendar = DateUtil.getCalendar(requestedDate);
    DateUtil.applyTime(calendar, hour, 0, 0, 0);
    return calendar.getTime();
  }
  
  /*
   * Calculates the correct end date/time based on the requested day and time of day
   */
  private Date buildEndDate(Date requestedDate, SearchCriteria.TimeOfDay timeOfDay) {  
    // Only AM ends before noon; PM and any other value end at the last millisecond of the day.
    int hour = timeOfDay == SearchCriteria.TimeOfDay.AM ? 11 : 23;
    Calendar calendar = DateUtil.getCalendar(requestedDate);
    DateUtil.applyTime(calendar, hour, 59, 59, 999);
    return calendar.getTime();
  }
  
  /**
   * The base URI is chosen at call time, so it follows the server mode current at that moment.
   */
  private <T> T get(String relativeUri, String authToken, ResponseHandler<T> responseHandler) {
    HttpGet request = new HttpGet(getBaseUri() + relativeUri);
    return sendRequest(request, authToken, responseHandler);
  }
  
  private <T> T post(String relativeUri, JSONObject paramsJson, String authToken, 
      ResponseHandler<T> responseHandler) {    
    return post(relativeUri, paramsJson, authToken, responseHandler, null);
  }
  
  /**
   * A null body sends no entity. Otherwise the interceptor, when present, rewrites the already
   * serialized text before it is wrapped as UTF-8.
   */
  private <T> T post(String relativeUri, JSONObject paramsJson, String authToken, 
      ResponseHandler<T> responseHandler, JsonStringInterceptor jsonStringInterceptor) {    
    
    try {
      HttpPost request = new HttpPost(getBaseUri() + relativeUri);   
      if(null != paramsJson) {
        String paramsJsonStr = paramsJson.toString();
        // This allows for custom processing of final JSON text in vendor-specific JSON use cases 
        if(null != jsonStringInterceptor) {
          paramsJsonStr = jsonStringInterceptor.process(paramsJsonStr);
        }
        request.setEntity(new StringEntity(paramsJsonStr, "UTF-8"));
      }
      return sendRequest(request, authToken, responseHandler);
    } 
    catch (UnsupportedCharsetException e) {
      throw logAndCreateInternalException("HTTP POST parameter encoding failed", e);
    }
  }
  
  /**
   * Same as post but without an interceptor, used for account creation.
   */
  private <T> T put(String relativeUri, JSONObject paramsJson, String authToken, 
      ResponseHandler<T> responseHandler) {    
    
    try {
      HttpPut request = new HttpPut(getBaseUri() + relativeUri);
      if(null != paramsJson) {
        request.setEntity(new StringEntity(paramsJson.toString(), "UTF-8"));
      }
      return sendRequest(request, authToken, responseHandler);
    } 
    catch (UnsupportedCharsetException e) {
      throw logAndCreateInternalException("HTTP PUT parameter encoding failed", e);
    }    
  }
  
  /**
   * Every request goes through here, so headers, credentials and session handling are set in one
   * place for GET, POST and PUT.
   */
  private <T> T sendRequest(HttpUriRequest request, String authToken, 
      ResponseHandler<T> responseHandler)  {
 
    // Required headers
    request.setHeader("Content-Type", "application/json; charset=UTF-8");
    request.setHeader("AdvancedErrorCodes", "True");
    
    // Optional customer auth token for most calls, required for some calls
    if(null != authToken) {
      request.setHeader("CustomerToken", authToken); 
    }
    
    // Headers used for auth
    String username, password;
    // Credentials follow the same static flag as getBaseUri, so each request pairs the test URI
    // with dev credentials and the production URI with prod credentials.
    if(inTestServerMode) {
      username = configuration.getDevUsername();
      password = configuration.getDevPassword();      
    }
    else {
      username = configuration.getProdUsername();   
      password = configuration.getProdPassword();
    }

    request.setHeader("UserName", username);
    request.setHeader("Password", password);
    // Calling getSessionId here also refreshes the session's idle timer on every request.
    request.setHeader("SessionId", getSessionId());
    request.setHeader("ApplicationName", configuration.getAppName());
    request.setHeader("UserAgent", userAgent);

    try {
      // The response handler parses and releases the body inside execute, so the caller gets
      // either a parsed result or an exception.
      return httpClient.execute(request, responseHandler);
    }
    catch (ClientProtocolException e) {
      throw logAndCreateNetworkException("HTTP request failed", e);
    }
    catch (IOException e) {
      throw logAndCreateNetworkException("HTTP connection failed", e);
    }
  }
  
  private String getSessionId() {

    // A new session id is generated after an hour without requests
    long now = System.currentTimeMillis();
    // A sliding window: requests at 0, 50 and 100 minutes keep one id, while a gap longer than 60
    // minutes yields a new random UUID.
    if(null == sessionId || now - sessionTimestamp > SESSION_TIMEOUT_MS) {
      sessionId = UUID.randomUUID().toString();
    }
    sessionTimestamp = now;
    return sessionId;
  }

  private String getChannelRelativeUri() {
    return "/channel/" + configuration.getChannelId();
  }
  
  private String getBaseUri() {
    return isInTestServerMode() ? BASE_URI_TEST : BASE_URI_PROD;
  }
  
  /**
   * Keys are appended as given and only values are URL-encoded in UTF-8, so {players=4,
   * sort-by=Date} gives "players=4&sort-by=Date" in map order; a null value gives "key=".
   */
  private String paramsToQueryString(Map<String, ?> params) {
    if(null == params) {
      return null;
    }
    StringBuilder paramsQueryBuilder = new StringBuilder();
    try {
      for (Map.Entry<String, ?> param : params.entrySet()) {
        // The separator goes before every entry except the first, so the result has no leading or
        // trailing &.
        if (paramsQueryBuilder.length() > 0) {
          paramsQueryBuilder.append('&');
        }
        paramsQueryBuilder.append(param.getKey());
        paramsQueryBuilder.append('=');
        Object paramValueObj = param.getValue();
        if (null != paramValueObj) {
          paramsQueryBuilder.append(URLEncoder.encode(paramValueObj.toString(), "UTF-8"));
        }
      }
    } catch (UnsupportedEncodingException e) {
      throw logAndCreateInternalException("HTTP query string encoding failed", e);
    }

    return paramsQueryBuilder.toString();
  }
  
  private JSONObject singletonJsonObject(String fieldName, JSONObject fieldObject)
      throws JSONException {
    JSONObject json = new JSONObject();
    json.put(fieldName, fieldObject);
    return json;
  }
  
  /**
   * Wraps an amount as {"Value":"<formatted>"}, the money shape used in booking bodies.
   */
  private JSONObject doubleToJsonMoney(double amount) throws JSONException {
    JSONObject moneyJson = new JSONObject();
    moneyJson.put("Value", doubleToString(amount));
    return moneyJson;
  }
  
  /**
   * US locale with grouping and at most two decimals: 1234.5 gives "1,234.5", 10.0 gives "10" and
   * 12.3456 gives "12.35".
   */
  private String doubleToString(double doubleValue) {
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    numberFormat.setMaximumFractionDigits(2);
    return numberFormat.format(doubleValue);
  }
  
  /**
   * The log* helpers return the exception rather than throw it, so callers write throw
   * logAndCreate...(...) and the compiler sees that the branch ends.
   */
  private GolfDataException logAndCreateDataException(String message, Throwable throwable) {
    logError(message, throwable);
    return new GolfDataException(message, throwable);
  }
  
  private GolfInternalException logAndCreateInternalException(String message, Throwable throwable) {
    logError(message, throwable);
    return new GolfInternalException(message, throwable);
  }

  private GolfNetworkException logAndCreateNetworkException(String message, Throwable throwable) {
    logError(message, throwable);
    return new GolfNetworkException(message, throwable);
  }

  /**
   * Android's Log.e has separate overloads with and without a throwable, so null is routed to the
   * message-only form.
   */
  private void logError(String message, Throwable throwable) {
    if(throwable == null) {
      Log.e(TAG, message);        
    }
    else {
      Log.e(TAG, message, throwable);
    }    
  }

  /**
   * Wraps a parser so that every request shares the same status handling and the same release of
   * the entity.
   */
  private <T> ResponseHandler<T> createResponseHandler(final ResponseParser<T> parser) {    
    return new ResponseHandler<T>() {

      /**
       * @see org.apache.http.client.ResponseHandler#handleResponse(org.apache.http.HttpResponse)
       */
     @Override
      public T handleResponse(HttpResponse response) {
        
        // A missing entity is treated as a network failure before any parsing is tried.
        HttpEntity entity = response.getEntity();
        if(null == entity) {
          // A null throwable is fine here, because logError handles it.
          throw logAndCreateNetworkException("Missing HTTP response entity", null);
        }
        
        T result;
        try {
          result = processResponse(response, entity, parser);
        }
        finally {
          // Runs even when parsing throws, so the remaining content is consumed and the connection
          // can be reused by the client.
          releaseEntity(entity);
        }
        return result;
      }
    };
  }

  /**
   * The content stream is opened before the status is checked, so error bodies can be parsed as
   * well.
   */
  private <T> T processResponse(HttpResponse response, HttpEntity entity, ResponseParser<T> parser) {
    InputStream contentStream;
    try {
      contentStream = entity.getContent();
    } catch (Exception e) {
      throw logAndCreateNetworkException("Failed to get HTTP response", e);
    }

    int responseStatusCode = response.getStatusLine().getStatusCode();

    // 403 is reported as a login problem without reading the body.
    if (403 == responseStatusCode) {
      throw new GolfServiceException(GolfServiceException.ErrorCode.CUSTOMER_AUTH_INVALID,
          "Customer login required");  
    }
    
    try {
      // Non-2xx responses are parsed into an exception and thrown
      if (responseStatusCode / 100 != 2) {
        // Any other status outside 200–299, for example 404 (404 / 100 = 4), is parsed by
        // ErrorParser into an exception and thrown; 204 (204 / 100 = 2) goes to the normal parser.
        throw new ErrorParser().parse(contentStream);
      }
      return parser.parse(contentStream);
    }
    catch (JSONException e) {
      // Malformed JSON in either the error or the success body becomes a data exception.
      throw logAndCreateDataException("Failed to parse response as JSON", e);
    }
  }
  
  private void releaseEntity(HttpEntity entity) {
    try {
      entity.consumeContent();
    } catch (Exception e) {
      // Only logged as a warning, so a release failure does not hide the parsed result or an
      // exception already in flight.
      Log.w(TAG, "Failed to release HttpEntity content", e);
    }
  }

  /**
   * Must match the serialized key and array opening exactly as org.json emits them; any change in
   * spacing stops the booking type field from being inserted.
   */
  public static final String JSON_PAYMENT_FIELD_MARKER = "\"PaymentInformation\":[{"; 

  /**
   * Hook that post applies to serialized JSON just before it becomes the request entity.
   */
  interface JsonStringInterceptor {
    String process(String json);
  }
}
