package com.evvivia.kooaba.paperboy.session;

import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Handles the user session authentication response: returns the body of a 2xx response and
 * throws an HttpResponseException with the status code for any other status (the
 * Authenticator maps 422 to a refused login).
 */
public class AuthenticationResponseHandler extends BasicResponseHandler {
}
