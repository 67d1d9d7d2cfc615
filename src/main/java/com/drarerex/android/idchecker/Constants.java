/*
 * Holds fixed client, agent and user identifiers together with an API token and password as public
 * string constants.
 */
package com.drarerex.android.idchecker;

/**
 * IDCheckerAndroid constants
 */
public class Constants {

	public static final String CLIENT_REF = "IDcheckerAndroidDemo";
	public static final String AGENT = "IDcheckerAndroidDemoApp";
	public static final String WEB_USER_ID = "0";
	public static final String DEV_API_TOKEN = "YOUR_DEV_API_TOKEN";
	
	public static final String USER_ID = "6";
	public static final String PASSWORD = "YOUR_PASSWORD";
}
