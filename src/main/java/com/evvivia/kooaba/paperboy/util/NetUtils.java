package com.evvivia.kooaba.paperboy.util;

import com.evvivia.kooaba.paperboy.PaperboyApplication;

import java.net.URI;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Holds only static helpers for the HTTP requests of the application.
 */
public final class NetUtils {

	/**
	 * Creates the URI of a request.
	 * 
	 * @param uri the URI as text
	 * @return the URI
	 * @throws IllegalArgumentException if the text is no valid URI
	 */
	public static URI createUri(String uri) {
		return URI.create(uri);
	}

	/**
	 * Creates a new HTTP client with the configured connection and socket read timeouts. The
	 * caller shuts its connection manager down once the request is done.
	 * 
	 * @return a new HTTP client
	 */
	public static DefaultHttpClient createHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, PaperboyApplication.CONNECTION_TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, PaperboyApplication.SOCKET_READ_TIMEOUT_MILLIS);
		return httpClient;
	}
}
