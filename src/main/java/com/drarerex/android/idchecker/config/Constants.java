/*
 * Compile-time string constants for a client reference, agent name, user and web user ids, a token
 * and a password.
 */
package com.drarerex.android.idchecker.config;

public class Constants {

    public static final String CLIENT_REF = "IDcheckerAndroidDemo";
    public static final String DEV_API_TOKEN = "YOUR_DEV_API_TOKEN";
    public static final String USER_ID = "6";
    public static final String PASSWORD = "YOUR_PASSWORD";
    public static final String WEB_USER_ID = "0";
    public static final String AGENT = "IDcheckerAndroidDemoApp";

}
