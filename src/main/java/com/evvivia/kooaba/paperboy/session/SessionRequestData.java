package com.evvivia.kooaba.paperboy.session;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.util.DateUtils;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.net.URI;
import java.util.Date;

/**
 * Data object for the header for the user session authentication request.
 */
public class SessionRequestData {

	private final String username;
	private final String password;
	/**
	 * All fields are final, so the object cannot change after construction.
	 */
	private final String formattedDate;
	
	/**
	 * Constructor.
	 * 
	 * @param username User name for an authenticated user session.
	 * @param password User password for an authenticated user session.
	 */
	public SessionRequestData(String username, String password) {
		this.username = username;
		this.password = password;
		// The date is taken when the object is built, not when the request is sent. An instance
		// kept around will carry an old date.
		this.formattedDate = DateUtils.formatDate(new Date());
	}
	
	/**
	 * Returns the URI for this user session(RESTful resource) authentication request.
	 * 
	 * @return The user session authentication request URI.
	 */
	public URI getRequestPath() {
		// A fixed URI with no user data in the path. The credentials reach the request only
		// through the getters below.
		return NetUtils.createUri(PaperboyApplication.SESSION_SERVER_URL);
	}
	
	public String getFormattedDate() {
		return formattedDate;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
}
