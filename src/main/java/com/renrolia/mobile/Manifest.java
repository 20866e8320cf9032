/*
 * Holds the app's custom permission names as string constants inside a nested permission class.
 */
package com.renrolia.mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renrolia.mobile.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.renrolia.mobile.permission.MAPS_RECEIVE";
    }
}
