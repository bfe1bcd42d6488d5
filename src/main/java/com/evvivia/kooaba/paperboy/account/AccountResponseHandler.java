package com.evvivia.kooaba.paperboy.account;

import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Handles the account responses: returns the body (the account XML) of a 2xx response and throws
 * an HttpResponseException with the status code for any other status.
 */
public class AccountResponseHandler extends BasicResponseHandler {
}
