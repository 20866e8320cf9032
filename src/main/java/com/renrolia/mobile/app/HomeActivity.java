/*
 * Runs the home screen, where the action bar's navigation list picks one of three sections.
 * showSection adds a section's fragment under a fixed tag the first time, and after that only
 * hides and shows fragments, so each keeps its state. On a fresh start a progress dialog is shown
 * for the first search; the InitialLoadingHandler methods let the search section query it, close
 * it, show it again and attach a cancel listener. A booking-completed broadcast, registered in
 * onCreate and unregistered in onDestroy, swaps in a new search fragment.
 */
package com.renrolia.mobile.app;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;

import com.renrolia.mobile.R;
import com.renrolia.mobile.account.MyAccountFragment;
import com.renrolia.mobile.booking.CheckoutActivity;
import com.renrolia.mobile.booking.RatingDialogFragment;
import com.renrolia.mobile.help.HelpFragment;
import com.renrolia.mobile.search.SearchFragment;

/**
 * Home screen with three sections, Search, My Account and Help, switched from the action bar's
 * navigation list. It shows the loading dialog of the first search.
 */
public class HomeActivity extends FragmentActivity implements SearchFragment.InitialLoadingHandler,
        ActionBar.OnNavigationListener {

    /**
     * Each index here is a navigation position, so the order must match both the adapter's titles
     * and the cases of createSection.
     */
    private static final String[] SECTION_TAGS = { "search", "myAccount", "help" };

    private ProgressDialog loadingDialog;
    /**
     * Kept so that a listener set before the dialog exists is still applied when showLoadingDialog
     * creates it.
     */
    private Dialog.OnCancelListener loadingDialogOnCancelListener;

    /**
     * After a booking the Search section comes back with a new SearchFragment, which searches
     * again.
     */
    private BroadcastReceiver bookingCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment searchFragment = fm.findFragmentByTag(SECTION_TAGS[0]);
            if (searchFragment != null) {
                fm.beginTransaction().remove(searchFragment).commitAllowingStateLoss();
                // showSection must no longer find the removed fragment.
                fm.executePendingTransactions();
            }
            // Selecting item 0 keeps the navigation list in step with the Search section being
            // shown.
            getActionBar().setSelectedNavigationItem(0);
            showSection(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayAdapter<String> sections = new ArrayAdapter<String>(actionBar.getThemedContext(),
                R.layout.nav_spinner_item, new String[] { getString(R.string.searchTitle),
                        getString(R.string.myAccountTitle), getString(R.string.aboutTitle) });
        sections.setDropDownViewResource(R.layout.nav_spinner_dropdown_item);
        actionBar.setListNavigationCallbacks(sections, this);

        registerReceiver(bookingCompletedReceiver,
                new IntentFilter(CheckoutActivity.BROADCAST_BOOKING_COMPLETED));

        // Only on a fresh start; after a restore the dialog and the rating prompt are not shown
        // again.
        if (savedInstanceState == null) {
            showLoadingDialog();
            if (((RenroLiaApp) getApplication()).getRatingHelper().promptOnThisLaunch()) {
                new RatingDialogFragment().show(getSupportFragmentManager(), "ratingDialog");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bookingCompletedReceiver);
        // Dismissing here keeps the dialog from outliving the activity.
        closeLoadingDialog();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        showSection(itemPosition);
        return true;
    }

    @Override
    public void setLoadingDialogOnCancelListener(Dialog.OnCancelListener listener) {
        loadingDialogOnCancelListener = listener;
        // If the dialog already exists, the listener is applied at once; otherwise it waits for
        // the next showLoadingDialog.
        if (loadingDialog != null) {
            loadingDialog.setOnCancelListener(listener);
        }
    }

    @Override
    public boolean isShowingLoadingDialog() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    @Override
    public void showLoadingDialog() {
        // The two true arguments make the dialog indeterminate and cancelable; the next line turns
        // off touch-outside, so only back cancels it.
        loadingDialog = ProgressDialog.show(this, null, getString(R.string.findingTeeTimes), true, true,
                loadingDialogOnCancelListener);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void closeLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Shows the section at the position, creating its fragment the first time, and hides the
     * others so that each keeps its state.
     */
    private void showSection(int position) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < SECTION_TAGS.length; i++) {
            // Tags find fragments that the fragment manager restored after recreation, so those
            // are reused rather than added twice.
            Fragment section = fm.findFragmentByTag(SECTION_TAGS[i]);
            if (i != position) {
                if (section != null) {
                    transaction.hide(section);
                }
            } else if (section == null) {
                transaction.add(R.id.mainPanel, createSection(i), SECTION_TAGS[i]);
            } else {
                transaction.show(section);
            }
        }
        // A broadcast can arrive while this activity is stopped.
        transaction.commitAllowingStateLoss();
        // Running the transaction at once makes a newly added fragment findable by tag, so a
        // second call right after does not add a duplicate.
        fm.executePendingTransactions();
    }

    private Fragment createSection(int position) {
        switch (position) {
            case 1:
                return new MyAccountFragment();
            case 2:
                return new HelpFragment();
            // Position 0, and any position beyond the three sections, falls back to the search
            // section.
            default:
                return new SearchFragment();
        }
    }
}
