/*
 * Handles the page lifecycle and custom link schemes for a WebView that shows result pages with
 * sharing actions. As each page starts it injects the same window.kooaba app-info object as
 * ContentWebView, minus the context key. When the page finishes, four javascript: calls copy
 * title, description, image URL and sharing URL from the page's ShortcutApp.nativeBridge into a
 * FacebookJavascriptInterface, then the page-finished listener is notified. Links with copy,
 * facebook, sms, twitter, mailto and tel schemes become clipboard writes, listener calls or
 * intents, and other links load normally. The host must add getFbJsInterface to the WebView under
 * FACEBOOK_JS_INTERFACE and set the Facebook listener before a facebook link is followed.
 */
package com.evvivia.kooaba.paperboy.webviews;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.zalsafen.shortcut.app.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KooabaWebViewClient extends WebViewClient {
	public static final String TAG = LogUtils.makeLogTag(KooabaWebViewClient.class);
	/**
	 * The page scripts reach the bridge by this name, so it must match the name given to
	 * addJavascriptInterface.
	 */
	public static final String FACEBOOK_JS_INTERFACE = "AndroidFacebookInterface";
	
	/*
	 * Interface used when opening a file such as a PDF from the web view.
	 */
	public interface OnOpenFileListener {

		public void onClick(String url);
	}
	
	public interface OnPageFinishedLoading {
		public void onPageFinishedLoading();
	}

	public interface ShareOnFacebookListener {
		public void onShare(Map<String, String> sharingParams);
	}

	/**
	 * One instance per client, so a facebook link shares whatever the last page-finished scripts
	 * stored here.
	 */
	FacebookJavascriptInterface fbJsInterface = new FacebookJavascriptInterface();
	
	private Activity context;
    private OnOpenFileListener onOpenFileListener;
    private ShareOnFacebookListener mShareOnFacebookListener;
    private OnPageFinishedLoading onPageFinishedLoadingListener;
    
    /**
     * Keys of the map passed to ShareOnFacebookListener.onShare.
     */
    public static final String FACEBOOK_NAME = "name";
	public static final String FACEBOOK_URL = "url";
	public static final String FACEBOOK_CAPTION = "caption";
	public static final String FACEBOOK_DESCRIPTION = "pageDescription";
	public static final String FACEBOOK_IMAGE_URL = "image_url";
    
    public KooabaWebViewClient(Activity context) {
        this.context = context;
    }
    
    // Injects the app info object into every page as it starts loading
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap icon) {
    	 JSONObject jsonObject = new JSONObject();
		  JSONObject appInfo = new JSONObject();
		  JSONObject supportedActions = new JSONObject();
		  try {
		    jsonObject.put("appInfo", appInfo);
		    appInfo.put("systemName", "Android");
		    Log.d("WEB", "onPageStarted");
		    appInfo.put("name", PaperboyApplication.APP_SHORT_NAME);
		    
		    appInfo.put("smsEnabled", false);
		    appInfo.put("facebookEnabled", true);
		    appInfo.put("mailtoEnabled", true);
		    appInfo.put("copyEnabled", true);
		    appInfo.put("version", PaperboyApplication.VERSION_CODE);
		    appInfo.put("systemVersion", android.os.Build.VERSION.RELEASE);
		    appInfo.put("userIsSignedIn", loggedIn());

		    supportedActions.put("openUrlInBrowser", true);
		    supportedActions.put("openImageOrPDF", true);
		    appInfo.put("supportedActions", supportedActions);

		    // Evaluate the data JSON
		    webView.loadUrl("javascript:window.kooaba = eval(" + jsonObject.toString(0) + ");");
		  } catch (JSONException jsonException) {
		    // On failure nothing is injected, but super.onPageStarted still runs.
		    com.evvivia.kooaba.paperboy.util.LogUtils.logError("Could not construct JSON object with app info", jsonException);
		  }
    	
    	super.onPageStarted(webView, url, icon);
    }
    
    boolean loggedIn() {
	    // Check if a user is currently signed in.
	    SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	    String cookie = userPreferences.getString("login_cookie", null);
	    return cookie != null;
	  }

	@Override
	public void onPageFinished(WebView view, String url) {
		// Each call evaluates a page-side getter with the 'facebook' argument and passes its
		// result to the matching bridge setter; all four are issued before the listener hears that
		// the page has finished.
		view.loadUrl("javascript:window." + FACEBOOK_JS_INTERFACE + ".setPageTitle(ShortcutApp.nativeBridge.getPageTitle('facebook'));");
		view.loadUrl("javascript:window." + FACEBOOK_JS_INTERFACE + ".setPageDescription(ShortcutApp.nativeBridge.getPageDescription('facebook'));");
		view.loadUrl("javascript:window." + FACEBOOK_JS_INTERFACE + ".setPageImageURL(ShortcutApp.nativeBridge.getPageImageURL('facebook'));");
		view.loadUrl("javascript:window." + FACEBOOK_JS_INTERFACE + ".setPageSharingURL(ShortcutApp.nativeBridge.getPageSharingURL('facebook'));");
		if (onPageFinishedLoadingListener != null) {
			onPageFinishedLoadingListener.onPageFinishedLoading();
		}
		super.onPageFinished(view, url);
	}

	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Null or empty URLs are left to the WebView.
		if (url == null || url.length() == 0 ) return false;
		Uri uri = Uri.parse(url);
		
		boolean ret = false;
        if ("copy".equals(uri.getScheme())) {
            // Copies the current page's URL, not the copy: link itself.
            overrideCopy(view.getUrl());
            ret = true;
        } else if ("facebook".equals(uri.getScheme())) {
        	overrideFacebook(view);
        	ret = true;
        } else if ("sms".equals(uri.getScheme())) {
        	// Only the query part of the link is passed on as the message text.
        	overrideSMS(uri.getQuery());
        	ret = true;
        } else if ("twitter".equals(uri.getScheme())) {
        	overrideTwitter(uri);
        	ret = true;
        } else if ("mailto".equals(uri.getScheme())) {
        	overrideEmail(uri);
        	ret = true;
        } else if ("tel".equals(uri.getScheme())) {
        	overrideTel(uri);
        	ret = true;
        } else {
        	// Let the default webviewclient handle the event
        	return false;
        }

        // Reached only after a scheme branch handled the link, so the value is always true here.
        return ret;
    }
	
	public FacebookJavascriptInterface getFbJsInterface() {
		return fbJsInterface;
	}

	public static class FacebookJavascriptInterface {
		private String pageTitle;
		private String pageDescription;
		private String pageImageURL;
		private String pageSharingURL;
		
		public String getPageTitle() {
			return pageTitle;
		}
		
		@JavascriptInterface
		public void setPageTitle(String pageTitle) {
			this.pageTitle = pageTitle;
		}
		
		@JavascriptInterface
		public String getPageDescription() {
			return pageDescription;
		}
		
		@JavascriptInterface
		public void setPageDescription(String pageDescription) {
			this.pageDescription = pageDescription;
		}

		@JavascriptInterface
		public String getPageImageURL() {
			return pageImageURL;
		}
		
		@JavascriptInterface
		public void setPageImageURL(String pageImageURL) {
			this.pageImageURL = pageImageURL;
		}
		
		@JavascriptInterface
		public void setPageSharingURL(String pageSharingURL) {
			this.pageSharingURL = pageSharingURL;
		}
		
		@JavascriptInterface
		public String getPageSharingURL() {
			return pageSharingURL;
		}
	}

	public void overrideTel(Uri uri) {	
		// ACTION_VIEW with a tel: URI opens a dialer with the number filled in; it does not place
		// the call.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

	public void overrideEmail(Uri uri) {
		// ACTION_SENDTO with the mailto: URI as data offers only apps that handle that scheme.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
		context.startActivity(intent);
	}

	private void overrideTwitter(Uri uri) {
		String description = uri.getQuery();
		// Keeps the text after the first '='. For example, "text=Hello" gives "Hello" and "a=b=c"
		// gives "b". A query without '=' is kept whole, and a missing one stays null.
		description = description != null && description.split("=").length > 1? description.split("=")[1] : description;
		// With no listed client installed, every "twitter:" occurrence is removed from the link
		// and the rest is opened with ACTION_VIEW; the extracted text is attached as EXTRA_TEXT
		// either way.
		Intent twitterClient = findTwitterClient();
		if(twitterClient == null) {
			uri = Uri.parse(uri.toString().replace("twitter:", ""));
			twitterClient = new Intent(Intent.ACTION_VIEW, uri);
		}
		twitterClient.putExtra(Intent.EXTRA_TEXT, description);
		context.startActivity(twitterClient);
	}
	
	/**
	 * Lists activities resolving a text/plain intent that has no action, and returns that intent
	 * bound to the first installed package whose name starts with a twitterApps entry; returns
	 * null if none matches.
	 */
	public Intent findTwitterClient() {
	    final String[] twitterApps = {
	        // package // name
	        "com.twitter.android", // official
	        "com.twidroid", // twidroid
	        "com.handmark.tweetcaster", // Tweecaster
	        "com.thedeck.android" }; // TweetDeck
	    
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = PaperboyApplication.getApplication().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // The outer loop walks the preferred list, so list order, not resolver order, picks the
        // client when several are installed.
        for(int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
	    return null;
	}

	private void overrideSMS(String query) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Same first-'=' rule as overrideTwitter: "body=Hi" gives "Hi".
		query = query != null && query.split("=").length > 1? query.split("=")[1] : query;
        intent.putExtra("sms_body", query);
        // The MIME type alone selects the messaging app; no recipient is set.
        intent.setType("vnd.android-dir/mms-sms");
        context.startActivity(intent);
	}

	
    private void overrideCopy(String url) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(url);
    }
    
    private void overrideFacebook(WebView view) {
    	// The parameters are built at the moment of the click from the values the page scripts
    	// stored last.
    	mShareOnFacebookListener.onShare(constructFacebookSharingParams());
	}

	/**
	 * Put together the parameters used by the Facebook sharing action
	 */
	private Map<String, String> constructFacebookSharingParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(FACEBOOK_NAME, fbJsInterface.getPageTitle());
		params.put(FACEBOOK_URL, fbJsInterface.getPageSharingURL());
		params.put(FACEBOOK_CAPTION, fbJsInterface.getPageSharingURL());
		params.put(FACEBOOK_DESCRIPTION, fbJsInterface.getPageDescription());
		params.put(FACEBOOK_IMAGE_URL, fbJsInterface.getPageImageURL());
		
		return params;
	}
    
	/**
	 * Hands the URL to the open-file listener, which must be set first; nothing in this class
	 * calls it.
	 */
	public void downloadFile(String fileURL) {
		onOpenFileListener.onClick(fileURL);
	}
	
	public void setOnOpenFileListener(OnOpenFileListener onOpenFileListener) {
		this.onOpenFileListener = onOpenFileListener;
	}
	
	public OnOpenFileListener getOnOpenFileListener() {
		return onOpenFileListener;
	}
	
	/**
	 * May stay unset, since onPageFinished checks it for null.
	 */
	public void setOnPageFinishedLoadingListener(OnPageFinishedLoading onPageFinishedLoadingListener) {
		this.onPageFinishedLoadingListener = onPageFinishedLoadingListener;
	}

	public void setShareOnFacebookListener(ShareOnFacebookListener shareOnFacebookListener) {
		this.mShareOnFacebookListener = shareOnFacebookListener;
	}
}
