package com.drarerex.android.idchecker.util;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

/**
 * Utility class for the Android soft keyboard.
 */
public class SoftKeyboardUtils {
	/**
	 * Open (and unhide) the soft keyboard.
	 * 
	 * @param context The current {@link Context}.
	 */
	public static void openSoftKeyboard(Context context) {
		// Show soft keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the keyboard: if it is already shown, this call hides it. SHOW_FORCED keeps it
		// visible until it is explicitly hidden.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * Hide the soft keyboard.
	 * 
	 * @param context The current {@link Context}.
	 * @param windowToken The window token. 
	 */
	public static void hideSoftKeyboard(Context context, IBinder windowToken) {
		// Hide soft keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token must belong to a window attached to the screen, such as the one from
		// View.getWindowToken().
		inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
	}
}
