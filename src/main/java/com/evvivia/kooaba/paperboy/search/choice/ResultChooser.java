package com.evvivia.kooaba.paperboy.search.choice;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Entry point for indicating a search result item to be chosen.
 */
public class ResultChooser {

	/**
	 * Entry point for indicating a search result item to be chosen.
	 * 
	 * @param context Application context.
	 * @param uuid Result item UUID.
	 * @param imageId Image ID of the cover image that was used to make the
	 * query which returned the search result item being chosen.
	 * 
	 * @return True if the choice was successful, otherwise false.
	 */
	public boolean chooseSearchResultItem(Context context, String uuid, String imageId) {
		// Null if no cookie has been stored. It is passed on unchanged to the request data.
		String loginCookie = PreferenceManager.getDefaultSharedPreferences(context)
			.getString("login_cookie", null);
		ChoiceRequestData requestData =
			new ChoiceRequestData(loginCookie, uuid, imageId);
		ChoiceRequestBuilder requestBuilder = new ChoiceRequestBuilder(requestData);
		HttpPut requestMessage = requestBuilder.build();

		DefaultHttpClient httpclient = null;
		try {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Sending request to " + requestMessage.getURI().toString());
			}
			httpclient = NetUtils.createHttpClient();
			// ChoiceResponseHandler decides which responses raise an exception. Any response it
			// accepts counts as a successful choice.
			httpclient.execute(requestMessage, new ChoiceResponseHandler());
			return true;
		} catch (ClientProtocolException exception) {
			LogUtils.logError("Failed to send an HTTP request", exception);
		} catch (IOException exception) {
			LogUtils.logError("IO exception while sending HTTP request and "
				+ "parsing response", exception);
		} finally {
			if (httpclient != null) {
				// A new client is created on each call, so it is shut down here on both the
				// success and the failure path.
				httpclient.getConnectionManager().shutdown();
			}
		}
		// Reached only after one of the logged exceptions.
		return false;
	}
}
