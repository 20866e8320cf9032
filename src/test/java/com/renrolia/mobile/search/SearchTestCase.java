/*
 * A base for the search tests. startHome builds HomeActivity through its full lifecycle and stores
 * it in home, which every accessor needs first. The accessors walk from home to the "search"
 * fragment, then its "resultsFragment" child, then that fragment's views. Requests are read from
 * the service's recorded paths, starting at an index taken before each test, so earlier tests'
 * requests are ignored. waitForSearch polls until both the loading and the reloading dialogs are
 * gone. click and choose call it after acting, so each action returns once its search has
 * finished.
 */
package com.renrolia.mobile.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renrolia.mobile.AppTestCase;
import com.renrolia.mobile.app.HomeActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Runs HomeActivity, as SplashActivity opens it, and reads its Search section and the searches sent. */
abstract class SearchTestCase extends AppTestCase {

    HomeActivity home;
    private int firstRequest;

    @Before
    public void markRequests() throws Exception {
        // The count recorded here is where this test's requests begin in the shared list that
        // searches reads.
        firstRequest = service().requestPaths().size();
    }

    ActivityController<HomeActivity> startHome() {
        // setup drives the activity through create, start, resume and visible, so its fragments
        // are attached by the time the accessors run.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        return controller;
    }

    SearchFragment search() {
        return (SearchFragment) home.getSupportFragmentManager().findFragmentByTag("search");
    }

    ResultsFragment results() {
        return (ResultsFragment) search().getChildFragmentManager().findFragmentByTag("resultsFragment");
    }

    View view(int id) {
        return results().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    ListView list() {
        return results().getListView();
    }

    void click(int id) throws Exception {
        view(id).performClick();
        waitForSearch();
    }

    void waitForSearch() throws Exception {
        // The first load shows home's loading dialog, while later searches show a
        // "reloadingDialog" in the search fragment. Waiting for both covers either kind.
        waitFor(() -> !home.isShowingLoadingDialog()
                && search().getChildFragmentManager().findFragmentByTag("reloadingDialog") == null);
    }

    /** The message of the alert shown in the fragment. */
    static String alert(Fragment parent) {
        DialogFragment f = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag("alertDialog");
        // This returns null when no alert fragment is present, which is what the tests check for
        // "no alert".
        return f == null ? null : shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
    }

    /** Clicks an item of the single-choice dialog shown in the search section under the tag. */
    void choose(String tag, int item) throws Exception {
        DialogFragment f = (DialogFragment) search().getChildFragmentManager().findFragmentByTag(tag);
        shadowOf((AlertDialog) f.getDialog()).clickOnItem(item);
        waitForSearch();
    }

    /** The tee-time searches the stand-in has received in this test, decoded. */
    List<String> searches() throws Exception {
        List<String> paths = service().requestPaths();
        List<String> found = new ArrayList<String>();
        for (String path : paths.subList(firstRequest, paths.size())) {
            // Only tee-time searches count. Decoding turns encoded characters back into plain
            // text; for example "%20" becomes a space, so date-min compares as "12:00:00 AM".
            if (path.contains("/facilities/tee-times?")) {
                found.add(URLDecoder.decode(path, "UTF-8"));
            }
        }
        return found;
    }

    /** A parameter of the last tee-time search. */
    String param(String name) throws Exception {
        List<String> all = searches();
        // Splitting on ? and & makes the path the first piece and each name=value pair a later
        // piece. This throws if no search exists, and returns null if the name is absent.
        for (String pair : all.get(all.size() - 1).split("[?&]")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** Today (0) or tomorrow (1) as the search dates give it. */
    static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over month and year ends, so an offset of 1 is always the
        // next calendar day.
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("M/d/yyyy").format(calendar.getTime());
    }
}
