package com.evvivia.kooaba.paperboy.search.choice;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/**
 * Builds the search result item choice request.
 */
public class ChoiceRequestBuilder {

	private final ChoiceRequestData requestData;

	/**
	 * Constructor.
	 * 
	 * @param requestData Data for the search result item choice request.
	 */
	public ChoiceRequestBuilder(ChoiceRequestData requestData) {
		this.requestData = requestData;
	}

	/**
	 * Builds a PUT request to the choice URI with the image ID in its XML body, sending the login
	 * cookie if there is one.
	 * 
	 * @return The search result item choice request.
	 */
	public HttpPut build() {
		HttpPut request = new HttpPut(requestData.getRequestPath());
		if (requestData.getLoginCookie() != null) {
			request.setHeader("Cookie", requestData.getLoginCookie());
		}
		String xml = "<choice><image-id>" + requestData.getImageId() + "</image-id></choice>";
		try {
			StringEntity entity = new StringEntity(xml);
			entity.setContentType("application/xml");
			request.setEntity(entity);
		} catch (UnsupportedEncodingException exception) {
			// the default charset is always supported
			throw new IllegalStateException(exception);
		}
		return request;
	}
}
