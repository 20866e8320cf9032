/*
 * Presents the rate-the-app prompt as an activity with no title and three buttons. Each button
 * records a Tracker event, may update shared rating state on the application's RatingHelper, and
 * then finishes the activity. The helper is fetched from the application in onCreate, so the click
 * handlers depend on onCreate having run first.
 */
package com.renrolia.mobile.booking;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dalredex.lib.app.RatingHelper;
import com.dalredex.lib.app.Tracker;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;

public class RatingDialogActivity extends Activity {
    private static final String TAG = RatingDialogActivity.class.getSimpleName();
    
    private RatingHelper ratingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The title feature has to be requested before setContentView, because window features
        // cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rating_dialog);
        ratingHelper = ((RenroLiaApp) getApplication()).getRatingHelper();
        
        // Set ratings handlers.
        findViewById(R.id.rateYesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateYesClick(v);
            }
        });
        findViewById(R.id.rateLaterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateLaterClick(v);
            }
        });
        findViewById(R.id.rateNoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateNoClick(v);
            }
        });
        
        // Logged each time onCreate runs, and that includes a recreation of the activity, not only
        // the first display.
        Tracker.trackEvent("RateAppPrompt");
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Tracker.onActivityStart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Tracker.onActivityStop(this);
    }

    public void onRateYesClick(View button) {
        // Mark current rating on the rating helper and start the market activity.
        Tracker.trackEvent("RateAppYes");
        // The rated flag is set only when startMarketActivity returns true, so a failed launch
        // leaves the helper's state as it was; the dialog closes either way.
        if (ratingHelper.startMarketActivity(this)) {
            ratingHelper.setRatedCurrentVersion(true);
        }
        
        finish();
    }
    
    public void onRateLaterClick(View button) {
        // Do nothing; simply close the dialog.
        Tracker.trackEvent("RateAppLater");
        finish();
    }
    
    public void onRateNoClick(View button) {
        // Set flag on the rating helper indicating we don't want to see the dialog any more.
        Tracker.trackEvent("RateAppNo");
        ratingHelper.setDeclinedToRate(true);
        finish();
    }    
}
