/*
 * Shows the contact screen and fills its about text by formatting the aboutDetails string resource
 * with the version name the application reports. The screen's start and stop are reported to
 * Tracker as "ViewContactUs".
 */
package com.renrolia.mobile.help;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dalredex.lib.app.Tracker;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;

/**
 * Activity that shows Contact Us information.
 * 
 */
public class ContactUsActivity extends Activity {    
    private static final String TAG = ContactUsActivity.class.getSimpleName();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_contact);
        
        RenroLiaApp app = (RenroLiaApp) getApplication();
        // The version name is passed as the format argument, so the resource must contain a
        // matching placeholder.
        String aboutText = getString(R.string.aboutDetails, app.findVersionName());
        TextView aboutTextView = (TextView) findViewById(R.id.aboutText);
        aboutTextView.setText(aboutText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Tracker.onActivityStart(this, "ViewContactUs");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Tracker.onActivityStop(this);
    }
}
