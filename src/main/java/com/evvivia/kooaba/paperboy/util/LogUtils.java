package com.evvivia.kooaba.paperboy.util;

import android.content.Context;
import android.util.Log;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.splunk.mint.Mint;

/**
 * Logging helpers of the app. Everything goes to android.util.Log under the app's log tag.
 */
public final class LogUtils {

	private static boolean debugLog;

	public static void setDebugLog(boolean debug) {
		debugLog = debug;
	}

	public static boolean isDebugLog() {
		return debugLog;
	}

	public static void logDebug(String message) {
		Log.d(getTag(), message);
	}

	public static void logInfo(String message) {
		Log.i(getTag(), message);
	}

	public static void logWarn(String message) {
		Log.w(getTag(), message);
	}

	public static void logError(String message, Throwable throwable) {
		Log.e(getTag(), message, throwable);
	}

	/**
	 * Starts the crash report session for this run of the app.
	 */
	public static void initMintSession(Context context) {
		Mint.initAndStartSession(context, PaperboyApplication.APP_IDENTIFIER);
	}

	private static String getTag() {
		// The tag is the app's short name once PaperboyApplication has read its parameters.
		return PaperboyApplication.LOG_TAG != null ? PaperboyApplication.LOG_TAG : "Paperboy";
	}
}
