/*
 * Robolectric tests run HomeActivity through SearchTestCase, with the shadow LocationManager
 * supplying fixes. Results are judged by the tee-time requests recorded on the service and by the
 * results fragment's views. Most tests follow the order setLocation, startHome, waitForSearch,
 * then an action that waits for the next search through click, choose or fling. Several tests hold
 * AsyncTask work by pointing ShadowPausedAsyncTask's executor at a list. They then cancel, leave
 * or change day, and run the held tasks afterwards to prove their work is dropped. Helpers at the
 * end read the radius button, check which section fragment shows, check rows and simulate a fling.
 */
package com.renrolia.mobile.search;

import static com.renrolia.mobile.account.AccountTest.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredex.lib.engine.CypressGolfServiceClient;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.places.PlaceSuggestion;
import com.dalredex.lib.widget.InterceptingFrameLayout;
import com.renrolia.mobile.R;
import com.renrolia.mobile.account.MyAccountFragment;
import com.renrolia.mobile.app.HomeActivity;
import com.renrolia.mobile.booking.CheckoutActivity;
import com.renrolia.mobile.booking.DetailsActivity;
import com.renrolia.mobile.help.HelpFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Searching and the results, rate list and details they lead to (SplashActivity opening HomeActivity is StartTest's). */
public class SearchJobsTest extends SearchTestCase {

    @Test
    public void homeSwitchesSectionsAndCancellingTheLoadingDialogStopsTheSearch() throws Exception {
        List<Runnable> held = new ArrayList<Runnable>();
        // Queuing tasks instead of running them keeps the first search from starting, so the
        // loading dialog is still up when it is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        setLocation(LATITUDE, LONGITUDE);
        startHome();
        assertTrue(home.isShowingLoadingDialog());
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // Running the held tasks only after the cancel checks that a cancelled search sends no
        // request at all; searches() stays empty.
        held.forEach(Runnable::run);
        idle();
        assertFalse(home.isShowingLoadingDialog());
        assertEquals(0, searches().size());

        FragmentManager fm = home.getSupportFragmentManager();
        // Each section switch must leave exactly its tagged fragment added and visible, with the
        // other two hidden or absent.
        section(home, 1);
        assertTrue(fm.findFragmentByTag("myAccount") instanceof MyAccountFragment);
        assertShown(fm, "myAccount");
        section(home, 2);
        assertTrue(fm.findFragmentByTag("help") instanceof HelpFragment);
        assertShown(fm, "help");
        section(home, 0);
        assertShown(fm, "search");

        // Restoring the default executor lets the search triggered by the broadcast below run
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        SearchFragment before = search();
        // As on Android, selecting the item already selected calls no navigation callback.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // A completed booking makes home rebuild its search section: a new SearchFragment
            // instance appears, and exactly one request is sent.
            home.sendBroadcast(new Intent(CheckoutActivity.BROADCAST_BOOKING_COMPLETED));
            waitForSearch();
        } finally {
            // Clearing the property in finally keeps it from leaking into later tests run in the
            // same JVM, even if the wait fails.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        assertTrue(search() != before);
        assertShown(fm, "search");
        assertEquals(1, searches().size());
    }

    @Test
    public void leavingWhileASearchRunsDropsTheSearch() throws Exception {
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        setLocation(LATITUDE, LONGITUDE);
        // The activity is destroyed while its search task is still held; running the task
        // afterwards must send no request.
        startHome().pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        idle();
        assertEquals(0, searches().size());
    }

    @Test
    public void cancellingTheLoadingDialogStopsTheLocationWait() throws Exception {
        // With no fix available, the section waits for location updates and shows its loading
        // dialog.
        setLocation(null, null);
        startHome();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Cancelling must both remove the location listener and drop the timeout. Idling 16
        // seconds, past the 15-second limit, must raise no timeout alert.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(alert(search()));
    }

    @Test
    public void locationWaitStopsWhileStoppedAndForAPickedPlace() throws Exception {
        setLocation(null, null);
        ActivityController<HomeActivity> controller = startHome();
        ShadowLocationManager lm = shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
        // The location listener follows the lifecycle: it is removed on stop and registered again
        // on start and resume.
        controller.pause().stop();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        controller.start().resume();
        assertFalse(lm.getLocationUpdateListeners().isEmpty());

        // Picking a place ends the location wait. The search uses the place's own coordinates, and
        // the timeout no longer fires.
        search().onSelectPlaceSuggestion(new PlaceSuggestion("Scottsdale, AZ", "scottsdale-az", false));
        waitForSearch();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(alert(search()));
        assertEquals("33.4942 -111.9261", param("latitude") + " " + param("longitude"));
    }

    @Test
    public void currentLocationListsTodaysTeeTimesNearTheFix() throws Exception {
        setLocation(LATITUDE, LONGITUDE);
        startHome();
        waitForSearch();
        // 30 is the default radius, matching the "30 miles" button that
        // radiusDialogSavesTheRadiusAndSearchesAgain starts from.
        assertEquals("33.49 -111.93 30", param("latitude") + " " + param("longitude") + " " + param("proximity"));
        // date-min is midnight of the searched day in "M/d/yyyy h:mm:ss a" form, so today's search
        // starts at 12:00:00 AM.
        assertEquals(day(0) + " 12:00:00 AM", param("date-min"));
        assertCountHeader();

        // Tomorrow is always full: 06:10 Papago Wash (one walking rate), 06:30 Desert Mesa (two rates).
        click(R.id.nextButton);
        assertCountHeader();
        // The flags are cart, advisory and plus-more. The one-rate row shows no plus-more, while
        // the two-rate Desert Mesa row does.
        assertRow(0, "Papago Wash Links", "18 Holes Walking", "$48.00", "6:10 AM", false, true, false);
        assertRow(1, "Desert Mesa Golf Club", "18 Holes with Cart", "$65.00", "6:30 AM", true, false, true);
        // A recycled row bound to a rate without a hole count shows none.
        View row = list().getAdapter().getView(0, null, list());
        ((TeeTime) list().getItemAtPosition(1)).getAvailableRates().get(0).setHoleCount(0);
        list().getAdapter().getView(1, row, list());
        assertEquals("", ((TextView) row.findViewById(R.id.holesText)).getText().toString());
    }

    @Test
    public void providersOffShowLocationDisabled() throws Exception {
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the section shows locationDisabled right away and never sends a
        // search.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startHome();
        idle();
        assertEquals(home.getString(R.string.locationDisabled), alert(search()));
        assertEquals(0, searches().size());
    }

    @Test
    public void noFixWithin15SecondsShowsTimeoutAndNoLocationView() throws Exception {
        setLocation(null, null);
        startHome();
        // Idling 14 seconds and then one more pins the timeout to the 15-second mark. No alert
        // appears before it, and the alert appears at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(alert(search()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(home.getString(R.string.locationTimeout), alert(search()));
        assertFalse(home.isShowingLoadingDialog());
        assertEquals(View.VISIBLE, view(R.id.noLocationView).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        // Choosing a radius while there is no location saves the choice, but still sends no
        // search.
        radius().performClick();
        idle();
        choose("radiusDialog", 0);
        assertEquals(0, searches().size());
    }

    @Test
    public void pickedPlaceIsSearchedSavedAndRestored() throws Exception {
        setLocation(LATITUDE, LONGITUDE);
        startHome();
        waitForSearch();
        // Focusing the search box brings up the placesFragment child, whose list fills as the
        // query is typed.
        search().searchBox.requestFocus();
        idle();
        search().searchBox.setQuery("scott", false);
        ListView places = ((PlacesFragment) search().getChildFragmentManager()
                .findFragmentByTag("placesFragment")).getListView();
        // The first suggestion is always the current-location entry, so "scott" yields two rows:
        // that entry and Scottsdale.
        waitFor(() -> places.getCount() == 2);
        assertEquals(home.getString(R.string.currentLocation), suggestion(places, 0).getName());
        assertEquals("Scottsdale, AZ", suggestion(places, 1).getName());
        shadowOf(places).performItemClick(1);
        waitForSearch();
        assertEquals("33.4942 -111.9261", param("latitude") + " " + param("longitude"));
        radius().performClick();
        idle();
        choose("radiusDialog", 1);

        // Reloading the saved settings and finishing home makes the new HomeActivity read the
        // place and radius from storage. The restored search must then use the saved place, its
        // coordinates and radius item 1, which is 10 miles.
        reloadSavedSettings();
        home.finish();
        startHome();
        waitForSearch();
        assertEquals("Scottsdale, AZ", search().searchBox.getQuery().toString());
        assertEquals("10 miles", radius().getText().toString());
        assertEquals("33.4942 -111.9261 10", param("latitude") + " " + param("longitude") + " " + param("proximity"));

        // A place the lookup cannot resolve shows placeLookupError. waitFor polls because the
        // lookup completes asynchronously.
        search().onSelectPlaceSuggestion(new PlaceSuggestion("Atlantis", "atlantis", false));
        waitFor(() -> alert(search()) != null);
        assertEquals(home.getString(R.string.placeLookupError), alert(search()));
    }

    @Test
    public void radiusDialogSavesTheRadiusAndSearchesAgain() throws Exception {
        setLocation(LATITUDE, LONGITUDE);
        startHome();
        waitForSearch();
        assertEquals("30 miles", radius().getText().toString());
        radius().performClick();
        idle();
        ListAdapter options = dialog("radiusDialog").getListView().getAdapter();
        // The dialog offers 8 radii from "5 miles" at index 0 to "100 miles" at index 7. Two
        // searches are recorded: the first load and the one after the choice.
        assertEquals(8, options.getCount());
        assertEquals("5 miles", options.getItem(0));
        choose("radiusDialog", 7);
        assertEquals("100 miles", radius().getText().toString());
        assertEquals("100", param("proximity"));
        assertEquals(2, searches().size());
    }

    @Test
    public void sortFromMenuAndLinkChangesHeaderAndOrder() throws Exception {
        setLocation(LATITUDE, LONGITUDE);
        startHome();
        waitForSearch();
        assertEquals(home.getString(R.string.resultsSortedByTime), text(R.id.sortText));
        // The default time sort is sent as "Date". Sort dialog item 2 sends "GreensFees" and item
        // 1 sends "Facilities.Name".
        assertEquals("Date", param("sort-by"));
        shadowOf(home).clickMenuItem(R.id.sortOptions);
        idle();
        choose("sortDialog", 2);
        assertEquals(home.getString(R.string.resultsSortedByPrice), text(R.id.sortText));
        assertEquals("GreensFees", param("sort-by"));
        double price = 0;
        for (int i = 0; i < list().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            // substring(1) drops the leading currency sign, so "$48.00" parses as 48.0. Each row's
            // price must be at least the previous one.
            double shown = Double.parseDouble(((TextView) row.findViewById(R.id.priceText)).getText().toString().substring(1));
            assertTrue(shown >= price);
            price = shown;
        }
        view(R.id.sortText).performClick();
        idle();
        choose("sortDialog", 1);
        assertEquals(home.getString(R.string.resultsSortedByCourse), text(R.id.sortText));
        assertEquals("Facilities.Name", param("sort-by"));
        click(R.id.nextButton);
        String previous = "";
        for (int i = 0; i < list().getCount(); i++) {
            String course = ((TeeTime) list().getItemAtPosition(i)).getFacility().getName();
            // String.compareTo is case-sensitive, so course names must be non-decreasing in plain
            // character order.
            assertTrue(course.compareTo(previous) >= 0);
            previous = course;
        }
    }

    @Test
    public void arrowsAndFlingMoveBetweenTodayAndTomorrowOnly() throws Exception {
        setLocation(LATITUDE, LONGITUDE);
        startHome();
        waitForSearch();
        assertDay(0);
        // Clicking prev on today and next on tomorrow changes nothing and sends nothing. The count
        // at the next check is therefore 2: the first load plus one move to tomorrow.
        click(R.id.prevButton);
        assertDay(0);
        click(R.id.nextButton);
        assertDay(1);
        click(R.id.nextButton);
        assertDay(1);
        assertEquals(2, searches().size());
        click(R.id.prevButton);
        assertDay(0);
        // Swiping from x 250 to 50 moves to tomorrow, and the reverse swipe returns to today. With
        // prev, that adds three searches, for 5 in all.
        fling(250, 50);
        assertDay(1);
        fling(50, 250);
        assertDay(0);
        assertEquals(5, searches().size());

        // Two quick changes: the search for the day left behind never fills the list.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        view(R.id.nextButton).performClick();
        idle();
        view(R.id.prevButton).performClick();
        idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // held[0] is tomorrow's search and held[1] is today's. Running the stale one first must
        // leave the list empty, and only today's search may fill it.
        held.get(0).run();
        idle();
        assertEquals(0, list().getCount());
        held.get(1).run();
        waitForSearch();
        assertDay(0);
        assertTrue(list().getCount() > 0);
    }

    @Test
    public void cutListWarnsOnceWhenItsLastRowShows() throws Exception {
        setLocation(LATITUDE, LONGITUDE);
        startHome();
        waitForSearch();
        // The first day returns 30 rows. Selecting row 29, the last, raises searchLimitReached
        // once, and scrolling back and down again shows no second warning.
        assertEquals(30, list().getCount());
        FragmentManager fm = home.getSupportFragmentManager();
        assertNull(fm.findFragmentByTag("alertDialog"));
        list().setSelection(29);
        idle();
        DialogFragment warning = (DialogFragment) fm.findFragmentByTag("alertDialog");
        assertEquals(home.getString(R.string.searchLimitReached),
                shadowOf((AlertDialog) warning.getDialog()).getMessage().toString());
        warning.dismiss();
        list().setSelection(0);
        idle();
        list().setSelection(29);
        idle();
        assertNull(fm.findFragmentByTag("alertDialog"));
    }

    @Test
    public void emptyDayShowsNoResultsWithALinkToTheOtherDay() throws Exception {
        // A fix at these coordinates yields no tee times on either day, so the no-results link on
        // each day leads to the other day.
        setLocation(40.0, -100.0);
        startHome();
        waitForSearch();
        assertEquals(View.VISIBLE, view(R.id.noResultsView).getVisibility());
        assertEquals(home.getString(R.string.noResultsTodayLink), text(R.id.noResultsLink));
        click(R.id.noResultsLink);
        assertDay(1);
        assertEquals(home.getString(R.string.noResultsTomorrowLink), text(R.id.noResultsLink));
        click(R.id.noResultsLink);
        assertDay(0);
    }

    @Test
    public void debugMenuSwitchesTheServerAndSavesTheChoice() throws Exception {
        // Setting FLAG_DEBUGGABLE enables the debug server menu. The chosen server shows in the
        // request path prefix, /prod/rest/ or /test/rest/.
        context().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        setLocation(LATITUDE, LONGITUDE);
        startHome();
        waitForSearch();
        assertTrue(lastPath().startsWith("/prod/rest/"));
        shadowOf(home).clickMenuItem(R.id.debugServerDev);
        waitForSearch();
        assertTrue(lastPath().startsWith("/test/rest/"));

        reloadSavedSettings();
        // Resetting the client's static mode to production means the relaunched home can only
        // reach the test server by reading the saved choice.
        CypressGolfServiceClient.setInTestServerMode(false);
        home.finish();
        startHome();
        waitForSearch();
        assertTrue(lastPath().startsWith("/test/rest/"));
        shadowOf(home).clickMenuItem(R.id.debugServerProd);
        waitForSearch();
        assertTrue(lastPath().startsWith("/prod/rest/"));
    }

    @Test
    public void severalRatesOpenTheRateListAndARateOpensDetails() throws Exception {
        setLocation(LATITUDE, LONGITUDE);
        startHome();
        waitForSearch();
        click(R.id.nextButton);
        // On tomorrow, row 0 has one rate, so clicking the row opens details directly with that
        // rate.
        shadowOf(list()).performItemClick(0);
        assertDetails(shadowOf(home).getNextStartedActivity(), (TeeTime) list().getItemAtPosition(0), "18 Holes Walking");

        TeeTime teeTime = (TeeTime) list().getItemAtPosition(1);
        // Row 1 has several rates. Its all-rates link and a click on the row both open
        // RateListActivity.
        View link = list().getAdapter().getView(1, null, list()).findViewById(R.id.allRatesLink);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        assertEquals(RateListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list()).performItemClick(1);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RateListActivity.class.getName(), intent.getComponent().getClassName());
        // The rate list is built from the intent just started. Its title is the course, and it has
        // one row per rate; item 1 opens details for the same tee time.
        RateListActivity rates = Robolectric.buildActivity(RateListActivity.class, intent).setup().get();
        assertEquals("Desert Mesa Golf Club", rates.getTitle().toString());
        assertEquals(2, rates.getListView().getCount());
        shadowOf(rates.getListView()).performItemClick(1);
        assertDetails(shadowOf(rates).getNextStartedActivity(), teeTime, "18 Holes Walking");
    }

    // ---- helpers ----

    private Button radius() {
        return (Button) search().getView().findViewById(R.id.radiusView);
    }

    private static void assertShown(FragmentManager fm, String tag) {
        for (String t : new String[] { "search", "myAccount", "help" }) {
            Fragment f = fm.findFragmentByTag(t);
            // The tag is passed as the message so a failure names the fragment in the wrong state.
            // A fragment counts as shown only if it is added and not hidden.
            assertEquals(t, t.equals(tag), f != null && f.isAdded() && !f.isHidden());
        }
    }

    private AlertDialog dialog(String tag) {
        // Unlike AccountTest's dialog, this looks the tag up in the search fragment's child
        // manager, where the radius and sort dialogs live.
        return (AlertDialog) ((DialogFragment) search().getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static PlaceSuggestion suggestion(ListView places, int position) {
        return (PlaceSuggestion) places.getItemAtPosition(position);
    }

    private String lastPath() throws Exception {
        List<String> all = searches();
        // This throws if no tee-time search has been recorded yet in this test.
        return all.get(all.size() - 1);
    }

    /** The header shows the day, the search asked for it, and only the arrow to the other day shows. */
    private void assertDay(int offset) throws Exception {
        Date date = new SimpleDateFormat("M/d/yyyy").parse(day(offset));
        // The header must show the parsed day as "EEEE, MMM d", and the last request's date-min
        // must be that day's midnight.
        assertEquals(new SimpleDateFormat("EEEE, MMM d").format(date), text(R.id.dateText));
        assertEquals(day(offset) + " 12:00:00 AM", param("date-min"));
        // Only the arrow toward the other day is visible: next on today and prev on tomorrow.
        assertEquals(offset == 1, view(R.id.prevButton).getVisibility() == View.VISIBLE);
        assertEquals(offset == 0, view(R.id.nextButton).getVisibility() == View.VISIBLE);
    }

    /** A quick horizontal swipe, as the results container hands it to its gesture detector. */
    private void fling(float fromX, float toX) throws Exception {
        InterceptingFrameLayout container = (InterceptingFrameLayout) view(R.id.resultsContainer);
        // The three events form a fling: down, move and up 20 ms apart along y 50, covering the
        // full x distance in 40 ms.
        container.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        container.onInterceptTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        container.onInterceptTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, 50, 0));
        waitForSearch();
    }

    private static void assertDetails(Intent intent, TeeTime teeTime, String rate) {
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        SelectedTeeTime selected = (SelectedTeeTime) intent.getSerializableExtra(DetailsActivity.EXTRA_SELECTED_TEE_TIME);
        assertSame(teeTime, selected.getTeeTime());
        assertEquals(rate, selected.getSelectedRate().getName());
    }

    private void assertCountHeader() {
        int count = list().getCount();
        // The header wording depends on the count: 0 gives "No tee times", 1 gives "1 tee time",
        // and 30 gives "30 tee times".
        assertEquals(count == 0 ? "No tee times" : count + (count == 1 ? " tee time" : " tee times"),
                text(R.id.resultCountText));
    }

    private void assertRow(int position, String course, String rate, String price, String time,
            boolean cart, boolean advisory, boolean plusMore) {
        View row = list().getAdapter().getView(position, null, list());
        assertEquals(course, ((TextView) row.findViewById(R.id.courseText)).getText().toString());
        assertEquals(rate, ((TextView) row.findViewById(R.id.rateText)).getText().toString());
        assertEquals(price, ((TextView) row.findViewById(R.id.priceText)).getText().toString());
        assertEquals(time, ((TextView) row.findViewById(R.id.timeText)).getText().toString());
        // Every row checked by this helper must show the same player and hole wording.
        assertEquals("1 to 4 players", ((TextView) row.findViewById(R.id.playersText)).getText().toString());
        assertEquals("18 Holes", ((TextView) row.findViewById(R.id.holesText)).getText().toString());
        assertEquals(cart, row.findViewById(R.id.cart).getVisibility() == View.VISIBLE);
        assertEquals(advisory, row.findViewById(R.id.advisory).getVisibility() == View.VISIBLE);
        assertEquals(plusMore, row.findViewById(R.id.plusMoreText).getVisibility() == View.VISIBLE);
    }
}
