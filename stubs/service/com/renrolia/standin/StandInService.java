package com.renrolia.standin;

import com.dalredex.lib.model.CreditCard;
import com.dalredex.lib.util.StreamUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the golf reservation web service and the places web service, for tests and local
 * runs: an in-process HTTP server on 127.0.0.1 that answers every call CypressGolfServiceClient and
 * PlacesManager make, worked out from its own data file (data.json next to this class): courses,
 * rates, tee-time templates (made into tee times for the whole of today and tomorrow by the
 * server's clock, so that a search finds some at any hour), promo codes, one known customer (with
 * past reservations, player count 0 for a cancelled one) and some places. Customers, tokens and
 * reservations created while it runs are kept in memory.
 * <p>
 * The reservation service is served under two prefixes, "/prod/rest" and "/test/rest" (see
 * {@link #baseUri(boolean)}), the places service under "/places", course images under "/images".
 * Response formats are those of com.dalredex.lib.engine.ResponseParser and
 * com.dalredex.lib.places.PlacesManager; reservation errors are
 * {"ErrorCode", "Message"} with a non-2xx status, 403 for a missing or unknown CustomerToken.
 * Tee-time rate ids encode day, course, slot and rate: yyyyMMdd * 10^6 + course * 1000 + slot * 10 + rate.
 * The promo-rate lookup is GET .../facilities/{id}/tee-times/{rateId}/promo-rate
 * ?customeremail=&player-count=&promo-code= (CustomerToken needed); a booking body may carry
 * "PromoCode" to book at that price.
 */
public class StandInService implements HttpHandler {

    private static final String TEST_PREFIX = "/test/rest";
    private static final String PROD_PREFIX = "/prod/rest";
    private static final String PLACES_PREFIX = "/places";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String QUERY_DATE_FORMAT = "M/d/yyyy h:mm:ss a";
    private static final String SAVED_CARD_PAYMENT = "SavedCreditCardPayment:#DalreDex.API.Contracts.DataContracts";
    private static final String NEW_CARD_PAYMENT = "CreditCardPayment:#DalreDex.API.Contracts.DataContracts";
    private static final byte[] COURSE_IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mPQ6w6HIwbiOAC3sxEBVcfpVAAAAABJRU5ErkJggg==");
    private static StandInService shared;

    private final HttpServer server;
    private final String userName;
    private final String password;
    private JSONObject data;
    /** Lower-case email -> customer in the data-file shape (the create-customer body plus "SavedCreditCard"). */
    private final Map<String, JSONObject> customers = new HashMap<String, JSONObject>();
    /** Token -> lower-case email. */
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, List<JSONObject>> reservations = new HashMap<String, List<JSONObject>>();
    private final List<String> requestPaths = new ArrayList<String>();
    private long nextReservationId = 70001;

    private StandInService(String userName, String password) throws IOException, JSONException {
        this.userName = userName;
        this.password = password;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-service");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Goes back to the data file: customers and reservations as it gives them, no tokens and no
     * recorded requests.
     */
    public synchronized void reset() throws IOException, JSONException {
        try (InputStream in = StandInService.class.getResourceAsStream("data.json")) {
            if (in == null) {
                throw new IOException("data.json is not on the class path");
            }
            data = new JSONObject(new String(StreamUtil.toByteArray(in), StandardCharsets.UTF_8));
        }
        customers.clear();
        tokens.clear();
        reservations.clear();
        requestPaths.clear();
        JSONArray known = data.getJSONArray("Customers");
        for (int i = 0; i < known.length(); i++) {
            JSONObject customer = known.getJSONObject(i);
            String email = customer.getString("EMailAddress").toLowerCase(Locale.US);
            customers.put(email, customer);
            JSONArray booked = (JSONArray) customer.remove("Reservations");
            for (int j = 0; booked != null && j < booked.length(); j++) {
                reservations.computeIfAbsent(email, key -> new ArrayList<JSONObject>()).add(booked.getJSONObject(j));
            }
        }
    }

    /**
     * The instance the app is pointed at, started on first use (once per class loader). Sets the
     * system properties golf.baseUriTest, golf.baseUriProd, places.baseUri, golf.channelId,
     * golf.appName and golf.dev/prodUsername/Password (the credentials this instance checks).
     * CypressGolfServiceClient reads its base URIs once, so call this before it is loaded.
     */
    public static synchronized StandInService shared() throws IOException, JSONException {
        if (shared == null) {
            shared = new StandInService("standin", "standin-secret");
            System.setProperty("golf.baseUriTest", shared.baseUri(true));
            System.setProperty("golf.baseUriProd", shared.baseUri(false));
            System.setProperty("places.baseUri", shared.placesUri());
            System.setProperty("golf.channelId", "9001");
            System.setProperty("golf.appName", "RenroLia");
            System.setProperty("golf.devUsername", shared.userName);
            System.setProperty("golf.devPassword", shared.password);
            System.setProperty("golf.prodUsername", shared.userName);
            System.setProperty("golf.prodPassword", shared.password);
        }
        return shared;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @param test true for the test server's base, false for production's */
    public String baseUri(boolean test) {
        return "http://127.0.0.1:" + getPort() + (test ? TEST_PREFIX : PROD_PREFIX);
    }

    public String placesUri() {
        return "http://127.0.0.1:" + getPort() + PLACES_PREFIX;
    }

    /** Path and query of every request so far, oldest first, e.g. "/test/rest/customers/a@b.c". */
    public synchronized List<String> requestPaths() {
        return new ArrayList<String>(requestPaths);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body;
        try {
            synchronized (this) {
                body = route(exchange);
            }
            if (exchange.getRequestURI().getPath().startsWith("/images/")) {
                contentType = "image/png";
            }
        } catch (Failure failure) {
            status = failure.status;
            body = error(failure.code, failure.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error("ServiceError", "Stand-in failure: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        requestPaths.add(exchange.getRequestURI().getRawPath() + (rawQuery != null ? "?" + rawQuery : ""));
        Map<String, String> query = parseQuery(rawQuery);
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            expectMethod(exchange, "GET");
            findCourse(path.substring("/images/".length(), path.length() - ".png".length()));
            return COURSE_IMAGE;
        }
        String result;
        if (path.startsWith(PLACES_PREFIX + "/")) {
            expectMethod(exchange, "GET");
            result = places(path.substring(PLACES_PREFIX.length()), query);
        } else if (path.startsWith(TEST_PREFIX + "/") || path.startsWith(PROD_PREFIX + "/")) {
            checkAppCredentials(exchange);
            result = golf(exchange, path.substring(TEST_PREFIX.length() + 1).split("/"), query);
        } else {
            throw notFound("No such resource: " + path);
        }
        return result.getBytes(StandardCharsets.UTF_8);
    }

    private String golf(HttpExchange exchange, String[] segments, Map<String, String> query)
            throws IOException, JSONException {
        if (segments.length >= 4 && segments[0].equals("channel") && segments[2].equals("facilities")) {
            if (segments.length == 4 && segments[3].equals("tee-times")) {
                expectMethod(exchange, "GET");
                return searchTeeTimes(query).toString();
            }
            if (segments.length == 4) {
                expectMethod(exchange, "GET");
                String expand = query.get("expand");
                return facility(findCourse(segments[3]), expand != null && expand.contains("CourseStatistics")).toString();
            }
            if (segments[4].equals("tee-times") && segments.length >= 7) {
                expectMethod(exchange, "GET");
                Offer offer = findOffer(segments[3], segments[5]);
                String call = String.join("/", Arrays.copyOfRange(segments, 6, segments.length));
                int players = intParam(query, "player-count");
                if (call.equals("invoice")) {
                    return invoice(offer, players, 0).toString();
                }
                if (call.equals("invoice/customer-invoice")) {
                    requireCustomer(exchange, query.get("customeremail"));
                    return invoice(offer, players, 0).toString();
                }
                if (call.equals("promo-rate")) {
                    requireCustomer(exchange, query.get("customeremail"));
                    return promoRate(offer, players, query.get("promo-code")).toString();
                }
            }
        } else if (segments[0].equals("customers")) {
            if (segments.length == 1) {
                expectMethod(exchange, "PUT");
                return createCustomer(readJson(exchange), query.get("channelid"));
            }
            String email = segments[1];
            if (segments.length == 2) {
                expectMethod(exchange, "GET");
                return customerJson(requireCustomer(exchange, email)).toString();
            }
            if (segments.length == 3 && segments[2].equals("authentication-token")) {
                expectMethod(exchange, "POST");
                return JSONObject.quote(authenticate(email, readJson(exchange)));
            }
            if (segments.length == 3 && segments[2].equals("forgot-password-emails")) {
                expectMethod(exchange, "POST");
                if (!customers.containsKey(email.toLowerCase(Locale.US))) {
                    throw notFound("No account was found for " + email + ".");
                }
                return "{}";
            }
            if (segments.length == 3 && segments[2].equals("reservations")) {
                JSONObject customer = requireCustomer(exchange, email);
                if (exchange.getRequestMethod().equals("POST")) {
                    return book(customer, readJson(exchange)).toString();
                }
                expectMethod(exchange, "GET");
                return history(customer, query).toString();
            }
        }
        throw notFound("No such resource: /" + String.join("/", segments));
    }

    /* ---------------- tee times ---------------- */

    /** A tee time rate on one day: course, tee-time slot and rate template. */
    private static final class Offer {
        final long id;
        final JSONObject course;
        final Date time;
        final JSONObject rate;

        Offer(long id, JSONObject course, Date time, JSONObject rate) {
            this.id = id;
            this.course = course;
            this.time = time;
            this.rate = rate;
        }
    }

    private JSONObject searchTeeTimes(Map<String, String> query) throws JSONException {
        double latitude = doubleParam(query, "latitude");
        double longitude = doubleParam(query, "longitude");
        double proximity = doubleParam(query, "proximity");
        Date min = queryDate(query, "date-min");
        Date max = queryDate(query, "date-max");
        int players = query.containsKey("players") ? intParam(query, "players") : 0;
        double priceMin = query.containsKey("price-min") ? doubleParam(query, "price-min") : 0;
        double priceMax = query.containsKey("price-max") ? doubleParam(query, "price-max") : Double.MAX_VALUE;
        int type = intParam(query, "teeTimeType");
        if (type != 0 && type != 1) {
            throw invalid("Unknown teeTimeType " + type);
        }
        // The service cuts a list at its own maximum, whatever the client asks to take.
        int take = Math.min(intParam(query, "take"), data.getInt("MaxResults"));
        String tags = query.get("facilitytags");
        Comparator<JSONObject> order = sortOrder(query.get("sort-by"));

        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray courses = data.getJSONArray("Courses");
        for (int c = 0; c < courses.length(); c++) {
            JSONObject course = courses.getJSONObject(c);
            double distance = miles(latitude, longitude, course.getDouble("Latitude"), course.getDouble("Longitude"));
            if (distance > proximity || (tags != null && !hasAnyTag(course, tags.split("\\|")))) {
                continue;
            }
            for (int day = 0; day < 2; day++) {
                JSONArray slots = course.getJSONArray("TeeTimes");
                for (int slot = 0; slot < slots.length(); slot++) {
                    // A tee time lists only rates that allow each of its player counts: rates of a
                    // slot with other counts are tee times of their own at the same time.
                    Map<String, JSONObject> byCounts = new HashMap<String, JSONObject>();
                    JSONArray keys = slots.getJSONObject(slot).getJSONArray("Rates");
                    for (int r = 0; r < keys.length(); r++) {
                        Offer offer = offer(course, day, slot, r);
                        double fee = offer.rate.getDouble("CourseFee");
                        if (offer.time.before(min) || offer.time.after(max)
                                || (players > 0 && !allows(offer.rate, players))
                                || fee < priceMin || fee > priceMax
                                || (type == 1 && !offer.rate.optBoolean("TradeTime"))) {
                            continue;
                        }
                        JSONArray counts = offer.rate.getJSONArray("Players");
                        JSONObject teeTime = byCounts.get(counts.toString());
                        if (teeTime == null) {
                            teeTime = new JSONObject();
                            teeTime.put("Time", format(offer.time));
                            teeTime.put("CurrencyCode", data.getString("CurrencyCode"));
                            teeTime.put("PlayersAllowed", counts);
                            teeTime.put("Facility", facility(course, false));
                            teeTime.put("Rates", new JSONArray());
                            // Sort keys only; they are removed before answering. A row shows its
                            // first rate's fee, so that is the price it is sorted by.
                            teeTime.put("_time", offer.time.getTime());
                            teeTime.put("_fee", fee);
                            teeTime.put("_distance", distance);
                            teeTime.put("_rating", course.getJSONObject("CourseStatistics").getDouble("Rating"));
                            byCounts.put(counts.toString(), teeTime);
                            found.add(teeTime);
                        }
                        teeTime.getJSONArray("Rates").put(rateJson(offer, fee));
                    }
                }
            }
        }
        found.sort(order);
        JSONArray teeTimes = new JSONArray();
        for (JSONObject teeTime : found.subList(0, Math.min(take, found.size()))) {
            for (String key : new String[] {"_time", "_fee", "_distance", "_rating"}) {
                teeTime.remove(key);
            }
            teeTimes.put(teeTime);
        }
        JSONObject result = new JSONObject();
        result.put("LimitReached", found.size() > take);
        result.put("TeeTimes", teeTimes);
        return result;
    }

    private static Comparator<JSONObject> sortOrder(String sortBy) {
        Comparator<JSONObject> byTime = Comparator.comparingLong(t -> t.optLong("_time"));
        Comparator<JSONObject> byName = Comparator.comparing(t -> t.optJSONObject("Facility").optString("Name"));
        if (sortBy == null || sortBy.equals("Date")) {
            return byTime.thenComparing(byName);
        } else if (sortBy.equals("Facilities.Name")) {
            return byName.thenComparing(byTime);
        } else if (sortBy.equals("GreensFees")) {
            return Comparator.<JSONObject>comparingDouble(t -> t.optDouble("_fee")).thenComparing(byTime);
        } else if (sortBy.equals("Facilities.Distance")) {
            return Comparator.<JSONObject>comparingDouble(t -> t.optDouble("_distance")).thenComparing(byTime);
        } else if (sortBy.equals("Facilities.Rating")) {
            return Comparator.<JSONObject>comparingDouble(t -> -t.optDouble("_rating")).thenComparing(byTime);
        }
        throw invalid("Unknown sort-by " + sortBy);
    }

    /** The offer of a course's slot and rate index, day 0 being today and 1 tomorrow. */
    private Offer offer(JSONObject course, int day, int slot, int rateIndex) throws JSONException {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, day);
        JSONObject template = course.getJSONArray("TeeTimes").getJSONObject(slot);
        String[] hourMinute = template.getString("Time").split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dayKey = Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime()));
        long id = dayKey * 1000000L + course.getLong("ID") * 1000 + slot * 10 + rateIndex;
        String rateKey = template.getJSONArray("Rates").getString(rateIndex);
        return new Offer(id, course, calendar.getTime(), data.getJSONObject("Rates").getJSONObject(rateKey));
    }

    /** The offer a rate id stands for; 404 when it is not (or no longer) bookable. */
    private Offer findOffer(String facilityId, String rateId) throws JSONException {
        JSONObject course = findCourse(facilityId);
        long id = parseLong(rateId);
        long rest = id % 1000000L;
        int slot = (int) (rest % 1000 / 10);
        int rateIndex = (int) (rest % 10);
        if (rest / 1000 == course.getLong("ID") && slot < course.getJSONArray("TeeTimes").length()
                && rateIndex < course.getJSONArray("TeeTimes").getJSONObject(slot).getJSONArray("Rates").length()) {
            for (int day = 0; day < 2; day++) {
                Offer offer = offer(course, day, slot, rateIndex);
                if (offer.id == id) {
                    return offer;
                }
            }
        }
        throw notFound("This tee time is no longer available.");
    }

    private JSONObject findCourse(String id) throws JSONException {
        JSONArray courses = data.getJSONArray("Courses");
        for (int i = 0; i < courses.length(); i++) {
            if (String.valueOf(courses.getJSONObject(i).getLong("ID")).equals(id)) {
                return courses.getJSONObject(i);
            }
        }
        throw notFound("No course with id " + id + ".");
    }

    private JSONObject facility(JSONObject course, boolean withStatistics) throws JSONException {
        JSONObject facility = new JSONObject();
        for (String key : new String[] {"ID", "Name", "Address", "PhoneNumber", "Latitude", "Longitude"}) {
            facility.put(key, course.get(key));
        }
        facility.put("ImageUrl", "127.0.0.1:" + getPort() + "/images/" + course.getLong("ID") + ".png");
        if (withStatistics) {
            facility.put("CourseStatistics", course.get("CourseStatistics"));
        }
        return facility;
    }

    private static JSONObject rateJson(Offer offer, double courseFee) throws JSONException {
        JSONObject rate = new JSONObject();
        rate.put("ID", offer.id);
        rate.put("Name", offer.rate.getString("Name"));
        rate.put("CourseFee", money(courseFee));
        rate.put("TaxesAndFees", money(offer.rate.getDouble("TaxesAndFees")));
        rate.put("HoleCount", offer.rate.getInt("HoleCount"));
        rate.put("Tags", offer.rate.getJSONArray("Tags"));
        rate.put("IsTradeTime", offer.rate.optBoolean("TradeTime"));
        return rate;
    }

    /* ---------------- prices ---------------- */

    /**
     * Per player course fee (less the percent off) and taxes/fees. Trade times are paid in full
     * online; otherwise taxes and fees are due online and the course fee at the course.
     */
    private JSONObject invoice(Offer offer, int players, double percentOff) throws JSONException {
        if (!allows(offer.rate, players)) {
            throw invalid("This rate can be booked for " + join(offer.rate.getJSONArray("Players")) + " players.");
        }
        double courseFee = round(discounted(offer.rate.getDouble("CourseFee"), percentOff) * players);
        double taxes = round(offer.rate.getDouble("TaxesAndFees") * players);
        double total = round(courseFee + taxes);
        boolean tradeTime = offer.rate.optBoolean("TradeTime");
        JSONObject pricing = new JSONObject();
        pricing.put("DueOnline", money(tradeTime ? total : taxes));
        pricing.put("DueAtCourse", money(tradeTime ? 0 : courseFee));
        pricing.put("TotalCourseFee", money(courseFee));
        pricing.put("TotalTaxesAndFees", money(taxes));
        pricing.put("TotalPrice", money(total));
        JSONObject invoice = new JSONObject();
        invoice.put("PlayerCount", players);
        invoice.put("Pricing", pricing);
        invoice.put("TeeTimeNotes", offer.course.getString("Notes"));
        invoice.put("TermsAndConditions", data.getString("TermsAndConditions"));
        return invoice;
    }

    private JSONObject promoRate(Offer offer, int players, String code) throws JSONException {
        JSONObject promo = findPromo(code);
        double percentOff = promo.getDouble("PercentOff");
        JSONObject result = new JSONObject();
        result.put("Rate", rateJson(offer, discounted(offer.rate.getDouble("CourseFee"), percentOff)));
        result.put("Invoice", invoice(offer, players, percentOff));
        return result;
    }

    private JSONObject findPromo(String code) throws JSONException {
        JSONArray promos = data.getJSONArray("PromoCodes");
        for (int i = 0; code != null && i < promos.length(); i++) {
            if (promos.getJSONObject(i).getString("Code").equalsIgnoreCase(code.trim())) {
                return promos.getJSONObject(i);
            }
        }
        throw new Failure(400, "PromoCodeInvalid", "The promo code \"" + code + "\" is not valid.");
    }

    private static double discounted(double fee, double percentOff) {
        return round(fee * (100 - percentOff) / 100);
    }

    private static boolean allows(JSONObject rate, int players) throws JSONException {
        JSONArray counts = rate.getJSONArray("Players");
        for (int i = 0; i < counts.length(); i++) {
            if (counts.getInt(i) == players) {
                return true;
            }
        }
        return false;
    }

    /* ---------------- customers ---------------- */

    private String createCustomer(JSONObject body, String channelId) throws JSONException {
        String email = body.optString("EMailAddress").trim();
        if (channelId == null || channelId.isEmpty()) {
            throw invalid("The channel id is required.");
        }
        if (!email.contains("@") || body.optString("Password").isEmpty()) {
            throw invalid("An email address and a password are required.");
        }
        if (customers.containsKey(email.toLowerCase(Locale.US))) {
            throw invalid("An account already exists for " + email + ".");
        }
        body.remove("SavedCreditCard");
        customers.put(email.toLowerCase(Locale.US), body);
        return "{}";
    }

    private String authenticate(String email, JSONObject body) {
        JSONObject customer = customers.get(email.toLowerCase(Locale.US));
        if (customer == null || !email.equalsIgnoreCase(body.optString("EMail"))
                || !customer.optString("Password").equals(body.optString("Password"))) {
            throw new Failure(403, "CustomerAuthInvalid", "The email address or password is wrong.");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, email.toLowerCase(Locale.US));
        return token;
    }

    /** The customer whose token came with the request; 403 unless it belongs to this email. */
    private JSONObject requireCustomer(HttpExchange exchange, String email) {
        String owner = tokens.get(exchange.getRequestHeaders().getFirst("CustomerToken"));
        if (owner == null || email == null || !owner.equals(email.toLowerCase(Locale.US))) {
            throw new Failure(403, "CustomerAuthInvalid", "Customer login required.");
        }
        return customers.get(owner);
    }

    private static JSONObject customerJson(JSONObject customer) throws JSONException {
        JSONObject json = new JSONObject(customer.toString());
        json.remove("Password");
        JSONObject card = json.optJSONObject("SavedCreditCard");
        if (card != null) {
            String number = card.getString("CreditCardNumber");
            card.put("CardType", CreditCard.autoDetectTypeOfCardNumber(number).name());
            card.put("CreditCardNumber", number.substring(0, number.length() - 4).replaceAll(".", "*")
                    + number.substring(number.length() - 4));
        }
        return json;
    }

    /* ---------------- reservations ---------------- */

    private JSONObject book(JSONObject customer, JSONObject body) throws JSONException {
        Offer offer = findOfferById(body.optLong("TeeTimeRateID"));
        JSONObject requested = body.getJSONObject("Invoice");
        double percentOff = body.has("PromoCode") ? findPromo(body.getString("PromoCode")).getDouble("PercentOff") : 0;
        JSONObject invoice = invoice(offer, requested.getInt("PlayerCount"), percentOff);
        double dueOnline = amount(invoice.getJSONObject("Pricing").getJSONObject("DueOnline").getString("Value"));
        if (!same(dueOnline, amount(requested.getJSONObject("Pricing").getJSONObject("DueOnline").getString("Value")))) {
            throw invalid("The price of this tee time has changed. Please check it again.");
        }
        JSONObject payment = body.getJSONArray("PaymentInformation").getJSONObject(0);
        String paymentType = payment.optString("__type");
        if (paymentType.equals(SAVED_CARD_PAYMENT)) {
            if (!customer.has("SavedCreditCard")) {
                throw invalid("There is no credit card on file.");
            }
            if (!same(dueOnline, amount(payment.getString("Amount")))) {
                throw invalid("The payment amount does not match the price.");
            }
        } else if (paymentType.equals(NEW_CARD_PAYMENT)) {
            if (!same(dueOnline, amount(payment.getJSONObject("Amount").getString("Value")))) {
                throw invalid("The payment amount does not match the price.");
            }
            JSONObject card = newCard(payment);
            if (payment.optString("SaveCreditCard").equals("true")) {
                customer.put("SavedCreditCard", card);
            }
        } else {
            throw invalid("Unknown payment type " + paymentType);
        }
        JSONObject reservation = new JSONObject();
        reservation.put("ID", nextReservationId++);
        reservation.put("Time", format(offer.time));
        reservation.put("Facility", facility(offer.course, false));
        reservation.put("Invoice", invoice);
        String email = customer.getString("EMailAddress").toLowerCase(Locale.US);
        reservations.computeIfAbsent(email, key -> new ArrayList<JSONObject>()).add(0, reservation);
        return new JSONObject().put("ReservationID", reservation.getLong("ID"));
    }

    private Offer findOfferById(long rateId) throws JSONException {
        return findOffer(String.valueOf(rateId % 1000000L / 1000), String.valueOf(rateId));
    }

    /** The card of a new-card payment, checked (number, type, expiry, name). */
    private static JSONObject newCard(JSONObject payment) throws JSONException {
        String number = payment.optString("CreditCardNumber").replaceAll("[ -]", "");
        if (!luhn(number) || CreditCard.autoDetectTypeOfCardNumber(number) == null) {
            throw invalid("The credit card number is not valid.");
        }
        Calendar now = Calendar.getInstance();
        int year = payment.optInt("ExpirationYear");
        int month = payment.optInt("ExpirationMonth");
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw invalid("The credit card has expired.");
        }
        if (payment.optString("BillingName").trim().isEmpty()) {
            throw invalid("The name on the card is required.");
        }
        JSONObject card = new JSONObject();
        card.put("CreditCardNumber", number);
        card.put("ExpirationMonth", month);
        card.put("ExpirationYear", year);
        card.put("BillingName", payment.getString("BillingName"));
        card.put("BillingPhoneNumber", payment.optString("BillingPhoneNumber"));
        card.put("BillingAddress", payment.optJSONObject("BillingAddress"));
        return card;
    }

    private JSONArray history(JSONObject customer, Map<String, String> query) {
        List<JSONObject> list = reservations.get(customer.optString("EMailAddress").toLowerCase(Locale.US));
        JSONArray result = new JSONArray();
        int skip = query.containsKey("skip") ? intParam(query, "skip") : 0;
        int take = query.containsKey("take") ? intParam(query, "take") : Integer.MAX_VALUE;
        for (int i = skip; list != null && i < list.size() && result.length() < take; i++) {
            result.put(list.get(i));
        }
        return result;
    }

    /* ---------------- places ---------------- */

    private String places(String call, Map<String, String> query) throws JSONException {
        JSONArray places = data.getJSONArray("Places");
        if (call.equals("/autocomplete")) {
            String input = query.containsKey("input") ? query.get("input").toLowerCase(Locale.US) : "";
            JSONArray predictions = new JSONArray();
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                if (place.getString("Name").toLowerCase(Locale.US).contains(input)) {
                    predictions.put(new JSONObject().put("Name", place.getString("Name"))
                            .put("Reference", place.getString("Reference")));
                }
            }
            return new JSONObject().put("Predictions", predictions).toString();
        }
        if (call.equals("/details")) {
            for (int i = 0; i < places.length(); i++) {
                if (places.getJSONObject(i).getString("Reference").equals(query.get("reference"))) {
                    return places.getJSONObject(i).toString();
                }
            }
            throw notFound("No place with reference " + query.get("reference") + ".");
        }
        throw notFound("No such resource: " + PLACES_PREFIX + call);
    }

    /* ---------------- helpers ---------------- */

    /** A request the stand-in refuses: status, error code and message of the error body. */
    private static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static Failure invalid(String message) {
        return new Failure(400, "InvalidRequest", message);
    }

    private static Failure notFound(String message) {
        return new Failure(404, "ResourceUnavailable", message);
    }

    private static byte[] error(String code, String message) {
        try {
            return new JSONObject().put("ErrorCode", code).put("Message", message).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkAppCredentials(HttpExchange exchange) {
        if (!(userName.equals(exchange.getRequestHeaders().getFirst("UserName"))
                && password.equals(exchange.getRequestHeaders().getFirst("Password")))) {
            throw new Failure(401, "ServiceError", "Unknown application credentials.");
        }
    }

    private static void expectMethod(HttpExchange exchange, String method) {
        if (!exchange.getRequestMethod().equals(method)) {
            throw new Failure(405, "InvalidRequest", "Use " + method + " here.");
        }
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        String text = new String(StreamUtil.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            throw invalid("The request body is not JSON: " + e.getMessage());
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static int intParam(Map<String, String> query, String name) {
        return (int) Math.min(Integer.MAX_VALUE, parseLong(required(query, name)));
    }

    private static double doubleParam(Map<String, String> query, String name) {
        try {
            return Double.parseDouble(required(query, name));
        } catch (NumberFormatException e) {
            throw invalid("Parameter " + name + " is not a number.");
        }
    }

    private static Date queryDate(Map<String, String> query, String name) {
        try {
            return new SimpleDateFormat(QUERY_DATE_FORMAT, Locale.US).parse(required(query, name));
        } catch (ParseException e) {
            throw invalid("Parameter " + name + " is not a date.");
        }
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw invalid("Parameter " + name + " is required.");
        }
        return value;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw invalid("Not a number: " + text);
        }
    }

    private static boolean hasAnyTag(JSONObject course, String[] tags) throws JSONException {
        JSONArray courseTags = course.getJSONArray("Tags");
        for (int i = 0; i < courseTags.length(); i++) {
            for (String tag : tags) {
                if (courseTags.getString(i).equalsIgnoreCase(tag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Great-circle distance in miles. */
    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static JSONObject money(double amount) throws JSONException {
        return new JSONObject().put("Value", String.format(Locale.US, "%.2f", amount));
    }

    /** An amount as the client sends it ("1,234.5"). */
    private static double amount(String text) {
        try {
            return Double.parseDouble(text.replace(",", ""));
        } catch (NumberFormatException e) {
            throw invalid("Not an amount: " + text);
        }
    }

    private static boolean same(double a, double b) {
        return Math.abs(a - b) < 0.005;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    private static String join(JSONArray counts) throws JSONException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < counts.length(); i++) {
            text.append(i == 0 ? "" : ", ").append(counts.getInt(i));
        }
        return text.toString();
    }
}
