package com.evvivia.kooaba.paperboy.search.choice;

import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Handles the search result item choice response: returns the body of a 2xx response and throws
 * an HttpResponseException with the status code for any other status.
 */
public class ChoiceResponseHandler extends BasicResponseHandler {
}
