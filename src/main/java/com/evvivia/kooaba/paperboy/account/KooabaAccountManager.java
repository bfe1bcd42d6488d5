/*
 * Reads and writes a single account flag, store-to-library, on the account server over HTTP. Both
 * fetch and update read the login cookie from the default shared preferences, build a request
 * through a builder, and store it in the shared request field under requestLock. They then pass it
 * to execute, which blocks on a fresh client. Meanwhile, cancelRequest can abort whatever request
 * is stored at that moment. Fetch turns the response XML into AccountSettings through parse.
 */
package com.evvivia.kooaba.paperboy.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvivia.kooaba.paperboy.account.get.AccountGetRequestBuilder;
import com.evvivia.kooaba.paperboy.account.get.AccountGetRequestData;
import com.evvivia.kooaba.paperboy.account.put.AccountPutRequestBuilder;
import com.evvivia.kooaba.paperboy.account.put.AccountPutRequestData;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KooabaAccountManager {

	/**
	 * Element whose text sets the storeToLibrary flag.
	 */
	private static final String XML_TAG_STORE_TO_LIBRARY = "store-to-library";

	/**
	 * Guards both the assignment of request and the abort in cancelRequest.
	 */
	private Object requestLock = new Object();

	/**
	 * Set by cancelRequest and never cleared here, so an instance stays cancelled once cancelled.
	 */
	private boolean cancelled;
	/**
	 * The most recently built request, kept so another thread can abort it while execute blocks.
	 */
	private HttpRequestBase request;

	/**
	 * Sends request for given account settings.
	 * 
	 * @param context
	 *            application context
	 */
	public AccountSettings fetchAccountSettings(Context context)
			throws IOException {
		// read required shared preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String cookie = prefs.getString("login_cookie", null);

		// Stays null if the response XML is malformed. IOExceptions from execute propagate to the
		// caller, unlike in updateAccountSettings.
		AccountSettings settings = null;
		// execute request
		AccountGetRequestData data = new AccountGetRequestData(cookie);
		AccountGetRequestBuilder requestBuilder = new AccountGetRequestBuilder(
				data);
		synchronized (requestLock) {
			request = requestBuilder.build();
		}

		try {
			String xml = this.execute(request);
			settings = parse(xml);
		} catch (XmlPullParserException e) {
			LogUtils.logError("Malformed response XML", e);
		}
		return settings;
	}

	/**
	 * Sends request for updating given account settings.
	 * 
	 * @param context
	 *            application context
	 */
	public boolean updateAccountSettings(Context context,
			AccountSettings settings) {
		// read required shared preferences
		String cookie = getCookie(context);

		// execute request
		AccountPutRequestData data = new AccountPutRequestData(cookie, settings);
		AccountPutRequestBuilder requestBuilder = new AccountPutRequestBuilder(
				data);
		synchronized (requestLock) {
			this.request = requestBuilder.build();
		}
		// Returns true unless an IOException, a ClientProtocolException among them, reaches here.
		try {
			execute(this.request);
			return true;
		} catch (IOException e) {
			LogUtils.logError("Failed to update account settings", e);
		} 
		
		return false;
	}

	/**
	 * Walks every event of the document. Each store-to-library start tag sets the flag to true
	 * only when its text is exactly "true", so "TRUE" or "1" yields false. If the element appears
	 * more than once, the last one wins. If it is absent, the setter is never called.
	 */
	AccountSettings parse(String xml) throws IOException,
			XmlPullParserException {
		AccountSettings accountSettings = new AccountSettings();
		XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory
				.newInstance();
		XmlPullParser parser = xmlPullParserFactory.newPullParser();
		parser.setInput(new StringReader(xml));

		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG) {
				String elemName = parser.getName();
				if (XML_TAG_STORE_TO_LIBRARY.equals(elemName)) {
					boolean state = Boolean.TRUE.toString().equals(
							parser.nextText());
					accountSettings.setStoreToLibrary(state);
				}
			}
			event = parser.next();
		}
		return accountSettings;
	}

	/**
	 * Blocks until the response is handled. A new client is created per call, and its connection
	 * manager is shut down in finally even on failure. Any IOException, a ClientProtocolException
	 * among them, is logged and rethrown.
	 */
	private String execute(HttpRequestBase request) throws IOException {

		String response = null;
		DefaultHttpClient httpClient = null;
		try {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Sending request to "
						+ request.getURI().toString());
			}

			httpClient = NetUtils.createHttpClient();
			// get response, this blocks
			response = httpClient.execute(request, new AccountResponseHandler());
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Response: " + response);
			}
		} catch (ClientProtocolException e) {
			LogUtils.logError("Failed to send an HTTP request", e);
			// ClientProtocolException extends IOException, so it must be caught first to get its
			// own log message. Both branches rethrow.
			throw e;
		} catch (IOException e) {
			LogUtils.logError(
					"IO exception while sending HTTP request and parsing response",
					e);
			throw e;
		} finally {
			// release connection resources
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return response;
	}

	private String getCookie(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"login_cookie", null);
	}

	/**
	 * Before any request has been built, only the flag is set. Aborting a request blocked in
	 * execute makes that call fail with an IOException.
	 */
	public void cancelRequest() {
		synchronized (requestLock) {
			this.cancelled = true;
			if (request != null)
				request.abort();
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Each call returns a new instance with its own lock, request and cancelled state.
	 */
	public static class KooabaAccountManagerFactory {
		public KooabaAccountManager newKooabaAccountManager() {
			return new KooabaAccountManager();
		}
	}

}
