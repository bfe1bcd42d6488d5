package com.evvivia.kooaba.paperboy.js;

import android.app.Activity;

import com.evvivia.kooaba.paperboy.webviews.KooabaWebViewClient;

/**
 * Bridge that result page scripts call as window.Android.
 */
public class JavascriptInterface {

	private Activity activity;
	private KooabaWebViewClient webViewClient;

	public JavascriptInterface(Activity activity, KooabaWebViewClient webViewClient) {
		this.activity = activity;
		this.webViewClient = webViewClient;
	}

	/**
	 * Downloads and opens the file (e.g. a PDF) at the given URL.
	 */
	@android.webkit.JavascriptInterface
	public void downloadFile(final String fileURL) {
		// Scripts call in on a background thread of the WebView; the download starts from the UI
		// thread, which shows its progress dialog.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webViewClient.downloadFile(fileURL);
			}
		});
	}
}
