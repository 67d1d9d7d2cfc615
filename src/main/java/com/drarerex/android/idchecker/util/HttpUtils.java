package com.drarerex.android.idchecker.util;

import android.util.Base64;

import com.drarerex.android.idchecker.config.Config;

import org.apache.http.NameValuePair;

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
	 * and closes it, which also releases the connection.
	 * 
	 * @param url The URL to get.
	 * @param username Sent with password as Basic authorization; null sends none.
	 * @param password The password for username.
	 * @param headers Extra request headers; may be null.
	 * @param params Appended to the URL as query parameters; may be null or empty.
	 * @return The response body.
	 * @throws IOException If the request fails or the response status is 400 or higher.
	 */
	public static InputStream httpGet(String url, String username, String password,
			Map<String, String> headers, List<NameValuePair> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (NameValuePair param : params) {
				query.append(query.length() == 0 ? (url.indexOf('?') < 0 ? '?' : '&') : '&');
				query.append(URLUtils.encodeURIComponent(param.getName()));
				query.append('=');
				query.append(URLUtils.encodeURIComponent(param.getValue()));
			}
		}
		
		HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
		connection.setRequestMethod("GET");
		connection.setRequestProperty("User-Agent", Config.API_USER_AGENT);
		if (username != null) {
			String credentials = username + ":" + (password != null ? password : "");
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		
		// getInputStream sends the request, and throws for a status of 400 or higher.
		return connection.getInputStream();
	}
}
