/*
 * Holds the login cookie for an account get request, which may be null when none is stored. It
 * also supplies the account server URI from PaperboyApplication.ACCOUNT_SERVER_URL.
 */
package com.evvivia.kooaba.paperboy.account.get;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.net.URI;

/**
 * Contains all information necessary for building account get requests.
 * 
 */
public class AccountGetRequestData {

	private String loginCookie;

	public AccountGetRequestData(String loginCookie) {
		this.loginCookie = loginCookie;
	}

	public URI getRequestPath() {
		return NetUtils.createUri(PaperboyApplication.ACCOUNT_SERVER_URL);
	}

	public String getLoginCookie() {
		return loginCookie;
	}

}
