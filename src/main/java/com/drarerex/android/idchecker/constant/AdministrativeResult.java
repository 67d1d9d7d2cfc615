/*
 * Maps seven administrative result code strings to string resource ids, filled once in a static
 * block. It turns a code into its text through a Context, so the text comes from the app's current
 * locale resources.
 */
package com.drarerex.android.idchecker.constant;

import android.content.Context;

import com.drarerex.android.idchecker.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Administrative Result Constants
 *
 */
public class AdministrativeResult {

    public static final String ER_Adm_CheckOk = "ER_Adm_CheckOk";
    public static final String ER_Adm_CheckNOk = "ER_Adm_CheckNOk";
    public static final String ER_Expert_Approved = "ER_Expert_Approved";
    public static final String ER_Expert_NotApproved = "ER_Expert_NotApproved";
    public static final String ER_Wait_For_DocumentExpert = "ER_Wait_For_DocumentExpert";
    public static final String Er_Reject = "Er_Reject";
    public static final String Er_Pending = "Er_Pending";

    /**
     * Keys are the exact code texts, matched case-sensitively: "Er_Reject" is found but
     * "ER_Reject" is not.
     */
    public static final Map<String, Integer> CONST_RESOURCE_IDS = new HashMap<>();

    static {
        CONST_RESOURCE_IDS.put(ER_Adm_CheckOk, R.string.const_ER_Adm_CheckOk);
        CONST_RESOURCE_IDS.put(ER_Adm_CheckNOk, R.string.const_ER_Adm_CheckNOk);
        CONST_RESOURCE_IDS.put(ER_Expert_Approved, R.string.const_ER_Expert_Approved);
        CONST_RESOURCE_IDS.put(ER_Expert_NotApproved, R.string.const_ER_Expert_NotApproved);
        CONST_RESOURCE_IDS.put(ER_Wait_For_DocumentExpert, R.string.const_ER_Wait_For_DocumentExpert);
        CONST_RESOURCE_IDS.put(Er_Reject, R.string.const_Er_Reject);
        CONST_RESOURCE_IDS.put(Er_Pending, R.string.const_Er_Pending);
    }

    /**
     * Unknown codes, and null, return null rather than throwing; for example "Er_Pending" returns
     * the const_Er_Pending string.
     */
    public static String getString(Context context, String data) {
        return CONST_RESOURCE_IDS.containsKey(data) ? context.getString(CONST_RESOURCE_IDS.get(data)) : null;
    }
}
