package com.evvivia.kooaba.paperboy.search.choice;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.net.URI;

/**
 * Data object for the header for the search result item choice request.
 */
public class ChoiceRequestData {

	/**
	 * May be null when no login cookie is stored in preferences.
	 */
	private String loginCookie;
	private String uuid;
	private String imageId;

	/**
	 * Constructor.
	 * 
	 * @param loginCookie User session cookie.
	 * @param uuid Search result UUID entity being chosen.
	 * @param imageId Search result image used for querying.
	 */
	public ChoiceRequestData(String loginCookie, String uuid, String imageId) {
		this.loginCookie = loginCookie;
		this.uuid = uuid;
		this.imageId = imageId;
	}

	/**
	 * Returns the URI for this search result item(RESTful resource) choice request.
	 * 
	 * @return The search result item choice request URI.
	 */
	public URI getRequestPath() {
		// The uuid is appended as-is. For uuid "abc" the path becomes
		// QUERY_SERVER_URL/CHOOSE_QUERY_PATH/abc.xml.
		return NetUtils.createUri(PaperboyApplication.QUERY_SERVER_URL
			+ "/" + PaperboyApplication.CHOOSE_QUERY_PATH + "/" + uuid + ".xml");
	}

	public String getLoginCookie() {
		return loginCookie;
	}

	public String getImageId() {
		return imageId;
	}
}
