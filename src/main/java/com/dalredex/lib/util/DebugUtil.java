/*
 * Reports whether the running app was built debuggable, by testing the debuggable bit in its
 * application info flags.
 */
package com.dalredex.lib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class DebugUtil {

    private DebugUtil() {
    }

    /**
     * True for a debuggable build (android:debuggable set).
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
