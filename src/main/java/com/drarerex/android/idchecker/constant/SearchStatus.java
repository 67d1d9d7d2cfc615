/*
 * Maps the four numeric search status codes 1, 2, 3 and 999 to string resource ids and resolves a
 * code to its localized text.
 */
package com.drarerex.android.idchecker.constant;

import android.content.Context;

import com.drarerex.android.idchecker.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Search Status Constants
 *
 */
public class SearchStatus {

    public static final int SEARCH_STATUS_1 = 1;
    public static final int SEARCH_STATUS_2 = 2;
    public static final int SEARCH_STATUS_3 = 3;
    public static final int SEARCH_STATUS_999 = 999;

    public static final Map<Integer, Integer> CONST_RESOURCE_IDS = new HashMap<>();

    static {
        CONST_RESOURCE_IDS.put(SEARCH_STATUS_1, R.string.const_search_status_1);
        CONST_RESOURCE_IDS.put(SEARCH_STATUS_2, R.string.const_search_status_2);
        CONST_RESOURCE_IDS.put(SEARCH_STATUS_3, R.string.const_search_status_3);
        CONST_RESOURCE_IDS.put(SEARCH_STATUS_999, R.string.const_search_status_999);
    }

    /**
     * The int is boxed for the map lookup; any other code, such as 0 or 4, returns null instead of
     * text, so a caller showing the result has to allow for null.
     */
    public static String getString(Context context, int data) {
        return CONST_RESOURCE_IDS.containsKey(data) ? context.getString(CONST_RESOURCE_IDS.get(data)) : null;
    }

}
