/*
 * Key strings under which values are stored and read back by name. The writer and the reader must
 * use the same constant, since keys are compared as exact text.
 */
package com.drarerex.android.idchecker.data;

/**
 * Extras Constants
 *
 */
public class Extra {

    public static final String EXTRA_OPENED_FROM_NOTIFICATION = "OPENED_FROM_NOTIFICATION";
    public static final String EXTRA_SEARCH = "SEARCH";
    public static final String EXTRA_VALIDATE_PERSON = "VALIDATE_PERSON";
    public static final String EXTRA_UPDATE_PIN = "UPDATE_PIN";

    public static final String EXTRA_DOCUMENTS = "DOCUMENTS";
    public static final String EXTRA_DOCUMENT_SELECTION = "DOCUMENT_SELECTION";

    public static final String EXTRA_DOCUMENT_NUMBER = "DOCUMENT_NUMBER";
    public static final String EXTRA_BARCODE_NUMBER = "BARCODE_NUMBER";

    public static final String EXTRA_NAME = "NAME";
    public static final String EXTRA_REFERENCE_NUMBER = "REFERENCE_NUMBER";

    /**
     * The four alert dialog keys carry a title, a message and the labels for the negative and
     * positive buttons.
     */
    public static final String EXTRA_ALERT_DIALOG_TITLE = "ALERT_DIALOG_TITLE";
    public static final String EXTRA_ALERT_DIALOG_MESSAGE = "ALERT_DIALOG_MESSAGE";
    public static final String EXTRA_ALERT_DIALOG_NEGATIVE_BUTTON = "ALERT_DIALOG_NEGATIVE_BUTTON";
    public static final String EXTRA_ALERT_DIALOG_POSITIVE_BUTTON = "ALERT_DIALOG_POSITIVE_BUTTON";
}
