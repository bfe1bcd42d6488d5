package com.evvivia.kooaba.paperboy.webviews;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivia.kooaba.paperboy.CameraActivity;
import com.evvivia.kooaba.paperboy.ScanActivity;
import com.evvivia.kooaba.paperboy.SearchActivity;
import com.evvivia.kooaba.paperboy.store.PropertyStore;

public class ContentWebViewClient extends WebViewClient {
	private ScanActivity scanActivity;
	private SearchActivity searchActivity;
	private Activity activity;
	private String worksWithUrl;
	/**
	 * Set only by the scan constructor; goback starts the camera only when this is false and a
	 * search host exists.
	 */
	private boolean hasScanActivity = false;
	
	public ContentWebViewClient(CameraActivity cameraActivity) {
		PropertyStore propertyStore = new PropertyStore(cameraActivity.getBaseContext());
		// Stays null when the store has no WorksWithVerticalURLString property.
		worksWithUrl = propertyStore.getPropertyString(
				"WorksWithVerticalURLString", null);
		this.activity = cameraActivity;
	}
	
	public ContentWebViewClient(ScanActivity scanActivity) {
		this.scanActivity = scanActivity;
		PropertyStore propertyStore = new PropertyStore(scanActivity.getBaseContext());
		worksWithUrl = propertyStore.getPropertyString(
				"WorksWithVerticalURLString", null);
		this.hasScanActivity = true;
		this.activity = scanActivity;
	}
	
	public ContentWebViewClient(SearchActivity searchActivity) {
		this.searchActivity = searchActivity;
		PropertyStore propertyStore = new PropertyStore(searchActivity.getBaseContext());
		worksWithUrl = propertyStore.getPropertyString(
				"WorksWithVerticalURLString", null);
		this.activity = searchActivity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri shortcutUrl = Uri.parse(url);
		if("shortcut".equals(shortcutUrl.getScheme()) && url.equals("shortcut://goback")) {
			if (!this.hasScanActivity && this.searchActivity != null) {
				searchActivity.startCamera();
			}
			mCallbacks.onWebViewClose();
			view.setVisibility(View.GONE);
		}
		else if("shortcut://goto/supportedpublications".equals(url)) {
			view.loadUrl(worksWithUrl);
		}
		else {
			Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(browser);
			activity.finish();
		}
		// Returning true for every URL means the WebView never follows a link by itself; all
		// loading goes through the branches above.
		return true;
	}
	
	boolean loggedIn() {
	    // Check if a user is currently signed in.
	    SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
	    String cookie = userPreferences.getString("login_cookie", null);
	    return cookie != null;
	  }
	
	 /** A callback interface for the activity hosting this web view. */
	  public interface Callbacks {
	    /** Callback for when a web page is closed */
	    public void onWebViewClose();
	  }

	  private static Callbacks sDummyCallbacks = new Callbacks() {
	    @Override
	    public void onWebViewClose() {
	    }
	  };
	  
	  // Receives the close event of the web view; a no-op until set
	  private Callbacks mCallbacks = sDummyCallbacks;
	  
	  public void setCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	  }

}
