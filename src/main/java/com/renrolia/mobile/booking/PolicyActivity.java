/*
 * Shows a block of policy text handed over by the caller on a single screen, and reports the
 * screen's start and stop to Tracker under the name "ViewReservationTerms".
 */
package com.renrolia.mobile.booking;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dalredex.lib.app.Tracker;
import com.renrolia.mobile.R;

public class PolicyActivity extends Activity {
    private static final String TAG = PolicyActivity.class.getSimpleName();
    
    /**
     * Callers put the policy text under this key as a String extra, and onCreate reads it once.
     */
    public static final String EXTRA_POLICY = "policy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy);
        String policy = getIntent().getStringExtra(EXTRA_POLICY);
        TextView policyTextView = (TextView) findViewById(R.id.policy);
        policyTextView.setText(policy);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Tracker.onActivityStart(this, "ViewReservationTerms");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Tracker.onActivityStop(this);
    }
}
