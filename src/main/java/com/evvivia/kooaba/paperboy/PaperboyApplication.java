/*
 * Creates the process-wide configuration and the shared factories. The constructor publishes the
 * instance through a static field. onCreate then fills the public static settings from
 * ParameterStore and PropertyStore, and stops startup with a RuntimeException if app_short_name,
 * app_identifier or db_name is missing. Values given in seconds become milliseconds, the package
 * version is added to the support subject, and a repeating alarm for the property sync is
 * scheduled. Other components read the static fields directly and get authenticators, account
 * managers, downloaders and the file saver through the getters; package-private setters let a
 * replacement be installed.
 */
package com.evvivia.kooaba.paperboy;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebView;

import com.evvivia.kooaba.paperboy.account.KooabaAccountManager;
import com.evvivia.kooaba.paperboy.search.FileDownloader;
import com.evvivia.kooaba.paperboy.search.FileSaver;
import com.evvivia.kooaba.paperboy.session.Authenticator;
import com.evvivia.kooaba.paperboy.store.ParameterStore;
import com.evvivia.kooaba.paperboy.store.PropertyStore;
import com.evvivia.kooaba.paperboy.store.StoreSyncAlarmReceiver;
import com.zalsafen.shortcut.app.util.EventTracker;
import com.zalsafen.shortcut.app.util.Installation;
import com.zalsafen.shortcut.app.util.LogUtils;

/**
 * Application class. Single point of access to configuration of other components / parts of the application (e.g. factory classes).
 *
 */
public class PaperboyApplication extends Application {
	
	public static final String TAG = LogUtils.makeLogTag(PaperboyApplication.class);
	
	public static final String PREFS_NAME = "MyPrefsFile";

    /**
     * Assigned in the constructor, so it is set before onCreate runs; static settings read before
     * onCreate still hold only their initial values.
     */
    public static PaperboyApplication sInstance;
	
	// Parameters obtained from the config file.
	// See ParameterStore class for more details.
	
	public static String APP_IDENTIFIER;
	public static String APP_SHORT_NAME;
	/**
	 * The initial values are passed as the fallback argument to the store lookups in onCreate; int
	 * fields with no initializer pass 0, and UPLOADED_JPG_MAX_WIDTH_HEIGHT passes 800.
	 */
	public static String DB_NAME = "";
    public static String LOG_TAG;
	public static String QUERY_SERVER_URL = "";
	public static String SHORTCUT_SERVER = "";
    public static String QUERY_PATH = "";
    public static String CHOOSE_QUERY_PATH = "";
	public static String SESSION_SERVER_URL = "";
	public static String ACCOUNT_SERVER_URL = "";

	public static String SESSION_COOKIE_NAME = "";

	public static String OLD_URL_REGEX = "";

	public static String USER_AGENT_STRING = "";
	public static int VERSION_CODE; // the current version code of the app
	public static String VERSION_NAME; // the current version name of the app
	public static String USER_AGENT_PREFIX_APP_NAME = "";

	public static int UPLOADED_JPG_QUALITY;
	public static int UPLOADED_JPG_MAX_WIDTH_HEIGHT = 800;

	public static int SAVED_IMAGE_QUALITY;
	public static int SAVED_IMAGE_LONGER_SIDE;
	public static int SAVED_IMAGE_SHORTER_SIDE;

	public static int SOCKET_READ_TIMEOUT_MILLIS;
	public static int CONNECTION_TIMEOUT_MILLIS;

	public static int LOCATION_MINIMUM_CHANGE_METERS;
	public static int LOCATION_MINIMUM_CHANGE_MILLIS;

	public static int VIBRATE_TIME_MILLIS;
	public static int PROPERTIES_FILE_SYNC_INTERVAL_MILLIS;
	public static String PROPERTIES_FILE_URL = "";
	public static String SUPPORT_EMAIL = "";
    public static String SUPPORT_SUBJECT = "";

	public static String TRACKING_URL = "";
	
	// Factory objects:
	
	private Authenticator.AuthenticatorFactory authenticatorFactory = new Authenticator.AuthenticatorFactory();
	private KooabaAccountManager.KooabaAccountManagerFactory accountManagerFactory = new KooabaAccountManager.KooabaAccountManagerFactory();
	private FileDownloader.FileDownloaderFactory fileDownloaderFactory = new FileDownloader.FileDownloaderFactory();
	private FileSaver fileSaver = new FileSaver();

    public PaperboyApplication() {
        super();
        // assign static instance                   
        sInstance = this;
    }
    
    //return static instance                
    public static PaperboyApplication getApplication() {
        return sInstance;
    }
	
	public static boolean debugMode() {
		// Report debug mode if the application is debuggable
		boolean result = false;
		try {
			// Reads this package's manifest flags; if the package lookup throws, the method
			// reports false.
			PackageInfo pi = getApplication().getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
			int flags = pi.applicationInfo.flags;
			// FLAG_DEBUGGABLE is a single bit, so masking and comparing with zero tests it; a
			// build not marked debuggable yields false.
			result = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();

        LogUtils.LOGD(TAG, "Lifecycle: onCreate called");

		// Set debug mode for shortcut utils
		if(debugMode()) {
			// Debug logging in the util LogUtils used by the activities follows the debuggable
			// flag, not a config value.
			com.evvivia.kooaba.paperboy.util.LogUtils.setDebugLog(true);
		} else {
			com.evvivia.kooaba.paperboy.util.LogUtils.setDebugLog(false);
		}


		// save the current version code and name
		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), 0);
			VERSION_CODE = pInfo.versionCode;
			VERSION_NAME = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException nnf) {
			// A lookup failure ends startup instead of leaving VERSION_CODE and VERSION_NAME
			// unset, and SUPPORT_SUBJECT uses both below.
			throw new RuntimeException(nnf);
		}

		
		// Parameters server defined parameters (read from file)
		ParameterStore paramStore = new ParameterStore(this);

		// Application name - short name (needs to be specified)
		APP_SHORT_NAME = paramStore.getParameterString("app_short_name", null);
		// Null is passed as the fallback so that an absent required key can be detected and
		// startup aborted.
		if(APP_SHORT_NAME == null) {
			throw new RuntimeException("Error: app_short_name was not specified!");
		}
        LOG_TAG = APP_SHORT_NAME;
		
		// Application identifier (needs to be specified)
		APP_IDENTIFIER = paramStore.getParameterString("app_identifier", null);
		if(APP_IDENTIFIER == null) {
			throw new RuntimeException("Error: app_identifier was not specified!");
		}
		
		// DB name (needs to be specified)
		DB_NAME = paramStore.getParameterString("db_name", null);
		if(DB_NAME == null) {
			throw new RuntimeException("Error: db_name was not specified!");
		}
		
		UPLOADED_JPG_QUALITY = paramStore.getParameterInt("uploaded_jpg_quality", UPLOADED_JPG_QUALITY);

		UPLOADED_JPG_MAX_WIDTH_HEIGHT = paramStore.getParameterInt("uploaded_jpg_max_width_height", UPLOADED_JPG_MAX_WIDTH_HEIGHT);

		// Image save parameters
		SAVED_IMAGE_QUALITY = paramStore.getParameterInt("saved_jpg_quality", SAVED_IMAGE_QUALITY);
		SAVED_IMAGE_LONGER_SIDE = paramStore.getParameterInt("saved_jpg_width", SAVED_IMAGE_LONGER_SIDE);
		SAVED_IMAGE_SHORTER_SIDE = paramStore.getParameterInt("saved_jpg_height", SAVED_IMAGE_SHORTER_SIDE);

		// Query options
        SOCKET_READ_TIMEOUT_MILLIS = paramStore.getParameterInt("request_socket_read_timeout_secs", SOCKET_READ_TIMEOUT_MILLIS) * 1000;
        CONNECTION_TIMEOUT_MILLIS = paramStore.getParameterInt("request_connection_timeout_secs", CONNECTION_TIMEOUT_MILLIS) * 1000;
        LOCATION_MINIMUM_CHANGE_METERS = paramStore.getParameterInt("location_minimum_change_meters", LOCATION_MINIMUM_CHANGE_METERS);
        LOCATION_MINIMUM_CHANGE_MILLIS = paramStore.getParameterInt("location_minimum_change_secs", LOCATION_MINIMUM_CHANGE_MILLIS) * 1000;
		VIBRATE_TIME_MILLIS = paramStore.getParameterInt("vibrate_time_millis", VIBRATE_TIME_MILLIS);
		// Example: 3600 seconds gives 3600000 ms, which scheduleStoreSyncAlarm uses as both delay
		// and period, so this must be set before that call.
		PROPERTIES_FILE_SYNC_INTERVAL_MILLIS = paramStore.getParameterInt("properties_file_sync_interval_secs", PROPERTIES_FILE_SYNC_INTERVAL_MILLIS) * 1000;

		SESSION_COOKIE_NAME = paramStore.getParameterString("session_cookie_name", SESSION_COOKIE_NAME);

		// Configured server URLs
		QUERY_SERVER_URL = paramStore.getParameterString("query_server_url", QUERY_SERVER_URL);
		SHORTCUT_SERVER = paramStore.getParameterString("shortcut_server", SHORTCUT_SERVER);
        QUERY_PATH = paramStore.getParameterString("query_path", QUERY_PATH);
        CHOOSE_QUERY_PATH = paramStore.getParameterString("choose_query_path", CHOOSE_QUERY_PATH);
		SESSION_SERVER_URL = paramStore.getParameterString("session_server_url", SESSION_SERVER_URL);
		ACCOUNT_SERVER_URL = paramStore.getParameterString("account_server_url", ACCOUNT_SERVER_URL);
		PROPERTIES_FILE_URL = paramStore.getParameterString("properties_file_url", PROPERTIES_FILE_URL);


		PropertyStore propertyStore = new PropertyStore(this);

		// The PropertyStore value takes precedence, and the config value is only its fallback;
		// each "+" is replaced with Uri.encode("+"), its percent-encoded form, so "a+b" becomes
		// "a%2Bb".
		SUPPORT_EMAIL = propertyStore.getPropertyString("support_email_address", paramStore.getParameterString("support_email", SUPPORT_EMAIL)).replace("+", Uri.encode("+"));

        // Needs the version read above; e.g. subject "Feedback", version 2.0 and build 20 give
        // "Feedback (version 2.0, build 20)".
        SUPPORT_SUBJECT = paramStore.getParameterString("support_subject", SUPPORT_SUBJECT) + " (version " + VERSION_NAME + ", build " + VERSION_CODE + ")";

		// RegEx matching old server urls
		OLD_URL_REGEX = paramStore.getParameterString("old_url_regex", OLD_URL_REGEX);
		
		TRACKING_URL = propertyStore.getPropertyString("TrackingURLString", "not found");
		LogUtils.LOGD(TAG, "property tracking_url=" + TRACKING_URL);
		USER_AGENT_PREFIX_APP_NAME = propertyStore.getPropertyString("UserAgentPrefixAppName", "Shortcut");

		// Sets a repeating alarm which forces a refresh of the properties.
		scheduleStoreSyncAlarm();

		// The install event is sent only on a run that Installation reports as new.
		if(Installation.isNew(this)) {
			EventTracker.getTracker().sendEvent(this, EventTracker.EventType.INSTALL, null, null);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && debugMode()) {
			// enables debugging with Chrome (chrome://inspect) in debuggable builds only
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}
	
	void scheduleStoreSyncAlarm() {
		Intent alarmIntent = new Intent(this, StoreSyncAlarmReceiver.class);
		// Request code 0 with no flags yields an equal PendingIntent on every launch, and
		// setRepeating with an equal intent replaces the earlier alarm, so restarts do not stack
		// alarms.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		
		// wait one interval before the first alarm
		long firstTriggerTime = SystemClock.elapsedRealtime() + PROPERTIES_FILE_SYNC_INTERVAL_MILLIS;
		
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts time since boot and does not wake the device; an alarm that
		// falls due during sleep is delivered at the next wake.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTriggerTime, PROPERTIES_FILE_SYNC_INTERVAL_MILLIS, pendingIntent);
	}

	/**
	 * A replacement affects only objects created afterwards; LogInActivity's tasks ask the factory
	 * for a new authenticator or account manager each time one is constructed.
	 */
	void setAuthenticatorFactory(Authenticator.AuthenticatorFactory authenticatorFactory) {
		this.authenticatorFactory = authenticatorFactory;
	}

	void setAccountManagerFactory(KooabaAccountManager.KooabaAccountManagerFactory accountManagerFactory) {
		this.accountManagerFactory = accountManagerFactory;
	}
	
	public Authenticator.AuthenticatorFactory getAuthenticatorFactory() {
		return authenticatorFactory;
	}

	public KooabaAccountManager.KooabaAccountManagerFactory getAccountManagerFactory() {
		return accountManagerFactory;
	}
	
	public FileDownloader.FileDownloaderFactory getFileDownloaderFactory() {
		return fileDownloaderFactory;
	}

	void setFileDownloaderFactory(FileDownloader.FileDownloaderFactory fileDownloaderFactory) {
		this.fileDownloaderFactory = fileDownloaderFactory;
	}

	public FileSaver getFileSaver() {
		return fileSaver;
	}

	void setFileSaver(FileSaver fileSaver) {
		this.fileSaver = fileSaver;
	}

}
