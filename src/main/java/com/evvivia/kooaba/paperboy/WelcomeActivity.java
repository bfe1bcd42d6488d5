/*
 * Shows a welcome tour page in a WebView, with a button that starts either ScanActivity or a
 * search intent depending on the stored mode. onResume reloads that mode from "MyPrefsFile" each
 * time the activity comes to the front. If the database already holds search results, onResume
 * starts StartActivity and finishes, so the welcome screen is left as soon as results exist. The
 * options menu and showSettings both open SettingsActivity.
 */
package com.evvivia.kooaba.paperboy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.webviews.WelcomeTourWebViewClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WelcomeActivity extends Activity {
	protected SharedPreferences preferences;
	public static final String ACTION_WELCOME = "com.evvivia.kooaba.paperboy.action.WELCOME";

	/**
	 * Empty until onResume sets it. The click handler acts only on "scanner" or "camera", so any
	 * other stored value makes the button do nothing.
	 */
	protected String nextActivity = "";
	private DatabaseAdapterDecorator database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		WebView mWebView = (WebView) findViewById(R.id.tour_webview);
		WelcomeTourWebViewClient welcomeWebViewClient = new WelcomeTourWebViewClient(
				this);
		mWebView.setWebViewClient(welcomeWebViewClient);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);

		// getTourUrl picks a page for the device language, falling back to the English page.
		mWebView.loadUrl(getTourUrl());

		// Wrapped in the decorator so the count query in onResume opens and closes the database by
		// itself.
		database = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(this));

		// The mode ("scanner" or "camera") is read from the shared preferences in onResume.
		findViewById(R.id.take_picture_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// These are separate checks rather than else-if, but the two values
						// differ, so at most one intent is started per click.
						if ("scanner".equals(nextActivity)) {
							Intent intent = new Intent(WelcomeActivity.this,
									ScanActivity.class);
							// Setting the package limits intent resolution to this application's
							// components. The action-only search intent below relies on the same
							// limit.
							intent.setPackage(getPackageName());
							startActivity(intent);

						}

						if ("camera".equals(nextActivity)) {
							Intent intent = new Intent("com.evvivia.kooaba.paperboy.action.SEARCH");
							intent.setPackage(getPackageName());
							startActivity(intent);
						}

					}
				});

	}

	public String getTourUrl() {
		String path = "file:///android_asset/";
		String fileEnd = "index_en.html";
		String fileName = "index_" + Locale.getDefault().getLanguage() + ".html";
		try {
			List<String> assetList = Arrays.asList(getResources().getAssets()
					.list(""));
			if (assetList.contains(fileName)) {
				fileEnd = fileName;
			}
		} catch (IOException e) {
			// fall back to the default tour page
		}
		return path + fileEnd;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs on every configuration change and requests portrait orientation again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		preferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// Defaults to "scanner" when no mode has been saved yet.
		nextActivity = preferences.getString("mode", "scanner");
		if (database.getSearchResultsCount() > 0) {
			if (LogUtils.isDebugLog()) {
				LogUtils
						.logDebug("WelcomeActivity terminates as there exists results");
			}
			startActivity(new Intent(this, StartActivity.class));
			// Finishing removes the welcome screen from the back stack, so pressing back from
			// StartActivity does not return here.
			finish();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.welcome_menu, menu);
		return true;
	}

	/**
	 * The settings item is handled here; every other item goes to the superclass.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.settings) {
			startActivity(new Intent(WelcomeActivity.this,
					SettingsActivity.class));
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Takes a View so it can serve as a click handler. It opens the same SettingsActivity as the
	 * menu item.
	 */
	public void showSettings(View target) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

}
