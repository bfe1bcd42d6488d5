package com.zalsafen.reader.resultPage.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivia.kooaba.paperboy.PaperboyApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for result pages. Pages of the shortcut server stay in the view; mailto, tel and sms
 * links and other web pages open in their apps, and links to files (PDFs and images) go to the
 * activity. Every page gets the app info with the capabilities of this client as it starts
 * loading.
 */
public class ShortcutWebViewClient extends WebViewClient {
    protected static final String TAG = ShortcutWebViewClient.class.getSimpleName();

    /** A callback interface for the activity hosting this web view. */
    public interface Callbacks {
        /** Callback for a link to a file (a PDF or an image) */
        public void onOpenFile(String url);
    }

    /**
     * A shared no-op, so a file link can be followed before setCallbacks without a null check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onOpenFile(String url) {
        }
    };

    protected Activity context;
    private Callbacks mCallbacks = sDummyCallbacks;

    public ShortcutWebViewClient(Activity context) {
        this.context = context;
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrlLoading(view, Uri.parse(url));
    }

    /**
     * Returns false only for links that load in the WebView: pages of the shortcut server and
     * schemes other than http, https, mailto, tel and sms (e.g. about:blank).
     */
    public boolean shouldOverrideUrlLoading(WebView view, Uri url) {
        boolean override = true;
        String scheme = url.getScheme();

        if ("mailto".equals(scheme)) {
            startActivity(new Intent(Intent.ACTION_SENDTO, url));
        } else if ("tel".equals(scheme)) {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        } else if ("sms".equals(scheme)) {
            overrideSms(url);
        } else if (!"http".equals(scheme) && !"https".equals(scheme)) {
            override = false;
        } else if (isFile(url)) {
            // Checked before the server, since the WebView shows no PDF of the shortcut server
            // either.
            mCallbacks.onOpenFile(url.toString());
        } else if (url.toString().startsWith(PaperboyApplication.SHORTCUT_SERVER)) {
            override = false;
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
        return override;
    }

    /**
     * A link counts as a file when its extension stands for a PDF or an image.
     */
    private boolean isFile(Uri url) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(url.toString()).toLowerCase(Locale.US));
        return mimeType != null && (mimeType.equals("application/pdf") || mimeType.startsWith("image/"));
    }

    private void overrideSms(Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // "sms:NUMBER?body=TEXT" is an opaque URI without a query, so the message body is taken
        // from the scheme specific part.
        String part = url.getSchemeSpecificPart();
        int bodyIndex = part.indexOf("body=");
        if (bodyIndex >= 0) {
            intent.putExtra("sms_body", part.substring(bodyIndex + "body=".length()).split("&")[0]);
        }
        startActivity(intent);
    }

    private void startActivity(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + intent, e);
        }
    }

    /**
     * Returns what this client can do for a page. Subclasses add to the map.
     */
    protected Map<String, Boolean> getWebViewCapabilities() {
        Map<String, Boolean> webViewCapabilities = new HashMap<String, Boolean>();
        boolean telephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        webViewCapabilities.put("mailtoEnabled", true);
        webViewCapabilities.put("telEnabled", telephony);
        webViewCapabilities.put("smsEnabled", telephony);
        return webViewCapabilities;
    }

    // Injects the app info object into every page as it starts loading
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        JSONObject appInfo = new JSONObject();
        JSONObject supportedActions = new JSONObject();
        try {
            appInfo.put("systemName", "Android");
            appInfo.put("systemVersion", android.os.Build.VERSION.RELEASE);
            appInfo.put("name", PaperboyApplication.APP_SHORT_NAME);
            appInfo.put("version", PaperboyApplication.VERSION_CODE);
            for (Map.Entry<String, Boolean> capability : getWebViewCapabilities().entrySet()) {
                appInfo.put(capability.getKey(), capability.getValue());
            }
            supportedActions.put("openUrlInBrowser", true);
            supportedActions.put("openImageOrPDF", true);
            appInfo.put("supportedActions", supportedActions);

            // Evaluate the data JSON
            view.loadUrl("javascript:window.kooaba = eval(" + new JSONObject().put("appInfo", appInfo).toString(0) + ");");
        } catch (JSONException jsonException) {
            Log.e(TAG, "Could not construct JSON object with app info", jsonException);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "Page finished: " + url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "Page error " + errorCode + " (" + description + ") on " + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
