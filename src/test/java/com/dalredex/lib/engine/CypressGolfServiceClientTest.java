package com.dalredex.lib.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalredex.lib.model.BookedTeeTime;
import com.dalredex.lib.model.Coordinates;
import com.dalredex.lib.model.CourseStatistics;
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
import com.renrolia.mobile.AppTestCase;
import com.renrolia.mobile.app.RenroLiaApp;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * CypressGolfServiceClient and its parsers against the stand-in service: every call, then the
 * errors the app branches on.
 */
public class CypressGolfServiceClientTest extends AppTestCase {
    private static final String PAT = "pat.tester@example.com";

    /** A client configured as RenroLiaApp configures its own, with these facility tags. */
    private static CypressGolfServiceClient client(String... facilityTags) {
        ServiceConfiguration configuration = new ServiceConfiguration();
        configuration.setChannelId(System.getProperty("golf.channelId"));
        configuration.setAppName(System.getProperty("golf.appName"));
        configuration.setProdUsername(System.getProperty("golf.prodUsername"));
        configuration.setProdPassword(System.getProperty("golf.prodPassword"));
        configuration.setFacilityTags(Arrays.asList(facilityTags));
        return new CypressGolfServiceClient(configuration);
    }

    private static SearchCriteria criteria(int dayOffset, int radius) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setCoordinates(new Coordinates(LATITUDE, LONGITUDE));
        criteria.setRadius(radius);
        criteria.setStartDate(DateUtil.dayFromDateWithOffsets(new Date(), 0, 0, dayOffset));
        return criteria;
    }

    /** Tomorrow's first tee time within 10 miles: 06:10 at Papago Wash Links, walking $48 + $3.95. */
    private static TeeTime firstTeeTimeTomorrow(CypressGolfServiceClient client) {
        return client.searchTeeTimes(criteria(1, 10)).get(0);
    }

    private static HeldTeeTime hold(TeeTime teeTime, TeeTimeRate rate, Invoice invoice) {
        HeldTeeTime held = new HeldTeeTime();
        held.setTeeTime(teeTime);
        held.setSelectedRate(rate);
        held.setInvoice(invoice);
        return held;
    }

    private static void assertFails(GolfServiceException.ErrorCode code, String message, Runnable call) {
        try {
            call.run();
            fail("No " + code);
        } catch (GolfServiceException e) {
            assertEquals(code, e.getErrorCode());
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }

    @Test
    public void searchesTeeTimesAndFindsTheirFacility() {
        CypressGolfServiceClient client = client();
        TeeTimeList teeTimes = client.searchTeeTimes(criteria(1, 10));
        assertFalse(teeTimes.isLimitReached());
        Date previous = null;
        for (TeeTime teeTime : teeTimes) {
            assertTrue(DateUtil.isSameDay(teeTime.getDateTime(), DateUtil.dayFromDateWithOffsets(new Date(), 0, 0, 1)));
            assertFalse(previous != null && teeTime.getDateTime().before(previous));
            assertTrue(teeTime.getFacility().getId() != 104); // 14 miles away
            previous = teeTime.getDateTime();
        }
        TeeTime first = teeTimes.get(0);
        assertEquals("06:10", new SimpleDateFormat("HH:mm").format(first.getDateTime()));
        assertEquals("USD", first.getCurrencyCode());
        assertEquals("1, 2, 3, 4", first.getPlayersAllowed().toString());
        TeeTimeRate rate = first.getAvailableRates().get(0);
        assertEquals("18 Holes Walking", rate.getName());
        assertEquals(48.0, rate.getCourseFee(), 0.001);
        assertEquals(3.95, rate.getTaxesAndFees(), 0.001);
        assertEquals(18, rate.getHoleCount());
        assertEquals(Arrays.asList("FW", "18"), rate.getRateTagCodes());
        assertFalse(rate.isTradeTime());

        Facility facility = client.findFacilityById(first.getFacility().getId());
        assertEquals("Papago Wash Links", facility.getName());
        assertEquals("5100 E Wash Road", facility.getAddress1());
        assertEquals("Building B", facility.getAddress2());
        assertEquals("Phoenix", facility.getCity());
        assertEquals("(602) 555-0177", facility.getPhone());
        assertEquals(33.4601, facility.getCoordinates().getLatitude(), 1e-6);
        assertTrue(facility.getImageUrl().endsWith("/images/102.png"));
        CourseStatistics statistics = facility.getCourseStatistics();
        assertEquals(Arrays.asList(71, 18, 6540, 124), Arrays.asList(statistics.getPar(),
                statistics.getHoles(), statistics.getYardage(), statistics.getSlope()));
        assertEquals(70.8, statistics.getRating(), 0.001);

        // Every criterion counts: tags, radius, afternoon, one player, $20-60, by price.
        SearchCriteria criteria = criteria(1, 25);
        criteria.setTimeOfDay(SearchCriteria.TimeOfDay.PM);
        criteria.setPlayers(1);
        criteria.setMinimumPrice(20);
        criteria.setMaximumPrice(60);
        criteria.setSortOrder(SearchCriteria.SortOrder.PRICE);
        List<String> found = new ArrayList<String>();
        for (TeeTime teeTime : client("resort", "executive").searchTeeTimes(criteria)) {
            found.add(teeTime.getFacility().getId() + " " + new SimpleDateFormat("HH:mm").format(teeTime.getDateTime()));
        }
        assertEquals(Arrays.asList("103 14:10", "104 16:00", "103 18:00", "103 12:00"), found);
    }

    @Test
    public void invoiceForARateAndPlayerCount() {
        CypressGolfServiceClient client = client();
        TeeTime teeTime = firstTeeTimeTomorrow(client);
        Invoice invoice = client.getInvoiceForSelectedTeeTime(hold(teeTime, teeTime.getAvailableRates().get(0), null), 3);
        assertEquals(3, invoice.getPlayerCount());
        assertEquals(144.0, invoice.getTotalCourseFee(), 0.001);
        assertEquals(11.85, invoice.getTotalTaxesAndFees(), 0.001);
        assertEquals(155.85, invoice.getTotalPrice(), 0.001);
        assertEquals(11.85, invoice.getDueOnline(), 0.001);
        assertEquals(144.0, invoice.getDueAtCourse(), 0.001);
        assertTrue(invoice.getTeeTimeNotes().contains("<b>Collared shirts required.</b>"));
        assertTrue(invoice.getTermsAndConditions().startsWith("Reservations can be cancelled"));
    }

    @Test
    public void newCustomerSignsUpBooksWithANewCardAndSeesHistory() throws Exception {
        CypressGolfServiceClient client = client();
        String email = "robin." + System.nanoTime() + "@example.com";
        Customer customer = new Customer();
        customer.setEmail(email);
        customer.setPassword("birdie22");
        customer.setFirstName("Robin");
        customer.setLastName("Green");
        customer.setPhone("6025550100");
        customer.setAddress1("1 Fairway Ln");
        customer.setCity("Tempe");
        customer.setState("AZ");
        customer.setPostalCode("85281");
        customer.setCountryCode("US");
        customer.setGender(Customer.Gender.FEMALE);
        Date birthDate = new SimpleDateFormat("yyyy-MM-dd").parse("1990-04-02");
        customer.setBirthDate(birthDate);
        client.createCustomer(customer);

        String token = client.authenticateCustomer(email, "birdie22");
        Customer found = client.findCustomerByEmail(email, token);
        assertEquals("Robin Green", found.getFullName());
        assertEquals("1 Fairway Ln, Tempe, AZ, 85281, US", found.getAddress1() + ", " + found.getCity() + ", "
                + found.getState() + ", " + found.getPostalCode() + ", " + found.getCountryCode());
        assertEquals(Customer.Gender.FEMALE, found.getGender());
        assertEquals(birthDate, found.getBirthDate());
        assertNull(found.getSavedCreditCard());
        found.setAuthToken(token);

        TeeTime teeTime = firstTeeTimeTomorrow(client);
        TeeTimeRate rate = teeTime.getAvailableRates().get(0);
        Invoice invoice = client.getInvoiceForCustomer(found, hold(teeTime, rate, null), 2);
        assertEquals(2, invoice.getPlayerCount());
        assertEquals(103.9, invoice.getTotalPrice(), 0.001);

        CreditCard card = new CreditCard();
        card.setCardNumber("5555555555554444");
        card.setExpirationMonth(12);
        card.setExpirationYear(Calendar.getInstance().get(Calendar.YEAR) + 2);
        card.setBillingName("Robin Green");
        card.setBillingAddress("1 Fairway Ln");
        card.setBillingPostalCode("85281");
        card.setBillingCountryCode("US");
        card.setSavedInAccount(true);
        BookedTeeTime booked = client.bookTeeTime(hold(teeTime, rate, invoice), found, card, null);
        assertTrue(booked.getReservationId() > 0);

        List<HistoricalReservation> history = client.listReservationHistory(found);
        assertEquals(1, history.size());
        HistoricalReservation reservation = history.get(0);
        assertEquals(booked.getReservationId(), reservation.getId());
        assertEquals(teeTime.getDateTime(), reservation.getDateTime());
        assertEquals("Papago Wash Links", reservation.getFacility().getName());
        assertEquals(103.9, reservation.getInvoice().getTotalPrice(), 0.001);

        CreditCard saved = client.findCustomerByEmail(email, token).getSavedCreditCard();
        assertEquals(CreditCard.CardType.MASTERCARD, saved.getCardType());
        assertEquals("4444", saved.last4Digits());
    }

    @Test
    public void knownCustomerBooksWithPromoCodeAndSavedCard() {
        CypressGolfServiceClient client = client();
        String token = client.authenticateCustomer(PAT, "fairway1");
        Customer pat = client.findCustomerByEmail(PAT, token);
        pat.setAuthToken(token);
        assertEquals(CreditCard.CardType.VISA, pat.getSavedCreditCard().getCardType());
        assertEquals("1111", pat.getSavedCreditCard().last4Digits());

        TeeTime teeTime = firstTeeTimeTomorrow(client);
        TeeTimeRate rate = teeTime.getAvailableRates().get(0);
        HeldTeeTime held = hold(teeTime, rate, client.getInvoiceForCustomer(pat, hold(teeTime, rate, null), 2));
        PromoRate promo = client.getPromoRate(held, pat, "SPRING10");
        assertEquals("SPRING10", promo.getPromoCode());
        assertEquals(rate.getId(), promo.getRate().getId());
        assertEquals(43.2, promo.getRate().getCourseFee(), 0.001);
        assertEquals(94.3, promo.getInvoice().getTotalPrice(), 0.001);

        // As checkout books it: the promo rate and invoice held, the card on file.
        BookedTeeTime booked = client.bookTeeTime(hold(teeTime, promo.getRate(), promo.getInvoice()), pat, null, "SPRING10");
        HistoricalReservation latest = client.listReservationHistory(pat).get(0);
        assertEquals(booked.getReservationId(), latest.getId());
        assertEquals(94.3, latest.getInvoice().getTotalPrice(), 0.001);

        try {
            client.getPromoRate(held, pat, "BOGEY5");
            fail();
        } catch (GolfPromoCodeException e) {
            assertEquals("The promo code \"BOGEY5\" is not valid.", e.getMessage());
        }
    }

    @Test
    public void errorsTheAppBranchesOn() throws Exception {
        final CypressGolfServiceClient client = client();
        final GolfServiceException.ErrorCode authInvalid = GolfServiceException.ErrorCode.CUSTOMER_AUTH_INVALID;
        assertFails(authInvalid, null, () -> client.authenticateCustomer(PAT, "wrong"));
        final TeeTime teeTime = firstTeeTimeTomorrow(client);
        final HeldTeeTime held = hold(teeTime, teeTime.getAvailableRates().get(0), null);
        final Customer stranger = new Customer();
        stranger.setEmail(PAT);
        stranger.setAuthToken("expired-token");
        assertFails(authInvalid, null, () -> client.getInvoiceForCustomer(stranger, held, 2));

        client.forgotPassword(PAT);
        assertFails(GolfServiceException.ErrorCode.RESOURCE_UNAVAILABLE, null,
                () -> client.forgotPassword("nobody@example.com"));

        assertFails(GolfServiceException.ErrorCode.INVALID_REQUEST, "This rate can be booked for 1, 2, 3, 4 players.",
                () -> client.getInvoiceForSelectedTeeTime(held, 6));

        // Refused before any request: a day before today, no signed-in customer, no token.
        int requests = service().requestPaths().size();
        try {
            client.searchTeeTimes(criteria(-1, 10));
            fail();
        } catch (GolfDataException expected) {
        }
        GolfEngine engine = ((RenroLiaApp) context()).getGolfEngine();
        assertFails(authInvalid, "Customer object is required", engine::listReservationHistory);
        stranger.setAuthToken(null);
        held.setInvoice(new Invoice());
        assertFails(authInvalid, "Customer auth token is required", () -> client.bookTeeTime(held, stranger, null, null));
        assertFails(authInvalid, null, () -> client.getPromoRate(held, stranger, "GOLF20"));
        assertEquals(requests, service().requestPaths().size());
    }
}
