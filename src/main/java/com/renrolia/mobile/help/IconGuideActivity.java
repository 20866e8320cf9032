/*
 * Shows a grid that explains each rate tag icon. The grid is built from the list of rate tags the
 * application's GolfEngine returns and is rendered by IconGuideAdapter. The screen's start and
 * stop are tracked as "ViewIconGuide".
 */
package com.renrolia.mobile.help;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import com.dalredex.lib.app.Tracker;
import com.dalredex.lib.engine.GolfEngine;
import com.renrolia.mobile.R;
import com.renrolia.mobile.app.RenroLiaApp;

public class IconGuideActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_icons);
        
        GolfEngine golfEngine = ((RenroLiaApp)getApplication()).getGolfEngine();
        GridView iconsGrid = (GridView) findViewById(R.id.iconsGrid);
        // The list is read once per onCreate and handed straight to the adapter.
        iconsGrid.setAdapter(new IconGuideAdapter(this, golfEngine.listRateTags()));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Tracker.onActivityStart(this, "ViewIconGuide");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Tracker.onActivityStop(this);
    }
}
