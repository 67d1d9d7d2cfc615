package com.drarerex.android.idchecker.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for Strings.
 */
public class StringUtils {
	/**
	 * Make a string shorter in length and add '...' to it.
	 * @param string The string to shorten.
	 * @param length The number of characters to shorten the string to.
	 * @return The shortened string.
	 */
	public static String ellipsize(String string, int length) {
		// Whole words are kept while their total stays within length - 3, leaving room for "...".
		// Example: "hello big world" with length 10 gives "hello...". If the first word is already
		// too long, the result is just "...".
		if (string.length() > length) {
			StringBuilder builder = new StringBuilder();

			String[] substrings = string.split(" ");
			boolean done = false;
			for (int i = 0; i < substrings.length && !done; i++) {
				int builderLength = builder.toString().length();
				
				if (builderLength < length) {
					if ((builderLength + (builderLength == 0 ? 0 : 1) + substrings[i].length()) <= (length - 3)) {
						if (builderLength == 0) {
							builder.append(substrings[i]);
						}
						else {
							builder.append(" " + substrings[i]);
						}
					}
					else {
						done = true;
					}
				}
				else {
					done = true;
				}
			}
			builder.append("...");

			string = builder.toString();
		}

		return string;
	}

	/**
	 * Create a {@link List} of Strings from the given CSV string (Comma Separated Values).
	 * @param stringList String containing a comma separated list.
	 * @return The created string list.
	 */
	public static List<String> listFromCSV(String stringList) {
		// Splits only on " , " with the spaces, the separator csvStringFromList writes; "a,b"
		// stays one element. Returns a mutable copy.
		String[] values = stringList.split(" , ");

		return new ArrayList<String>(Arrays.asList(values));
	}

	/**
	 * Return a comma separated list from the given {@link List} of Strings.
	 * @param listOfValues List of strings to seperate by comma.
	 * @return String containing a comma separated list.
	 */
	public static String csvStringFromList(List<String> listOfValues) {
		String result = "";
		String separator = "";

		for (String value : listOfValues) {
			// The values are joined by the separator: ["a","b"] gives "a , b", and an empty list
			// gives "".
			result += separator + value;
			separator = " , ";
		}

		return result;
	}
}
