/*
 * Declares two permission name strings as constants under a nested permission class.
 */
package com.drarerex.android.idchecker;

public final class Manifest {
    public static final class permission {
        public static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";
        public static final String STATUS_BAR_NOTIFICATION = "com.drarerex.android.idchecker.permission.STATUS_BAR_NOTIFICATION";
    }
}
