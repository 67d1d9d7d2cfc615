package com.drarerex.android.idchecker.util;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Utility class for the Android Keyguard.
 */
public class KeyguardUtils {
	private static KeyguardManager.KeyguardLock sKeyguardLock;
	
	/**
	 * 'Disable' the Keyguard.
	 * 
	 * @param context The current {@link Context}.
	 */
	public static void disableKeyguard(Context context) {
		// Disabling the keyguard needs the DISABLE_KEYGUARD permission.
		KeyguardManager keyguardManager = (KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		// One lock is made on the first call and kept, so reenableKeyguard releases the lock that
		// disabled the keyguard.
		if (sKeyguardLock == null) {
			sKeyguardLock = keyguardManager.newKeyguardLock("keyguard");
		}
		sKeyguardLock.disableKeyguard();
	}
	
	/**
	 * Reenable the Keyguard.
	 *
	 * @param context The current {@link Context}.
	 */
	public static void reenableKeyguard(Context context) {
		KeyguardManager keyguardManager = (KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		if (sKeyguardLock == null) {
			sKeyguardLock = keyguardManager.newKeyguardLock("keyguard");
		}
		sKeyguardLock.reenableKeyguard();
	}
}
