package com.evvivia.kooaba.paperboy.account.get;

import org.apache.http.client.methods.HttpGet;

/**
 * Builds account get requests.
 * 
 */
public class AccountGetRequestBuilder {

	private AccountGetRequestData data;

	public AccountGetRequestBuilder(AccountGetRequestData data) {
		this.data = data;
	}

	/**
	 * Builds a GET request for the account, sending the login cookie if there is one.
	 */
	public HttpGet build() {
		HttpGet request = new HttpGet(data.getRequestPath());
		if (data.getLoginCookie() != null) {
			request.setHeader("Cookie", data.getLoginCookie());
		}
		return request;
	}
}
