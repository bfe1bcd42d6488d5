package com.evvivia.kooaba.paperboy.session;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.NetUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Authentication helper class for the kooaba mobile gateway server.
 * The authenticator obtains a session and the session cookie for the
 * further authentication needs.
 */
public class Authenticator {
	/**
	 * Guards authenticationRequest, so cancelRequest aborts the request that query has actually
	 * built.
	 */
	private Object authenticationRequestLock = new Object();
	private HttpPost authenticationRequest;
	/**
	 * Never reset. Once cancelRequest has run, every later query returns null, so each login
	 * attempt needs a fresh authenticator.
	 */
	private boolean cancelled;

	/**
	 * Factory for obtaining a new authenticator object.
	 */
	public static class AuthenticatorFactory {
		/**
		 * Returns a new authenticator.
		 * 
		 * @return A new authenticator object.
		 */
		public Authenticator newAuthenticator() {
			// A new instance per call keeps cancellation state from carrying over between
			// attempts.
			return new Authenticator();
		}
	}

	/**
	 * Queries for an user session and a login token cookie from the kooaba
	 * mobile gateway server. 
	 * This method blocks until the query is performed.
	 * 
	 * @param username Kooaba username.
	 * @param password Kooaba user password.
	 * 
	 * @return The authentication response containing the session response
	 * body and the HTTP login token cookie, or null.
	 * 
	 * @throws IOException I/O error while querying for an user session and a
	 * login token cookie from the kooaba mobile gateway server. 
	 */
	public AuthenticationResponse query(String username, String password) throws IOException {
		SessionRequestBuilder requestBuilder =
			new SessionRequestBuilder(new SessionRequestData(username, password));
		synchronized (authenticationRequestLock) {
			// Published under the lock so that a cancel arriving after this point can abort it. A
			// cancel that arrived earlier is caught by the check below, and nothing is sent.
			authenticationRequest = requestBuilder.build();
		}
		if (cancelled) {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Request cancelled by user");
			}
			return null;
		} else {
			DefaultHttpClient httpclient = null;
			try {
				if (LogUtils.isDebugLog()) {
					LogUtils.logDebug("Sending request to " + authenticationRequest.getURI().toString());
				}
				httpclient = NetUtils.createHttpClient();
				//Get the response:
				String authenticationResponse =
					httpclient.execute(authenticationRequest, new AuthenticationResponseHandler());
		
				if (LogUtils.isDebugLog()) {
					LogUtils.logDebug("Response: " + authenticationResponse);
				}
				//Return a cookie if cookie(s) exist
				List<Cookie> cookies = httpclient.getCookieStore().getCookies();
				// A response without cookies gives null, which the caller cannot tell apart from a
				// rejected login.
				return cookies.size() > 0 ?
					new AuthenticationResponse(authenticationResponse, authenticationCookie(cookies)) :
					null;
			} catch (HttpResponseException httpResponseException) { 
				/*
				 * An HTTP 422 response is treated as a failed login
				 * rather than as an error.
				 */
				LogUtils.logError("Failed to send an HTTP request", httpResponseException);
				// Only 422 maps to null. Any other error status is rethrown to the caller.
				if (httpResponseException.getStatusCode() == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
					return null;
				} else {
					throw httpResponseException;
				}
			} catch (ClientProtocolException exception) {
				LogUtils.logError("Failed to send an HTTP request", exception);
				throw exception;
			} catch (IOException exception) {
				LogUtils.logError("IO exception while sending HTTP request and "
					+ "parsing response", exception);
				throw exception;
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
		}
	}

	/**
	 * Returns the kooaba server set session cookie.
	 * @param cookies List of cookies.
	 * @return kooaba server set session cookie or the first cookie if
	 * the kooaba server has not sent the anticipated session cookie.
	 */
	private Cookie authenticationCookie(List<Cookie> cookies) {
		for (Cookie cookie : cookies) {
			if (cookie.getName().equals(PaperboyApplication.SESSION_COOKIE_NAME)) {
				return cookie;
			}
		}
		// Precondition: the list is non-empty. query calls this only when at least one cookie
		// exists.
		return cookies.get(0);
	}

	/**
	 * Cancels the sent query for an user session and a login token cookie.
	 */
	public void cancelRequest() {
		synchronized (authenticationRequestLock) {
			cancelled = true;
			if (authenticationRequest != null) {
				// Aborting makes a pending execute in query fail with an IOException. isCancelled
				// lets the caller tell that apart from a real network failure.
				authenticationRequest.abort();
			}
		}
	}

	/**
	 * Returns true if the authentication request was cancelled by
	 * the user by using the <code>cancelRequest</code> method.
	 * Otherwise false is returned.
	 * @return
	 * 	<ul>
	 * 		<li>true  - The authentication request was cancelled by the user.</li>
	 * 		<li>false - The authentication request was not cancelled.</li>
	 * 	</ul>
	 */
	public boolean isCancelled() {
		return cancelled;
	}
}
