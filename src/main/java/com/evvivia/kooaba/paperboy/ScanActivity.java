/*
 * Hosts the live scanner view, forwards the activity lifecycle calls to it, and reacts to its
 * callbacks. A recognized image is saved, shown in a result activity and optionally signalled by
 * vibration, and then this activity finishes. When fine-location permission is granted and GPS is
 * enabled in preferences, onCreate binds LocationUpdateService. On the first onResume, a
 * LocationTask then waits for that binding and passes the location it finds to the scanner. Any
 * later onResume restarts the activity through reload instead of resuming the scanner. The info
 * page is a web view that is added over the window on first open and afterwards only shown or
 * hidden.
 */
package com.evvivia.kooaba.paperboy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.evvivia.kooaba.paperboy.db.SimpleDatabaseAdapter;
import com.evvivia.kooaba.paperboy.location.LocationServiceConnection;
import com.evvivia.kooaba.paperboy.location.LocationUpdateService;
import com.evvivia.kooaba.paperboy.webviews.ContentWebView;
import com.evvivia.kooaba.paperboy.webviews.ContentWebViewClient;
import com.zalsafen.reader.livescanner.sdk.KEvent;
import com.zalsafen.reader.livescanner.search.Search;
import com.zalsafen.reader.livescanner.ui.ScannerView;
import com.zalsafen.reader.livescanner.util.Utils;
import com.zalsafen.shortcut.app.util.EventTracker;
import com.zalsafen.shortcut.app.util.LogUtils;
import com.splunk.mint.Mint;

public class ScanActivity extends Activity implements ScannerView.Callbacks, ScannerView.InfoCallback,
		ContentWebViewClient.Callbacks {
	private ScannerView			mScannerView;
	private ContentWebView		mInfoView;
	private Location	location;
	public static final String TAG = LogUtils.makeLogTag(ScanActivity.class);

	private boolean shouldVibrate;
	private DatabaseAdapterDecorator databaseAdapter;
    private LocationServiceConnection serviceConnection = new LocationServiceConnection();
    /**
     * Set only when bindService was called, so onResume starts LocationTask and onDestroy unbinds
     * only in that case.
     */
    private boolean isLocationServiceStarted = false;
    /**
     * Cleared by the first onResume, and every onResume after that recreates the activity.
     */
    private boolean startingUp = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Mint.leaveBreadcrumb("start scan activity");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		PackageManager pm = getPackageManager();
		if (pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED
                && preferences.getBoolean("enable_gps", true)) {

		    // BIND_AUTO_CREATE creates the service if needed for as long as this binding lasts.
		    bindService(new Intent(this, LocationUpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		    isLocationServiceStarted = true;
		}

		shouldVibrate = preferences.getBoolean("vibrate_on_recognition", true);
		
		// The location is still null here; LocationTask finds it after onResume, and setLocation
		// hands it to the scanner for the queries that follow.
		mScannerView = new ScannerView(this, getLocation());
		mScannerView.setInfoCallback(this);
		mScannerView.onCreate(savedInstanceState);

		databaseAdapter = new DatabaseAdapterDecorator(new SimpleDatabaseAdapter(getApplicationContext()));
	}
    
    /**
     * Finishes and restarts the activity with its own intent. The zero transitions and the
     * no-animation flag keep the restart from being animated.
     */
    public void reload() {
    	Intent intent = getIntent();
    	overridePendingTransition(0, 0);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	finish();
    	overridePendingTransition(0, 0);
    	startActivity(intent);
    }

	@Override
    protected void onResume() {
        super.onResume();

        if (!startingUp) {
        	reload();
        } else {
	        startingUp = false;
	        mScannerView.onResume();
	        if (isLocationServiceStarted) {
	            LocationTask locTask = new LocationTask();
	            locTask.execute();
	        }
        }
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	mScannerView.onPause();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        if (isLocationServiceStarted) {
            unbindService(serviceConnection);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		mScannerView.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		mScannerView.onStop();
	}
	
	@Override
	public void onImageRecognized(KEvent event) {
		Mint.leaveBreadcrumb("image recognized");

		// The search is stored before it is shown, because showSearchResult finishes this
		// activity.
		databaseAdapter.insertSearch(event.getSearch());
		showSearchResult(event.getSearch());

		if (shouldVibrate) {
			final Vibrator vibrator = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(PaperboyApplication.VIBRATE_TIME_MILLIS);
			Log.d("Scan: ", "Result is recognized");
		}
	}

	@Override
	public void onImageNotRecognized(KEvent event) {
		Log.d("Scan: ", "Result not recognized");
	}
	
	@Override
	public void onInfoViewOpen() {
		// The info page is inflated once and added over the window at the full screen resolution;
		// later opens only call show.
		if ( mInfoView == null ) {
			View view = getLayoutInflater().inflate(R.layout.content_page, null);
			WebView mContentWebView = (WebView) view.findViewById(R.id.content_webview);
			mInfoView = new ContentWebView(mContentWebView, this);
			mInfoView.loadPage();
			WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = Utils.getScreenResolution(mWindowManager).x;
			int screenHeight = Utils.getScreenResolution(mWindowManager).y;
			this.getWindow().addContentView(view, new ViewGroup.LayoutParams(screenWidth, screenHeight));
		}
		mInfoView.show();
		
		Mint.leaveBreadcrumb("show InfoView");
	}

	@Override
	public void onInfoViewClose() {
		// mInfoView is null until onInfoViewOpen has run, so this relies on the view having been
		// opened first.
		mInfoView.hide();
	}

	@Override
	public void onWebViewClose() {
		mScannerView.closeInfoView();
	}
	
	@Override
	public void onChangeCameraMode() {
        // Hands over to CameraActivity and finishes, so the scanner does not stay in the back
        // stack.
        com.evvivia.kooaba.paperboy.util.Utils.openShortcutScannerAndRememberSelection(this, CameraActivity.class, true);
		Mint.leaveBreadcrumb("change from Scanner to Camera mode");
		finish();
	}

	/**
	 * Called from LocationTask's background thread, and it also updates the location that the
	 * scanner sends with later queries.
	 */
	private void setLocation(Location location) { 
		this.location = location; 
		mScannerView.setLocation(location);
	}
	
	public Location getLocation() { 
		return location; 
	}
	
	/**
	 * Background thread to get Location.
	 */
    private class LocationTask extends AsyncTask<Void, Void, Location> {
    	@Override
        protected Location doInBackground(Void... params) {
            // Spins without sleeping until the bound service reports that it is ready.
            while (!(serviceConnection.isLocationServiceInitialized())) {}
            Location currentLocation = serviceConnection.getLocationUpdateService().getCurrentLocation();
            // The current location is preferred, with the last known one as a fallback. If both
            // are null, nothing is set and the scanner keeps its earlier location.
            if (currentLocation != null) {
                Log.d("LOCATION", "location: " + currentLocation.getLatitude() + ", "
                        + currentLocation.getLongitude());
                setLocation(currentLocation);
            } else {
                currentLocation = serviceConnection.getLocationUpdateService().getLastKnownLocation();
                if (currentLocation != null)  {
                    Log.d("LOCATION", "lastknown location: " + currentLocation.getLatitude() + ", "
                            + currentLocation.getLongitude());
                    setLocation(currentLocation);
                } else {
                    Log.d("LOCATION", "location is null");
                }
            }
            return currentLocation;
        }
    }
	
	private void showSearchResult(Search search) {
		if (com.evvivia.kooaba.paperboy.util.LogUtils.isDebugLog()) {
			com.evvivia.kooaba.paperboy.util.LogUtils.logDebug("Showing search result");
		}

 		// QR codes open QrResultActivity with the URL as an extra. Other results use the shared
 		// result intent, and a search without a URL counts as one with several results to choose
 		// from.
 		if (search.isQrcode()) {
			Intent in = new Intent(this, QrResultActivity.class);
			in.putExtra("url", search.getUrl());
			startActivity(in);
			EventTracker.getTracker().sendEvent(this,EventTracker.EventType.VIEW_QR_CODE, search.getItemUuid(), search.getUrl());
			Mint.leaveBreadcrumb("Show qr code");
			finish();
		} else {
			startActivity(com.evvivia.kooaba.paperboy.util.Utils.createResultStartingIntent(this, search));
			if (com.evvivia.kooaba.paperboy.util.LogUtils.isDebugLog()) {
				com.evvivia.kooaba.paperboy.util.LogUtils.logDebug("Result activity started");
			}
			if (search.getUrl() != null) {
				EventTracker.getTracker().sendEvent(this, EventTracker.EventType.VIEW_ITEM, search.getItemUuid(), search.getUrl());
				Mint.leaveBreadcrumb("Show search result with url: " + search.getUrl());
			} else {
				Mint.leaveBreadcrumb("Show chooser for multiple results");
			}
		}

        finish();
	}
}
