package com.drarerex.android.idchecker.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility class for the network connection and the location providers.
 */
public class ConnectionUtils {
	/**
	 * Check if the active network is connected.
	 * 
	 * @param context The current {@link Context}.
	 * @return true if connected.
	 */
	public static boolean isConnected(Context context) {
		return getConnectionType(context) != -1;
	}
	
	/**
	 * Check if the active network is a connected mobile network.
	 * 
	 * @param context The current {@link Context}.
	 * @return true if on mobile.
	 */
	public static boolean isOnMobile(Context context) {
		return getConnectionType(context) == ConnectivityManager.TYPE_MOBILE;
	}
	
	/**
	 * Check if the active network is a connected Wi-Fi network.
	 * 
	 * @param context The current {@link Context}.
	 * @return true if on Wi-Fi.
	 */
	public static boolean isOnWIFI(Context context) {
		return getConnectionType(context) == ConnectivityManager.TYPE_WIFI;
	}
	
	/**
	 * Get the type of the connected active network: a ConnectivityManager TYPE_ value, so 1
	 * (TYPE_WIFI) for Wi-Fi and 0 (TYPE_MOBILE) for mobile, or -1 without a connection.
	 * 
	 * @param context The current {@link Context}.
	 * @return The connection type.
	 */
	public static int getConnectionType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return networkInfo.getType();
		}
		return -1;
	}
	
	/**
	 * Check if the GPS location provider is switched on.
	 * 
	 * @param context The current {@link Context}.
	 * @return true if switched on.
	 */
	public static boolean isGPSLocationActivated(Context context) {
		return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * Check if the network (Wi-Fi and cell) location provider is switched on.
	 * 
	 * @param context The current {@link Context}.
	 * @return true if switched on.
	 */
	public static boolean isWifiLocationActivated(Context context) {
		return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
	}
	
	private static boolean isProviderEnabled(Context context, String provider) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(provider);
	}
}
