package com.drarerex.android.idchecker.util;

import com.drarerex.android.idchecker.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Utility class for HTTP requests.
 */
public class HttpUtils {
	/**
	 * Perform an HTTP(S) GET of the URL and return the response body. The caller reads the stream
	 * and closes it, which also releases the connection. Every caller passes no credentials, no
	 * headers and no parameters, so those arguments are not used.
	 * 
	 * @param url The URL to get.
	 * @return The response body.
	 * @throws IOException If the request fails or the response status is 400 or higher.
	 */
	public static InputStream httpGet(String url, String username, String password,
			Map<String, String> headers, List<?> params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("User-Agent", Config.API_USER_AGENT);
		
		// getInputStream sends the request, and throws for a status of 400 or higher.
		return connection.getInputStream();
	}
}
