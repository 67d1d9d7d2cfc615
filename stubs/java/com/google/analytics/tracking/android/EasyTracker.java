/*
 * Stand-in for com.google.analytics.tracking.android.EasyTracker, an analytics client that no
 * package registry serves. It lets the screens run: it records nothing and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Screen tracker that the activities call from onStart and onStop. Both calls do nothing.
 */
public class EasyTracker {

    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        // no analytics here
    }

    public void activityStop(Activity activity) {
        // no analytics here
    }
}
