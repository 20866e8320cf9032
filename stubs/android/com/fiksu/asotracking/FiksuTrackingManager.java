/*
 * Stand-in for the Fiksu app-store conversion tracking SDK, an ad tracking service that is not
 * rebuilt here: it only logs the events.
 */
package com.fiksu.asotracking;

import android.content.Context;
import android.util.Log;

public final class FiksuTrackingManager {
    private static final String TAG = "FiksuTrackingManager";

    private FiksuTrackingManager() {
    }

    public static void uploadPurchaseEvent(Context context, String username, double price, String currency) {
        Log.i(TAG, "Purchase event: " + price + " " + currency);
    }

    public static void uploadRegistrationEvent(Context context, String username) {
        Log.i(TAG, "Registration event");
    }
}
