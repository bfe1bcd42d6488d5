package com.evvivia.kooaba.paperboy.session;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the user session authentication request.
 */
public class SessionRequestBuilder {

	private final SessionRequestData requestData;

	/**
	 * Constructor.
	 * 
	 * @param requestData Data for the user session authentication request.
	 */
	public SessionRequestBuilder(SessionRequestData requestData) {
		this.requestData = requestData;
	}

	/**
	 * Builds a POST request to the session URI. The user name and password travel form encoded
	 * in the body, the date taken with the request data in the Date header.
	 * 
	 * @return The user session authentication request.
	 */
	public HttpPost build() {
		HttpPost request = new HttpPost(requestData.getRequestPath());
		request.setHeader("Date", requestData.getFormattedDate());

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("username", requestData.getUsername()));
		parameters.add(new BasicNameValuePair("password", requestData.getPassword()));
		try {
			request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		} catch (UnsupportedEncodingException exception) {
			// every Java platform supports UTF-8
			throw new IllegalStateException(exception);
		}
		return request;
	}
}
