/*
 * Display names for identity and other document types, plus the one-letter page format codes, all
 * as plain string constants.
 */
package com.drarerex.android.idchecker.constant;

/**
 * Document Type Constants
 *
 */
public class DocumentType {

    public static final String TYPE_ID_DRIVING_LICENSE = "Drivers license";
    public static final String TYPE_ID_PASSPORT = "Passport";
    public static final String TYPE_ID_CARD = "ID card";
    public static final String TYPE_ID_GREEN_CARD = "Green card";

    public static final String TYPE_DOC_TAX = "Tax form";
    public static final String TYPE_DOC_VISA = "Credit card";
    public static final String TYPE_DOC_CHEQUE = "Cheque";
    public static final String TYPE_DOC_WORK_PERMIT = "Working permit";
    public static final String TYPE_DOC_DMV = "Other";
    public static final String TYPE_DOC_UTILITY = "Utility bill";

    /**
     * The letters P and L name the portrait and landscape choices that DocumentSelection holds as
     * the ints 1 and 2.
     */
    public static final String FORMAT_PORTRAIT = "P";
    public static final String FORMAT_LANDSCAPE = "L";

}
