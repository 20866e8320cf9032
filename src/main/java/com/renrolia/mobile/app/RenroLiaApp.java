package com.renrolia.mobile.app;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dalredex.lib.app.RatingHelper;
import com.dalredex.lib.engine.CypressGolfServiceClient;
import com.dalredex.lib.engine.GolfEngine;
import com.dalredex.lib.model.SearchCriteria;
import com.dalredex.lib.model.ServiceConfiguration;
import com.renrolia.mobile.R;
import com.renrolia.mobile.search.TeeTimeFormatter;

/**
 * Application state shared by the screens: the current search, the golf engine, the formatter,
 * the rating helper and the number of searches since the last booking.
 */
public class RenroLiaApp extends Application {

    private static final String TAG = "RenroLiaApp";

    /** Prefix of the app's own broadcast actions. */
    public static final String BROADCAST_PREFIX = "com.renrolia.mobile.";

    private SearchCriteria currentSearch;
    private GolfEngine golfEngine;
    private TeeTimeFormatter teeTimeFormatter;
    private RatingHelper ratingHelper;
    private int searchCount;

    @Override
    public void onCreate() {
        super.onCreate();

        // The service account values are settings, read from system properties.
        ServiceConfiguration configuration = new ServiceConfiguration();
        configuration.setChannelId(System.getProperty("golf.channelId"));
        configuration.setAppName(System.getProperty("golf.appName", getString(R.string.app_name)));
        configuration.setDevUsername(System.getProperty("golf.devUsername"));
        configuration.setDevPassword(System.getProperty("golf.devPassword"));
        configuration.setProdUsername(System.getProperty("golf.prodUsername"));
        configuration.setProdPassword(System.getProperty("golf.prodPassword"));

        golfEngine = new GolfEngine(this, new CypressGolfServiceClient(configuration));
        currentSearch = new SearchCriteria();
        teeTimeFormatter = new TeeTimeFormatter(this);
        ratingHelper = new RatingHelper(this);
    }

    public SearchCriteria getCurrentSearch() {
        return currentSearch;
    }

    public GolfEngine getGolfEngine() {
        return golfEngine;
    }

    public TeeTimeFormatter getTeeTimeFormatter() {
        return teeTimeFormatter;
    }

    public RatingHelper getRatingHelper() {
        return ratingHelper;
    }

    public int getSearchCount() {
        return searchCount;
    }

    public void incrementSearchCount() {
        searchCount++;
    }

    public void resetSearchCount() {
        searchCount = 0;
    }

    /**
     * Returns the manifest's version name, or an empty string if it can't be read.
     */
    public String findVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package not found", e);
            return "";
        }
    }
}
