package com.evvivia.kooaba.paperboy.account.put;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/**
 * Builds account put requests.
 * 
 */
public class AccountPutRequestBuilder {

	private AccountPutRequestData data;

	public AccountPutRequestBuilder(AccountPutRequestData data) {
		this.data = data;
	}

	/**
	 * Builds a PUT request with the account XML, sending the login cookie if there is one.
	 */
	public HttpPut build() {
		HttpPut request = new HttpPut(data.getRequestPath());
		if (data.getLoginCookie() != null) {
			request.setHeader("Cookie", data.getLoginCookie());
		}
		String xml = "<account><store-to-library>" + data.getStoreToLibraryString()
				+ "</store-to-library></account>";
		try {
			StringEntity entity = new StringEntity(xml);
			entity.setContentType("application/xml");
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// the default charset is always supported
			throw new IllegalStateException(e);
		}
		return request;
	}
}
