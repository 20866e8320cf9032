/*
 * Checks the failures of CypressGolfServiceClient that the app branches on, against the service
 * that service() returns. Each expected failure goes through assertFails, which compares the
 * GolfServiceException's error code and, when one is given, its message. The last group of calls
 * must be refused before anything is sent, which the test proves by counting the service's
 * recorded request paths before and after them.
 */
package com.dalredex.lib.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalredex.lib.model.Coordinates;
import com.dalredex.lib.model.Customer;
import com.dalredex.lib.model.HeldTeeTime;
import com.dalredex.lib.model.Invoice;
import com.dalredex.lib.model.SearchCriteria;
import com.dalredex.lib.model.ServiceConfiguration;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeRate;
import com.dalredex.lib.util.DateUtil;
import com.renrolia.mobile.AppTestCase;
import com.renrolia.mobile.app.RenroLiaApp;

import org.junit.Test;

import java.util.Date;

/** CypressGolfServiceClient against the stand-in service: the errors the app branches on. */
public class CypressGolfServiceClientTest extends AppTestCase {
    private static final String PAT = "pat.tester@example.com";

    /** A client configured as RenroLiaApp configures its own. */
    private static CypressGolfServiceClient client() {
        // Only the channel, app name and production account are set; unlike RenroLiaApp, the app
        // name has no default here and the dev account fields stay unset.
        ServiceConfiguration configuration = new ServiceConfiguration();
        configuration.setChannelId(System.getProperty("golf.channelId"));
        configuration.setAppName(System.getProperty("golf.appName"));
        configuration.setProdUsername(System.getProperty("golf.prodUsername"));
        configuration.setProdPassword(System.getProperty("golf.prodPassword"));
        return new CypressGolfServiceClient(configuration);
    }

    private static SearchCriteria criteria(int dayOffset, int radius) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setCoordinates(new Coordinates(LATITUDE, LONGITUDE));
        criteria.setRadius(radius);
        // A dayOffset of 1 starts the search tomorrow and -1 starts it yesterday, which the client
        // refuses.
        criteria.setStartDate(DateUtil.dayFromDateWithOffsets(new Date(), 0, 0, dayOffset));
        return criteria;
    }

    /** Tomorrow's first tee time within 10 miles: 06:10 at Papago Wash Links, walking $48 + $3.95. */
    private static TeeTime firstTeeTimeTomorrow(CypressGolfServiceClient client) {
        // get(0) needs at least one result; an empty search throws IndexOutOfBoundsException here.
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
            // The AssertionError from fail is not a GolfServiceException, so it escapes the catch,
            // as does any other exception type the call throws.
            fail("No " + code);
        } catch (GolfServiceException e) {
            assertEquals(code, e.getErrorCode());
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }

    @Test
    public void errorsTheAppBranchesOn() throws Exception {
        final CypressGolfServiceClient client = client();
        final GolfServiceException.ErrorCode authInvalid = GolfServiceException.ErrorCode.CUSTOMER_AUTH_INVALID;
        assertFails(authInvalid, null, () -> client.authenticateCustomer(PAT, "wrong"));
        final TeeTime teeTime = firstTeeTimeTomorrow(client);
        // The held time carries the first available rate and no invoice yet.
        final HeldTeeTime held = hold(teeTime, teeTime.getAvailableRates().get(0), null);
        final Customer stranger = new Customer();
        stranger.setEmail(PAT);
        stranger.setAuthToken("expired-token");
        // A token the service doesn't recognise gets the same auth error code as a wrong password.
        assertFails(authInvalid, null, () -> client.getInvoiceForCustomer(stranger, held, 2));

        // A known address returns normally; an unknown one fails with RESOURCE_UNAVAILABLE.
        client.forgotPassword(PAT);
        assertFails(GolfServiceException.ErrorCode.RESOURCE_UNAVAILABLE, null,
                () -> client.forgotPassword("nobody@example.com"));

        // Six players lies outside the rate's allowed counts, so the request is rejected with the
        // service's own message text.
        assertFails(GolfServiceException.ErrorCode.INVALID_REQUEST, "This rate can be booked for 1, 2, 3, 4 players.",
                () -> client.getInvoiceForSelectedTeeTime(held, 6));

        // Refused before any request: a day before today, no signed-in customer, no token.
        int requests = service().requestPaths().size();
        // A past start date fails with GolfDataException rather than GolfServiceException, so this
        // case needs its own try instead of assertFails.
        try {
            client.searchTeeTimes(criteria(-1, 10));
            fail();
        } catch (GolfDataException expected) {
        }
        // After the reset in AppTestCase no customer is signed in, so the app's engine refuses to
        // list history.
        GolfEngine engine = ((RenroLiaApp) context()).getGolfEngine();
        assertFails(authInvalid, "Customer object is required", engine::listReservationHistory);
        // With the token cleared and an invoice set, booking is refused with the token message.
        stranger.setAuthToken(null);
        held.setInvoice(new Invoice());
        assertFails(authInvalid, "Customer auth token is required", () -> client.bookTeeTime(held, stranger, null, null));
        assertFails(authInvalid, null, () -> client.getPromoRate(held, stranger, "GOLF20"));
        // An unchanged count shows that none of the refused calls reached the service.
        assertEquals(requests, service().requestPaths().size());
    }
}
