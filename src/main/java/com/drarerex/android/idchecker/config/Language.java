/*
 * Two-letter language codes, English and Dutch, as string constants.
 */
package com.drarerex.android.idchecker.config;

/**
 * Language Constants
 *
 */
public class Language {
    public static final String EN = "en";
    public static final String NL = "nl";
}
