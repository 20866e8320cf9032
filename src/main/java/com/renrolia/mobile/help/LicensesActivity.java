/*
 * Shows the licenses layout and reports the screen to Tracker, as a "ViewLicenses" view that
 * starts in onStart and ends in onStop, so the tracked span matches the time the screen is
 * visible.
 */
package com.renrolia.mobile.help;

import android.app.Activity;
import android.os.Bundle;

import com.dalredex.lib.app.Tracker;
import com.renrolia.mobile.R;

/**
 * Activity that shows the licenses of the parts the app uses.
 */
public class LicensesActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licenses);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker.onActivityStart(this, "ViewLicenses");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tracker.onActivityStop(this);
    }
}
