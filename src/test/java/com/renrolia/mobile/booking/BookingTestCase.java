package com.renrolia.mobile.booking;

import static com.renrolia.mobile.account.AccountTest.credentials;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalredex.lib.model.Coordinates;
import com.dalredex.lib.model.SearchCriteria;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeRate;
import com.renrolia.mobile.AppTestCase;
import com.renrolia.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

/** Booking runs from tomorrow's tee times, opened as the results list opens them. */
abstract class BookingTestCase extends AppTestCase {
    private static final String SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    /** Spinners report a selection after layout, as on a device, not at once in setSelection. */
    @Before
    public void useRealSpinnerSelection() {
        System.setProperty(SPINNER_SELECTION, "true");
    }

    @After
    public void restoreSpinnerSelection() {
        System.clearProperty(SPINNER_SELECTION);
    }

    /** Tomorrow's tee time of the course at HH:mm with the named rate, found by the app's search. */
    static SelectedTeeTime selected(String course, String time, String rate) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setCoordinates(new Coordinates(LATITUDE, LONGITUDE));
        criteria.setRadius(30);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        criteria.setStartDate(tomorrow.getTime());
        for (TeeTime teeTime : app().getGolfEngine().searchTeeTimes(criteria)) {
            for (TeeTimeRate teeTimeRate : teeTime.getAvailableRates()) {
                if (teeTime.getFacility().getName().equals(course) && teeTimeRate.getName().equals(rate)
                        && new SimpleDateFormat("HH:mm").format(teeTime.getDateTime()).equals(time)) {
                    SelectedTeeTime selected = new SelectedTeeTime();
                    selected.setTeeTime(teeTime);
                    selected.setSelectedRate(teeTimeRate);
                    return selected;
                }
            }
        }
        throw new AssertionError("No tee time " + course + " " + time + " " + rate);
    }

    /** DetailsActivity as the results list starts it, once the invoice has loaded. */
    static DetailsActivity details(String course, String time, String rate) throws Exception {
        return details(selected(course, time, rate));
    }

    static DetailsActivity details(SelectedTeeTime selected) throws Exception {
        Intent intent = new Intent(context(), DetailsActivity.class).putExtra("selectedTeeTime", selected);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        waitFor(() -> details.findViewById(R.id.continueButton).getVisibility() == View.VISIBLE);
        settle(details);
        return details;
    }

    /** Picks the spinner position and waits until the invoice reload has ended. */
    static void selectPlayers(DetailsActivity details, int position) throws Exception {
        ((Spinner) details.findViewById(R.id.playersSpinner)).setSelection(position);
        settle(details);
    }

    /** Lays the screen out, so that the spinner reports its selection, and waits for the reload. */
    static void settle(DetailsActivity details) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> details.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    static void signIn() {
        app().getGolfEngine().loginCustomer(credentials("pat.tester@example.com", "fairway1"), false);
    }

    /** Checkout as Continue opens it for the signed-in customer, with the players at the position. */
    static CheckoutActivity checkout(String course, String time, String rate, int position) throws Exception {
        signIn();
        DetailsActivity details = details(course, time, rate);
        selectPlayers(details, position);
        details.onContinueButtonClick(null);
        return Robolectric.buildActivity(CheckoutActivity.class, started(details)).setup().get();
    }

    /** The next activity that the activity starts, once its background work has started it. */
    static Intent started(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the alert shown last. */
    static String alert() {
        idle();
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
