/*
 * Checks the rules that booking rests on. These are card type detection from number prefixes and
 * the last four digits, the order of checkout's field alerts, the player counts that the details
 * spinner offers, and recovery from authentication errors by signing in and retrying. Screens come
 * from BookingTestCase's helpers, and dialogs are found by their fragment tag through
 * AccountTest.dialog.
 */
package com.renrolia.mobile.booking;

import static com.renrolia.mobile.account.AccountTest.dialog;
import static com.renrolia.mobile.account.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalredex.lib.model.CreditCard;
import com.dalredex.lib.model.CreditCard.CardType;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.TeeTime;
import com.renrolia.mobile.R;
import com.renrolia.mobile.account.LoginActivity;

import org.junit.Test;

import java.util.Calendar;

/** The rules that booking rests on. */
public class BookingRulesTest extends BookingTestCase {

    @Test
    public void creditCardTypeAndLastFourDigits() {
        // Each row pairs a number with its expected type. The rows mark both ends of each prefix
        // range, such as 51 to 55 and 2221 to 2720 for Mastercard and 644 to 649 for Discover. The
        // values just outside, such as 50, 56, 2220 and 2721, give null, as do a letter, the empty
        // string and null.
        Object[][] cases = {
                {"4111 1111 1111 1111", CardType.VISA}, {"5105-1051-0510-5100", CardType.MASTERCARD},
                {"51", CardType.MASTERCARD}, {"55", CardType.MASTERCARD}, {"2221", CardType.MASTERCARD},
                {"2720", CardType.MASTERCARD}, {"34", CardType.AMEX}, {"37", CardType.AMEX},
                {"6011", CardType.DISCOVER}, {"65", CardType.DISCOVER}, {"644", CardType.DISCOVER},
                {"649", CardType.DISCOVER}, {"50", null}, {"56", null}, {"2220", null}, {"2721", null},
                {"35", null}, {"643", null}, {"6010", null}, {"4a11", null}, {"", null}, {null, null}};
        for (Object[] c : cases) {
            // The number serves as the assertion message, so a failure names its case.
            assertEquals((String) c[0], c[1], CreditCard.autoDetectTypeOfCardNumber((String) c[0]));
        }
        CreditCard card = new CreditCard();
        // A masked number keeps its last four digits; shorter numbers come back whole (123 stays
        // 123), and null stays null.
        String[][] digits = {{"************1111", "1111"}, {"1234", "1234"}, {"123", "123"}, {null, null}};
        for (String[] d : digits) {
            card.setCardNumber(d[0]);
            assertEquals(d[1], card.last4Digits());
        }
    }

    /**
     * Clears the prefilled fields, then clicks Buy after each fix and expects the next alert in a
     * fixed order: agreement, card number, card type, expiry, first name, last name, street and
     * postal code.
     */
    @Test
    public void checkoutAlertsInFieldOrderThenBooksWithNewCard() throws Exception {
        CheckoutActivity checkout = checkout("Papago Wash Links", "10:30", "18 Holes with Cart", 1);
        // Unchecking the card on file shows the payment section, so the new-card fields are the
        // ones validated.
        checkout.findViewById(R.id.useCardOnFile).performClick();
        int[] fields = {R.id.cardNumber, R.id.firstName, R.id.lastName, R.id.streetAddress, R.id.postalCode};
        for (int field : fields) {
            ((EditText) checkout.findViewById(field)).setText("");
        }
        assertBuyAlert(checkout, R.string.agreementRequired);
        checkout.findViewById(R.id.agreeToTerms).performClick();
        assertBuyAlert(checkout, R.string.cardNumberRequired);
        type(checkout, R.id.cardNumber, "1234");
        // 1234 matches no prefix, so the card type is invalid even though a number is present.
        assertBuyAlert(checkout, R.string.cardTypeInvalid);
        type(checkout, R.id.cardNumber, "4111 1111 1111 1111");
        assertBuyAlert(checkout, R.string.expirationDateRequired);

        // This month of this year is still valid; a zero-based month would be expired.
        checkout.onExpirationDateClick(null);
        AlertDialog picker = dialog(checkout.getSupportFragmentManager(), "expirationDate");
        // Calendar.MONTH counts from 0, and the same index selects both the spinner entry and the
        // abbreviation below.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        ((Spinner) picker.findViewById(R.id.monthSpinner)).setSelection(month);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's choice reach the activity before the label is read.
        idle();
        String expiration = checkout.getResources().getStringArray(R.array.monthsAbbreviated)[month] + " "
                + Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(expiration, text(checkout, R.id.expirationDate));

        assertBuyAlert(checkout, R.string.firstNameRequired);
        type(checkout, R.id.firstName, "Lee");
        assertBuyAlert(checkout, R.string.lastNameRequired);
        type(checkout, R.id.lastName, "Putter");
        assertBuyAlert(checkout, R.string.streetAddressRequired);
        type(checkout, R.id.streetAddress, "1 Fairway Lane");
        assertBuyAlert(checkout, R.string.postalCodeRequired);

        // Germany needs no postal code.
        checkout.onCountryClick(null);
        // Item 3 of the country list must be Germany, as the next line checks.
        shadowOf(dialog(checkout.getSupportFragmentManager(), "country").getListView()).performItemClick(3);
        assertEquals("Germany", text(checkout, R.id.country));
        // The postal code label switches to its optional text, and Buy then succeeds with the
        // postal code still empty.
        assertEquals(checkout.getString(R.string.checkoutPostalCodeOpt), text(checkout, R.id.postalCodeLabel));
        checkout.onBuyButtonClick(null);
        Intent confirmation = started(checkout);
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
    }

    @Test
    public void playersSpinnerOffersOnlyAllowedCounts() throws Exception {
        // check accepts exactly the listed counts, 2 and 4, and rejects 0, 1 and 3.
        TeeTime.PlayersAllowed allowed = new TeeTime.PlayersAllowed(4, 2, 2);
        assertTrue(allowed.check(2) && allowed.check(4));
        assertFalse(allowed.check(0) || allowed.check(1) || allowed.check(3));

        // The rate alone at 12:40 takes 2 to 4 players.
        DetailsActivity details = details("Papago Wash Links", "12:40", "Hot Deal 18 Holes");
        Spinner players = (Spinner) details.findViewById(R.id.playersSpinner);
        // The first entry is the prompt, followed by one entry for each allowed count.
        String[] labels = {"Select", "2 players", "3 players", "4 players"};
        assertEquals(labels.length, players.getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], players.getItemAtPosition(i).toString());
        }

        // A tee time that gives no allowed counts offers 1 to 4.
        SelectedTeeTime unknown = selected("Desert Mesa Golf Club", "09:10", "18 Holes with Cart");
        unknown.getTeeTime().setPlayersAllowed(null);
        // With null allowed counts, the spinner holds the prompt plus 1 to 4, five entries in all.
        assertEquals(5, ((Spinner) details(unknown).findViewById(R.id.playersSpinner)).getCount());
    }

    /**
     * An expired token while applying a promo code, and a signed-out customer at Buy, each open
     * login. After sign-in and a RESULT_OK fed back to checkout, the interrupted action runs again
     * with no second click.
     */
    @Test
    public void authErrorsInCheckoutOpenLoginAndRetryAfterSignIn() throws Exception {
        CheckoutActivity checkout = checkout("Papago Wash Links", "12:40", "Hot Deal 18 Holes", 1);
        // A token that the service no longer knows gets 403.
        app().getGolfEngine().getAuthenticatedCustomer().setAuthToken("expired");
        checkout.onPromoCodeLinkClick(null);
        type(checkout, R.id.promoCodeField, "SPRING10");
        Button button = (Button) checkout.findViewById(R.id.promoCodeButton);
        button.performClick();
        Intent login = started(checkout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Signs in through the engine rather than the login screen; only the result code is then
        // handed to checkout.
        signIn();
        shadowOf(checkout).receiveResult(login, Activity.RESULT_OK, null);
        // The promo code is applied on the retry, so the button turns into Remove without another
        // click.
        waitFor(() -> button.getText().toString().equals("Remove"));

        // Signed out meanwhile: no customer at all.
        app().getGolfEngine().logoutCustomer();
        checkout.findViewById(R.id.agreeToTerms).performClick();
        checkout.onBuyButtonClick(null);
        login = started(checkout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signIn();
        shadowOf(checkout).receiveResult(login, Activity.RESULT_OK, null);
        // The purchase is retried after sign-in, and the confirmation starts.
        assertEquals(ConfirmationActivity.class.getName(), started(checkout).getComponent().getClassName());
    }

    /**
     * Clicks Buy and expects the latest alert to carry the given string resource; it changes no
     * field, so the caller fixes one field between calls.
     */
    private static void assertBuyAlert(CheckoutActivity checkout, int message) {
        checkout.onBuyButtonClick(null);
        assertEquals(checkout.getString(message), alert());
    }
}
