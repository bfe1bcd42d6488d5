package com.evvivia.kooaba.paperboy.session;

import org.apache.http.cookie.Cookie;

/**
 * The response of a successful user session authentication: the session response body and the
 * login token cookie.
 */
public class AuthenticationResponse {

	private final String responseBody;
	private final Cookie cookie;

	/**
	 * Constructor.
	 * 
	 * @param responseBody Body of the user session response.
	 * @param cookie The login token cookie set by the server.
	 */
	public AuthenticationResponse(String responseBody, Cookie cookie) {
		this.responseBody = responseBody;
		this.cookie = cookie;
	}

	public Cookie getCookie() {
		return cookie;
	}
}
