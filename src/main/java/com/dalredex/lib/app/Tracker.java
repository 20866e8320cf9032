package com.dalredex.lib.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage tracking: screens, events and errors are written to the log under the tag "Tracker".
 */
public final class Tracker {
    private static final String TAG = "Tracker";

    private Tracker() {
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "Start " + activity.getClass().getSimpleName());
    }

    public static void onActivityStart(Activity activity, String screenName) {
        Log.i(TAG, "Start " + activity.getClass().getSimpleName() + " screen=" + screenName);
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "Stop " + activity.getClass().getSimpleName());
    }

    public static void trackEvent(String action) {
        Log.i(TAG, "Event " + action);
    }

    public static void trackEvent(String action, String paramName, String paramValue) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put(paramName, paramValue);
        trackEvent(action, params);
    }

    public static void trackEvent(String action, Map<String, String> params) {
        Log.i(TAG, "Event " + action + " " + params);
    }

    /**
     * An error in one of the main flows (search, invoice, hold, booking, sign-in).
     */
    public static void trackError(String action, Exception exception) {
        Log.w(TAG, "Error " + action, exception);
    }

    /**
     * Any other error.
     */
    public static void trackOtherError(String action, Exception exception) {
        Log.w(TAG, "Other error " + action, exception);
    }

    public static void trackOtherError(String action, String message) {
        Log.w(TAG, "Other error " + action + ": " + message);
    }

    /**
     * Boolean event parameters are sent as "1" or "0".
     */
    public static String toParamString(boolean value) {
        return value ? "1" : "0";
    }
}
