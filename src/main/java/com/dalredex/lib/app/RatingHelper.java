package com.dalredex.lib.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

/**
 * Decides when to ask the user to rate the app and remembers the answer. State is kept in the
 * "rating" shared preferences: the launch count, whether the user declined, and the version code
 * last rated. Each construction counts as a launch, so make one per process (the application
 * does).
 */
public class RatingHelper {
    public static final int LAUNCHES_BEFORE_PROMPT = 5;

    private static final String TAG = "RatingHelper";
    private static final String PREFS_NAME = "rating";
    private static final String KEY_LAUNCH_COUNT = "launchCount";
    private static final String KEY_DECLINED = "declined";
    private static final String KEY_RATED_VERSION_CODE = "ratedVersionCode";

    private final SharedPreferences preferences;
    private final int versionCode;
    private final boolean promptOnThisLaunch;

    public RatingHelper(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        versionCode = findVersionCode(context);
        int launchCount = preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        preferences.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply();
        // The launch count is decided once per launch; the user's answer counts at once.
        promptOnThisLaunch = launchCount >= LAUNCHES_BEFORE_PROMPT;
    }

    public boolean promptOnThisLaunch() {
        return promptOnThisLaunch && !preferences.getBoolean(KEY_DECLINED, false)
                && preferences.getInt(KEY_RATED_VERSION_CODE, -1) != versionCode;
    }

    /**
     * Opens this app's page in the market app; false if no activity can show it.
     */
    public boolean startMarketActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No market activity found", e);
            return false;
        }
    }

    public void setRatedCurrentVersion(boolean rated) {
        SharedPreferences.Editor editor = preferences.edit();
        if (rated) {
            editor.putInt(KEY_RATED_VERSION_CODE, versionCode);
        } else {
            editor.remove(KEY_RATED_VERSION_CODE);
        }
        editor.apply();
    }

    public void setDeclinedToRate(boolean declined) {
        preferences.edit().putBoolean(KEY_DECLINED, declined).apply();
    }

    private static int findVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Own package not found", e);
            return 0;
        }
    }
}
