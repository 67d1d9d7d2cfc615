package com.drarerex.android.idchecker;

/**
 * The BuildConfig class contains the DEBUG field.
 * This flag indicates whether the app is under development or not.
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
