/*
 * Stand-in for com.sileria.android.Kit, part of an Android widget library that no package registry
 * serves. Written from its callers (DocumentReaderActivity, DocumentReaderLandscapeActivity).
 */
package com.sileria.android;

import android.content.Context;

/**
 * Holds the application context between init and destroy. Nothing in this stand-in needs it;
 * the callers pair the two calls around the life of the document reader.
 */
public final class Kit {

    private static Context sContext;

    private Kit() {
    }

    public static void init(Context context) {
        sContext = context;
    }

    public static void destroy() {
        sContext = null;
    }
}
