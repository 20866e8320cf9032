/*
 * Stand-in for Millennial Media's conversion tracking SDK, an ad service that is not rebuilt
 * here: it only logs the conversion.
 */
package com.millennialmedia.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class MMSDK {
    private static final String TAG = "MMSDK";

    private MMSDK() {
    }

    public static void trackConversion(Context context, String goalId) {
        Log.i(TAG, "Conversion: " + goalId);
    }
}
