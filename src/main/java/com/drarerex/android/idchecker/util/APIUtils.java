package com.drarerex.android.idchecker.util;

import android.text.TextUtils;

import com.drarerex.android.idchecker.data.DocumentSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for the API.
 */
public class APIUtils {
	/**
	 * Return the parameter value if it's not null or empty. If it is null or empty return 'empty'.
	 * 
	 * @param paramValue The parameter value.
	 * @return The new parameter value.
	 */
	public static String paramString(String paramValue) {
		// Whitespace is not trimmed here: " " is returned unchanged.
		if (paramValue == null || paramValue.length() == 0) {
			return "empty";
		}
		return paramValue;
	}
	
	/**
	 * Return the parameter value if it's not null or empty. If it is null or empty return 'empty'. First trim the parameter value.
	 * 
	 * @param paramValue The parameter value.
	 * @return The new parameter value.
	 */
	public static String paramStringWithTrim(String paramValue) {
		// Trims first, so "  " gives "empty" and " a " gives "a".
		if (paramValue == null) {
			paramValue = "empty";
		}
		else {
			paramValue = paramValue.trim();
			if (paramValue.length() == 0) {
				paramValue = "empty";
			}
		}
		
		return paramValue;
	}
	
	/**
	 * Return the parameter value as a integer value if it's a correct integer value otherwise either null or not a integer value return 0.
	 * 
	 * @param paramValue The parameter value as a string. 
	 * @return The new parameter value as an integer.
	 */
	public static String paramInt(String paramValue) {
		// Returns a string, not an int: " 42 " gives "42", "007" gives "7", and "4.2", "abc" or
		// "3000000000" give "0".
		String result = "0";
		try {
			if (paramValue == null) {
				paramValue = "0";
			}
			result = String.valueOf(Integer.parseInt(paramValue.trim()));
		}
		catch (Exception e) {
			
		}
		
		return result;
	}
	
	/**
	 * Return the parameter value as either true or false. If the parameter value equals null return false.
	 * 
	 * @param paramValue The parameter value.
	 * @return 'true' if the parameter value parses to true, otherwise 'false'.
	 */
	public static String paramTrueFalse(String paramValue) {
		if (paramValue == null) {
			return "false";
		}
		
		// Case-insensitive: "TRUE" gives "true", and anything other than "true" gives "false".
		if (Boolean.parseBoolean(paramValue)) {
			return "true";
		}
		
		return "false";
	}
	
	/**
	 * Parse the given concatenated string to a {@link List} of {@link DocumentSelection}'s.
	 * 
	 * @param documentSelectionsString The selected document types as a concatenated string.
	 * @param aggregateType The aggregated type (bit mask) that determines how the types are assigned.
	 * @return The selected document types as a {@link List} of {@link DocumentSelection}'s.
	 */
	public static List<DocumentSelection> parseDocumentSelections(String documentSelectionsString, int aggregateType) {
		// Null or empty input gives null rather than an empty list; non-empty input with no valid
		// entries gives an empty list.
		if (!TextUtils.isEmpty(documentSelectionsString)) {
			List<DocumentSelection> documentSelections = new ArrayList<DocumentSelection>();
			
			String[] documentSelectionStrings = documentSelectionsString.split(",");
			if (documentSelectionStrings != null) {
				// Counts only accepted entries, so an entry with fewer than three attributes does
				// not use up a bit.
				int index = 0;
				for (String documentSelectionString : documentSelectionStrings) {
					// There should be at least 3 substrings when splitting a DocumentSelection string; name, format and numberOfSides.
					String[] attributes = documentSelectionString.split(";");
					if (attributes.length >= 3) {
						DocumentSelection documentSelection = new DocumentSelection();
						documentSelection.name = attributes[0];
						
						// Determine the type as a bit mask value (1, 2, 4, 8,16...).
						switch (aggregateType) {
							// 1023 covers bits 0 to 9; the first accepted entry gets 1 and the
							// third gets 4.
							case DocumentSelection.TYPE_ID:
								documentSelection.type = (int) Math.pow(2, index);
								break;
							// 1046528 covers bits 11 to 19; a non-tax entry at index 0 gets 2048.
							// Tax entries still advance the index. Any other aggregateType leaves
							// the type unset.
							case DocumentSelection.TYPE_DOC:
								// Tax (Loonheffing) documents get type 1024, the others start at bit 11.
								if (documentSelection.name.toLowerCase().contains("tax") || documentSelection.name.toLowerCase().equalsIgnoreCase("loonheffing")) {
									documentSelection.type = DocumentSelection.TYPE_DOC_TAX;
								} else {
									documentSelection.type = (int) Math.pow(2, index + 11);
								}
								break;
						}
						
						// Determine the format.
						if ("P".equalsIgnoreCase(attributes[1])) {
							documentSelection.format = DocumentSelection.FORMAT_PORTRAIT;
						}
						else if ("L".equalsIgnoreCase(attributes[1])) {
							documentSelection.format = DocumentSelection.FORMAT_LANDSCAPE;
						}
						
						// Determine the number of sides.
						try {
							// No trimming, so "2 " falls back to 1; zero and negative values are
							// accepted as given.
							documentSelection.numberOfSides = Integer.parseInt(attributes[2]);
						}
						catch (Exception e) {
							// There is something wrong with the given number of sides. Just set it to 1.
							documentSelection.numberOfSides = 1;
						}
						
						documentSelections.add(documentSelection);
						
						index++;
					}
				}
			}
			
			return documentSelections;
		}
		
		return null;
	}
}
