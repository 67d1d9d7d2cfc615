/*
 * Stand-in for com.sileria.android.Kit, part of an Android widget library that no package registry
 * serves. Written from its callers (DocumentReaderActivity, DocumentReaderLandscapeActivity).
 */
package com.sileria.android;

import android.content.Context;

/**
 * The callers pair init and destroy around the life of the document reader. Nothing in this
 * stand-in needs the context, so both do nothing.
 */
public final class Kit {

    private Kit() {
    }

    public static void init(Context context) {
    }

    public static void destroy() {
    }
}
