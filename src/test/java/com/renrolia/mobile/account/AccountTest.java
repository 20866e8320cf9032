/*
 * Drives the account screens under Robolectric: signing in from the home screen's My Account
 * section, password reset, account creation, sign-out, the policy pages, reservation history and
 * the order in which the creation form validates. Static helpers build activities, follow the
 * intents an activity started, click views by id or by shown text, fill fields, pick items from
 * dialog fragments and read and close alerts; the help tests reuse them. Many steps call idle() or
 * waitFor() because fragments, dialogs, sign-in and history loading take effect only after the
 * main looper runs or background work ends. Each test starts from the state that AppTestCase
 * resets before it.
 */
package com.renrolia.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.model.Credentials;
import com.dalredex.lib.model.Customer;
import com.dalredex.lib.util.DateUtil;
import com.renrolia.mobile.AppTestCase;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.HomeActivity;
import com.renrolia.mobile.booking.HistoryActivity;
import com.renrolia.mobile.booking.HistoryDetailActivity;
import com.renrolia.mobile.help.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

/** Account: from the home screen's My Account section or from LoginActivity. */
public class AccountTest extends AppTestCase {
    /**
     * A customer the service accepts; the tests expect this account to show the name "Pat Tester"
     * and to have two reservations.
     */
    static final String EMAIL = "pat.tester@example.com";
    static final String PASSWORD = "fairway1";

    // ---- helpers, also used by the help tests ----

    public static GolfEngine engine() {
        // restart() replaces the engine, so callers should fetch it through this method each time
        // instead of keeping an old reference.
        return app().getGolfEngine();
    }

    /** A new app process over the same preferences: the application is created again. */
    public static void restart() {
        // Runs RenroLiaApp.onCreate again, which builds a new engine, search, formatter and rating
        // helper; only what was written to storage carries over, which is how the keep-signed-in
        // test checks what was persisted.
        app().onCreate();
    }

    public static HomeActivity home() {
        // The GPS fix is set before the activity is built, so the home screen finds a location
        // near the courses as it starts.
        setLocation(LATITUDE, LONGITUDE);
        // setup() takes the activity from creation through to resumed and visible.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Picks a section from the action bar's list and returns its fragment's view. */
    public static View section(HomeActivity home, int position) {
        // Positions 0, 1 and 2 map to the tags search, myAccount and help, so the array must keep
        // the action bar's order; any other position throws ArrayIndexOutOfBoundsException.
        home.getActionBar().setSelectedNavigationItem(position);
        // Idling lets the section's fragment transaction commit before it is looked up by tag.
        idle();
        String tag = new String[] {"search", "myAccount", "help"}[position];
        return home.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A wrong navigation fails here, instead of building an activity from an intent meant for
        // another screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Intent next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // started activity, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Clicks the clickable view showing this text. */
    public static void click(Activity activity, int text) {
        // Fails when no clickable TextView shows the text, or when the matching view's
        // performClick reports that no click listener handled it.
        assertTrue(clickText(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    private static boolean clickText(View view, String text) {
        // The search is depth-first, so the first match in child order wins; Button counts as a
        // TextView here.
        if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup runs
        // zero iterations and ends the search on that branch.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Idling first lets a just-shown dialog fragment attach; a missing tag fails with a
     * NullPointerException on the cast result.
     */
    public static AlertDialog dialog(FragmentManager fragments, String tag) {
        idle();
        return (AlertDialog) ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog();
    }

    /** Waits for the AlertDialogFragment, closes it and returns its message. */
    public static String alert(final FragmentActivity activity) throws Exception {
        final FragmentManager fragments = activity.getSupportFragmentManager();
        // The alert may appear only after background work, such as a sign-in request, has
        // finished.
        waitFor(() -> fragments.findFragmentByTag("alertDialog") != null);
        String message = shadowOf(dialog(fragments, "alertDialog")).getMessage().toString();
        ((DialogFragment) fragments.findFragmentByTag("alertDialog")).dismiss();
        fragments.executePendingTransactions();
        return message;
    }

    /** Opens the WebViewActivity of the intent and checks its title and the page it loads. */
    public static WebViewActivity web(Intent intent, int title, String url) {
        WebViewActivity web = start(WebViewActivity.class, intent);
        assertEquals(web.getString(title), web.getTitle().toString());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        return web;
    }

    public static Credentials credentials(String email, String password) {
        Credentials credentials = new Credentials();
        credentials.setLoginId(email);
        credentials.setPassword(password);
        return credentials;
    }

    // ---- account screens ----

    @Test
    public void signInKeepsCredentialsOnlyWhenAsked() throws Exception {
        // The same flow runs twice, first without keep-signed-in and then with it; only the second
        // pass should survive the restart.
        for (boolean keep : new boolean[] {false, true}) {
            HomeActivity home = home();
            click(section(home, 1), R.id.signInButton);
            LoginActivity login = start(LoginActivity.class, next(home));
            click(login, R.string.signIn);
            // Signing in with an empty form must complain about the email before anything else.
            assertEquals(login.getString(R.string.signInEmailRequiredMessage), alert(login));
            type(login, R.id.email, EMAIL);
            type(login, R.id.password, "wrong");
            click(login, R.string.signIn);
            assertEquals(login.getString(R.string.signInErrorMessage), alert(login));
            type(login, R.id.password, PASSWORD);
            // The click goes to the parent view of keepSignedIn, not to the view itself.
            if (keep) {
                ((View) login.findViewById(R.id.keepSignedIn).getParent()).performClick();
            }
            click(login, R.string.signIn);
            // Sign-in completes in the background, so the test waits until the activity finishes
            // with RESULT_OK.
            waitFor(login::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

            // After restart a new home screen shows the name and hides the sign-in button only
            // when the credentials were kept; otherwise the name is empty and the button visible.
            restart();
            final View account = section(home(), 1);
            waitFor(() -> text(account, R.id.customerName).equals(keep ? "Pat Tester" : ""));
            assertEquals(keep ? View.GONE : View.VISIBLE, account.findViewById(R.id.signInButton).getVisibility());
        }
        // Signing in again without keep forgets the stored credentials.
        engine().loginCustomer(credentials(EMAIL, PASSWORD), false);
        assertFalse(engine().hasStoredCustomerCredentials());
    }

    @Test
    public void forgotPasswordTellsSentOrUnknown() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, EMAIL);
        click(login, R.string.forgotPassword);
        assertEquals(login.getString(R.string.forgotPasswordSentMessage), alert(login));
        type(login, R.id.email, "nobody@example.com");
        click(login, R.string.forgotPassword);
        assertEquals(login.getString(R.string.forgotPasswordErrorMessage), alert(login));
    }

    @Test
    public void createAccountCreatesSignsInAndFinishesLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.string.createAccount);
        // Creating an account is started for a result, so its intent comes from the for-result
        // queue and is later fed back to the login screen with receiveResult.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        CreateAccountActivity form = start(CreateAccountActivity.class, intent);
        // System.nanoTime makes the address differ from any account created earlier in the run.
        String email = "new" + System.nanoTime() + "@example.com";
        fill(form, email);
        // Item 1 of the gender list shows as female, and item 2 of the state list is Arizona,
        // which the customer stores as "AZ" with country "US".
        pick(form, R.id.gender, "gender", 1);
        assertEquals(form.getString(R.string.female), text(form.getWindow().getDecorView(), R.id.gender));
        pickBirthDate(form);
        pick(form, R.id.stateReadOnly, "state", 2);
        assertEquals("Arizona", text(form.getWindow().getDecorView(), R.id.stateReadOnly));
        click(form, R.string.createAccount);
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        Customer customer = engine().getAuthenticatedCustomer();
        assertEquals(email, customer.getEmail());
        assertEquals(Customer.Gender.FEMALE, customer.getGender());
        assertEquals("AZ", customer.getState());
        assertEquals("US", customer.getCountryCode());
        // Passing RESULT_OK back to the login screen makes it finish with RESULT_OK as well.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    /**
     * ids and values are parallel arrays and must keep the same length and order.
     */
    private static void fill(CreateAccountActivity form, String email) {
        int[] ids = {R.id.email, R.id.verifyEmail, R.id.password, R.id.verifyPassword, R.id.firstName,
                R.id.lastName, R.id.address1, R.id.city, R.id.postalCode, R.id.phone};
        String[] values = {email, email, "secret1", "secret1", "Robin", "Green", "1 Elm St", "Tempe", "85281",
                "4805550199"};
        for (int i = 0; i < ids.length; i++) {
            type(form, ids[i], values[i]);
        }
    }

    private static void pick(CreateAccountActivity form, int field, String tag, int item) {
        form.findViewById(field).performClick();
        // The item is clicked in the dialog's list; idling lets the choice reach the form field.
        shadowOf(dialog(form.getSupportFragmentManager(), tag)).clickOnItem(item);
        idle();
    }

    /** The picker ends 18 years before today; picking its last day fills the field. */
    private static void pickBirthDate(CreateAccountActivity form) {
        form.findViewById(R.id.birthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog(form.getSupportFragmentManager(), "dateDialog");
        // A first offset of -18 on the date gives the same day eighteen years back, which must
        // equal the picker's maximum.
        Date latest = DateUtil.dayFromDateWithOffsets(new Date(), -18, 0, 0);
        assertEquals(latest.getTime(), picker.getDatePicker().getMaxDate());
        // Pressing OK without moving the picker fills the field with the latest date, so the
        // dialog opens on its maximum.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The expected text uses the default locale's month name.
        assertEquals(new java.text.SimpleDateFormat("MMMM d, yyyy").format(latest),
                text(form.getWindow().getDecorView(), R.id.birthDate));
    }

    @Test
    public void myAccountSignsOutAfterAskingAndOpensPolicies() throws Exception {
        // Signing in with keep before the home screen exists lets My Account show the customer as
        // soon as it is built.
        engine().loginCustomer(credentials(EMAIL, PASSWORD), true);
        HomeActivity home = home();
        View account = section(home, 1);
        assertEquals("Pat Tester", text(account, R.id.customerName));
        assertEquals(View.GONE, account.findViewById(R.id.signInButton).getVisibility());

        // The sign-out dialog is a child fragment of the My Account fragment, so it is found
        // through that fragment's child manager.
        FragmentManager children = home.getSupportFragmentManager().findFragmentByTag("myAccount")
                .getChildFragmentManager();
        click(account, R.id.signOutButton);
        // The negative button leaves the customer signed in; the positive one below signs out, and
        // also clears the stored credentials.
        dialog(children, "SignOutDialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Pat Tester", text(account, R.id.customerName));
        click(account, R.id.signOutButton);
        dialog(children, "SignOutDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", text(account, R.id.customerName));
        assertEquals(View.VISIBLE, account.findViewById(R.id.signInButton).getVisibility());
        assertNull(engine().getAuthenticatedCustomer());
        assertFalse(engine().hasStoredCustomerCredentials());

        click(account, R.id.privacyPolicy);
        // Each policy link starts a WebViewActivity from the home screen with its own title and
        // URL constant.
        web(next(home), R.string.privacyPolicyTitle, MyAccountFragment.PRIVACY_POLICY_URL);
        click(account, R.id.termsOfUse);
        web(next(home), R.string.termsOfUseTitle, MyAccountFragment.TERMS_OF_USE_URL);
    }

    @Test
    public void historyListsReservationsAfterSignInWithCancelledOnes() throws Exception {
        HomeActivity home = home();
        click(section(home, 1), R.id.bookingHistory);
        final HistoryActivity history = start(HistoryActivity.class, next(home));
        // History opened without a signed-in customer starts LoginActivity for a result; the test
        // waits until that request appears.
        waitFor(() -> shadowOf(history).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The sign-in happens directly on the engine, and the login result is then faked, so
        // history loads without driving the login screen.
        engine().loginCustomer(credentials(EMAIL, PASSWORD), false);
        shadowOf(history).receiveResult(login, Activity.RESULT_OK, null);
        final ListView list = (ListView) history.findViewById(android.R.id.list);
        // This account has two reservations, so the list is ready once it holds two rows.
        waitFor(() -> list.getCount() == 2);

        // The last column holds the player count, or "Cancelled" for a cancelled reservation; the
        // detail screen's header repeats it.
        String[][] rows = {{"2025", "Mar", "8", "Desert Mesa Golf Club", "7:40 AM", "2 players"},
                {"2024", "Nov", "23", "Red Rock Canyon Resort Course", "1:30 PM", "Cancelled"}};
        int[] ids = {R.id.yearText, R.id.monthText, R.id.dayText, R.id.courseText, R.id.timeText, R.id.playersText};
        for (int row = 0; row < rows.length; row++) {
            // A null convertView makes the adapter build a fresh row view for each position.
            View item = list.getAdapter().getView(row, null, list);
            for (int i = 0; i < ids.length; i++) {
                assertEquals(rows[row][i], text(item, ids[i]));
            }
            shadowOf(list).performItemClick(row);
            HistoryDetailActivity detail = start(HistoryDetailActivity.class, next(history));
            View content = detail.getWindow().getDecorView();
            // Each row's detail shows its own confirmation number.
            assertEquals(row == 0 ? "60412" : "60388", text(content, R.id.confirmationText));
            assertEquals(rows[row][5], text(content, R.id.playersHeader));
        }

        // A new account with no reservations must show the custom empty view and hide the list.
        Customer customer = new Customer();
        customer.setEmail("empty" + System.nanoTime() + "@example.com");
        customer.setPassword("secret1");
        engine().createCustomer(customer);
        engine().loginCustomer(credentials(customer.getEmail(), "secret1"), false);
        final HistoryActivity empty = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> empty.findViewById(R.id.customEmptyView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(android.R.id.list).getVisibility());
    }

    // ---- account rules ----

    @Test
    public void createAccountValidatesInFieldOrderAndByRegionType() throws Exception {
        // The activity is final so the lambdas inside alert can capture it.
        final CreateAccountActivity form = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // Each step lists the message expected on the next submit, then the field to fix and its
        // value: an Integer picks that item from the field's list, a String is typed, and null
        // picks the birth date.
        Object[][] steps = {
                {R.string.emailRequired, R.id.email, "a@example.com"},
                {R.string.emailMismatch, R.id.verifyEmail, "a@example.com"},
                {R.string.passwordRequired, R.id.password, "pw"},
                {R.string.passwordMismatch, R.id.verifyPassword, "pw"},
                {R.string.firstNameRequired, R.id.firstName, "A"},
                {R.string.lastNameRequired, R.id.lastName, "B"},
                {R.string.genderRequired, R.id.gender, 0},
                {R.string.birthDateRequired, R.id.birthDate, null},
                {R.string.streetAddressRequired, R.id.address1, "1 Elm St"},
                {R.string.cityRequired, R.id.city, "Tempe"},
                {R.string.stateRequired, R.id.stateReadOnly, 0},
                {R.string.postalCodeRequired, R.id.postalCode, "85281"},
                // Countries: 1 Canada (provinces), 4 Ireland (counties), 2 France (free text)
                {R.string.phoneRequired, R.id.country, 1},
                {R.string.provinceRequired, R.id.country, 4},
                {R.string.countyRequired, R.id.country, 2},
                {R.string.stateProvinceCountyRequired, R.id.stateEditable, "Paris"},
                {R.string.phoneRequired, R.id.postalCode, ""}, // France needs no postal code
                {R.string.phoneRequired, R.id.phone, "4805550199"}};
        // Each submit reports only the first failing field in form order, so each message reflects
        // the state left by the previous steps.
        for (Object[] step : steps) {
            click(form, R.string.createAccount);
            assertEquals(form.getString((Integer) step[0]), alert(form));
            int field = (Integer) step[1];
            if (field == R.id.birthDate) {
                pickBirthDate(form);
            } else if (step[2] instanceof Integer) {
                // The dialog tag follows from the field: gender, country, or otherwise state.
                pick(form, field, field == R.id.gender ? "gender" : field == R.id.country ? "country" : "state",
                        (Integer) step[2]);
            } else {
                type(form, field, (String) step[2]);
            }
        }
        View content = form.getWindow().getDecorView();
        // After the loop France is selected, so the state is typed into the editable field under
        // the combined label and the read-only picker is hidden.
        assertEquals("France", text(content, R.id.country));
        assertEquals(form.getString(R.string.stateProvinceCounty), text(content, R.id.stateLabel));
        assertEquals(View.GONE, form.findViewById(R.id.stateReadOnly).getVisibility());
        // Switching to Canada brings back a province picker, hides the editable field and empties
        // the text typed into it.
        pick(form, R.id.country, "country", 1);
        assertEquals(form.getString(R.string.province), text(content, R.id.stateLabel));
        assertEquals(View.GONE, form.findViewById(R.id.stateEditable).getVisibility());
        assertEquals("", text(content, R.id.stateEditable));
    }

}
