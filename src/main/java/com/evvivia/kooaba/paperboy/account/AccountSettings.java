package com.evvivia.kooaba.paperboy.account;

/**
 * Settings of the user account on the server.
 */
public class AccountSettings {

	/**
	 * Whether recognized results are stored to the user's library, false unless set.
	 */
	private boolean storeToLibrary;

	public AccountSettings() {
	}

	public AccountSettings(boolean storeToLibrary) {
		this.storeToLibrary = storeToLibrary;
	}

	public boolean isStoreToLibrary() {
		return storeToLibrary;
	}

	public void setStoreToLibrary(boolean storeToLibrary) {
		this.storeToLibrary = storeToLibrary;
	}
}
