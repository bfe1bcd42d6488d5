package com.evvivia.kooaba.paperboy.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Browser;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evvivia.kooaba.paperboy.CameraActivity;
import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.R;
import com.evvivia.kooaba.paperboy.ResultActivity;
import com.evvivia.kooaba.paperboy.ResultsListActivity;
import com.evvivia.kooaba.paperboy.ScanActivity;
import com.evvivia.kooaba.paperboy.db.DatabaseAdapterDecorator;
import com.zalsafen.reader.livescanner.search.Search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Holds only static helpers and is final, so it is never subclassed.
 */
public final class Utils {

	public static final String DEVICE_ID_COOKIE_DOMAIN = "kooaba.com";
	public static final String DEVICE_ID_COOKIE_NAME = "kooaba_device_id";
	/**
	 * The device id cookie is looked up under this domain first and under DEVICE_ID_COOKIE_DOMAIN
	 * only when this one has no cookies at all.
	 */
	public static final String OLD_DEVICE_ID_COOKIE_DOMAIN = "my.kooaba.com";

	/**
	 * Hides the camera overlay in the given activity
	 * 
	 * @param context a reference to the currently running activity
	 */
	public static void hideCameraLoading(Activity context) {
		context.findViewById(R.id.camera_loading).setVisibility(View.GONE);
	}

	
	/**
	 * Shows the camera overlay in the given activity
	 * 
	 * @param context a reference to the currently running activity
	 */
	public static void showCameraLoading(Activity context) {
		context.findViewById(R.id.camera_loading).setVisibility(View.VISIBLE);
	}

	/**
	 * Creates and returns an error dialog
	 * 
	 * @param context a reference to the currently running activity
	 * @param message an id of a string resource specifying the message to display
	 * @return an AlertDialog
	 */
	public static AlertDialog createErrorDialog(Context context, int message, final DialogInterface.OnClickListener positiveClickListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setMessage(message);
		alertBuilder.setTitle(R.string.error_title);
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertBuilder.setPositiveButton(R.string.button_too_bad, positiveClickListener);
		return alertBuilder.create();
	}

	/**
	 * Creates and returns an error dialog
	 * 
	 * @param context a reference to the currently running activity
	 * @param message an id of a string resource specifying the message to display
	 * @return an AlertDialog
	 */
	public static AlertDialog createErrorDialog(Context context, int message) {
		// This listener does nothing because the positive button already dismisses the dialog.
		return createErrorDialog(context, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// closes and destroys the dialog automatically
			}
		});
	}

	/**
	 * Creates and returns a loading dialog, using a resource id for the message
	 * 
	 * @param context a reference to the currently running activity
	 * @param message an id of a string resource specifying the message to display
	 * @return a ProgressDialog
	 */
	public static ProgressDialog createLoadingDialog(Context context, int message) {
		return Utils.createLoadingDialog(context, context.getResources().getText(message));
	}

	/**
	 * Creates and returns a loading dialog, using the given message
	 * 
	 * @param context a reference to the currently running activity
	 * @param message the message to display
	 * @return a ProgressDialog
	 */
	public static ProgressDialog createLoadingDialog(Context context, CharSequence message) {
		ProgressDialog loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(message);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);

		return loadingDialog;
	}

	/**
	 * Sets the activity's orientation to follow the device sensor
	 * 
	 * @param context a reference to the currently running activity
	 */
	public static void setOrientationBasedOnSetting(Activity context) {
		context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	public static Intent createResultStartingIntent(Context context, Search result) {
		Intent fireIntent;
		
		// The checks run in order: a result with sections always opens the list, even when its URL
		// is on the shortcut server. Only results without sections go on to the native or browser
		// branches.
		if(result.hasSections()) {
			fireIntent = new Intent(context, ResultsListActivity.class);
			fireIntent.putExtra("search_result_id", result.getId());
		} else if(result.getUrl().contains(PaperboyApplication.SHORTCUT_SERVER)) {
			// start native activity
			fireIntent = new Intent(context, ResultActivity.class);
			fireIntent.putExtra("search_result_id", result.getId());
		} else {
			Uri resultURI = Uri.parse(result.getUrl());
			fireIntent = new Intent(Intent.ACTION_VIEW, resultURI);
			// use the web
			fireIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			// With the package name as application id, the browser reuses one window for this
			// app's links instead of opening a new one each time.
			fireIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		}
		
		return fireIntent;
	}

	public static void updateTitle(Activity titledActivity, SharedPreferences prefs) {
		// Login state is only whether a "login_cookie" string is stored. Its value is never
		// checked.
		int loginTextId = (prefs.getString("login_cookie", null) == null) ? R.string.logged_off : R.string.logged_in;
		
		titledActivity.setTitle(titledActivity.getResources().getString(R.string.app_name) + " (" + titledActivity.getResources().getString(loginTextId) + ")");
	}

	/**
	 * Deletes the chosen child result, clears the parent's selection, saves the parent and reopens
	 * the list. If the delete fails, nothing else is changed.
	 */
	public static void changeResult(Context context, DatabaseAdapterDecorator databaseAdapter, Search resultInFocus, Search parentResult) {
		// do as if we never clicked on that result
		if (databaseAdapter.deleteSearchResult(resultInFocus.getId())) {
			// remove selection
			parentResult.setSelectedSearchResultId(0L);

			// update database
			boolean success = databaseAdapter.updateSearchResult(parentResult.getId(), parentResult);
	
			// This only logs a warning. The list still reopens with the in-memory parent.
			if (!success) {
				LogUtils.logWarn("Could not revert selected result, parent could not be updated, result lost");
			}

			// reopen
			Intent myIntent = new Intent(context, ResultsListActivity.class);
			myIntent.putExtra("search_result_id", parentResult.getId());
			context.startActivity(myIntent);
		} else {
			LogUtils.logWarn("Could not revert selected result, selected item could not be deleted");
		}
	}

	public static String extractFileName(URL url) {
		// hex-encoded SHA-1 of the full URL
		return new String(Hex.encodeHex(DigestUtils.sha(url.toString())));
	}
	
	/**
	 * Returns the directory used for storing public information on a device.
	 * @param context a reference to current context
	 * @return the directory where user public files should be stored on this device
	 */
	public static File getStoreDir(Context context) {
		String appName = context.getResources().getString(R.string.app_name);
		// The path follows the app_name resource, so renaming the app moves the directory. The
		// directory is not created here.
		return new File(Environment.getExternalStorageDirectory()+"/" + appName);
	}

	/**
	 * Makes sure a CookieSyncManager instance exists, creating it if needed
	 */
	public static void ensureCookieManagerExists(Context context) {		
		try {
			// getInstance throws IllegalStateException until createInstance has run once, so this
			// call is used as a probe.
			CookieSyncManager.getInstance();
		} catch (IllegalStateException e) {
			CookieSyncManager.createInstance(context);
		}
	}	

	public static BasicClientCookie getKooabaDeviceIdCookie(Context context) {
		BasicClientCookie cookie = null;
		ensureCookieManagerExists(context);

		CookieManager cookieManager = CookieManager.getInstance();
		// If the old domain returns any cookie string, the new domain is not checked, even when
		// that string holds no device id.
		String cookiesString = cookieManager.getCookie(OLD_DEVICE_ID_COOKIE_DOMAIN);
		
		if (cookiesString == null) {
			cookiesString = cookieManager.getCookie(DEVICE_ID_COOKIE_DOMAIN);
		}
	
		if (cookiesString != null) {
			String[] cookies = cookiesString.split(";");
			String cookieName = "";
			String cookieValue = "";
	
			for (String cookiePair : cookies) {
				// Each "name=value" pair is split at its first '=', and the rest is the value. For
				// example, "kooaba_device_id=ab=c" gives "ab=c".
				String[] nameAndValue = cookiePair.trim().split("=", 2);
				// A name without a value is skipped. If the name appears more than once, the last
				// one wins.
				if (nameAndValue[0].equals(DEVICE_ID_COOKIE_NAME) && nameAndValue.length > 1) {
					cookieName = nameAndValue[0];
					cookieValue = nameAndValue[1];
				}
			}
	
			// Returns null when no device id with a non-empty value was found.
			if (!cookieName.equals("") && !cookieValue.equals("")) {
				cookie = new BasicClientCookie(cookieName, cookieValue);
				// The domain is always set to the new one, even when the cookie was read from the
				// old domain.
				cookie.setDomain(DEVICE_ID_COOKIE_DOMAIN);
			}
		}
	
		return cookie;
	}

	/**
	 * Stores the Device ID Cookie into the webview cookie store, the "reliable" one
	 * 
	 * @param postLoginClient specifies the client that was used to create the Device Id cookie
	 * @param context Activity from where this method is called
	 */
	public static void storeKooabaDeviceIdCookie(DefaultHttpClient postLoginClient, Context context) {
		ensureCookieManagerExists(context);
		CookieManager cookieManager = CookieManager.getInstance();
		
		// Every cookie in the client's store is copied, not only the device id. Each one is stored
		// under DEVICE_ID_COOKIE_DOMAIN with its own domain attribute.
		List<Cookie> cookies = postLoginClient.getCookieStore().getCookies();

		for (Cookie c : cookies) {
			String cookieString = c.getName() + "=" + c.getValue() + "; domain=" + c.getDomain();
			cookieManager.setCookie(DEVICE_ID_COOKIE_DOMAIN, cookieString);
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Returns "" if the package lookup fails. Otherwise, with versionCode 42 and release "4.4", it
	 * returns the prefix followed by "/42 Android-4.4 ", with a trailing space.
	 */
	public static String getUserAgent(Context context) {
		String userAgent = "";
		String androidVersion = Build.VERSION.RELEASE;

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.evvivia.kooaba.paperboy", PackageManager.GET_META_DATA);
			userAgent = PaperboyApplication.USER_AGENT_PREFIX_APP_NAME + "/" + String.valueOf(pInfo.versionCode) + " Android-" + androidVersion + " ";
		} catch (PackageManager.NameNotFoundException e) {
			// that shouldn't happen...
		}

		return userAgent;
	}

	/**
	 * EXPERIMENTAL!<br>
	 * This method is intended to copy the app database from the device to the sdcard
	 */
	public static void copyDBToSdCard() {
		InputStream in;
		try {
			in = new FileInputStream("/data/data/com.evvivia.kooaba.paperboy/databases/paperboy.db");

			File folder = new File("/mnt/sdcard/backup");
			folder.mkdir();

			OutputStream out = new FileOutputStream("/mnt/sdcard/backup/paperboy.db");

			byte[] buffer = new byte[1024];
			int length;

			// read returns -1 at end of stream. The copy goes in chunks of up to 1024 bytes.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}

			out.flush();
			out.close();
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LogUtils.logError(e.toString(), e);
		} catch (IOException e) {
			e.printStackTrace();
			LogUtils.logError(e.toString(), e);
		}
	}
	
	public static void openShortcutScanner(Activity context) {
		openShortcutScanner(context, false);
	}
	
	public static void openShortcutScanner(Activity context, boolean disableTransition) {
		SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);	
		String mode = prefs.getString("mode", "scanner");
		// Defaults to "scanner" when nothing is stored. Any other stored value opens
		// CameraActivity.
		Class activityClass = "scanner".equals(mode) ? ScanActivity.class : CameraActivity.class;
		openShortcutScannerIntent(context, activityClass, disableTransition);
	}

	
	public static void openShortcutScannerAndRememberSelection(Activity context, Class activityClass, boolean disableTransition) {
		SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Any class other than ScanActivity is stored as "camera", which matches the read in
		// openShortcutScanner.
		editor.putString("mode", activityClass == ScanActivity.class ? "scanner" : "camera");
		// commit writes synchronously, so the choice is saved before the activity starts.
		editor.commit();
		openShortcutScannerIntent(context, activityClass, disableTransition);
	}
	

	public static void openShortcutScannerIntent(Activity context, Class activityClass, boolean disableTransition) {
		Intent intent = new Intent(context, activityClass);
		// Restricts the intent to this app's own activities.
		intent.setPackage(context.getPackageName());
		context.startActivity(intent);
		
		if (disableTransition) {
			// This must come right after startActivity. Passing (0, 0) turns off the transition
			// animation.
			context.overridePendingTransition(0, 0);
		}
	}
}
