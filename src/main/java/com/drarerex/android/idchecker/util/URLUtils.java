package com.drarerex.android.idchecker.util;

import java.nio.charset.Charset;

/**
 * Utility class for URLs.
 */
public class URLUtils {
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Encode a value the way JavaScript's encodeURIComponent does, so that it fills exactly one
	 * path segment. The value is taken as UTF-8. Letters, digits and - _ . ! ~ * ' ( ) are kept;
	 * every other byte, including '/', '?', '#', '%', '+' and the space, becomes %XX.
	 * Example: "a b/c" gives "a%20b%2Fc".
	 * 
	 * @param value The value to encode.
	 * @return The encoded value.
	 */
	public static String encodeURIComponent(String value) {
		byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
		StringBuilder builder = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			char c = (char) (b & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| "-_.!~*'()".indexOf(c) >= 0) {
				builder.append(c);
			} else {
				builder.append('%');
				builder.append(HEX_DIGITS.charAt((b >> 4) & 0xf));
				builder.append(HEX_DIGITS.charAt(b & 0xf));
			}
		}
		return builder.toString();
	}
}
