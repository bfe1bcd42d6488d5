/*
 * Intercepts links in a WebView: "facebook:" and "twitter:" scheme URLs are consumed here, and any
 * other scheme is left to the parent client. After each page finishes, injected JavaScript copies
 * the page's title, description, image URL and sharing URL from ShortcutApp.nativeBridge into the
 * shared FacebookJavascriptInterface instance. A later facebook link reads those cached values
 * into a map and passes it to the share listener, so the listener has to be set first. A twitter
 * link starts a known installed Twitter client, or else a plain view intent. Load errors are
 * logged and reported to Mint.
 */
package com.evvivia.kooaba.paperboy.webviews;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalsafen.reader.resultPage.webview.ShortcutWebViewClient;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortcutAppWebViewClient extends ShortcutWebViewClient {
    /**
     * Receives the share map built from the values the page last pushed, keyed by the FACEBOOK_
     * constants; any value the page never set is null.
     */
    public static interface ShareOnFacebookListener {
        public void onShare(Map<String, String> args);
    }

    /**
     * Global name the injected scripts call, so fbJsInterface must be exposed to the page under
     * exactly this name for its setters to run.
     */
    public static final String FACEBOOK_JS_INTERFACE = "AndroidFacebookInterface";

    /**
     * Keys of the map given to onShare; FACEBOOK_URL and FACEBOOK_CAPTION both receive the sharing
     * URL.
     */
    public static final String FACEBOOK_NAME = "name";
    public static final String FACEBOOK_URL = "url";
    public static final String FACEBOOK_CAPTION = "caption";
    public static final String FACEBOOK_DESCRIPTION = "pageDescription";
    public static final String FACEBOOK_IMAGE_URL = "image_url";

    /**
     * Null until setShareOnFacebookListener is called; overrideFacebook calls it without a check,
     * so it must be set before the page follows a facebook link.
     */
    private ShareOnFacebookListener mShareOnFacebookListener;
    /**
     * Written by page scripts and read by constructFacebookSharingParams; values persist across
     * page loads until the page overwrites them.
     */
    FacebookJavascriptInterface fbJsInterface = new FacebookJavascriptInterface();

    public static class FacebookJavascriptInterface {
        private String pageTitle;
        private String pageSharingURL;
        private String pageDescription;
        private String pageImageURL;

        public String getPageTitle() {
            return pageTitle;
        }

        @JavascriptInterface
        public void setPageTitle(String newTitle) {
            pageTitle = newTitle;
        }

        @JavascriptInterface
        public String getPageDescription() {
            return pageDescription;
        }

        @JavascriptInterface
        public void setPageDescription(String newDescription) {
            pageDescription = newDescription;
        }

        @JavascriptInterface
        public String getPageImageURL() {
            return pageImageURL;
        }

        @JavascriptInterface
        public void setPageImageURL(String newImageURL) {
            pageImageURL = newImageURL;
        }

        @JavascriptInterface
        public void setPageSharingURL(String newSharingURL) {
            pageSharingURL = newSharingURL;
        }

        @JavascriptInterface
        public String getPageSharingURL() {
            return pageSharingURL;
        }
    }

    public ShortcutAppWebViewClient(Activity context) {
        super(context);
    }

    public FacebookJavascriptInterface getFbJsInterface() {
        return fbJsInterface;
    }

    public void setShareOnFacebookListener(ShareOnFacebookListener listener) {
        mShareOnFacebookListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, Uri url) {
        // Starts true so facebook and twitter links are always consumed and the WebView never
        // tries to load those schemes itself.
        boolean override = true;

        if ("facebook".equals(url.getScheme())) {
            overrideFacebook(view);

        } else if ("twitter".equals(url.getScheme())) {
            overrideTwitter(url);

        } else {
            override = super.shouldOverrideUrlLoading(view, url);
        }
        return override;
    }

    @Override
    protected Map<String, Boolean> getWebViewCapabilities() {
        Map<String, Boolean> webViewCapabilities = super.getWebViewCapabilities();
        webViewCapabilities.put("facebookEnabled", true);
        return webViewCapabilities;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Runs after every load, so the cached values follow the current page. Each script fetches
        // one value from the page's nativeBridge with the argument 'facebook' and passes it to the
        // Java setter. If a script throws, its setter is not called and the previous value stays.
        view.loadUrl(
            "javascript:window." + FACEBOOK_JS_INTERFACE + ".setPageTitle(ShortcutApp.nativeBridge.getPageTitle('facebook'));");
        view.loadUrl(
            "javascript:window." + FACEBOOK_JS_INTERFACE + ".setPageDescription(ShortcutApp.nativeBridge.getPageDescription('facebook'));");
        view.loadUrl(
            "javascript:window." + FACEBOOK_JS_INTERFACE + ".setPageImageURL(ShortcutApp.nativeBridge.getPageImageURL('facebook'));");
        view.loadUrl(
            "javascript:window." + FACEBOOK_JS_INTERFACE + ".setPageSharingURL(ShortcutApp.nativeBridge.getPageSharingURL('facebook'));");

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        String errStr = "WebViewError on '" + failingUrl + "' (" + errorCode + ":" + description + ")";
        Log.e(TAG, errStr);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("url", view.getUrl());
        Mint.logExceptionMap(map, new ShortcutAppWebError(errStr));
    }

    private void overrideTwitter(Uri url) {
        // Keeps the text between the first and second '=', so "text=Hello" gives "Hello" and
        // "text=a=b" gives "a". A query with no '=' is kept whole, and a missing one stays null.
        String text = url.getQuery();
        if (text != null && text.split("=").length > 1) {
            text = text.split("=")[1];
        }

        // A matched client is targeted directly; otherwise every "twitter:" is removed from the
        // link and the rest is opened with a view intent, which still gets the extracted text.
        Intent tweet = findTwitterClient();

        if (tweet == null) {
            Uri uri = Uri.parse(url.toString().replace("twitter:", ""));
            tweet = new Intent(Intent.ACTION_VIEW, uri);
        }

        tweet.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(tweet);
    }

    private void overrideFacebook(WebView view) {
        mShareOnFacebookListener.onShare(constructFacebookSharingParams());
    }

    /**
     * Values the page never sent stay null, which HashMap accepts.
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
     * Returns a text/plain intent bound to the first installed app from the list below, or null if
     * none matches.
     */
    public Intent findTwitterClient() {
        final String[] twitterApps = {
            "com.twitter.android", // official
            "com.twidroid", // twidroyd
            "com.handmark.tweetcaster", // Tweecaster
            "com.thedeck.android" //TweetDeck
        };

        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");

        final PackageManager packageManager =
            context.getApplication().getPackageManager();

        final List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent,
                                       PackageManager.MATCH_DEFAULT_ONLY);

        // The outer loop sets priority by list order: if both com.twidroid and com.twitter.android
        // resolve, com.twitter.android wins whatever order the query returns. Matching uses
        // startsWith, so a package such as com.twidroidpro also counts as com.twidroid.
        for (int i = 0; i < twitterApps.length; i++) {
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

}
