/*
 * Lets the user pick where to search, either the device's current location or a chosen place
 * suggestion, and turns that choice into coordinates plus a radius on the shared SearchCriteria
 * before asking the child ResultsFragment to search. Focus on the SearchView swaps the child
 * PlacesFragment, which shows suggestions, in for the ResultsFragment, and loss of focus swaps
 * them back. A selected suggestion is resolved to coordinates off the main thread; current
 * location comes from a cached fix, then each enabled provider's last-known fix, then live updates
 * bounded by a 15 second timeout. The chosen mode, place, coordinates and radius are written to
 * SavedSettings and restored in onViewCreated. Loading feedback goes to the host activity's dialog
 * when that one is showing, otherwise to a nested ReloadingDialogFragment, and the nested radius
 * and sort dialogs read and write this fragment's fields directly.
 */
package com.renrolia.mobile.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.dalredex.lib.app.BackgroundTask;
import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.dialog.AlertDialogFragment;
import com.dalredex.lib.dialog.StyledDialogFragment;
import com.dalredex.lib.engine.CypressGolfServiceClient;
import com.dalredex.lib.list.GenericOption;
import com.dalredex.lib.model.Coordinates;
import com.dalredex.lib.model.SearchCriteria;
import com.dalredex.lib.model.SearchCriteria.SortOrder;
import com.dalredex.lib.places.Place;
import com.dalredex.lib.places.PlaceSuggestion;
import com.dalredex.lib.places.PlacesManager;
import com.dalredex.lib.util.DebugUtil;
import com.dalredex.lib.util.KeyboardUtil;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;
import com.renrolia.mobile.model.SavedSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Receives suggestion picks from PlacesFragment and search lifecycle callbacks from
 * ResultsFragment. The host activity must implement InitialLoadingHandler, because onCreate casts
 * the activity to it; any other activity fails with a ClassCastException.
 */
public class SearchFragment extends Fragment implements PlacesFragment.Listener, ResultsFragment.Listener {
    
    /**
     * Implemented by the host activity, which owns the first loading dialog. showLoadingDialog and
     * closeLoadingDialog ask it first, so the fragment's own dialog is shown only when the
     * activity's dialog is not already showing.
     */
    public static interface InitialLoadingHandler {
        public void setLoadingDialogOnCancelListener(Dialog.OnCancelListener listener);
        public boolean isShowingLoadingDialog();
        public void showLoadingDialog();
        public void closeLoadingDialog();
    }
    
    private static final String TAG = "SearchFragment";
    
    /**
     * Must stay sorted ascending, because applyRadiusValue looks values up with
     * Arrays.binarySearch. Positions in this array are the list positions in the radius dialog,
     * and the default index 3 selects 30.
     */
    private static final int[] RADIUS_OPTIONS = new int[] { 5, 10, 20, 30, 40, 50, 75, 100 };
    
    /** Timeout in ms for obtaining a location. */
    private static final long LOCATION_TIMEOUT_MS = 15000;
    
    /** 
     * Require the accuracy of a location to be within 300 meters to use it
     * without requesting updates.
     */
    private static final float LOCATION_ACCURACY_MAX_METERS = 300;
    
    /** 
     * Require the retrieval time of a location to be within the past 5 minutes 
     * (300,000 ms) to use it without requesting updates.
     */
    private static final long LOCATION_AGE_MAX_MS = 1000 * 60 * 5;
    
    /**
     * Tags used when the child fragments are first added, in showPlacesFragment and
     * showResultsFragment.
     */
    private static final String PLACES_FRAG_TAG = "placesFragment";
    private static final String RESULTS_FRAG_TAG = "resultsFragment";
    
    /**
     * Shared by two dialogs: onCreate registers it on the activity's loading dialog, and
     * ReloadingDialogFragment.onCancel forwards to it. A pending location request is stopped
     * first, which also removes the timeout, and then the running search is cancelled.
     */
    private DialogInterface.OnCancelListener loadingCancelledListener = new DialogInterface.OnCancelListener() {
        @Override    
        public void onCancel(DialogInterface dialog) {
            if (requestingLocation) {
                stopLocationUpdates();
            }
            // Runs even when no search was started, for example when the dialog was only waiting
            // on a location fix.
            resultsFragment.cancelSearch();
        }
    };
        
    /**
     * On gaining focus it hides the action bar and the radius button, then shows suggestions for
     * the current text in place of the results. On losing focus it undoes this and restores the
     * remembered bar text.
     */
    private View.OnFocusChangeListener searchBoxFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                getActivity().getActionBar().hide();
                radiusButton.setVisibility(View.GONE);
                if (usingCurrentLocation) {
                    // Clears the descriptive current-location label so that typing starts from an
                    // empty box and suggestions are not matched against that label.
                    searchBox.setQuery(null, false);
                }
                placesFragment.showSuggestions(searchBox.getQuery().toString());
                showPlacesFragment();
            } else {
                // One-shot flag set by onSelectPlaceSuggestion. The flag is consumed here, so
                // later focus losses restore savedQueryText again.
                if (keepExistingQueryText) {
                    keepExistingQueryText = false;
                } else {
                    // Discards any typed but unselected text and puts back the last text passed to
                    // applySearchBarText.
                    searchBox.setQuery(savedQueryText, false);
                }
                /*
                 * Reset cursor position to start of text box.
                 */
                if (searchBoxTextView != null) {
                    searchBoxTextView.setSelection(0);
                }
                radiusButton.setVisibility(View.VISIBLE);
                getActivity().getActionBar().show();
                showResultsFragment();
            }
        }
    };
    
    /**
     * Submitting and typing both only refresh the suggestion list. A search starts only when a
     * suggestion is picked. Returning true tells the SearchView the event was handled.
     */
    private SearchView.OnQueryTextListener searchBoxQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            placesFragment.showSuggestions(query);
            return true;
        }
        
        @Override
        public boolean onQueryTextChange(String newText) {
            placesFragment.showSuggestions(newText);
            return true;
        }        
    };
    
    private View.OnClickListener radiusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialogFragment(new RadiusDialogFragment(), "radiusDialog");
        }
    };
    
    private LocationManager locationManager;    
    
    /**
     * Index into RADIUS_OPTIONS. RadiusDialogFragment reads and writes it directly.
     */
    private int selectedRadiusIndex;
    /**
     * True from the moment requestLocation registers listeners until stopLocationUpdates runs. It
     * keeps requestLocation from registering twice and tells onProviderEnabled whether to register
     * the new provider.
     */
    private boolean requestingLocation;
    /**
     * Last fix that passed isUsableLocation in processLocation. It is null until the first such
     * fix arrives.
     */
    private Location currentLocation;
    /**
     * Every new fix goes through processLocation, which accepts only usable ones.
     */
    private LocationListener locationListener = new LocationListener() {        
        @Override
        public void onLocationChanged(Location location) {
            processLocation(location);
        }
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "Location provider status changed: " + provider + " (status=" + status + ")");
        }
        
        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "Location provider enabled: " + provider);
            // A provider switched on in the middle of a request is added to it, so that provider
            // can also deliver the fix before the timeout.
            if (requestingLocation) {
                requestUpdatesFromProvider(provider);
            }
        }
        
        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "Location provider disabled: " + provider);
        }        
    };
    
    /**
     * Whether an accepted fix should start a search and whether the timeout should report failure.
     * Callers set it before requestLocation, and cancelWaitingForLocation clears it. When it is
     * false, processLocation only caches the fix.
     */
    private boolean waitingForLocation;
    /**
     * Created in onCreate, so the timeout runnable runs on the thread that created the fragment.
     */
    private Handler handler;
    /**
     * Kept so that cancelWaitingForLocation can remove the pending timeout. Each request replaces
     * it.
     */
    private Runnable locationTimeoutRunnable;
    
    /**
     * Starts true in onCreate, may be replaced by the saved setting in onViewCreated, and follows
     * later suggestion picks.
     */
    private boolean usingCurrentLocation;
    private SavedSettings savedSettings;
    
    /**
     * Tells the focus-loss handler to leave the bar text alone once, right after a suggestion
     * pick.
     */
    private boolean keepExistingQueryText;
    public SearchView searchBox;
    /**
     * Last text set through applySearchBarText. It may be null after a location timeout.
     */
    private String savedQueryText;
    /**
     * Stays null when the platform's inner text field cannot be found, and every use checks for
     * that.
     */
    private EditText searchBoxTextView;
    private Button radiusButton;
    private PlacesFragment placesFragment;
    private ResultsFragment resultsFragment;
    /**
     * Application-wide criteria from RenroLiaApp. Coordinates and radius must be set on it before
     * resultsFragment.search(), and the radius dialog uses a non-null coordinate to decide whether
     * to re-search.
     */
    private SearchCriteria searchCriteria;
    private InitialLoadingHandler initialLoadingHandler;
    /**
     * Non-null while this fragment's own loading dialog is in use. closeLoadingDialog dismisses it
     * and resets it to null.
     */
    private ReloadingDialogFragment reloadingDialogFragment;
    
    /**
     * Gathers shared state and services, sets defaults, and creates both child fragments once.
     * They are reused for the life of this fragment and added lazily by the show methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Activity activity = getActivity();
        RenroLiaApp appState = (RenroLiaApp) activity.getApplication();
        searchCriteria = appState.getCurrentSearch();
        
        initialLoadingHandler = (InitialLoadingHandler) activity;
        // Lets cancelling the activity's loading dialog stop location requests and searches
        // started here.
        initialLoadingHandler.setLoadingDialogOnCancelListener(loadingCancelledListener);
        
        handler = new Handler();
        
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        
        // The default radius is RADIUS_OPTIONS[3], which is 30. A saved radius found in the array
        // replaces it in onViewCreated.
        selectedRadiusIndex = 3;
        
        // Without saved settings, the first search uses the device location.
        usingCurrentLocation = true;
        
        placesFragment = new PlacesFragment();
        resultsFragment = new ResultsFragment();
        
        savedSettings = SavedSettings.getInstance(activity.getApplicationContext());
        
        /* For debug purposes, retrieve static data server setting. */
        if (DebugUtil.isDebuggable(activity.getApplicationContext())) {
            // Applies the saved server mode to the static service client before any search runs.
            // This happens only in debuggable builds.
            CypressGolfServiceClient.setInTestServerMode(savedSettings.isInTestServerMode());
        }
    }
    
    /**
     * Inflates the layout and restyles the SearchView's internal platform views, which are looked
     * up by their android package ids. getIdentifier returns 0 when an id is absent, and every
     * block then skips its change, so the search box still works with its default look.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search, container, false);
        
        setHasOptionsMenu(true);
        
        searchBox = (SearchView) view.findViewById(R.id.searchBox);
        // Query changes only refresh suggestions. Focus changes do the swap between the suggestion
        // and result children.
        searchBox.setOnQueryTextListener(searchBoxQueryListener);
        searchBox.setOnQueryTextFocusChangeListener(searchBoxFocusListener);
        
        Resources res = getResources();
        
        int viewId;
        
        // Change appearance of search view and text field to look like other text fields.
        viewId = res.getIdentifier("android:id/search_plate", null, null);
        // The search plate is the background strip behind the text, and it gets the app's
        // text-field drawable.
        if (viewId != 0) {
            View searchPlate = searchBox.findViewById(viewId);
            if (searchPlate != null) {
                searchPlate.setBackgroundResource(R.drawable.lmg_textfield_searchview_holo_light);
            }
        }
        viewId = res.getIdentifier("android:id/search_src_text", null, null);
        if (viewId != 0) {
            View textField = searchBox.findViewById(viewId);
            // The instanceof check also rejects null. searchBoxTextView is assigned only when the
            // view really is an EditText.
            if (textField != null && textField instanceof EditText) {
                searchBoxTextView = (EditText) textField;
                
                // Disable suggestions for text entry.
                searchBoxTextView.setInputType(  
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                
                searchBoxTextView.setTypeface(Typeface.DEFAULT);
                // Fixed at 12sp, black, in the default typeface, to match the app's other text
                // fields.
                searchBoxTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                searchBoxTextView.setTextColor(Color.BLACK);
                // Zeroes only the horizontal padding and keeps the existing top and bottom
                // padding.
                searchBoxTextView.setPadding(
                        0, 
                        searchBoxTextView.getPaddingTop(), 
                        0, 
                        searchBoxTextView.getPaddingBottom());
            }
        }
        
        // Make close button tight against right of view.
        viewId = res.getIdentifier("android:id/search_close_btn", null, null);
        if (viewId != 0) {
            View closeButton = searchBox.findViewById(viewId);
            if (closeButton != null) {
                closeButton.setPadding(
                        0, 
                        closeButton.getPaddingTop(), 
                        0, 
                        closeButton.getPaddingBottom());
            }
        }
        
        // Make magnifying glass icon tight against left of view.
        viewId = res.getIdentifier("android:id/search_mag_icon", null, null);
        if (viewId != 0) {
            View icon = searchBox.findViewById(viewId);
            if (icon != null) {
                ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
                // Margins can be changed only through LinearLayout params; other layout params
                // leave the icon as it is.
                if (layoutParams != null && layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
                    linearLayoutParams.leftMargin = 0;
                }
            }
        }
        
        // Remove the left margin of the edit frame.
        viewId = res.getIdentifier("android:id/search_edit_frame", null, null);
        if (viewId != 0) {
            View editFrame = searchBox.findViewById(viewId);
            if (editFrame != null) {
                ViewGroup.LayoutParams layoutParams = editFrame.getLayoutParams();
                if (layoutParams != null && layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layoutParams;
                    linearLayoutParams.leftMargin = 0;
                }
            }
        }
        
        // Clicking the radius button opens RadiusDialogFragment.
        radiusButton = (Button) view.findViewById(R.id.radiusView);        
        radiusButton.setOnClickListener(radiusClickListener);
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        /*
         * Restore saved location and radius, if any.
         */
        boolean haveSavedLocation = savedSettings.isLocationDataAvailable();
        // The saved mode and radius are used only when settings report location data. A saved
        // radius missing from RADIUS_OPTIONS leaves the index unchanged; for example, 25 keeps
        // index 3, which is 30.
        if (haveSavedLocation) {
            usingCurrentLocation = savedSettings.isUsingCurrentLocation();
            applyRadiusValue(savedSettings.getLocationRadius());
        }        
        // Runs even with nothing saved, so the button shows the default radius.
        updateRadiusDisplay();
        
        /* Always display the results fragment first regardless of current 
         * search location.
         */
        showResultsFragment();
        
        // When saved data says the device location is in use, or nothing is saved and the default
        // from onCreate applies, the bar shows a label and the search waits on location.
        if (usingCurrentLocation) {
            /*
             * Set the value descriptively for display purposes.
             */
            applySearchBarText(getString(R.string.currentLocation));
            startSearchUsingCurrentLocation();
        } else if (haveSavedLocation) {
            String placeName = savedSettings.getLocationPlaceName();
            double latitude = savedSettings.getLocationLatitude();
            double longitude = savedSettings.getLocationLongitude();
            applySearchBarText(placeName);
            // Restores the previous place search straight from the stored coordinates, without
            // resolving the place name again.
            startSearchUsingCoordinates(latitude, longitude);
            trackSearchForPlace(placeName, latitude, longitude);
        } else {
            // No location mode applies, so the results child is told that no search location is
            // set.
            resultsFragment.notifyLocationCleared();
        }
    }
    
    /**
     * Each time the fragment becomes visible, asks for a fresh fix if the device location is in
     * use and the cached fix is missing, too old or too coarse.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        Tracker.trackEvent("ViewSearch"); 
        
        if (usingCurrentLocation) {
            // A null fix counts as unusable, so the first start always asks for one.
            if (!isUsableLocation(currentLocation)) {
                /*
                 * Try to obtain a fix when starting the fragment if there isn't
                 * a suitable last known location.
                 */
                waitingForLocation = true;
                // Does nothing if a request from onViewCreated is already running, because
                // requestLocation checks requestingLocation.
                requestLocation();
            }
        }        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // A location request still waiting stops with the fragment; onStart asks again.
        if (requestingLocation) {
            stopLocationUpdates();
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The debug menu is inflated first, and only in debuggable builds. onPrepareOptionsMenu
        // uses the same check before looking up its item.
        if (DebugUtil.isDebuggable(getActivity().getApplicationContext())) {
            inflater.inflate(R.menu.debug_options_menu, menu);
        }
        inflater.inflate(R.menu.results_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	// findItem would return null without the debug menu, which is why the same debuggable
    	// check guards this block.
    	if (DebugUtil.isDebuggable(getActivity().getApplicationContext())) {
            boolean testServer = CypressGolfServiceClient.isInTestServerMode();            
		    MenuItem testServerItem = menu.findItem(R.id.debugServerMode);
            // The title names the server that is active now: the dev label in test mode, otherwise
            // the prod label.
            testServerItem.setTitle(testServer ? R.string.debugServerDevShort : R.string.debugServerProdShort);
    	}
		super.onPrepareOptionsMenu(menu);
    } 

    /**
     * Debug items switch the server and rebuild the menu. Sort opens the same dialog as the
     * results fragment's sort button, and other items are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = true;
        switch (id) {
            case R.id.debugServerProd:
                // Use live server.
                setInTestServerMode(false);
                // Invalidating the menu makes onPrepareOptionsMenu run again, which refreshes the
                // server title.
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.debugServerDev:
                // Use static data server.
                setInTestServerMode(true);
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.sortOptions:
                SortDialogFragment f = new SortDialogFragment();
                f.show(getChildFragmentManager(), "sortDialog");
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Called by PlacesFragment when a suggestion is picked. It labels the bar with the suggestion
     * name and then searches either by the device location or by resolving the place.
     */
    @Override
    public void onSelectPlaceSuggestion(PlaceSuggestion placeSuggestion) {
        // Old results are removed before the new search, so they are not shown under the new place
        // name.
        resultsFragment.clearResults();
        applySearchBarText(placeSuggestion.getName());
        // Set after applySearchBarText, so the focus loss that follows hiding the keyboard does
        // not re-apply the text.
        keepExistingQueryText = true;
        KeyboardUtil.hide(getActivity());
        
        usingCurrentLocation = placeSuggestion.isCurrentLocation();
        if (usingCurrentLocation) {
            startSearchUsingCurrentLocation();
        } else {
            // A fix still awaited for current location would otherwise replace the place.
            if (requestingLocation) {
                stopLocationUpdates();
            }
            // Only the mode is saved here. The place name and coordinates are saved later, and
            // only after resolution succeeds.
            savedSettings.setUsingCurrentLocation(false);
            startSearchUsingPlaceSuggestion(placeSuggestion);
        }
    }
    
    @Override
    public void onSearchStart() {
        // Each search callback from ResultsFragment maps to the loading dialog. An error also
        // shows a service alert.
        showLoadingDialog();
    }

    @Override
    public void onSearchSuccess() {
        closeLoadingDialog();
    }

    @Override
    public void onSearchError(Exception e) {
        closeLoadingDialog();
        showAlertDialog(R.string.serviceError);
    }

    @Override
    public void onSearchCancelled() {
        closeLoadingDialog();
    }
    
    /**
     * Same action as the sort item in the options menu.
     */
    @Override
    public void onSortClicked() {
        /* Forward onClick() of sort button in ResultsFragment as standard menu
         * action.
         */
        SortDialogFragment f = new SortDialogFragment();
        f.show(getChildFragmentManager(), "sortDialog");
    }
   
    /**
     * The child is added on first use and only shown after that. The results child is hidden only
     * if it was ever added. commitAllowingStateLoss lets the swap commit even after the activity
     * state is saved, and a swap made then is not restored.
     */
    private void showPlacesFragment() {
        // Assumes PlacesFragment has already been created.
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        if (placesFragment.isAdded()) {
            trans.show(placesFragment);
        } else {
            trans.add(R.id.placesFragmentContainer, placesFragment, PLACES_FRAG_TAG);
        }
        if (resultsFragment.isAdded()) {
            trans.hide(resultsFragment);
        }
        trans.commitAllowingStateLoss();
    }
    
    /**
     * Mirrors showPlacesFragment with the two children's roles swapped.
     */
    private void showResultsFragment() {
        // Assumes ResultsFragment has already been created.
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        if (resultsFragment.isAdded()) {
            trans.show(resultsFragment);
        } else {
            trans.add(R.id.resultsFragmentContainer, resultsFragment, RESULTS_FRAG_TAG);
        }
        if (placesFragment.isAdded()) {
            trans.hide(placesFragment);
        }
        trans.commitAllowingStateLoss();
    }

    /**
     * Sets the search bar text and remembers it so it can be restored when
     * the search box loses focus.
     */
    private void applySearchBarText(String text) {
        // Passing false only sets the text and does not submit a query. A null text, as after a
        // location timeout, empties the box.
        searchBox.setQuery(text, false);
        
        if (searchBoxTextView != null) {
            // Moving the cursor to the start shows the beginning of names too long for the box.
            searchBoxTextView.setSelection(0);
        }
        
        savedQueryText = text;
    }
    
    /**
     * Reads the radius at the current index and writes its formatted label on the button.
     */
    private void updateRadiusDisplay() {
        int radius = RADIUS_OPTIONS[selectedRadiusIndex];
        radiusButton.setText(getRadiusDisplayText(radius));
    }
    
    private String getRadiusDisplayText(int radius) {
        // Formats the number through the R.string.radiusOption string resource. The radius dialog
        // builds its list labels with the same method.
        return getString(R.string.radiusOption, radius);
    }
    
    private void showAlertDialog(int messageResId) {
        // Shows the alert with a null title and the message from the given string resource.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(null, getString(messageResId));
        showDialogFragment(dialog, "alertDialog");
    }
    
    private void showDialogFragment(DialogFragment f, String tag) {
        f.show(getChildFragmentManager(), tag);
    }
    
    /**
     * Does nothing while the activity's dialog is showing, or while this fragment's dialog still
     * has a live Dialog. A fragment whose getDialog() returns null is replaced by a new one. This
     * way a search that starts while the location wait is showing a dialog does not stack a second
     * one.
     */
    private void showLoadingDialog() {
        if (!initialLoadingHandler.isShowingLoadingDialog()) {
            if (reloadingDialogFragment == null || reloadingDialogFragment.getDialog() == null) {
                reloadingDialogFragment = new ReloadingDialogFragment();
                showDialogFragment(reloadingDialogFragment, "reloadingDialog");
            }
        }
    }
    
    private void closeLoadingDialog() {
        // The activity's dialog comes first, so a single close dismisses at most one dialog. With
        // neither dialog open, nothing happens.
        if (initialLoadingHandler.isShowingLoadingDialog()) {
            initialLoadingHandler.closeLoadingDialog();
        } else if (reloadingDialogFragment != null) {
            reloadingDialogFragment.dismiss();
            reloadingDialogFragment = null;
        }
    }
    
    private void applyRadiusValue(int radius) {
        // binarySearch returns a negative value for missing radii. For example, 25 gives -4
        // (insertion point 3), which leaves the index as it was.
        int index = Arrays.binarySearch(RADIUS_OPTIONS, radius);
        if (index >= 0) {
            selectedRadiusIndex = index;
        } // Else leave selected index unchanged.
    }
    
    private void trackSearchByCurrentLocation() {
        HashMap<String, String> trackerParams = new HashMap<String, String>(1);
        // Only the radius is sent, because no place name or coordinates apply to this search.
        trackerParams.put("Radius", Integer.toString(RADIUS_OPTIONS[selectedRadiusIndex]));
        Tracker.trackEvent("SearchByCurrentLocation", trackerParams);        
    }
    
    private void trackSearchForPlace(String placeName, double latitude, double longitude) {
        HashMap<String, String> trackerParams = new HashMap<String, String>(4);
        trackerParams.put("Name", placeName);
        trackerParams.put("Latitude", Double.toString(latitude));
        trackerParams.put("Longitude", Double.toString(longitude));
        trackerParams.put("Radius", Integer.toString(RADIUS_OPTIONS[selectedRadiusIndex]));
        Tracker.trackEvent("SearchByPlace", trackerParams);        
    }
    
    /**
     * With neither GPS nor network enabled, it shows an alert and sends no search. In both
     * branches the settings record current-location mode and clear the saved place, with
     * coordinates stored as 0, so the next launch tries the device location again.
     */
    private void startSearchUsingCurrentLocation() {
        boolean gpsEnabled = false, networkEnabled = false;
        try {
            // Any exception from a provider check counts as that provider being disabled.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gpsEnabled && !networkEnabled) {
            showAlertDialog(R.string.locationDisabled);
            savedSettings.setUsingCurrentLocation(true);
            savedSettings.setLocationPlaceName(null);
            savedSettings.setLocationLatitude(0);
            savedSettings.setLocationLongitude(0);
            savedSettings.commit();
        } else {
            // The cached fix was usable when it was stored, but its age is not checked again here.
            // Without a cached fix, the search waits for requestLocation.
            if (currentLocation != null) {
                startSearchUsingCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude());
            } else {
                waitingForLocation = true;
                requestLocation();
            }
            savedSettings.setUsingCurrentLocation(true);
            savedSettings.setLocationPlaceName(null);
            savedSettings.setLocationLatitude(0);
            savedSettings.setLocationLongitude(0);
            savedSettings.commit();

            trackSearchByCurrentLocation();
        }
    }
    
    /**
     * Starts searching for tee times based on a place suggestion, resolving
     * it to coordinates first.
     */
    private void startSearchUsingPlaceSuggestion(final PlaceSuggestion placeSuggestion) {
        
        // The dialog stays open after a successful lookup. The search callbacks close it, and
        // onError and onCancel close it themselves.
        showLoadingDialog();
        new BackgroundTask<Place>() {
            
            @Override
            public Place runBackgroundTask() throws Exception {
                // The resolution runs on BackgroundTask's worker, away from the UI; the other
                // callbacks update the UI.
                return PlacesManager.getInstance().resolvePlace(placeSuggestion);
            }
            
            @Override
            public void onSuccess(Place resolvedPlace) {
                String placeName = placeSuggestion.getName();
                double latitude = resolvedPlace.getLatitude();
                double longitude = resolvedPlace.getLongitude();
                // The search starts before the settings are saved. A failed lookup never reaches
                // this point, so the previously saved place stays.
                startSearchUsingCoordinates(latitude, longitude);
                savedSettings.setUsingCurrentLocation(false);
                savedSettings.setLocationPlaceName(placeName);
                savedSettings.setLocationLatitude(latitude);
                savedSettings.setLocationLongitude(longitude);
                savedSettings.commit();
                trackSearchForPlace(placeName, latitude, longitude);
            }
            
            @Override
            public void onError(Exception error) {
                // The alert is shown before the dialog closes. Nothing is saved, and the bar keeps
                // the suggestion name.
                showAlertDialog(R.string.placeLookupError);
                closeLoadingDialog();
            }
            
            @Override
            public void onCancel() {
                closeLoadingDialog();
            }
            
        }.execute();
    }
    
    /**
     * Writes the coordinates and the radius for the current index onto the shared criteria, bumps
     * the app's search count, and then runs the search. For example, index 3 sets a radius of 30
     * before the search.
     */
    private void startSearchUsingCoordinates(double latitude, double longitude) {
        Coordinates coordinates = new Coordinates(latitude, longitude);
        searchCriteria.setCoordinates(coordinates);
        searchCriteria.setRadius(RADIUS_OPTIONS[selectedRadiusIndex]);
        
        RenroLiaApp appState = (RenroLiaApp) getActivity().getApplication();
        appState.incrementSearchCount();
        
        resultsFragment.search();
    }
    
    /**
     * Tries sources in order: the cached fix, then each enabled provider's last-known fix, then
     * live updates with a timeout. The first usable fix ends the call through processLocation.
     * Does nothing while a request is already running.
     */
    private void requestLocation() {
        if (!requestingLocation) {
            if (processLocation(currentLocation)) {
                return;
            }
            // Passing true lists only the enabled providers. An empty list gets the same alert as
            // both providers being off.
            List<String> providers = locationManager.getProviders(true);
            if (providers == null || providers.size() == 0) {
                // No location providers are available.
                showAlertDialog(R.string.locationDisabled);
            } else {
                for (String provider : providers) {
                    if (processLocation(locationManager.getLastKnownLocation(provider))) {
                        return;
                    }
                }
                // Set before the listeners are registered, so onProviderEnabled and the cancel
                // path see a running request.
                requestingLocation = true;
                showLoadingDialog();
                for (String provider : providers) {
                    requestUpdatesFromProvider(provider);
                }
                // Acts only if the wait is still open. A fix, a dialog cancel or onStop would have
                // cleared waitingForLocation through stopLocationUpdates. On timeout it clears the
                // bar text and the search coordinates, so the results child shows no location
                // instead of stale data.
                locationTimeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (waitingForLocation) {
                            // Have failed to get a location in response to request
                            // triggered by the user.
                            stopLocationUpdates();
                            closeLoadingDialog();
                            applySearchBarText(null);
                            searchCriteria.setCoordinates(null);
                            resultsFragment.notifyLocationCleared();
                            showAlertDialog(R.string.locationTimeout);
                            Tracker.trackOtherError("RequestSearchLocation", 
                                    "Timed out trying to obtain current location");
                        }
                    }
                };
                // Fires after 15000 ms, unless cancelWaitingForLocation removes it first.
                handler.postDelayed(locationTimeoutRunnable, LOCATION_TIMEOUT_MS);
            }
        }
    }
    
    /**
     * Asks for updates at most every 100 ms with a 0 m minimum distance, so the first fix from the
     * provider arrives as soon as possible.
     */
    private void requestUpdatesFromProvider(String provider) {
    	// Request frequent updates with no minimum distance.
        locationManager.requestLocationUpdates(
                provider, 
                100, 
                0, 
                locationListener);
    }
    
    /**
     * A fix is usable only if it exists, its accuracy is at most 300 m, and it is at most 5
     * minutes old by the device clock. For example, a 250 m fix taken 2 minutes ago passes; a 400
     * m fix, or one 6 minutes old, fails.
     */
    private boolean isUsableLocation(Location location) {
        
        if (location == null) {
            return false;
        }
        
        if (location.getAccuracy() > LOCATION_ACCURACY_MAX_METERS) {
            return false;
        }
        
        long now = System.currentTimeMillis();
        if (now - location.getTime() > LOCATION_AGE_MAX_MS) {
            return false;
        }
        
        return true;
    }
    
    private boolean processLocation(Location location) {
        // Returns true when the fix is accepted, so callers stop looking at other sources.
        if (isUsableLocation(location)) {
            currentLocation = location;
            if (waitingForLocation) {
                // Only a caller that set waitingForLocation gets a search. Otherwise the fix is
                // just cached for later use.
                startSearchUsingCoordinates(location.getLatitude(), location.getLongitude());
            }
            // Runs on every accepted fix, whether or not listeners were registered. This also
            // clears the waiting flag and the timeout.
            stopLocationUpdates();
            return true;
        }
        return false;
    }
    
    private void stopLocationUpdates() {
        // Also called when no listener was registered, for example after a fix from the cache.
        locationManager.removeUpdates(locationListener);
        requestingLocation = false;
        // Runs last, so the timeout cannot fire after updates have stopped.
        cancelWaitingForLocation();
    }
    
    private void cancelWaitingForLocation() {
        waitingForLocation = false;
        if (locationTimeoutRunnable != null) {
            // Removing the runnable makes sure a finished or cancelled request cannot show the
            // timeout alert later.
            handler.removeCallbacks(locationTimeoutRunnable);
        }
    }
    
	/**
	 * Switches the static client first so the new search uses the chosen server, then saves the
	 * choice for the next onCreate.
	 */
	private void setInTestServerMode(boolean inTestServerMode) {
		CypressGolfServiceClient.setInTestServerMode(inTestServerMode);
		resultsFragment.search();
	    savedSettings.setInTestServerMode(inTestServerMode);
	    savedSettings.commit();
	}

    /**
     * Must be shown through SearchFragment's child fragment manager, because its callbacks cast
     * getParentFragment() to SearchFragment and reach its private fields.
     */
    public static class RadiusDialogFragment extends StyledDialogFragment implements AlertDialog.OnClickListener {

        @Override
        public Dialog createCustomDialog(Bundle savedInstanceState) {
            SearchFragment parentFragment = (SearchFragment) getParentFragment();
            String[] radiusOptions = new String[RADIUS_OPTIONS.length];
            for (int i = 0; i < radiusOptions.length; i++) {
                // Labels use the parent's formatter, so the list entries read the same as the
                // radius button.
                radiusOptions[i] = parentFragment.getRadiusDisplayText(RADIUS_OPTIONS[i]);
            }
            
            FragmentActivity activity = getActivity();
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.checkable_list_item, radiusOptions);
            
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.selectRadius);
            // The current index preselects the matching entry. List positions equal RADIUS_OPTIONS
            // indexes.
            dialogBuilder.setSingleChoiceItems(adapter, parentFragment.selectedRadiusIndex, this);            
            return dialogBuilder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SearchFragment parentFragment = (SearchFragment) getParentFragment();
            // The clicked position becomes the new index without any lookup.
            parentFragment.selectedRadiusIndex = which;
            parentFragment.updateRadiusDisplay();
            int selectedRadius = RADIUS_OPTIONS[parentFragment.selectedRadiusIndex];
            // Saved whether or not a search runs, so onViewCreated restores it next time.
            parentFragment.savedSettings.setLocationRadius(selectedRadius);
            parentFragment.savedSettings.commit();
            SearchCriteria searchCriteria = parentFragment.searchCriteria;
            // Without coordinates there is nothing to search yet. The new index is used by the
            // next startSearchUsingCoordinates call.
            if (searchCriteria.getCoordinates() != null) {
                searchCriteria.setRadius(selectedRadius);
                parentFragment.resultsFragment.search();
            }            
            dialog.dismiss();
        }
        
    }
    
    /**
     * Single-choice dialog for result order. sortOptions is rebuilt in createCustomDialog, and
     * onClick indexes that same list, so a clicked position maps to the order shown.
     */
    public static class SortDialogFragment extends StyledDialogFragment implements AlertDialog.OnClickListener {

        private ArrayList<GenericOption<SortOrder>> sortOptions;
        
        @Override
        public Dialog createCustomDialog(Bundle savedInstanceState) {
            sortOptions = new ArrayList<GenericOption<SortOrder>>();
            sortOptions.add(buildSortOption(SortOrder.TIME, R.string.sortByTime));
            sortOptions.add(buildSortOption(SortOrder.COURSE, R.string.sortByCourse));
            sortOptions.add(buildSortOption(SortOrder.PRICE, R.string.sortByPrice));
            
            FragmentActivity activity = getActivity();
            
            SearchFragment parentFragment = (SearchFragment) getParentFragment();
            
            ArrayAdapter<GenericOption<SortOrder>> adapter = new ArrayAdapter<GenericOption<SortOrder>>(activity, R.layout.checkable_list_item, sortOptions);
            int defaultIndex = 0;
            // Preselects the current order. When the order is not in the list, defaultIndex 0
            // selects TIME.
            int selectedIndex = findIndex(parentFragment.searchCriteria.getSortOrder(), sortOptions, defaultIndex);
            
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.sortBy);
            dialogBuilder.setSingleChoiceItems(adapter, selectedIndex, this);            
            return dialogBuilder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SearchFragment parentFragment = (SearchFragment) getParentFragment();
            SortOrder newSortOrder = sortOptions.get(which).getValue();
            // Re-sorts and logs the event only when the order actually changes. Picking the
            // current order just closes the dialog.
            if (parentFragment.searchCriteria.getSortOrder() != newSortOrder) {
                // Sends the enum name in lower case, for example "price".
                Tracker.trackEvent("SortTeeTimes", "Order", newSortOrder.name().toLowerCase());
                parentFragment.resultsFragment.sortBy(newSortOrder);
            }
            dialog.dismiss();
        }
        
        private GenericOption<SortOrder> buildSortOption(SortOrder sortOrderOption, int resId) {
            return new GenericOption<SortOrder>(sortOrderOption, getString(resId));
        }
        
        /**
         * Linear scan returning the first position whose value matches by identity. For example,
         * COURSE gives 1, and a value in no option gives ifNotFoundValue.
         */
        private int findIndex(SortOrder searchValue, List<GenericOption<SortOrder>> options, int ifNotFoundValue) {
            int i = 0;
            boolean found = false;
            for (GenericOption<SortOrder> option : options) {
                if (option.getValue() == searchValue) {
                    found = true;
                    break;
                }
                i++;
            }
            if (!found) {
                i = ifNotFoundValue;
            }
            return i;
        }
    }
    
    /**
     * Transparent loading dialog with an animated clock. It is shown and dismissed only through
     * SearchFragment's showLoadingDialog and closeLoadingDialog.
     */
    public static class ReloadingDialogFragment extends DialogFragment {
        
        private View clockHourHand;
        private View clockMinuteHand;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomTransparentDialog);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.reloading, container, false);
            
            clockHourHand = view.findViewById(R.id.hourHand);
            clockMinuteHand = view.findViewById(R.id.minuteHand);
                    
            return view;
        }
        
        @Override
        public void onStart() {
            super.onStart();
            
            Activity activity = getActivity();
            // The rotations start when the dialog becomes visible, and onStop clears them.
            clockHourHand.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.clock_hour_hand_rotation));
            clockMinuteHand.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.clock_minute_hand_rotation));
        }
        
        @Override
        public void onStop() {
            super.onStop();
            clockHourHand.clearAnimation();
            clockMinuteHand.clearAnimation();
        }
        
        /**
         * A user cancel takes the same path as cancelling the activity's loading dialog: the
         * location wait and the search both stop.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            
            SearchFragment parentFragment = (SearchFragment) getParentFragment();
            parentFragment.loadingCancelledListener.onCancel(dialog);
        }
        
    }
}
