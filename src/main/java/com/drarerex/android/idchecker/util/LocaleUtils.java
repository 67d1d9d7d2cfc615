package com.drarerex.android.idchecker.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Utility class for the language of the app.
 */
public class LocaleUtils {
	/**
	 * Apply a language to the resources of the context and make it the default locale. Views
	 * inflated after this call use the strings of that language; a screen already shown keeps
	 * its texts until it is created again.
	 * 
	 * @param context The current {@link Context}.
	 * @param language A two-letter language code, such as "en" or "nl".
	 */
	public static void changeLocale(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
	
	/**
	 * Get the language of the device as a two-letter code, such as "en" or "nl". A language
	 * applied by changeLocale does not change it.
	 * 
	 * @return The language code.
	 */
	public static String getCurrentLanguage() {
		return Resources.getSystem().getConfiguration().locale.getLanguage();
	}
}
