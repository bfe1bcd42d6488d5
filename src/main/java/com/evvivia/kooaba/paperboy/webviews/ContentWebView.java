/*
 * Wraps a WebView that shows a bundled HTML page from the supported_content assets, chosen by
 * device language, and hands that page an app-info object. Each constructor ties the view to one
 * host activity, installs a ContentWebViewClient built for that host and turns on JavaScript; only
 * the scan-activity constructor also registers the host as the client's close callbacks. loadPage
 * requests the asset page and then injects window.kooaba through a javascript: URL built by
 * sendAppInfo, whose userIsSignedIn flag depends on whether a login_cookie preference exists.
 * show, hide and isShown switch and read the view's visibility.
 */
package com.evvivia.kooaba.paperboy.webviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.evvivia.kooaba.paperboy.CameraActivity;
import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.ScanActivity;
import com.evvivia.kooaba.paperboy.SearchActivity;
import com.evvivia.kooaba.paperboy.util.LogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentWebView {
	private WebView webView;
	private Context context;
	/**
	 * Only one of these three hosts is set, by whichever constructor ran; sendAppInfo tests
	 * searchActivity to mark the no-match context.
	 */
	private ScanActivity scanActivity;
	private SearchActivity searchActivity;
	private CameraActivity cameraActivity;
	
	@SuppressLint("SetJavascriptEnabled")
	public ContentWebView(WebView webView, ScanActivity scanActivity) {
		this.webView = webView;
		this.scanActivity = scanActivity;
		context = scanActivity.getBaseContext();
		ContentWebViewClient viewClient = new ContentWebViewClient(this.scanActivity);
		viewClient.setCallbacks(this.scanActivity);
        this.webView.setWebViewClient(viewClient);
        this.webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDefaultTextEncodingName("utf-8");
        this.webView.setVerticalScrollbarOverlay(true);

	}
	
	@SuppressLint("SetJavascriptEnabled")
	public ContentWebView(WebView webView, CameraActivity cameraActivity) {
		this.webView = webView;
		this.cameraActivity = cameraActivity;
		context = cameraActivity.getBaseContext();
		this.webView.setWebViewClient(new ContentWebViewClient(this.cameraActivity));
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setVerticalScrollbarOverlay(true);
	}

	@SuppressLint("SetJavascriptEnabled")
	public ContentWebView(WebView webView, SearchActivity searchActivity) {
		this.webView = webView;
		this.searchActivity = searchActivity;
		context = searchActivity.getBaseContext();
		this.webView.setWebViewClient(new ContentWebViewClient(this.searchActivity));
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setVerticalScrollbarOverlay(true);
	}
	
	public boolean isShown() {
		// True only for VISIBLE, so both INVISIBLE and GONE count as not shown.
		return webView.getVisibility() == View.VISIBLE;
	}
	
	public void loadPage() {
		// The app-info script is issued after the page load is requested, so it reaches that page.
		webView.loadUrl(getContentPageUrl());
		sendAppInfo(webView);
	}
	
	public void show() {
		webView.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		webView.setVisibility(View.GONE);
	}
	
	public String getUrl() {
		return webView.getUrl();
	}
	
	private String getContentPageUrl() {
		String basePath = "file:///android_asset/supported_content/";
		String defaultFileName = "index_en.html";
		// The page is chosen by device language. For example, "de" gives "index_de.html". It falls
		// back to index_en.html when that name is not in the supported_content listing or the
		// listing throws.
		String pageName = "index_" + Locale.getDefault().getLanguage() + ".html";
		try {
			if (!Arrays.asList(context.getResources()
					.getAssets()
					.list("supported_content"))
                    .contains(pageName)) {
				return basePath + defaultFileName;
			}
		} catch (IOException e) {
			return basePath + defaultFileName;
		}
		
		return basePath + pageName;
	}
	
	 /**
	  * Builds {appInfo: {...}} from fixed feature flags, the app name and version, the OS release
	  * and the sign-in state, serialises it with toString(0) and runs it as a javascript: URL that
	  * assigns the eval result to window.kooaba.
	  */
	 private void sendAppInfo(WebView webView) {
		  Log.d("WEB", "sending app info");
		  JSONObject jsonObject = new JSONObject();
		  JSONObject appInfo = new JSONObject();
		  JSONObject supportedActions = new JSONObject();
		  try {
		    jsonObject.put("appInfo", appInfo);
		    appInfo.put("systemName", "Android");
		    appInfo.put("name", PaperboyApplication.APP_SHORT_NAME);
		    
		    appInfo.put("smsEnabled", false);
		    appInfo.put("facebookEnabled", true);
		    appInfo.put("mailtoEnabled", true);
		    appInfo.put("copyEnabled", true);
		    appInfo.put("version", PaperboyApplication.VERSION_CODE);
		    appInfo.put("systemVersion", android.os.Build.VERSION.RELEASE);
		    appInfo.put("userIsSignedIn", loggedIn());
		    // Only a view built for the search host adds context "no-match"; scan and camera pages
		    // get no context key.
		    if (this.searchActivity != null) {
		    	appInfo.put("context", "no-match");
		    }

		    supportedActions.put("openUrlInBrowser", true);
		    supportedActions.put("openImageOrPDF", true);
		    appInfo.put("supportedActions", supportedActions);

		    // Evaluate the data JSON
		    webView.loadUrl("javascript:window.kooaba = eval(" + jsonObject.toString(0) + ");");
		  } catch (JSONException jsonException) {
		    // If building the JSON fails, no script is issued and the page has no window.kooaba.
		    LogUtils.logError("Could not construct JSON object with app info", jsonException);
		  }
	  }

	  boolean loggedIn() {
	    // Check if a user is currently signed in.
	    SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    String cookie = userPreferences.getString("login_cookie", null);
	    // Only whether the key is stored matters; the cookie's contents are not read further.
	    return cookie != null;
	  }

}
