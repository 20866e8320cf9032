/*
 * Walks the booking screens from a chosen tee time to the confirmation against the app's golf
 * engine. Each test gets a tee time through BookingTestCase's helpers and opens DetailsActivity,
 * CourseInfoActivity, CheckoutActivity or ConfirmationActivity from the intents that earlier
 * screens started. It then checks bound text, alerts and the next started intent. Background work
 * is awaited with waitFor and settle, and started polls until an intent appears. Several tests
 * read the engine's reservation history afterwards to tie a confirmation to the booking just made.
 */
package com.renrolia.mobile.booking;

import static com.renrolia.mobile.account.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dalredex.lib.app.RatingHelper;
import com.dalredex.lib.model.BookedTeeTime;
import com.dalredex.lib.model.Customer;
import com.dalredex.lib.model.HeldTeeTime;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.TeeTime;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.renrolia.mobile.R;
import com.renrolia.mobile.account.LoginActivity;
import com.renrolia.mobile.help.IconGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Booking: from a selected tee time through checkout to the confirmation. */
public class BookingJobsTest extends BookingTestCase {

    /**
     * Checks the invoice binding for a foursome rate, then for a one-player rate. Two quick player
     * changes race their reloads, and a refused count must leave the last accepted count and its
     * prices in place.
     */
    @Test
    public void detailsBindInvoiceAndReloadOnPlayerChange() throws Exception {
        // Desert Mesa's 7:40 slot also has rates for 1 player; its foursome rate still opens.
        DetailsActivity foursome = details("Desert Mesa Golf Club", "07:40", "Foursome Special");
        assertEquals("4 players at $55.00 each", text(foursome, R.id.greenFeesPerPlayerText));

        SelectedTeeTime selected = selected("Camelback Ridge Golf Course", "14:10", "Hot Deal 9 Holes");
        // A tee time that allows more players than its rate, so that a reload can fail.
        selected.getTeeTime().setPlayersAllowed(new TeeTime.PlayersAllowed(1, 2, 3, 4));
        DetailsActivity details = details(selected);
        assertEquals("Camelback Ridge Golf Course", text(details, R.id.courseText));
        assertEquals("2:10 PM", text(details, R.id.timeText));
        assertEquals("Hot Deal 9 Holes", text(details, R.id.rateText));
        // One player at $19.00 gives $19.00 green fees and $2.50 taxes and fees; both scale with
        // the count below: 2 × $2.50 = $5.00.
        assertEquals("1 player at $19.00", text(details, R.id.greenFeesPerPlayerText));
        assertEquals("$19.00", text(details, R.id.greenFeesText));
        assertEquals("$2.50", text(details, R.id.taxesFeesText));
        assertEquals("Nine-hole rounds start on the back nine after 2 PM.", text(details, R.id.infoText).trim());
        ViewGroup icons = (ViewGroup) details.findViewById(R.id.iconsContainer);
        // Two icons are expected for this tee time; the whole container is clicked at the end to
        // open the icon guide.
        assertEquals(2, icons.getChildCount());

        Spinner players = (Spinner) details.findViewById(R.id.playersSpinner);
        // Five entries: a leading prompt entry plus one entry for each of the four allowed counts
        // set above.
        assertEquals(5, players.getCount());
        // Two changes before the first reload ends: the second count stays chosen.
        List<Runnable> held = new ArrayList<Runnable>();
        // While this override is set, every AsyncTask that starts is queued in held instead of
        // run, so both reloads are still pending when the second selection is made.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        players.setSelection(1);
        // With real spinner selection on, a selection is reported only after the looper runs
        // layout, so each idle delivers one change and starts its reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        players.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The override is cleared before the held tasks run, so later tasks go back to the normal
        // executor; the held reloads then run in the order they were queued.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        settle(details);
        // Position 2 is 2 players: the later choice must win even though both reloads finished
        // after it.
        assertEquals(2, players.getSelectedItemPosition());
        assertEquals("2 players at $19.00 each", text(details, R.id.greenFeesPerPlayerText));
        assertEquals("$38.00", text(details, R.id.greenFeesText));
        // 2 × $19.00 = $38.00 green fees, and 2 × $2.50 = $5.00 taxes and fees.
        assertEquals("$5.00", text(details, R.id.taxesFeesText));

        // The tee time takes 1 to 4 players, its rate only 1 or 2: the stand-in refuses 3.
        selectPlayers(details, 3);
        // The alert lists the counts that the rate accepts, and the spinner and the totals keep
        // their 2-player values.
        assertEquals("This rate can be booked for 1, 2 players.", alert());
        assertEquals(2, players.getSelectedItemPosition());
        assertEquals("$38.00", text(details, R.id.greenFeesText));

        // The click on the container opens the icon guide, and started polls until that intent
        // appears.
        icons.performClick();
        assertEquals(IconGuideActivity.class.getName(), started(details).getComponent().getClassName());
    }

    /**
     * Opens course info from details and waits for the course image. It checks the facility fields
     * and the map camera, then asks for directions under a German locale.
     */
    @Test
    public void courseInfoBindsFacilityMapAndDirections() throws Exception {
        DetailsActivity details = details("Papago Wash Links", "08:00", "18 Holes Walking");
        details.onCourseInfoClick(null);
        CourseInfoActivity info = Robolectric.buildActivity(CourseInfoActivity.class, started(details)).setup().get();
        ImageView image = (ImageView) info.findViewById(R.id.courseImage);
        // The image is set asynchronously, so the wait ends once any drawable is present; its
        // bitmap width is checked after that.
        waitFor(() -> image.getDrawable() != null);
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // expected and ids are paired by index, so the two arrays must keep the same length and
        // order.
        String[] expected = {"Papago Wash Links", "5100 E Wash Road", "Building B", "Phoenix, AZ 85008",
                "(602) 555-0177", "71", "18", "6540", "124", "70.8"};
        int[] ids = {R.id.courseText, R.id.address1, R.id.address2, R.id.cityStateZip, R.id.phoneText,
                R.id.par, R.id.holes, R.id.yardage, R.id.slope, R.id.rating};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(info, ids[i]));
        }
        // The camera target must equal the course coordinates exactly, with a delta of 0, and the
        // first marker must sit on that target.
        GoogleMap map = ((SupportMapFragment) info.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(33.4601, map.getCameraTarget().latitude, 0);
        assertEquals(-111.9512, map.getCameraTarget().longitude, 0);
        assertEquals(map.getCameraTarget(), map.getMarkers().get(0).getPosition());

        Locale locale = Locale.getDefault();
        // A locale with a decimal comma still gives the coordinates with points.
        Locale.setDefault(Locale.GERMANY);
        // The try/finally restores the default locale even if the click throws, so later tests do
        // not run in German.
        try {
            info.onCourseDirectionsClick(null);
        } finally {
            Locale.setDefault(locale);
        }
        Intent directions = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Coordinates carry six decimals with points (33.4601 becomes 33.460100), and the spaces
        // in the course name are encoded as plus signs.
        assertEquals("http://maps.google.com/maps?f=d&daddr=Papago+Wash+Links@33.460100,-111.951200",
                directions.getDataString());
        // The intent is aimed at the Google Maps package through its component.
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
    }

    /**
     * Continue without a player count must alert. With 2 players it opens login, and a successful
     * sign-in result fed back to details starts checkout with the customer and a tee time held for
     * 2 players.
     */
    @Test
    public void continueAsksForPlayersThenSignInGoesOnToCheckout() throws Exception {
        DetailsActivity details = details("Desert Mesa Golf Club", "09:10", "18 Holes with Cart");
        // No player count is chosen yet, so Continue only shows the players-required alert.
        details.onContinueButtonClick(null);
        assertEquals(details.getString(R.string.playersRequired), alert());

        // Position 2 is 2 players, which matches the player count in the held tee time checked
        // below.
        selectPlayers(details, 2);
        details.onContinueButtonClick(null);
        Intent loginIntent = started(details);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // Nobody is signed in yet, so login is built from its intent and driven through its own
        // form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        type(login, R.id.email, "pat.tester@example.com");
        type(login, R.id.password, "fairway1");
        login.onSignInButtonClick(null);
        // Sign-in runs in the background, and the login activity finishing marks its end.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Robolectric does not pass results between activities on its own, so the login result is
        // handed to details by hand, and details then goes on to checkout.
        shadowOf(details).receiveResult(loginIntent, Activity.RESULT_OK, null);
        Intent checkout = started(details);
        assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("pat.tester@example.com", ((Customer) checkout.getSerializableExtra("customer")).getEmail());
        assertEquals(2, ((HeldTeeTime) checkout.getSerializableExtra("heldTeeTime")).getInvoice().getPlayerCount());
        assertTrue(details.isFinishing());
    }

    /**
     * Checkout prefills the signed-in customer's profile and card on file. It hides the payment
     * section while the card on file is used and highlights the logo of the typed card's type.
     */
    @Test
    public void checkoutPrefillsCardOnFileShowsTermsAndBooks() throws Exception {
        CheckoutActivity checkout = checkout("Desert Mesa Golf Club", "09:10", "18 Holes with Cart", 2);
        String[] expected = {"Pat", "Tester", "100 N Main St", "85251", "United States", "Visa", "ending in 1111"};
        int[] ids = {R.id.firstName, R.id.lastName, R.id.streetAddress, R.id.postalCode, R.id.country,
                R.id.cardOnFileType, R.id.cardOnFileNumber};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(checkout, ids[i]));
        }
        CheckBox useCardOnFile = (CheckBox) checkout.findViewById(R.id.useCardOnFile);
        assertTrue(useCardOnFile.isChecked());
        assertEquals(View.GONE, checkout.findViewById(R.id.paymentInfoSection).getVisibility());

        useCardOnFile.performClick();
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.paymentInfoSection).getVisibility());
        EditText cardNumber = (EditText) checkout.findViewById(R.id.cardNumber);
        int[] logos = {R.id.cardTypeVisa, R.id.cardTypeMastercard, R.id.cardTypeAmex, R.id.cardTypeDiscover};
        // Each prefix picks one logo by index: 4111 Visa, 5105 Mastercard, 3782 Amex and 6011
        // Discover; the fifth, empty entry has no type.
        String[] numbers = {"4111", "5105", "3782", "6011", ""};
        for (int n = 0; n < numbers.length; n++) {
            cardNumber.setText(numbers[n]);
            for (int l = 0; l < logos.length; l++) {
                int alpha = ((ImageView) checkout.findViewById(logos[l])).getImageAlpha();
                // A matching logo is fully opaque (0xff) and the others fade to 0x33, while with
                // no type (n == 4) every logo is opaque. For 5105, n = 1, so only the Mastercard
                // logo (l = 1) is 0xff.
                assertEquals(numbers[n], n == l || n == 4 ? 0xff : 0x33, alpha);
            }
        }
        // The second click checks the card on file again, so the booking below uses it rather than
        // the partial number typed above.
        useCardOnFile.performClick();

        checkout.onTermsAndConditionsClick(null);
        // The start is read without waiting, so the terms link must start PolicyActivity within
        // the click itself.
        Intent policyIntent = shadowOf(checkout).getNextStartedActivity();
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, policyIntent).setup().get();
        assertTrue(text(policy, R.id.policy).startsWith("Reservations can be cancelled up to 24 hours"));

        // Agreeing to the terms is needed before buying; BookingRulesTest shows that the agreement
        // alert comes first.
        checkout.findViewById(R.id.agreeToTerms).performClick();
        checkout.onBuyButtonClick(null);
        Intent confirmation = started(checkout);
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        // Index 0 of the history is taken as the booking just made, and its id must match the
        // confirmation's reservation id.
        assertEquals(app().getGolfEngine().listReservationHistory().get(0).getId(),
                ((BookedTeeTime) confirmation.getSerializableExtra("bookedTeeTime")).getReservationId());
        assertTrue(checkout.isFinishing());
    }

    /**
     * Empty and invalid codes alert, and a code that is typed but not applied blocks buying. An
     * applied code replaces the invoice and turns the button into Remove, and removing it restores
     * the prices. A code applied again is what gets booked.
     */
    @Test
    public void promoCodeAppliesRejectsRemovesAndBooksAtPromoPrice() throws Exception {
        // A trade time: all of it is paid online, so the discount changes the amount charged.
        CheckoutActivity checkout = checkout("Papago Wash Links", "12:40", "Hot Deal 18 Holes", 1);
        // Position 1 is 2 players here, since this rate's spinner starts at 2: 2 × $39.00 =
        // $78.00, plus $9.90 taxes and fees, gives $87.90.
        assertEquals("$87.90", text(checkout, R.id.totalFeesText));
        checkout.onPromoCodeLinkClick(null);
        EditText code = (EditText) checkout.findViewById(R.id.promoCodeField);
        Button button = (Button) checkout.findViewById(R.id.promoCodeButton);
        assertEquals(View.VISIBLE, code.getVisibility());
        button.performClick();
        // An empty field alerts at once, since alert() is read without any wait.
        assertEquals(checkout.getString(R.string.missingPromoCode), alert());
        code.setText("BOGUS");
        button.performClick();
        // An unknown code is checked in the background, so the test waits for the alert text
        // rather than reading it once.
        waitFor(() -> alert().equals("The promo code \"BOGUS\" is not valid."));

        code.setText("GOLF20");
        checkout.onBuyButtonClick(null);
        assertEquals(checkout.getString(R.string.promoCodeNotApplied), alert());
        button.performClick();
        waitFor(() -> button.getText().toString().equals("Remove"));
        // GOLF20 brings $39.00 down to $31.20 per player: 2 × $31.20 = $62.40, plus the unchanged
        // $9.90, gives $72.30, all of it due now and $0.00 at the course.
        String[] expected = {"2 players at $31.20 each", "$62.40", "$9.90", "$72.30", "$72.30", "$0.00"};
        int[] ids = {R.id.greenFeesPerPlayerText, R.id.greenFeesText, R.id.taxesFeesText, R.id.totalFeesText,
                R.id.dueNowText, R.id.dueAtCourseText};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(checkout, ids[i]));
        }

        // Removing takes effect at once: the button label, the field's input class, the original
        // totals and the promo link are all checked without a wait.
        button.performClick();
        assertEquals("Apply", button.getText().toString());
        // Only the class bits of the input type are compared, so flags added to the text class do
        // not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, code.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals("$87.90", text(checkout, R.id.totalFeesText));
        assertEquals("2 players at $39.00 each", text(checkout, R.id.greenFeesPerPlayerText));
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.promoCodeLink).getVisibility());

        checkout.onPromoCodeLinkClick(null);
        code.setText("GOLF20");
        button.performClick();
        waitFor(() -> button.getText().toString().equals("Remove"));
        checkout.findViewById(R.id.agreeToTerms).performClick();
        checkout.onBuyButtonClick(null);
        BookedTeeTime booked = (BookedTeeTime) started(checkout).getSerializableExtra("bookedTeeTime");
        // The booked invoice and the stored reservation both carry the promo total of $72.30,
        // within 0.001.
        assertEquals(72.30, booked.getInvoice().getTotalPrice(), 0.001);
        assertEquals(72.30, app().getGolfEngine().listReservationHistory().get(0).getInvoice().getDueOnline(), 0.001);
    }

    /**
     * After booking, the confirmation binds the invoice and starts the rating prompt. The Later,
     * No and Yes buttons are then checked, each on a fresh dialog built from the same prompt
     * intent, all sharing one helper and the same preferences.
     */
    @Test
    public void confirmationBindsBookingAndPromptsForRating() throws Exception {
        SharedPreferences rating = context().getSharedPreferences("rating", 0);
        rating.edit().putInt("launchCount", 4).commit();
        // With launchCount stored as 4, the helper does not prompt yet.
        assertFalse(app().getRatingHelper().promptOnThisLaunch());
        // The application's onCreate runs again after the count is stored, and the confirmation
        // below is then expected to start the prompt.
        app().onCreate();
        CheckoutActivity checkout = checkout("Red Rock Canyon Resort Course", "08:50", "Resort 18 with Range Balls", 3);
        checkout.findViewById(R.id.agreeToTerms).performClick();
        checkout.onBuyButtonClick(null);
        ConfirmationActivity confirmation =
                Robolectric.buildActivity(ConfirmationActivity.class, started(checkout)).setup().get();
        // 3 players at $120.00 give $360.00 green fees, and $28.50 taxes and fees make $388.50;
        // $28.50 is due now and $360.00 at the course.
        String[] expected = {String.valueOf(app().getGolfEngine().listReservationHistory().get(0).getId()),
                "Red Rock Canyon Resort Course", "8:50 AM", "Players: 3", "3 players at $120.00 each", "$360.00",
                "$28.50", "$388.50", "$28.50", "$360.00"};
        int[] ids = {R.id.confirmationText, R.id.courseText, R.id.timeText, R.id.playersHeader,
                R.id.greenFeesPerPlayerText, R.id.greenFeesText, R.id.taxesFeesText, R.id.totalFeesText,
                R.id.dueNowText, R.id.dueAtCourseText};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(confirmation, ids[i]));
        }
        Intent prompt = shadowOf(confirmation).getNextStartedActivity();
        assertEquals(RatingDialogActivity.class.getName(), prompt.getComponent().getClassName());
        confirmation.onCourseInfoClick(null);
        // A courseId of 0 would mean the extra is missing; this course must carry 104.
        assertEquals(104L, shadowOf(confirmation).getNextStartedActivity().getLongExtra("courseId", 0));
        confirmation.onMakeAnotherReservationClick(null);
        assertTrue(confirmation.isFinishing());

        RatingHelper helper = app().getRatingHelper();
        RatingDialogActivity dialog = Robolectric.buildActivity(RatingDialogActivity.class, prompt).setup().get();
        // Later closes the dialog, starts nothing and leaves the prompt due.
        dialog.findViewById(R.id.rateLaterButton).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertTrue(helper.promptOnThisLaunch());

        dialog = Robolectric.buildActivity(RatingDialogActivity.class, prompt).setup().get();
        // No turns the prompt off, so promptOnThisLaunch becomes false.
        dialog.findViewById(R.id.rateNoButton).performClick();
        assertFalse(helper.promptOnThisLaunch());

        dialog = Robolectric.buildActivity(RatingDialogActivity.class, prompt).setup().get();
        // Yes opens the store page through a market URI and records version code 1 as rated.
        dialog.findViewById(R.id.rateYesButton).performClick();
        assertEquals("market://details?id=com.renrolia.mobile",
                shadowOf(dialog).getNextStartedActivity().getDataString());
        assertEquals(1, rating.getInt("ratedVersionCode", -1));
    }
}
