package com.dalredex.lib.engine;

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
import com.dalredex.lib.model.TeeTimeList;

import java.util.List;

/**
 * Calls of the golf reservation service. Failures are thrown as {@link GolfServiceException}s.
 */
public interface GolfServiceClient {

    Facility findFacilityById(long facilityId);

    TeeTimeList searchTeeTimes(SearchCriteria searchCriteria);

    Invoice getInvoiceForSelectedTeeTime(SelectedTeeTime selectedTeeTime, int playerCount);

    /** Needs the customer's auth token. */
    Invoice getInvoiceForCustomer(Customer customer, SelectedTeeTime selectedTeeTime, int playerCount);

    /**
     * The discounted rate and invoice of the held tee time's rate and player count. Needs the
     * customer's auth token; an unknown code throws {@link GolfPromoCodeException}.
     */
    PromoRate getPromoRate(HeldTeeTime heldTeeTime, Customer customer, String promoCode);

    /**
     * Books the held tee time for the customer (needs the auth token). A null card pays with the
     * card on file. With a promo code, the held tee time carries the promo invoice; null for none.
     */
    BookedTeeTime bookTeeTime(HeldTeeTime heldTeeTime, Customer customer, CreditCard creditCard,
            String promoCode);

    List<HistoricalReservation> listReservationHistory(Customer customer);

    void createCustomer(Customer customer);

    Customer findCustomerByEmail(String email, String authToken);

    /** @return the customer auth token */
    String authenticateCustomer(String email, String password);

    void forgotPassword(String email);
}
