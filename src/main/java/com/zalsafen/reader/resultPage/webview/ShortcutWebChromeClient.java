package com.zalsafen.reader.resultPage.webview;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ShortcutWebChromeClient extends WebChromeClient {

	public ShortcutWebChromeClient() {
	}
	
	ProgressBar mProgressBar;
	
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.mProgressBar = progressBar;
	}


	/**
	 * mProgressBar is used without a null check, so setProgressBar must be called before the
	 * WebView starts loading.
	 */
	@Override
	public void onProgressChanged(WebView view, int newProgress) 
	{
		/* when progress is 100 simply hide ProgressBar
		 * when progress is less than 100 show ProgressBar and update its progress */
            if (newProgress == 100) {
            	// GONE rather than INVISIBLE, so the bar gives up its layout space once loading
            	// has finished.
            	mProgressBar.setVisibility(View.GONE);
            } else {
            	mProgressBar.setVisibility(View.VISIBLE);
            	mProgressBar.setProgress(newProgress);
            }

	}

}
