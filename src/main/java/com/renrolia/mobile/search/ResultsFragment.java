/*
 * Shows tee time search results for one active day and lets the user move between today and
 * tomorrow, re-sort the results and open one. Each search reads the app's current SearchCriteria,
 * runs GolfEngine.searchTeeTimes on a BackgroundTask, fills the adapter, and reports start,
 * success, error and cancellation to the parent fragment, which must implement Listener. A search
 * asked for while not resumed, or a hold-requested broadcast, only sets the refresh flag, which
 * onResume consumes. An adapter observer keeps the count text current, and a scroll listener warns
 * once per search when a result limit was hit.
 */
package com.renrolia.mobile.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalredex.lib.app.BackgroundTask;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.AlertDialogFragment;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.model.SearchCriteria;
import com.dalredex.lib.model.SelectedTeeTime;
import com.dalredex.lib.model.TeeTime;
import com.dalredex.lib.model.TeeTimeList;
import com.dalredex.lib.util.DateUtil;
import com.dalredex.lib.widget.InterceptingFrameLayout;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.mobile.booking.DetailsActivity;
import com.renrolia.mobile.model.SavedSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ResultsFragment extends ListFragment {

    /**
     * Fling thresholds for buildGestureDetector, in MotionEvent pixels and pixels per second: a
     * swipe must travel more than 120 horizontally, drift no more than 250 vertically and move
     * faster than 200.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Callbacks to the parent fragment: onSearchStart fires once per search that passes the checks
     * in refreshTeeTimes, and the task then reports success, error or cancellation.
     */
    public static interface Listener {
        void onSearchStart();
        void onSearchSuccess();
        void onSearchError(Exception e);
        void onSearchCancelled();
        void onSortClicked();
    }

    /**
     * Full weekday name, short month and day of month for the date header; it is static, so all
     * instances share it, and it is used only from configureDateHeader.
     */
    private static final SimpleDateFormat HEADER_DATE_FORMAT = new SimpleDateFormat("EEEE, MMM d"); 

    private RenroLiaApp app;
    private SearchCriteria searchCriteria;
    private Date activeDate;
    private ResultsAdapter adapter;
    /**
     * Task of the latest search; onCancel compares against it by identity, and onDestroy nulls it
     * after cancelling it.
     */
    private BackgroundTask<?> currentSearchTask;

    private TextView dateTextView;
    private View prevButton;
    private View nextButton;
    private TextView sortTextView;
    private TextView resultCountTextView;
    private View noResultsView;
    private View noLocationView;
    private TextView noResultsLink;
    private Listener listener;
    private GestureDetector gestureDetector;
    /**
     * Marks results as stale, set by the hold-requested broadcast or by search() while not
     * resumed; onResume refreshes and then clears it.
     */
    private boolean refresh;
    /**
     * limitReached comes from the last TeeTimeList, notifiedOfLimitReached limits the warning
     * dialog to one showing per search, and clearResults resets both.
     */
    private boolean limitReached;
    private boolean notifiedOfLimitReached;


    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            moveToPreviousDay();
        }

    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            moveToNextDay();
        }

    };

    private View.OnClickListener sortLinkClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onSortClicked();
        }

    };

    /**
     * Offers the other day: from a day after today it goes back, and from today it goes forward,
     * matching the link text chosen in configureNoResultsView.
     */
    private View.OnClickListener noResultsLinkClickListener = new View.OnClickListener() {
        public void onClick(View v) {           
            if (DateUtil.isAfterDay(activeDate, DateUtil.today())) {
                moveToPreviousDay();
            } else {
                moveToNextDay();
            }
        }

    };

    private DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            configureResultCount();
        }

        @Override
        public void onInvalidated() {
            configureResultCount();
        }

    };

    /**
     * Only marks results stale when DetailsActivity broadcasts a hold request; the refresh waits
     * for the next onResume instead of searching while the fragment is in the background.
     */
    private BroadcastReceiver holdRequestedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh = true;

        }

    };

    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // no-op
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {        

            // The totalItemCount > 0 check stops an empty list, where 0 + 0 >= 0, from triggering;
            // for example, first item 40 plus 10 visible >= 50 total means the last row is on
            // screen.
            if (limitReached && !notifiedOfLimitReached && totalItemCount > 0) {
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    // we've hit the search limit
                    AlertDialogFragment.show(getActivity().getSupportFragmentManager(), null, 
                            getString(R.string.searchLimitReached));
                    notifiedOfLimitReached = true;
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        app = (RenroLiaApp)activity.getApplication();
        searchCriteria = app.getCurrentSearch();

        adapter = new ResultsAdapter(activity, app);
        adapter.registerDataSetObserver(dataSetObserver);
        setListAdapter(adapter);

        // The cast throws ClassCastException unless the parent fragment implements Listener, and
        // listener is used afterwards without null checks.
        this.listener = (Listener) getParentFragment();

        gestureDetector = buildGestureDetector();

        // Registered on the activity here and unregistered in onDestroy, so the two calls must
        // stay paired in these callbacks.
        activity.registerReceiver(holdRequestedReceiver, 
                new IntentFilter(DetailsActivity.BROADCAST_HOLD_REQUESTED));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        getActivity().unregisterReceiver(holdRequestedReceiver);
        // A search still running reports to no one once its views are gone.
        cancelSearch();
        currentSearchTask = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.results, container, false);

        dateTextView = (TextView)view.findViewById(R.id.dateText);
        prevButton = view.findViewById(R.id.prevButton);
        prevButton.setOnClickListener(prevClickListener);
        nextButton = view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextClickListener);
        sortTextView = (TextView)view.findViewById(R.id.sortText);
        sortTextView.setOnClickListener(sortLinkClickListener);
        // configureSortHeader and configureResultCount write to their TextViews, so each call has
        // to come after that view is looked up.
        configureSortHeader();
        resultCountTextView = (TextView)view.findViewById(R.id.resultCountText);
        configureResultCount();
        noLocationView = view.findViewById(R.id.noLocationView);
        noResultsView = view.findViewById(R.id.noResultsView);
        noResultsLink = (TextView)view.findViewById(R.id.noResultsLink);
        noResultsLink.setOnClickListener(noResultsLinkClickListener);

        ListView listView = (ListView)view.findViewById(android.R.id.list);
        listView.setOnScrollListener(listScrollListener);

        InterceptingFrameLayout resultsContainer = (InterceptingFrameLayout)view.findViewById(R.id.resultsContainer);
        resultsContainer.setGestureDetector(gestureDetector);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Date todayDate = DateUtil.today();

        // The isBeforeDay check catches a day rollover while paused: an active date of yesterday
        // is reset to today and searched. Otherwise only a pending refresh triggers a search.
        if (activeDate == null || DateUtil.isBeforeDay(activeDate, todayDate)) {
            // first time resuming or date is moved into the past from last resume, use current date
            activeDate = todayDate;
            showTeeTimesForActiveDate();
        } else if (refresh) {
            refreshTeeTimes();
        }

        configureDateHeader();
        configureDateNavigation();

        // Cleared after either branch, so a pending refresh is not repeated when the first-resume
        // or rollover search has already run.
        refresh = false;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {

        TeeTime teeTime = adapter.getItem(position);
        // More than one rate sends the user to RateListActivity to choose one; otherwise the tee
        // time goes to DetailsActivity with its first rate preselected.
        if (teeTime.getAvailableRates().size() > 1) {

            // multiple rates to choose from, show the rate list
            Intent intent = new Intent(getActivity(), RateListActivity.class);
            intent.putExtra(RateListActivity.EXTRA_TEE_TIME, teeTime);
            startActivity(intent);

        } else {

            // single rate available, skip showing the rate list and go straight to details

            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            SelectedTeeTime selectedTeeTime = new SelectedTeeTime();
            selectedTeeTime.setTeeTime(teeTime);
            selectedTeeTime.setSelectedRate(teeTime.getAvailableRates().get(0));
            intent.putExtra(DetailsActivity.EXTRA_SELECTED_TEE_TIME, selectedTeeTime);
            startActivity(intent);
        }
    }

    /**
     * Runs now only when resumed; otherwise the refresh flag defers the search to onResume, where
     * a day-rollover search takes its place.
     */
    public void search() {

        if (isResumed()) {
            refreshTeeTimes();
        } else {
            // we'll refresh next time we resume
            refresh = true;
        }
    }

    public void cancelSearch() {

        if (currentSearchTask != null) {
            currentSearchTask.cancel();
        }
    }

    /**
     * Resets per-search state: the limit flags, so the next search can warn again; the empty-state
     * views, so the list shows; and the adapter's items.
     */
    public void clearResults() {

        limitReached = false;
        notifiedOfLimitReached = false;
        hideNoResultsView();
        adapter.clear();
    }

    public void notifyLocationCleared() {

        configureNoResultsView();
    }

    /**
     * Stores the order on the held criteria and updates the header before searching; the search
     * then re-reads the criteria from the app.
     */
    public void sortBy(SearchCriteria.SortOrder sortOrder) {

        searchCriteria.setSortOrder(sortOrder);
        configureSortHeader();
        search();
    }

    /**
     * Moves toward today: a date after tomorrow becomes tomorrow, today stays put with nothing
     * searched or tracked, and anything else (tomorrow or a past day) becomes today, so tomorrow
     * goes to today.
     */
    private void moveToPreviousDay() {

        boolean changedDate = true;

        Date todayDate = DateUtil.today();
        Date tomorrowDate = DateUtil.dayFromDateWithOffsets(todayDate, 0, 0, 1);

        if (DateUtil.isAfterDay(activeDate, tomorrowDate)) {
            activeDate = tomorrowDate;
        } else if (DateUtil.isSameDay(activeDate, todayDate)) {
            changedDate = false;
        } else {
            activeDate = todayDate;
        }

        if (changedDate) {
            showTeeTimesForActiveDate();
            Tracker.trackEvent("SwipeDayBackward");
        }
    }

    /**
     * Mirror of moveToPreviousDay: a past day becomes today, tomorrow stays put, and anything else
     * becomes tomorrow, so today goes to tomorrow; only a real change searches and tracks.
     */
    private void moveToNextDay() {

        boolean changedDate = true;

        Date todayDate = DateUtil.today();
        Date tomorrowDate = DateUtil.dayFromDateWithOffsets(todayDate, 0, 0, 1);

        if (DateUtil.isBeforeDay(activeDate, todayDate)) {
            activeDate = todayDate;
        } else if (DateUtil.isSameDay(activeDate, tomorrowDate)) {
            changedDate = false;
        } else {
            activeDate = tomorrowDate;
        }

        if (changedDate) {
            showTeeTimesForActiveDate();
            Tracker.trackEvent("SwipeDayForward");
        }
    }

    /**
     * Chooses one of three states: no coordinates shows the location prompt, an empty adapter
     * shows the no-results view with a link to the other day, and otherwise the list shows.
     */
    private void configureNoResultsView() {

        boolean showNoLocationView = false;
        boolean showNoResultsView = true;

        if (searchCriteria.getCoordinates() == null) {
            showNoLocationView = true;
            showNoResultsView = false;
        } else if (adapter.getCount() > 0) {
            showNoResultsView = false;
        } else {
            if (DateUtil.isAfterDay(activeDate, DateUtil.today())) {
                noResultsLink.setText(R.string.noResultsTomorrowLink);
            } else {
                noResultsLink.setText(R.string.noResultsTodayLink);
            }
        }

        if (showNoLocationView) {
            noLocationView.setVisibility(View.VISIBLE);
            noResultsView.setVisibility(View.GONE);
            getListView().setVisibility(View.GONE);
        } else if (showNoResultsView) {
            noLocationView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
        } else {
            noLocationView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the list without checking coordinates or count; it is used when results are cleared
     * before a new search.
     */
    private void hideNoResultsView() {

        noLocationView.setVisibility(View.GONE);
        noResultsView.setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    /**
     * Writes the date into searchCriteria before refreshTeeTimes re-reads the app's criteria and
     * searches.
     */
    private void showTeeTimesForActiveDate() {

        configureDateHeader();
        configureDateNavigation();
        searchCriteria.setStartDate(activeDate);
        refreshTeeTimes();
    }

    private void configureDateHeader() {

        dateTextView.setText(HEADER_DATE_FORMAT.format(activeDate));
    }

    /**
     * prev shows only after today and next only before tomorrow, so today shows only next and
     * tomorrow shows only prev; INVISIBLE keeps each button's space in the layout.
     */
    private void configureDateNavigation() {

        Date todayDate = DateUtil.today();
        Date tomorrowDate = DateUtil.dayFromDateWithOffsets(todayDate, 0, 0, 1);

        if (DateUtil.isAfterDay(activeDate, todayDate)) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }

        if (DateUtil.isBeforeDay(activeDate, tomorrowDate)) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    private void configureSortHeader() {

        int textResId = 0;

        // Maps each of TIME, PRICE and COURSE to its header string.
        switch (searchCriteria.getSortOrder()) {
        case TIME:
            textResId = R.string.resultsSortedByTime;
            break;
        case PRICE:
            textResId = R.string.resultsSortedByPrice;
            break;
        case COURSE:
            textResId = R.string.resultsSortedByCourse;
        }
        sortTextView.setText(textResId);
    }

    private void configureResultCount() {

        int count = adapter.getCount();
        if (count == 0) {
            // zero can already be grammatically correct with plural string, but we want to specifically handle 
            // it to format it differently
            resultCountTextView.setText(R.string.resultCountZero);
        } else {
            // count is passed both as the plural quantity and as the format argument, so 5 picks
            // the plural form for 5 and fills in 5.
            resultCountTextView.setText(getResources().getQuantityString(R.plurals.resultCount, count, count));
        }
    }

    private void refreshTeeTimes() {

        // Re-read on each run so the search uses the app's latest criteria; missing criteria or
        // coordinates end it without clearing results or calling the listener.
        searchCriteria = app.getCurrentSearch();

        if (searchCriteria == null) {
            return;
        }

        if (searchCriteria.getCoordinates() == null) {
            return;
        }

        // if the settings are using current location and the location provider is disabled, we can't do a search
        SavedSettings savedSettings = SavedSettings.getInstance(getActivity().getApplicationContext());
        if (savedSettings.isUsingCurrentLocation()) {
            LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = false;
            boolean networkEnabled = false;
            // A provider check that throws counts as disabled; only when both providers are off is
            // the search blocked, with an alert and cleared results but no listener call.
            try {gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch(Exception ex) {}
            try {networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch(Exception ex) {}
            if (!gpsEnabled && !networkEnabled) {
                showAlertDialog(R.string.locationDisabled);
                clearResults();
                return;
            }
        }

        clearResults();

        final GolfEngine golfEngine = app.getGolfEngine();            

        // Taken before the task starts, for the ElapsedTime dimension; for example, 2350 ms is
        // sent as 2.35 seconds.
        final long startTime = System.currentTimeMillis();

        listener.onSearchStart();

        // A search still running is for the earlier criteria, so its results must not come in.
        cancelSearch();
        currentSearchTask = new BackgroundTask<TeeTimeList>() {

            @Override
            public TeeTimeList runBackgroundTask() {
                return golfEngine.searchTeeTimes(searchCriteria);
            }

            @Override
            public void onSuccess(TeeTimeList teeTimeList) {
                adapter.setItems(teeTimeList);
                // Stored for the scroll listener, which warns once the last row comes into view.
                limitReached = teeTimeList.isLimitReached();
                configureNoResultsView();

                long elapsedMillis = System.currentTimeMillis() - startTime;

                HashMap<String,String> customDimensions = new HashMap<String,String>(2);
                customDimensions.put("ResultCount", Integer.toString(teeTimeList.size()));
                customDimensions.put("ElapsedTime", Double.toString(elapsedMillis / 1000.0));

                Tracker.trackEvent("SearchResults", customDimensions);

                listener.onSearchSuccess();
            }

            @Override
            public void onError(Exception e) {

                // Results are not cleared here, because clearResults already emptied the list
                // before the task started.
                Tracker.trackError("ErrorSearch", e);

                listener.onSearchError(e);
            }

            @Override
            public void onCancel() {

                // Only the current search reports; one replaced by a newer search, or dropped at
                // destroy, leaves the loading dialog alone.
                if (this == currentSearchTask) {
                    listener.onSearchCancelled();
                }
            }
        };
        currentSearchTask.execute();
    }

    private void showAlertDialog(int messageResId) {

        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(null, getString(messageResId));
        showDialogFragment(dialogFragment, "alertDialog");
    }

    private void showDialogFragment(DialogFragment dialogFragment, String tag) {

        dialogFragment.show(getChildFragmentManager(), tag);
    }

    private GestureDetector buildGestureDetector() {

        return new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {  

                boolean retval = false;

                // A fling that drifts more than 250 px vertically is not a swipe. Leftward travel
                // over 120 px (e1 x minus e2 x) moves to the next day and rightward travel to the
                // previous one, so 400 to 250 is 150 leftward and goes to the next day if fast
                // enough. Returning true marks the fling as handled.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    retval = false;
                } else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
                        Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) {
                    // next date swipe
                    retval = true;
                    moveToNextDay();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
                        Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // previous date swipe
                    retval = true;
                    moveToPreviousDay();
                }        

                return retval;
            }
        });
    }

}
