/*
 * Carries the login cookie and the settings for an account put request, and supplies the same
 * account server URI as the get request.
 */
package com.evvivia.kooaba.paperboy.account.put;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.account.AccountSettings;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.net.URI;

/**
 * Contains all information necessary for building account put requests.
 * 
 */
public class AccountPutRequestData {

	private String loginCookie;
	private AccountSettings settings;

	public AccountPutRequestData(String loginCookie, AccountSettings settings) {
		this.loginCookie = loginCookie;
		this.settings = settings;
	}

	public URI getRequestPath() {
		return NetUtils.createUri(PaperboyApplication.ACCOUNT_SERVER_URL);
	}

	public String getLoginCookie() {
		return loginCookie;
	}

	/**
	 * Produces "true" or "false", the text that parse in KooabaAccountManager reads back as the
	 * flag. It throws a NullPointerException if settings is null.
	 */
	public String getStoreToLibraryString() {
		return Boolean.toString(settings.isStoreToLibrary());
	}
}
