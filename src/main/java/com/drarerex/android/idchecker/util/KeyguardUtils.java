package com.drarerex.android.idchecker.util;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Utility class for the Android Keyguard.
 */
public class KeyguardUtils {
	/**
	 * 'Disable' the Keyguard.
	 * 
	 * @param context The current {@link Context}.
	 */
	public static void disableKeyguard(Context context) {
		// Disabling the keyguard needs the DISABLE_KEYGUARD permission.
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// A new lock under the same tag is made on each call; no lock object is kept between the
		// disable and reenable calls.
		KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.disableKeyguard();
	}
	
	/**
	 * Reenable the Keyguard.
	 *
	 * @param context The current {@link Context}.
	 */
	public static void reenableKeyguard(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		keyguardLock.reenableKeyguard();
	}
}
