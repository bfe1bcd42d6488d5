package com.evvivia.kooaba.paperboy.account;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Handles the account responses: returns the body (the account XML) of a 2xx response and throws
 * a plain IOException with the status for any other status, so that the callers take it as a
 * failed service.
 */
public class AccountResponseHandler extends BasicResponseHandler {

	@Override
	public String handleResponse(HttpResponse response) throws IOException {
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() < 200 || status.getStatusCode() >= 300) {
			throw new IOException("Account server answered " + status.getStatusCode() + " "
					+ status.getReasonPhrase());
		}
		return super.handleResponse(response);
	}
}
