package com.drarerex.android.idchecker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Utility class for the device.
 */
public class DeviceUtils {
	private static final String PREFERENCE_NAME = "DEVICE_PREFERENCES";
	private static final String KEY_UNIQUE_ID = "UNIQUE_ID";

	/**
	 * Get an id that stays the same on this device, so enrolment and later logins send the same
	 * phone identifier. It is the device's ANDROID_ID; a device without one gets a random UUID,
	 * made once and kept in its own preferences file, which UserPreferences.reset() leaves alone.
	 * 
	 * @param context The current {@link Context}.
	 * @return The unique id.
	 */
	public static String getUniqueId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(androidId)) {
			return androidId;
		}
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String uniqueId = preferences.getString(KEY_UNIQUE_ID, null);
		if (uniqueId == null) {
			uniqueId = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_UNIQUE_ID, uniqueId).commit();
		}
		return uniqueId;
	}
}
