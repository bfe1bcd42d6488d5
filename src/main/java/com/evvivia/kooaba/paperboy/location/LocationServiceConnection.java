package com.evvivia.kooaba.paperboy.location;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evvivia.kooaba.paperboy.util.LogUtils;

/**
 * Connection to the bound LocationUpdateService. The service is known only between
 * onServiceConnected and onServiceDisconnected.
 */
public class LocationServiceConnection implements ServiceConnection {
	/**
	 * Volatile because background tasks wait on it while the main thread connects.
	 */
	private volatile LocationUpdateService locationUpdateService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("LocationUpdateService connected");
		}
		locationUpdateService = ((LocationUpdateService.LocalBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("LocationUpdateService disconnected");
		}
		locationUpdateService = null;
	}

	public boolean isLocationServiceInitialized() {
		return locationUpdateService != null;
	}

	/**
	 * @return the bound service, or null while it is not connected
	 */
	public LocationUpdateService getLocationUpdateService() {
		return locationUpdateService;
	}
}
