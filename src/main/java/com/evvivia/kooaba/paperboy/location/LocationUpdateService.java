package com.evvivia.kooaba.paperboy.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.util.LogUtils;

import java.util.HashMap;

/**
 * Geographic location update service. This service is also responsible of getting the
 * last known location.
 */
public class LocationUpdateService extends Service {
	/**
	 * Assigned in onCreate. requestLocationUpdates, onDestroy and getLastKnownLocation all depend
	 * on it being set.
	 */
	private LocationManager locationManager;
	/**
	 * Keyed by provider name and filled in onCreate with exactly the GPS and network entries.
	 * getCurrentLocation calls current() on both lookups, so neither key may be missing.
	 */
	private HashMap<String, LocationUpdateListener> locationUpdateListeners =
		new HashMap<String, LocationUpdateListener>();
	private final IBinder binder = new LocalBinder();

	/**
	 * Listener for location update events.
	 */
	private static class LocationUpdateListener implements LocationListener {

		/**
		 * Stays false until a fix other than (0, 0) arrives. It is cleared again when the provider
		 * is disabled or reports OUT_OF_SERVICE.
		 */
		boolean valid = false;
		Location lastLocation;

		public LocationUpdateListener(String provider) {
			// Placeholder carrying only the provider name. current() hides it until a real fix has
			// been copied in.
			lastLocation = new Location(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Location has changed, provider: " + location.getProvider() + ", new location: "
					+ location.getLongitude() + ", " + location.getLatitude());
			}
			/* Check that the location is valid(removes most of the invalid GPS fixes) */
			if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
				/* location is invalid */
				return;
			}
			// set() copies the fields into the same instance, so every caller of current() holds
			// one shared object that changes with later fixes.
			lastLocation.set(location);
			/* location is valid */
			valid = true;
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Provider disabled: " + provider);
			}
			/* Mark as unavailable: */
			valid = false;
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Provider enabled: " + provider);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String statusStr = null;
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				statusStr = "OUT_OF_SERVICE";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				statusStr = "TEMPORARILY_UNAVAILABLE";
				break;
			case LocationProvider.AVAILABLE:
				statusStr = "AVAILABLE";
				break;
			default:
				//Do nothing
			}
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Provider status has changed, provider: "
					+ provider + ", status: " + statusStr);
			}
			// Only OUT_OF_SERVICE drops the fix. TEMPORARILY_UNAVAILABLE keeps the last position
			// usable.
			if (status == LocationProvider.OUT_OF_SERVICE) {
				valid = false;
			}
		}

		public Location current() {
			if (valid) {
				// Returns the internal instance, not a copy.
				return lastLocation;
			}
			return null;
		}
	}

	@Override
	public void onCreate() {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("LocationUpdateService started");
		}
		/* Get the location manager: */
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		/* Create the listeners: */
		locationUpdateListeners.put(LocationManager.GPS_PROVIDER, new LocationUpdateListener(LocationManager.GPS_PROVIDER));
		// Both listeners must be in the map before the requests below, because
		// requestLocationUpdates looks each listener up by provider name.
		locationUpdateListeners.put(LocationManager.NETWORK_PROVIDER, new LocationUpdateListener(LocationManager.NETWORK_PROVIDER));
		/* Request GPS updates: */
		requestLocationUpdates(LocationManager.GPS_PROVIDER);
		/* Request network(coarse location by antenna/WiFi transmitter) updates: */
		requestLocationUpdates(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Requests location updates from a given provider.
	 * 
	 * @param provider Specifies the provider: LocationManager.GPS_PROVIDER
	 * for GPS positioning or LocationManager.NETWORK_PROVIDER for coarse location
	 * positioning based on antenna/WiFi transmitter triangulation.
	 */
	private void requestLocationUpdates(String provider) {
		try {
			// A failed request is only logged. That provider's listener then never becomes valid,
			// so current() returns null for it.
			locationManager.requestLocationUpdates(provider,
				PaperboyApplication.LOCATION_MINIMUM_CHANGE_MILLIS,
				PaperboyApplication.LOCATION_MINIMUM_CHANGE_METERS,
				locationUpdateListeners.get(provider));
		} catch (SecurityException e) {
			LogUtils.logWarn("App does not have permission to use location provider: "
					+ provider + " " + e.getMessage());
		} catch (IllegalArgumentException e) {
			LogUtils.logWarn("Location provider does not exist " + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		if (LogUtils.isDebugLog()) {
			LogUtils.logDebug("LocationUpdateService stopped");
		}
		// Removes both listeners, including any whose update request failed.
		for (LocationUpdateListener listener: locationUpdateListeners.values()) {
			locationManager.removeUpdates(listener);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Local binder for binding a service to a client.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only same-package code holding the binder can reach the service.
		 */
		LocationUpdateService getService() {
			return LocationUpdateService.this;
		}
	}

	/**
	 * Returns the last known current location or null. Null is returned only
	 * when the location service is not able to deliver the current location.
	 * 
	 * @return Last current location or null.
	 */
	public Location getCurrentLocation() {
		Location location;
		// GPS wins whenever it has a valid fix. The network fix is used only as a fallback.
		location = locationUpdateListeners.get(LocationManager.GPS_PROVIDER).current();
		if (location != null) {
			if (LogUtils.isDebugLog()) {
				LogUtils.logDebug("Getting current location, provider: GPS");
			}
		} else {
			location = locationUpdateListeners.get(LocationManager.NETWORK_PROVIDER).current();
			if (location != null) {
				if (LogUtils.isDebugLog()) {
					LogUtils.logDebug("Getting current location, provider: network");
				}
			}
		}
		return location;
	}

	/**
	 * Returns the last known location/its cached version. The difference between
	 * last locations and current locations is that the current location returns always
	 * the last known location but only if the provider is enabled and available.
	 * 
	 * Returns the last known location if the location service has never served
	 * for the current location or the provider is disabled or some other reason
	 * makes the provider unavailable services for the current location.
	 * 
	 * @return Last known location or null.
	 */
	public Location getLastKnownLocation() {
		Location location;
		// Asks the system cache directly, so neither the validity flags nor the (0, 0) filter
		// apply. Null only when neither provider has a cached location.
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
}
