package com.dalredex.lib.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.dalredex.lib.R;
import com.dalredex.lib.model.BookedTeeTime;
import com.dalredex.lib.model.Credentials;
import com.dalredex.lib.model.CreditCard;
import com.dalredex.lib.model.Customer;
import com.dalredex.lib.model.Facility;
import com.dalredex.lib.model.HeldTeeTime;
import com.dalredex.lib.model.HistoricalReservation;
import com.dalredex.lib.model.Invoice;
import com.dalredex.lib.model.PromoRate;
import com.dalredex.lib.model.RateTag;
import com.dalredex.lib.model.SearchCriteria;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.TeeTimeList;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's entry to the reservation service: passes calls on to the {@link GolfServiceClient}
 * and keeps the signed-in customer (with its auth token) in memory. Credentials of a customer
 * who chose to stay signed in are kept in the "credentials" preferences.
 */
public class GolfEngine {

    private static final String PREFS_NAME = "credentials";
    private static final String KEY_LOGIN_ID = "loginId";
    private static final String KEY_PASSWORD = "password";

    private final Context context;
    private final GolfServiceClient client;
    private volatile Customer authenticatedCustomer;
    private List<RateTag> rateTags;

    public GolfEngine(Context context, GolfServiceClient client) {
        this.context = context;
        this.client = client;
    }

    public TeeTimeList searchTeeTimes(SearchCriteria searchCriteria) {
        return client.searchTeeTimes(searchCriteria);
    }

    public Invoice getInvoiceForSelectedTeeTime(SelectedTeeTime selectedTeeTime, int playerCount) {
        return client.getInvoiceForSelectedTeeTime(selectedTeeTime, playerCount);
    }

    /** The invoice for the signed-in customer. */
    public Invoice getInvoiceForCustomer(SelectedTeeTime selectedTeeTime, int playerCount) {
        return client.getInvoiceForCustomer(authenticatedCustomer, selectedTeeTime, playerCount);
    }

    /**
     * Books for the signed-in customer; a null card pays with the card on file. With a promo code,
     * the held tee time carries the rate and invoice of the {@link PromoRate} got for the code.
     */
    public BookedTeeTime bookTeeTime(HeldTeeTime heldTeeTime, CreditCard creditCard, String promoCode) {
        return client.bookTeeTime(heldTeeTime, authenticatedCustomer, creditCard, promoCode);
    }

    /** Looks the promo code up for the signed-in customer. */
    public PromoRate getPromoRate(HeldTeeTime heldTeeTime, String promoCode) {
        return client.getPromoRate(heldTeeTime, authenticatedCustomer, promoCode);
    }

    /** @return the signed-in customer, or null */
    public Customer getAuthenticatedCustomer() {
        return authenticatedCustomer;
    }

    /** Reads the signed-in customer again from the service (e.g. for a newly saved card). */
    public void refreshAuthenticatedCustomer() {
        Customer customer = authenticatedCustomer;
        if (customer != null) {
            authenticatedCustomer = findCustomer(customer.getEmail(), customer.getAuthToken());
        }
    }

    public List<HistoricalReservation> listReservationHistory() {
        return client.listReservationHistory(authenticatedCustomer);
    }

    /**
     * Signs the customer in. With keepSignedIn the credentials are stored for
     * {@link #autoLoginCustomer()}, otherwise stored ones are removed.
     */
    public Customer loginCustomer(Credentials credentials, boolean keepSignedIn) {
        String token = client.authenticateCustomer(credentials.getLoginId(), credentials.getPassword());
        Customer customer = findCustomer(credentials.getLoginId(), token);
        authenticatedCustomer = customer;
        SharedPreferences.Editor editor = getPreferences().edit().clear();
        if (keepSignedIn) {
            editor.putString(KEY_LOGIN_ID, credentials.getLoginId());
            editor.putString(KEY_PASSWORD, credentials.getPassword());
        }
        editor.apply();
        return customer;
    }

    /** Signs in with the stored credentials; null when none are stored. */
    public Customer autoLoginCustomer() {
        SharedPreferences prefs = getPreferences();
        String loginId = prefs.getString(KEY_LOGIN_ID, null);
        if (loginId == null) {
            return null;
        }
        Credentials credentials = new Credentials();
        credentials.setLoginId(loginId);
        credentials.setPassword(prefs.getString(KEY_PASSWORD, null));
        return loginCustomer(credentials, true);
    }

    public boolean hasStoredCustomerCredentials() {
        return getPreferences().contains(KEY_LOGIN_ID);
    }

    /** Forgets the signed-in customer and the stored credentials. */
    public void logoutCustomer() {
        authenticatedCustomer = null;
        getPreferences().edit().clear().apply();
    }

    public void forgotPassword(String email) {
        client.forgotPassword(email);
    }

    public void createCustomer(Customer customer) {
        client.createCustomer(customer);
    }

    public Facility findFacilityById(long facilityId) {
        return client.findFacilityById(facilityId);
    }

    /** @return the tag with this code, or null when the app does not know it */
    public RateTag findRateTagById(String id) {
        for (RateTag rateTag : getRateTags()) {
            if (rateTag.getId().equals(id)) {
                return rateTag;
            }
        }
        return null;
    }

    public List<RateTag> listRateTags() {
        return new ArrayList<RateTag>(getRateTags());
    }

    private Customer findCustomer(String email, String token) {
        Customer customer = client.findCustomerByEmail(email, token);
        customer.setAuthToken(token);
        return customer;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private synchronized List<RateTag> getRateTags() {
        if (rateTags == null) {
            Resources resources = context.getResources();
            String[] ids = resources.getStringArray(R.array.rateTagIds);
            String[] descriptions = resources.getStringArray(R.array.rateTagDescriptions);
            TypedArray images = resources.obtainTypedArray(R.array.rateTagImageResIds);
            List<RateTag> tags = new ArrayList<RateTag>(ids.length);
            for (int i = 0; i < ids.length; i++) {
                tags.add(new RateTag(ids[i], descriptions[i],
                        images.getResourceId(i, R.drawable.i_unknown)));
            }
            images.recycle();
            rateTags = tags;
        }
        return rateTags;
    }
}
